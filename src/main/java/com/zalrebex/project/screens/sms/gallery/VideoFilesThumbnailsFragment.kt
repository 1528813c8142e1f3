/*
 * Shows one album's videos, handed in through setVideos and setPosition before the page loads; a
 * cell is checked when the screen manager already holds that video. A tap toggles the video in the
 * selection, remembers its position and reloads, so the checks are read again and onRowsLoaded
 * scrolls the grid back to the tapped cell.
 */
package com.zalrebex.project.screens.sms.gallery

import com.zalrebex.project.screens.sms.gallery.model.VideoEntry

/** The videos of an album: a tap selects or unselects a video to send. */
class VideoFilesThumbnailsFragment : GalleryPageFragment() {
    private var videos: List<VideoEntry> = emptyList()
    private var position = 0

    fun setVideos(videos: ArrayList<VideoEntry>?) {
        this.videos = videos ?: emptyList()
    }

    /** The video the grid opens at. */
    fun setPosition(position: Int) {
        this.position = position
    }

    override fun loadRows(): List<Row> =
        videos.map { Row(it.path?.substringAfterLast('/') ?: "", it.path, true, pageManager?.isContainsGalleryObject(it) == true) }

    override fun onRowsLoaded() {
        grid?.setSelection(position)
    }

    override fun onRowClick(position: Int) {
        val manager = pageManager ?: return
        val video = videos.getOrNull(position) ?: return
        if (manager.isContainsGalleryObject(video)) manager.removeSelectedVideo(video) else manager.addSelectedVideo(video)
        this.position = position
        reload()
    }
}
