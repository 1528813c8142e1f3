package com.zalrebex.project.core.utils

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.sms.ZangiFileInfo
import com.zalrebex.project.core.services.impl.PathManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** File, picture and text helpers. */
object ZangiFileUtils {
    fun isNumeric(text: String?): Boolean = !text.isNullOrEmpty() && text.all { it.isDigit() }

    /** [dp] in pixels on the screen of [context]. */
    fun dpToPx(dp: Int, context: android.content.Context): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The middle square of [bitmap] cut to a circle, with a white ring [borderWidth] px wide around it (none for 0);
     * null for no bitmap.
     */
    fun CircleBitmap(bitmap: Bitmap?, borderWidth: Int): Bitmap? {
        if (bitmap == null) return null
        val size = minOf(bitmap.width, bitmap.height)
        if (size <= 0) return null
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(Matrix().apply { setTranslate(-(bitmap.width - size) / 2f, -(bitmap.height - size) / 2f) })
        val radius = size / 2f
        canvas.drawCircle(radius, radius, radius - borderWidth, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader })
        if (borderWidth > 0) {
            val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = borderWidth.toFloat()
                color = Color.WHITE
            }
            canvas.drawCircle(radius, radius, radius - borderWidth / 2f, ring)
        }
        return output
    }

    /** Whether the file at [path] is a picture the app can show and crop: JPEG, PNG, WebP or BMP, told by its content. */
    fun isSupportedImageType(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        val header = ByteArray(12)
        val read = try {
            FileInputStream(path).use { it.read(header) }
        } catch (e: IOException) {
            return false
        }
        fun at(index: Int, vararg bytes: Int) = read >= index + bytes.size && bytes.indices.all { header[index + it] == bytes[it].toByte() }
        return at(0, 0xFF, 0xD8, 0xFF) ||
            at(0, 0x89, 'P'.code, 'N'.code, 'G'.code) ||
            (at(0, 'R'.code, 'I'.code, 'F'.code, 'F'.code) && at(8, 'W'.code, 'E'.code, 'B'.code, 'P'.code)) ||
            at(0, 'B'.code, 'M'.code)
    }

    /** The density bucket of the screen, as resource folders name it: "mdpi", "hdpi", "xhdpi", "xxhdpi" or "xxxhdpi". */
    @JvmStatic
    fun getDensityName(context: android.content.Context): String {
        val density = context.resources.displayMetrics.density
        return when {
            density >= 4f -> "xxxhdpi"
            density >= 3f -> "xxhdpi"
            density >= 2f -> "xhdpi"
            density >= 1.5f -> "hdpi"
            else -> "mdpi"
        }
    }

    /** Makes the app's folders where they are missing; false when one can't be made. */
    fun checkFoldersExisting(): Boolean =
        listOf(PathManager.ZANGI_DIR, PathManager.TEMP_DIR).all { File(it).isDirectory || File(it).mkdirs() }

    /** How far (degrees clockwise) the picture at [path] must turn to stand upright, from its EXIF tag; 0 without one. */
    fun getExifOrientation(path: String?): Int {
        if (path.isNullOrEmpty() || !File(path).exists()) return 0
        return try {
            when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: IOException) {
            0
        }
    }

    /** [bitmap] turned [degrees] clockwise; the same bitmap for 0. */
    fun rotateBitmap(bitmap: Bitmap?, degrees: Int): Bitmap? {
        if (bitmap == null || degrees % 360 == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** Copies [source] to [destination], replacing it; throws IOException when the source can't be read. */
    @Throws(java.io.IOException::class)
    fun copyFile(source: java.io.File, destination: java.io.File) {
        destination.parentFile?.mkdirs()
        source.copyTo(destination, overwrite = true)
    }

    /** The file's extension without the dot; null when its name has none. */
    fun getFileExtension(file: File): String? = file.extension.ifEmpty { null }

    fun readFileToByteArray(file: File): ByteArray = file.readBytes()

    /** Copies [input] into [output] to its end; neither is closed. */
    @Throws(IOException::class)
    fun copyFile(input: InputStream, output: OutputStream) {
        input.copyTo(output)
    }

    /** Copies the content at [uri] into [dir]/[name]; the copy's path, or null when it can't be read. */
    fun saveFile(uri: Uri, dir: String, name: String): String? {
        return try {
            val file = File(dir, name)
            file.parentFile?.mkdirs()
            val input = MainApplication.mainContext.contentResolver.openInputStream(uri) ?: return null
            input.use { FileOutputStream(file).use { out -> it.copyTo(out) } }
            file.path
        } catch (e: Exception) {
            null
        }
    }

    /** The name (without extension), extension and size of [file], as a file message carries them. */
    fun generateZangiFileInfo(file: File): ZangiFileInfo {
        val info = ZangiFileInfo()
        info.fileName = file.nameWithoutExtension
        info.fileType = file.extension
        info.fileSize = file.length().toInt()
        return info
    }

    /** Writes [bitmap] as a JPEG into [dir]; the new file's path. */
    @Throws(IOException::class)
    fun writeBitmapToFile(dir: String, bitmap: Bitmap): String {
        val file = File(dir, System.currentTimeMillis().toString() + ".jpg")
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file.path
    }

    /**
     * Whether the file at [uri] already lies in the shared folder that a save of [type] (0 picture, 1 video, else any
     * file) goes to, so that saving it again would copy it onto itself.
     */
    fun isInternalUri(uri: Uri, type: Int): Boolean {
        val path = uri.path ?: return false
        val folder = when (type) {
            0 -> Environment.DIRECTORY_PICTURES
            1 -> Environment.DIRECTORY_MOVIES
            else -> Environment.DIRECTORY_DOWNLOADS
        }
        @Suppress("DEPRECATION")
        val shared = File(Environment.getExternalStorageDirectory(), folder).path + File.separator
        return path.startsWith(shared)
    }

    /** Tells the media scanner about [file], so the gallery shows it. */
    fun addMediaToGallery(file: File) {
        MediaScannerConnection.scanFile(MainApplication.mainContext, arrayOf(file.path), null, null)
    }

}
