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
    /** Pictures kept in memory by key, up to an eighth of the app's memory. */
    private val memoryCache = object : LruCache<String, ConversationBitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: String, value: ConversationBitmap): Int = (value.bitmap?.byteCount ?: 0) / 1024 + 1
    }

    /** The picture kept for [key], null when none is. */
    fun getBitmapFromMemCache(key: String): ConversationBitmap? = memoryCache.get(key)

    /** Keeps [bitmap] for [key]; a null bitmap is kept too, so an unreadable file isn't read again. */
    fun addBitmap(key: String, bitmap: Bitmap?) {
        memoryCache.put(key, ConversationBitmap(bitmap))
    }

    fun addBitmapToMemoryCache(key: String, bitmap: ConversationBitmap) {
        memoryCache.put(key, bitmap)
    }

    /** Forgets the pictures kept under [key], in memory and in the loader's cache. */
    fun removeFromCache(key: String?) {
        key ?: return
        memoryCache.remove(key)
        EsyLoader.removeFromCache(key)
    }

    /** Empties every cache; kept data (history, settings, profile pictures) stays. */
    fun removeAllCache() {
        memoryCache.evictAll()
        EsyLoader.clearCache()
        MainApplication.mainContext.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        File(PathManager.TEMP_DIR).deleteRecursively()
    }
}
