package com.zalrebex.project.screens.sms.gallery.enums

/** The page the gallery shows (or the step it takes) next. */
enum class WorkType {
    IMAGE_AND_VIDEO_TABS,
    IMAGE_FOLDERS,
    VIDEO_FOLDERS,
    IMAGE_THUMBNAILS,
    VIDEO_THUMBNAILS,
    FILES_DOCUMENTS,
    FILES_MEDIA,
    SEND_FILE,
    VIDEO_PREVIEW,
    SET_RESULT_FOR_PROFILE
}
