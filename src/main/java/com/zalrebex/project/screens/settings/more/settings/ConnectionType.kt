package com.zalrebex.project.screens.settings.more.settings

/** The network the auto-download settings of [AutoLoadMediaFragment] apply to. */
enum class ConnectionType {
    WIFI,
    CELLULAR
}
