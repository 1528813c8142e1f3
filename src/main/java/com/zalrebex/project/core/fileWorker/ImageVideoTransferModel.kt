package com.zalrebex.project.core.fileWorker

import com.zalrebex.project.core.utils.ObjectType
import java.io.File

/** A picture or video chosen to be sent: its file and the chat it goes to. */
open class ImageVideoTransferModel : ObjectType() {
    var path: String? = null
    var conversationId: String? = null

    /** Whether the file is larger than a user without premium may send. */
    fun isFileSizeLargeThanMaxSize(): Boolean = path?.let { File(it).length() > MAX_FILE_SIZE } ?: false

    companion object {
        /** 400 MB, the largest file a user without premium may send. */
        const val MAX_FILE_SIZE = 400L * 1024 * 1024
    }
}
