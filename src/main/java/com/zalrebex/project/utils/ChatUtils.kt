package com.zalrebex.project.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.provider.MediaStore

/** Helpers of the chat's media. */
object ChatUtils {
    private const val THUMBNAIL_SIZE = 256

    /** A small picture of the picture or video at [path]; null when it can't be read. */
    fun createThumbnails(path: String, isVideo: Boolean): Bitmap? {
        if (isVideo) {
            @Suppress("DEPRECATION")
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND)
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= THUMBNAIL_SIZE && bounds.outHeight / (sample * 2) >= THUMBNAIL_SIZE) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
