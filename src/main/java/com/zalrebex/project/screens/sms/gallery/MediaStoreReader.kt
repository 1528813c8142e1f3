/*
 * Queries the media store through the app's content resolver, newest first by date added, and
 * turns the rows into file lists or into albums grouped by folder name. Every query goes through
 * query, which closes the cursor and logs a missing permission, returning no rows instead of
 * throwing.
 */
package com.zalrebex.project.screens.sms.gallery

import android.net.Uri
import android.provider.MediaStore
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry

/** Reads the device's pictures, videos and other files from the media store, newest first. */
internal object MediaStoreReader {
    private const val TAG = "MediaStoreReader"

    /** An album: the folder's name and its files. */
    class Album<T>(val name: String, val items: ArrayList<T>)

    fun imageAlbums(): List<Album<PhotoEntry>> =
        albums(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) { path, _ -> PhotoEntry().also { it.path = path } }

    fun videoAlbums(): List<Album<VideoEntry>> =
        albums(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) { path, id -> VideoEntry(path).also { it.videoId = id.toInt() } }

    /** The paths and names of the files of [uri] whose type starts with [mimePrefix] (null: any). */
    fun files(uri: Uri, mimePrefix: String?): List<Pair<String, String>> {
        val result = ArrayList<Pair<String, String>>()
        // A prefix such as "image/" becomes the pattern "image/%", which matches "image/jpeg" and
        // "image/png".
        val selection = if (mimePrefix == null) null else MediaStore.MediaColumns.MIME_TYPE + " LIKE ?"
        val args = if (mimePrefix == null) null else arrayOf("$mimePrefix%")
        val projection = arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME)
        query(uri, projection, selection, args) { cursor ->
            val path = cursor.getString(0) ?: return@query
            // Rows with no path are skipped; a missing display name falls back to the last path
            // segment, so "/sdcard/a.pdf" gives "a.pdf".
            result.add(path to (cursor.getString(1) ?: path.substringAfterLast('/')))
        }
        return result
    }

    private fun <T> albums(uri: Uri, create: (String, Long) -> T): List<Album<T>> {
        // Keyed by album name, so folders that share a name become one album; insertion order
        // keeps the albums ordered by their newest file, and each album's items newest first.
        val albums = LinkedHashMap<String, Album<T>>()
        val projection = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
        query(uri, projection, null, null) { cursor ->
            val path = cursor.getString(1) ?: return@query
            // Without a bucket name the parent folder's name is used, so
            // "/sdcard/DCIM/Camera/x.jpg" gives "Camera".
            val name = cursor.getString(2) ?: path.substringBeforeLast('/').substringAfterLast('/')
            albums.getOrPut(name) { Album(name, ArrayList()) }.items.add(create(path, cursor.getLong(0)))
        }
        return albums.values.toList()
    }

    private fun query(uri: Uri, projection: Array<String>, selection: String?, args: Array<String>?, row: (android.database.Cursor) -> Unit) {
        try {
            MainApplication.mainContext.contentResolver.query(uri, projection, selection, args, MediaStore.MediaColumns.DATE_ADDED + " DESC")?.use {
                while (it.moveToNext()) row(it)
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "no access to the media store: " + e.message)
        }
    }
}
