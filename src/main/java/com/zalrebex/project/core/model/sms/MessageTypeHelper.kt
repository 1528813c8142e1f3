package com.zalrebex.project.core.model.sms

/** The stored number of a message type: its position in [MessageType]. */
object MessageTypeHelper {
    fun messageTypeFromInt(value: Int): MessageType = MessageType.entries.getOrElse(value) { MessageType.text }
}
