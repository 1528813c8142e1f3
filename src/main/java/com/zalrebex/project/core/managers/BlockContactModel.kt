package com.zalrebex.project.core.managers

/** Whether a block list request adds the numbers or removes them. */
enum class BlockContactModelType {
    BLOCK,
    UNBLOCK
}

/** A block list request waiting for the server's answer: its numbers, whether it blocks them and their country code. */
class BlockContactModel(val numbersList: List<String>, val type: BlockContactModelType, val countryCode: String)
