package com.zalrebex.project.core.configfile

/** The addresses the app is configured with; each ordinal indexes the `url_config` array. */
enum class UrlConfigType {
    SUPPORT_EMAIL,
    APPLICATION_LINK,
    DEVELOPER_EMAIL,
    WEB_TOPUP,
    BLOCK_CONTACTS
}
