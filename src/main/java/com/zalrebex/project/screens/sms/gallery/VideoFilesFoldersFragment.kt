/*
 * Lists the device's video albums in two columns, each titled with its name and count and shown by
 * its newest video's thumbnail (isVideo is true); a tap titles the screen with the album's name
 * and opens the video thumbnails page with its videos from position 0.
 */
package com.zalrebex.project.screens.sms.gallery

import com.zalrebex.project.screens.sms.gallery.enums.AdditionalSettingsKeys
import com.zalrebex.project.screens.sms.gallery.enums.WorkType
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry

/** The video albums of the device; a tap shows the album's videos. */
class VideoFilesFoldersFragment : GalleryPageFragment() {
    private var albums: List<MediaStoreReader.Album<VideoEntry>> = emptyList()

    override val columns = 2

    override fun loadRows(): List<Row> {
        albums = MediaStoreReader.videoAlbums()
        return albums.map { Row(it.name + " (" + it.items.size + ")", it.items.first().path, true) }
    }

    override fun onRowClick(position: Int) {
        val album = albums.getOrNull(position) ?: return
        pageManager?.setActionBarTitle(album.name)
        pageManager?.show(WorkType.VIDEO_THUMBNAILS, hashMapOf(AdditionalSettingsKeys.VIDEOS to album.items, AdditionalSettingsKeys.POSITION to 0))
    }
}
