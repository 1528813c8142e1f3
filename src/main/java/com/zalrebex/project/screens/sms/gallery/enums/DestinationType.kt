package com.zalrebex.project.screens.sms.gallery.enums

/** What the app's gallery is opened for: the kind of file to pick, or the taken photo / video to describe. */
enum class DestinationType {
    SELECT_IMAGE_AND_VIDEO,
    SELECT_IMAGE,
    SELECT_VIDEO,
    SELECT_DOCUMENT,
    SELECT_MEDIA_FILE,
    SELECT_IMAGE_FOR_PROFILE,
    ADD_DESCRIPTION_TO_IMAGE,
    ADD_DESCRIPTION_TO_VIDEO
}
