package com.zalrebex.project.core.utils

import android.graphics.Bitmap
import android.util.LruCache
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.screens.utils.ConversationBitmap
import com.zalrebex.project.utils.EsyLoader
import java.io.File

/** The app's caches: the loaded pictures, the cache folder and the temporary files. */
object CacheManager {
    private val bitmaps = object : LruCache<String, ConversationBitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: String, value: ConversationBitmap): Int = (value.bitmap?.byteCount ?: 0) / 1024 + 1
    }

    /** The picture kept for [key] (a file path), null when none is. */
    fun getBitmapFromMemCache(key: String): ConversationBitmap? = bitmaps.get(key)

    /** Keeps [bitmap] for [key]; a null bitmap is kept too, so an unreadable file isn't read again. */
    fun addBitmap(key: String, bitmap: Bitmap?) {
        bitmaps.put(key, ConversationBitmap(bitmap))
    }

    /** Empties every cache; kept data (history, settings, profile pictures) stays. */
    fun removeAllCache() {
        EsyLoader.clearCache()
        bitmaps.evictAll()
        MainApplication.mainContext.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        File(PathManager.TEMP_DIR).deleteRecursively()
    }
}
