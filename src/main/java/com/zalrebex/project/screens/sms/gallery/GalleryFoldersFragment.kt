/*
 * Lists the device's picture albums in two columns; a tap titles the screen with the album's name
 * and has the page manager show the thumbnails page with that album's pictures from position 0.
 */
package com.zalrebex.project.screens.sms.gallery

import com.zalrebex.project.screens.sms.gallery.enums.AdditionalSettingsKeys
import com.zalrebex.project.screens.sms.gallery.enums.WorkType
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry

/** The picture albums of the device; a tap shows the album's pictures. */
class GalleryFoldersFragment : GalleryPageFragment() {
    private var albums: List<MediaStoreReader.Album<PhotoEntry>> = emptyList()

    override val columns = 2

    override fun loadRows(): List<Row> {
        albums = MediaStoreReader.imageAlbums()
        // A title reads like "Camera (12)"; first() is the most recently added picture, and no
        // album is ever empty because one is only made when an item is added to it.
        return albums.map { Row(it.name + " (" + it.items.size + ")", it.items.first().path) }
    }

    override fun onRowClick(position: Int) {
        val album = albums.getOrNull(position) ?: return
        pageManager?.setActionBarTitle(album.name)
        pageManager?.show(WorkType.IMAGE_THUMBNAILS, hashMapOf(AdditionalSettingsKeys.PHOTOS to album.items, AdditionalSettingsKeys.POSITION to 0))
    }
}
