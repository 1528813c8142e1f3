package com.zalrebex.project.core.fileWorker

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager
import java.io.File
import java.io.FileOutputStream

/** Makes pictures smaller before they are sent. */
object FileTransferCompress {
    private const val MAX_SIDE = 1280

    /** A JPEG copy of the picture of [bean] no longer than 1280 px a side, in TEMP_DIR; null when it can't be read. */
    fun compressImage(message: ZangiMessage, bean: FileTransferBean): String? {
        val path = bean.fileUrl ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val decoded = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val scale = MAX_SIDE.toFloat() / maxOf(decoded.width, decoded.height)
        val bitmap = if (scale < 1f) Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt().coerceAtLeast(1), (decoded.height * scale).toInt().coerceAtLeast(1), true) else decoded
        val dir = File(PathManager.TEMP_DIR)
        dir.mkdirs()
        val out = File(dir, "compressed_" + (message.msgId ?: System.currentTimeMillis().toString()) + ".jpg")
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        return out.path
    }

    /**
     * The video of [message] to send. No video encoder is at hand, so the file goes as it is: [path], or null when
     * there is no such file (the caller then marks the transfer failed).
     */
    fun compressVideoAndChangeMessageStatusToCompress(worker: FileWorker, path: String?, message: ZangiMessage, isDisableAudio: Boolean): String? {
        message.changeTransferStatus(MessageTransferStatus.transferCompress)
        return if (path != null && File(path).isFile) path else null
    }
}
