package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.managers.BlockContactManager
import com.zalrebex.project.core.model.block.number.ZangiBlockNumber

/** Looks up the numbers the user blocked. */
class BlockContactServiceImpl private constructor() {

    /** The block entry of [number]; null when it is not blocked. */
    fun getZangiBlockNumber(number: String?): ZangiBlockNumber? = BlockContactManager.getBlockNumber(number)

    companion object {
        private val instance = BlockContactServiceImpl()

        @JvmStatic
        fun getInstance() = instance
    }
}
