/*
 * Gives message thumbnails through a memory cache that sits in front of a single background queue.
 * load answers at once from CacheManager when a bitmap is cached under "thumb_" plus the msgId.
 * Otherwise it posts a ThumbnailWorkerTask, which reads a temp JPEG or the message's own
 * thumbnail, caches any result and posts the bitmap to the main handler. task holds only the most
 * recently posted worker.
 */
package com.zalrebex.project.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.DispatchQueue
import com.zalrebex.project.screens.utils.ConversationBitmap
import res.DimensionResources
import res.DrawableResources
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

object ThumnailLoader {
    /**
     * Prefix for memory cache keys; for example, message id 42 is cached as "thumb_42".
     */
    val key = "thumb_"
    private val roundPx = MainApplication.mainContext.resources.getDimensionPixelOffset(DimensionResources.corner_radius)
    private val queue = DispatchQueue("AvatarImageView")
    var task: ThumbnailWorkerTask? = null

    private val deleteBitmap by lazy {
        BitmapFactory.decodeResource(MainApplication.mainContext.resources, DrawableResources.deletet_file)
    }

    private var horizontaImageWidth: Int = 0
    private var horizontaImageHeight: Int = 0
    private var verticalImageWidth: Int = 0
    private var verticalImageHeight: Int = 0

    /**
     * Example: a shorter screen side of 1080 gives a horizontal size of 810 by 810/16*11 = 550,
     * and a vertical size of 604 by 604/12*16 = 800. Integer division truncates before the
     * multiplication.
     */
    init {
        val resolutions = ProjectUtils.getRealSize(MainApplication.mainContext)
        horizontaImageWidth = Math.min(resolutions[0], resolutions[1]) * 75 / 100
        horizontaImageHeight = horizontaImageWidth / 16 * 11
        verticalImageWidth = Math.min(resolutions[0], resolutions[1]) * 56 / 100
        verticalImageHeight = verticalImageWidth / 12 * 16
    }

    /**
     * The callback runs on the caller's thread for a null message or a cache hit, but on the main
     * thread after a background load.
     */
    fun load(message: ZangiMessage?, completition: (Bitmap?) -> Unit) {
        if (message == null) {
            completition(null)
            return
        }

        var memory = CacheManager.getBitmapFromMemCache(key + message.msgId)
        var bitmap: Bitmap? = memory?.bitmap

        if (bitmap != null) {
            completition(bitmap)
            return
        }

        // Overwrites task, so earlier workers keep running unless they were cancelled through an
        // earlier reference.
        task = ThumbnailWorkerTask(message) {
            completition(it)
        }
        queue.postRunnable(task!!)
    }

    class ThumbnailWorkerTask(private val message: ZangiMessage, private val completition: (Bitmap?) -> Unit) : Runnable {
        private val isCancelled = AtomicBoolean(false)
        private var runningThread: Thread? = null


        /**
         * The interrupt is sent only from a thread other than the main thread, and only after run
         * has recorded its thread. The flag alone is enough to suppress the callback.
         */
        fun cancel() {
            try {
                isCancelled.set(true)
                if (runningThread != null && Looper.myLooper() != Looper.getMainLooper()) {
                    runningThread!!.interrupt()
                }
            } catch (e: Exception) {
            }

        }


        override fun run() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runningThread = Thread.currentThread()
                // Clears any interrupt status that an earlier cancel left on the queue thread.
                Thread.interrupted()
            }

            // A task cancelled before it starts does nothing and never calls back.
            if (isCancelled.get()) return
            var bit: Bitmap? = null
            // No separator is inserted between TEMP_DIR and the msgId.
            val file = File(PathManager.TEMP_DIR + message.msgId + ".jpg")
            if (file.exists()) {
                bit = BitmapFactory.decodeFile(file.absolutePath)
            } else {
                bit = message.getThumbnail()
            }
            bit?.let {
                CacheManager.addBitmapToMemoryCache(key + message.msgId, ConversationBitmap(bit))
            }

            // Cancellation is checked again on the main thread. A task cancelled during loading
            // still caches its bitmap but skips the callback.
            MainApplication.mainHandler.post {
                if (!isCancelled.get()) {
                    completition(bit)
                }
            }
        }
    }
}
