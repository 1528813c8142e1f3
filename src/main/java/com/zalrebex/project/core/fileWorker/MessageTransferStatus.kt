package com.zalrebex.project.core.fileWorker

/** Where the file of a message stands on its way out. */
enum class MessageTransferStatus {
    transferCompress,
    transferSending,
    transferFailed
}
