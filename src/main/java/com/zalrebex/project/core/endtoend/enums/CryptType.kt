package com.zalrebex.project.core.endtoend.enums

/** How a message is stored: DO_NOT_ENCRYPT keeps its text as it is. */
enum class CryptType {
    DO_NOT_ENCRYPT
}
