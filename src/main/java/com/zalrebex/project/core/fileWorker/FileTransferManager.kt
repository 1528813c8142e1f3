package com.zalrebex.project.core.fileWorker

import java.util.concurrent.Future

/** The file uploads and downloads that are running. */
object FileTransferManager {
    private val transfers = mutableListOf<Future<*>>()

    fun stopFileTransfer() {
        synchronized(transfers) {
            transfers.forEach { it.cancel(true) }
            transfers.clear()
        }
    }
}
