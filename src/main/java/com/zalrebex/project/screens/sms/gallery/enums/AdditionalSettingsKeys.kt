package com.zalrebex.project.screens.sms.gallery.enums

/** Keys of the values a gallery page is shown with. */
enum class AdditionalSettingsKeys {
    PHOTOS,
    VIDEOS,
    POSITION,
    IMAGE_PATH
}
