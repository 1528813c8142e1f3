package com.zalrebex.project.screens.sms.gallery.model

import com.zalrebex.project.core.fileWorker.ImageVideoTransferModel

/** A picture of the device's media store. */
class PhotoEntry : ImageVideoTransferModel() {
    override fun equals(other: Any?): Boolean = other is PhotoEntry && other.path == path

    override fun hashCode(): Int = path.hashCode()
}
