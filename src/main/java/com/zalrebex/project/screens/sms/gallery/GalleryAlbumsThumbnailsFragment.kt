/*
 * Holds the album's photos given through setPhotos and turns them into grid rows whose selected
 * state comes from the page manager. A tap either returns the picture's path at once for a profile
 * picture or toggles the picture in the manager's selection and then reloads.
 */
package com.zalrebex.project.screens.sms.gallery

import com.zalrebex.project.screens.sms.gallery.enums.AdditionalSettingsKeys
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType
import com.zalrebex.project.screens.sms.gallery.enums.WorkType
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry

/** The pictures of an album: a tap picks the profile picture, or selects / unselects a picture to send. */
class GalleryAlbumsThumbnailsFragment : GalleryPageFragment() {
    private var photos: List<PhotoEntry> = emptyList()
    private var position = 0

    fun setPhotos(photos: ArrayList<PhotoEntry>?) {
        // A null list becomes empty, so the grid shows no rows.
        this.photos = photos ?: emptyList()
    }

    /** The picture the grid opens at. */
    fun setPosition(position: Int) {
        this.position = position
    }

    /**
     * The label is the part after the last slash, so "/a/b/c.jpg" gives "c.jpg", and a null path
     * gives an empty label.
     */
    override fun loadRows(): List<Row> =
        photos.map { Row(it.path?.substringAfterLast('/') ?: "", it.path, false, pageManager?.isContainsGalleryObject(it) == true) }

    override fun onRowsLoaded() {
        grid?.setSelection(position)
    }

    override fun onRowClick(position: Int) {
        val manager = pageManager ?: return
        val photo = photos.getOrNull(position) ?: return
        // For a profile picture the path goes out at once, or an empty string when it is null, and
        // the selection is left untouched.
        if (manager.getDestinationType() == DestinationType.SELECT_IMAGE_FOR_PROFILE) {
            manager.show(WorkType.SET_RESULT_FOR_PROFILE, hashMapOf(AdditionalSettingsKeys.IMAGE_PATH to (photo.path ?: "")))
            return
        }
        if (manager.isContainsGalleryObject(photo)) manager.removeSelectedImage(photo) else manager.addSelectedImage(photo)
        // Kept so that the next onRowsLoaded scrolls the grid back to the tapped picture.
        this.position = position
        reload()
    }
}
