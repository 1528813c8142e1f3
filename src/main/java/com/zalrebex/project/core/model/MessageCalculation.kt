package com.zalrebex.project.core.model

/** What a message bubble's layout is worked out from; [status] holds the message fields it depends on. */
class MessageCalculation {
    val status = MessageCalculationStatus()
}
