package com.zalrebex.project.core.fileWorker

import android.graphics.Bitmap

/** The file of one message being prepared for upload: its path (or picture), the message and whether a video keeps its sound. */
class FileTransferBean {
    var fileUrl: String? = null
    var image: Bitmap? = null
    var msgId: String? = null
    var isDisableAudio = false
}
