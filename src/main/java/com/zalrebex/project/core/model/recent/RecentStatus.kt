package com.zalrebex.project.core.model.recent

/** How a call of the call history went; the GROUP_ ones are conference calls. */
enum class RecentStatus {
    MISSED,
    OUTGOING,
    INCOMING,
    CALL_OUT,
    GROUP_INCOMING,
    GROUP_OUTGOING,
    MISSED_GROUP_CALL,
    CANCELED,
    CALLBACK
}
