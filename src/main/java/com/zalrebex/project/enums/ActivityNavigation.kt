package com.zalrebex.project.enums

/** Where the main screen goes when a screen it started finishes. */
enum class ActivityNavigation {
    SHOW_HOME_SCREEN,
    SHOW_CHAT
}
