package com.zalrebex.project.screens.sms.gallery.model

import com.zalrebex.project.core.fileWorker.ImageVideoTransferModel

/** A video of the device's media store: its file and its media store id. */
class VideoEntry(path: String?) : ImageVideoTransferModel() {
    var videoId: Int = 0

    init {
        this.path = path
    }

    override fun equals(other: Any?): Boolean = other is VideoEntry && other.path == path

    override fun hashCode(): Int = path.hashCode()
}
