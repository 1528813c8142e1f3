package com.zalrebex.project.utils

import android.graphics.Bitmap
import android.util.LruCache

/** The pictures the screens have loaded (avatars), kept in memory by number. */
object EsyLoader {
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 16).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    /** Forgets the picture of [key], so the next screen that shows it reads it again. */
    fun removeFromCache(key: String) {
        cache.remove(key)
    }

    /** The picture kept under [key]; null when none is. */
    fun getFromCache(key: String): Bitmap? = cache.get(key)

    /** Keeps [bitmap] under [key]. */
    fun putInCache(key: String, bitmap: Bitmap) {
        cache.put(key, bitmap)
    }

    /** Forgets every picture. */
    fun clearCache() {
        cache.evictAll()
    }
}
