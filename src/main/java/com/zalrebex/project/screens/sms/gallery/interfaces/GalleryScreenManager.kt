/*
 * Is implemented by the gallery screen and handed to each page. A page calls it to move to another
 * page with show, to set the action bar title, and to read or change the shared selection of
 * pictures and videos. Pairs of setters and getters carry the destination type, the group flag and
 * the chat's number.
 */
package com.zalrebex.project.screens.sms.gallery.interfaces

import com.zalrebex.project.core.fileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.screens.sms.gallery.enums.AdditionalSettingsKeys
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType
import com.zalrebex.project.screens.sms.gallery.enums.WorkType
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry

/** The gallery screen as its pages see it: which page to show next, the title and the selection. */
interface GalleryScreenManager {
    fun setDestinationType(destinationType: DestinationType?)
    fun getDestinationType(): DestinationType?
    fun setActionBarTitle(pageRes: Int)
    fun setActionBarTitle(title: CharSequence?)
    /**
     * The pages pass a WorkType with its values keyed by AdditionalSettingsKeys; for example,
     * IMAGE_THUMBNAILS comes with PHOTOS set to the album's pictures and POSITION set to 0.
     */
    fun show(type: WorkType?, map: HashMap<AdditionalSettingsKeys, Any>?)
    fun getSelectedImagesCount(): Int
    fun getSelectedVideosCount(): Int
    fun getSelectedImages(): List<ImageVideoTransferModel>
    fun getSelectedVideos(): List<ImageVideoTransferModel>
    fun getAllSelectedItemsCount(): Int
    fun addSelectedImage(photo: PhotoEntry?): Boolean
    fun addSelectedVideo(videoEntry: VideoEntry?): Boolean
    fun removeSelectedImage(imageObject: ObjectType?)
    fun removeSelectedVideo(videoEntry: VideoEntry?)
    /**
     * The video thumbnails page uses it both to mark cells as checked and to decide whether a tap
     * adds a video or removes it.
     */
    fun isContainsGalleryObject(`object`: ObjectType?): Boolean
    fun setBottomSelectionViewVisibility(visible: Boolean)
    fun setForGroup(value: Boolean)
    fun isForGroup(): Boolean
    fun setDestinationNumber(destinationNumber: String?)
    fun getDestinationNumber(): String?
    fun clearAllSelectedItems()
    fun back()
    fun goBackFirstScreen()
    fun getMaxSelectionCount(): Int
    fun hasSelectedItemsMaxFileSize(): Boolean
    fun registerUpdateEvent(_listener: SelectionChangeListener)
    fun unregisterUpdateEvent(_listener: SelectionChangeListener)
}
