/*
 * Lists internal message kinds with integer codes and converts them to and from upper-case names.
 * For clear_chat and delete_conversation, fromString and fromType reverse each other. none becomes
 * an empty string, and null or any unknown string becomes none.
 */
package com.zalrebex.project.utils

import com.zalrebex.project.core.model.sms.EnumCompanion

enum class InternalMessageType constructor(val value: Int) {
    none(0),
    clear_chat(1),
    delete_conversation(2);

    companion object:  EnumCompanion<Int, InternalMessageType>(values().associateBy { it.value }) {
        fun fromString(value: String?): InternalMessageType {
            return when (value) {
                "CLEAR_CHAT" -> clear_chat
                "DELETE_CONVERSATION" -> delete_conversation
                else -> none
            }
        }

        fun fromType(type: InternalMessageType): String {
            return when (type) {
                clear_chat -> "CLEAR_CHAT"
                delete_conversation -> "DELETE_CONVERSATION"
                else -> ""
            }
        }
    }
}
