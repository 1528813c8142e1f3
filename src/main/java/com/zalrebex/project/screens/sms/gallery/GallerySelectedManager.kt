/*
 * Holds the picked pictures and videos in one process-wide list. The photo and video views filter
 * that list by class. Adding, removing and checking all compare by equals, which for both entry
 * types means the same class and the same path.
 */
package com.zalrebex.project.screens.sms.gallery

import com.zalrebex.project.core.fileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry

/** The pictures and videos picked in the gallery, each with the chat it is for; it outlives the gallery screen. */
object GallerySelectedManager {
    val gallerySelectedArray: MutableList<ImageVideoTransferModel> = ArrayList()

    val gallerySelectedPhotos: List<ImageVideoTransferModel>?
        get() = gallerySelectedArray.filterIsInstance<PhotoEntry>()

    val gallerySelectedVideos: List<ImageVideoTransferModel>?
        get() = gallerySelectedArray.filterIsInstance<VideoEntry>()

    fun addToList(item: ObjectType, conversationId: String) {
        // Items that are not transfer models are ignored.
        val model = item as? ImageVideoTransferModel ?: return
        // A duplicate keeps its first conversation id, because it is neither re-tagged nor added a
        // second time.
        if (gallerySelectedArray.contains(model)) return
        model.conversationId = conversationId
        gallerySelectedArray.add(model)
    }

    fun removeFromList(item: ObjectType?) {
        gallerySelectedArray.remove(item)
    }

    fun isContains(item: ObjectType?): Boolean = gallerySelectedArray.contains(item)

    fun clearAll() {
        gallerySelectedArray.clear()
    }
}
