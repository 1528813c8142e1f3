package com.zalrebex.project.screens.sms.gallery.enums

/** What a picture chosen in the app's gallery is for. */
enum class DestinationType {
    SELECT_IMAGE_FOR_PROFILE
}
