/*
 * Copies media and other files into the device's shared storage, and prepares outgoing image and
 * video files for sending. The save path starts at the public saveXToGalleryIfNeeded methods and
 * goes into saveFile. saveFile drops empty, missing or internal paths, then copies the file on an
 * IO coroutine: through MediaStore on Android Q and later, or as a direct copy into the public
 * directories on older versions, posting UPDATE_GALLERY afterwards either way. The send-side
 * methods take a FileTransferBean, optionally compress its file, update the stored ZangiMessage's
 * status, size and part count, and return the path to send. Throughout, the integer type 0, 1 and
 * 2 selects image, video and any other file.
 */
package com.zalrebex.project.core.fileWorker

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.webkit.MimeTypeMap

import androidx.core.net.toUri

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiFileUtils

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import resources.ResourceStrings

object FileTransferGalleryHelper {
    private const val TAG = "FileTransferGalleryHelper"

    /**
     * Saves only when isNeeded is true and the file exists at call time; a null context falls back
     * to the application context, and type 0 routes the file as an image.
     */
    fun saveImageToGalleryIfNeeded(context: Context? = null, isNeeded: Boolean, message: ZangiMessage? = null, imageUrl: String) {
        if (isNeeded) {
            val file = File(imageUrl)
            if (file.exists()) {
                saveFile(context ?: MainApplication.mainContext, message, imageUrl, 0, false)
            }
        }
    }

    /**
     * Builds the payload that saveFile posts with UPDATE_GALLERY after every save attempt; both
     * boolean extras are set to true.
     */
    private fun getGalleryUpdateIntent(): Intent {
        val intent = Intent()
        intent.putExtra("imageAndVideo", true)
        intent.putExtra("savefile", true)
        return intent
    }

    /**
     * Formats the current time plus a random 1 to 1000 ms offset, so two calls in the same
     * millisecond are likely to get different names. For example, a clock of 12:30:05.250 with an
     * offset of 400 gives "..._123005_650". Type 0 adds the IMG_ prefix and the given extension,
     * or jpg when it is null or empty; any other type gives VID_ and always mp4, ignoring
     * extension.
     */
    fun generateFileName(type: Int, extension: String?): String {
        var fileName = ""
        val d = Date()
        val r: Random = SecureRandom()
        // nextInt(1000) yields 0 to 999, so adding 1 makes the shift 1 to 1000 ms, never zero.
        d.time = System.currentTimeMillis() + r.nextInt(1000) + 1L
        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US)
        fileName = sdf.format(d)
        if (type == 0) {
            fileName = "IMG_" + fileName + "." +
                    if (TextUtils.isEmpty(extension)) "jpg" else extension
        } else {
            fileName = "VID_" + fileName + "." + "mp4"
        }
        return fileName
    }

    /**
     * Returns the bean's stored path unchanged; fileWorker is not read.
     */
    fun getFileUrlForSend(model: FileTransferBean, fileWorker: FileWorker): String? {
        return model.fileUrl
    }

    /**
     * Encodes the bean's bitmap as PNG, which is lossless, so the quality of 100 has no effect;
     * returns null when the bean holds no bitmap.
     */
    fun getImageDataForSend(model: FileTransferBean): ByteArray? {
        if (model.image == null) return null
        val image =  model.image!!
        val byteArrayOutputStream = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        return byteArray
    }

    /**
     * Prepares an image for sending. When the worker's option asks for compression, the message is
     * marked as compressing, the compressed path replaces the bean's fileUrl, and the message is
     * set back to sending. Thumbnails, file size and part count are then refreshed, the cache
     * entry is dropped and the view is notified. Returns the path to send, or null when the bean
     * has no path.
     */
    fun getImageDataForSendAndCreatMessageThumbnail(model: FileTransferBean, fileWorker: FileWorker): String? {
        var fileUrl: String? = model.fileUrl
        if (fileUrl == null) return null
        // The message is first looked up by the bean's msgId, but after compression it is reloaded
        // by the worker's id; the reloaded copy replaces it only when found.
        var message = StorageService.getMessageById(model.msgId)
        if (message != null) {
            message.filePath = if (model.fileUrl != null) model.fileUrl else message.filePath
            if (fileWorker.getOption().isCompress) {
                message.changeTransferStatus(MessageTransferStatus.transferCompress)
                // If compression throws, the error is only logged: fileUrl keeps the original
                // path, and the status still returns to sending below.
                try {
                    fileUrl = FileTransferCompress.compressImage(message, model)
                    model.fileUrl = fileUrl
                    val newMessage = StorageService.getMessageById(fileWorker.getId())
                    if (newMessage != null) {
                        message = newMessage
                    }
                    message.filePath = fileUrl

                } catch (e: Exception) {
                    Log.e(TAG, "Crash.................................................")
                }
                message.changeTransferStatus(MessageTransferStatus.transferSending)
            }
            message.createThumbnails()
            // A null filePath becomes a File with an empty path, whose length is 0.
            val imageFile = File(message.filePath ?: "")
            message.fileSize = imageFile.length()
            message.partCount = fileWorker.count
            CacheManager.removeFromCache(message.msgId)
            MessagingService.updateMessageAndNotifyView(message)
        }
        return fileUrl
    }

    /**
     * Video counterpart of the image method, with the result delivered through completion instead
     * of a return value. Each path calls completion once: with null when the bean has no path or
     * compression yields null, otherwise with the path to send. If no message is found, the
     * original path is passed on untouched.
     */
    fun getVideoUrlForSendAndCreatMessageThumbnail(model: FileTransferBean, fileWorker: FileWorker, completion: (fileUrl: String?) -> Unit) {
        var fileUrl: String? = model.fileUrl
        if (fileUrl == null) {
            completion(null)
            return
        }
        var message = StorageService.getMessageById(fileWorker.getId())
        // A message with a non-empty rel has compression switched off on the worker's option, so
        // that video is sent uncompressed.
        if (message?.rel != null && message.rel != "") {
            fileWorker.getOption().compress = false
        }
        if (message != null) {
            if (fileWorker.getOption().isCompress) {
                message.changeTransferStatus(MessageTransferStatus.transferCompress)
                // Stores and shows the compressing status before the compression call starts.
                MessagingService.updateMessageWithountConversationAndNotifyView(message)
                model.fileUrl = FileTransferCompress.compressVideoAndChangeMessageStatusToCompress(fileWorker, model.fileUrl, message, model.isDisableAudio)
                val newMessage = StorageService.getMessageById(fileWorker.getId())
                if (newMessage != null) {
                    message = newMessage
                }
                // A null path from compression marks the message failed; messages without a chat
                // are updated through the variant that skips the conversation.
                if (model.fileUrl == null) {
                    Log.e(TAG,"failed from compress path is null " + fileWorker.getId())
                    message.changeTransferStatus(MessageTransferStatus.transferFailed)
                    if (message.chat == null) {
                        MessagingService.updateMessageWithountConversationAndNotifyView(message)
                    } else {
                        MessagingService.updateMessageAndNotifyView(message)
                    }
                    completion(null)
                    return
                }
                // When audio was removed and the compressed path is non-empty, that path is also
                // kept in message.extra.
                if (!TextUtils.isEmpty(model.fileUrl) && model.isDisableAudio) {
                    message.extra = model.fileUrl!!
                }
                message.changeTransferStatus(MessageTransferStatus.transferSending)
            }
            // model.fileUrl is non-null here. Either it still holds the value checked at the top,
            // or compression replaced it, and a null replacement already returned above.
            val imageFile = File(model.fileUrl!!)
            message.fileSize = imageFile.length()
            message.partCount = fileWorker.count
            MessagingService.updateMessageWithountConversationAndNotifyView(message)
            fileUrl = model.fileUrl
        }
        completion(fileUrl)
    }

    /**
     * Builds MediaStore values for an audio entry; on Q and later RELATIVE_PATH places it under
     * Music/<app name>/. No mime type is set here; saveFileInternal adds it afterwards when the
     * extension resolves to one.
     */
    private fun getPublicDirectoryMusicContentValues(displayName: String): ContentValues {

        val file = File(Environment.DIRECTORY_MUSIC, MainApplication.mainContext.getString(ResourceStrings.app_name))

        val values = ContentValues()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, file.toString() + File.separator)
        }

        values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis())
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName)

        return values
    }

    /**
     * Image values use the file's own name as the display name and on Q and later place the entry
     * under Pictures/<app name>/.
     */
    private fun getPublicDirectoryImageContentValues(imageFile: File): ContentValues {
        val exName = ZangiFileUtils.getFileExtension(imageFile)
        val displayName = imageFile.name

        val values = ContentValues()

        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis())

        val file = File(Environment.DIRECTORY_PICTURES, MainApplication.mainContext.getString(ResourceStrings.app_name))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, file.toString() + File.separator)
        }

        // The mime type is null when the file has no extension or MimeTypeMap does not know it,
        // and the null is stored as such.
        val mime = if (exName == null) null else MimeTypeMap.getSingleton().getMimeTypeFromExtension(exName)
        values.put(MediaStore.Images.Media.MIME_TYPE, mime)

        return values
    }

    /**
     * Unlike the image, video and music variants, RELATIVE_PATH here is the Download folder
     * itself, with no app-name subfolder, and the display name comes from the caller.
     */
    private fun getPublicDirectoryDownloadsContentValues(imageFile: File, displayName: String): ContentValues {
        val exName = ZangiFileUtils.getFileExtension(imageFile)
        val values = ContentValues()
        values.put(MediaStore.Downloads.DISPLAY_NAME, displayName)
        values.put(MediaStore.Downloads.DATE_ADDED, System.currentTimeMillis())
        val mime = if (exName == null) null else MimeTypeMap.getSingleton().getMimeTypeFromExtension(exName)
        values.put(MediaStore.Downloads.MIME_TYPE, mime)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        return values
    }

    /**
     * On Q and later, returns the primary external volume's video collection; earlier versions use
     * the legacy external content URI.
     */
    private fun getPublicDirectoryVideoUri(): Uri {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)!!
        }
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI!!
    }

    /**
     * Same choice as the video variant, for the images collection.
     */
    private fun getPublicDirectoryImageUri(): Uri {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)!!
        }
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI!!
    }

    /**
     * Reads the duration by opening the file with a MediaPlayer; create returns null when the file
     * can't be opened, and then DURATION is left out. The player is released at once because only
     * the duration is needed.
     */
    private fun getPublicDirectoryVideoContentValues(imageFile: File, fullPath: String): ContentValues {
        var durationMillis: Int? = null

        val mediaPlayer = MediaPlayer.create(MainApplication.mainContext, fullPath.toUri())
        if (mediaPlayer != null) {
            durationMillis = mediaPlayer.duration
        }
        mediaPlayer?.release()

        val values = ContentValues()

        val file = File(Environment.DIRECTORY_MOVIES, MainApplication.mainContext.getString(ResourceStrings.app_name))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, file.toString() + File.separator)
        }

        // The extension comes from fullPath while the display name comes from imageFile;
        // saveFileInternal passes the same file for both.
        val exName = ZangiFileUtils.getFileExtension(File(fullPath))
        val displayName = imageFile.name

        values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName)
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis())
        val mime = if (exName == null) null else MimeTypeMap.getSingleton().getMimeTypeFromExtension(exName)
        values.put(MediaStore.Video.Media.MIME_TYPE, mime)
        if (durationMillis != null) {
            values.put(MediaStore.Video.Media.DURATION, durationMillis)
        }
        return values
    }

    /**
     * Inserts a MediaStore row and writes the whole source file into it. The new row is deleted
     * when the source no longer exists or when the insert or opening the stream throws.
     */
    private fun insertFileInToDevicePublicDirectory(fullPath: String, values: ContentValues, uri: Uri) {
        val contentResolver = MainApplication.mainContext.contentResolver
        val fromFile = File(fullPath)
        var insert: Uri? = null
        try {
            insert = contentResolver.insert(uri, values)
            if (fromFile.exists()) {
                val outputStream = contentResolver.openOutputStream(insert ?: "".toUri())
                // Write failures (including running out of memory) are ignored; the stream is always closed
                try {
                    // Reads the entire file into one byte array before writing it.
                    outputStream?.write(ZangiFileUtils.readFileToByteArray(fromFile))
                } catch (e: Exception) {
                } catch (e: OutOfMemoryError) {
                } finally {
                    outputStream?.close()
                }
            } else {
                insert?.let { contentResolver.delete(it, null, null) }
            }
        } catch (e: Exception) {
            try {
                insert?.let { contentResolver.delete(it, null, null) }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Video counterpart of the image method: it checks isNeeded and file existence, and routes
     * with type 1.
     */
    fun saveVideoToGalleryIfNeeded(context: Context?, isNeeded: Boolean, message: ZangiMessage?, videoUrl: String) {
        if (isNeeded) {
            val file = File(videoUrl)
            if (file.exists()) {
                saveFile(context ?: MainApplication.mainContext, message, videoUrl, 1, false)
            }
        }
    }

    /**
     * Unlike the image and video variants, this does not check that the file exists. saveFile
     * skips missing files, and no notification is posted for them.
     */
    fun saveFileToGalleryIfNeeded(context: Context?, isNeeded: Boolean, message: ZangiMessage, fileUrl: String) {
        if (isNeeded) {
            saveFile(context ?: MainApplication.mainContext, message, fileUrl, 2, false)
        }
    }

    /**
     * Guards run in this order: an empty path or null context, a missing file, then a file inside
     * internal storage as judged by isInternalUri. Any of these returns without saving and without
     * a notification.
     */
    private fun saveFile(context: Context?, message: ZangiMessage?, fullPath: String, type: Int, isForced: Boolean) {
        if (fullPath.length == 0 || context == null) {
            return
        }
        val imageFile = File(fullPath)
        if (!imageFile.exists()) return
        if (ZangiFileUtils.isInternalUri(Uri.fromFile(imageFile), 0)) return
        if (!imageFile.exists()) {
            return
        }
        // The copy runs on a background coroutine, so callers return before it finishes; the
        // UPDATE_GALLERY notification is posted once the copy has ended. Any exception from
        // the copy is only logged.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // saveFileInternal goes through MediaStore; older versions use
                // saveFileToExternalStorage, which writes into the public directory paths
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveFileInternal(message, type, fullPath, imageFile)
                } else {
                    saveFileToExternalStorage(message, type, fullPath, imageFile)
                }
            } catch (e: Exception) {
                Log.e(TAG, "" + e)
            }
            // Posted whether the copy succeeded, threw, or saveFileInternal returned null.
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UPDATE_GALLERY, getGalleryUpdateIntent())
        }
    }

    /**
     * Pre-Q copy. Images go to Pictures/<app name>, videos to Movies/<app name>, and other files
     * to Downloads, or to Music for mp3 files and voice messages. Only the other-files branch
     * avoids an existing name; image and video targets with the same name are overwritten.
     */
    private fun saveFileToExternalStorage(message: ZangiMessage?, type: Int, fullPath: String, imageFile: File) {
        val newFileName = imageFile.name ?: System.currentTimeMillis().toString()
        val exName = ZangiFileUtils.getFileExtension(imageFile)
        val mime = if (exName == null) null else MimeTypeMap.getSingleton().getMimeTypeFromExtension(exName)
        val newFile: File = when (type) {
            0 -> {
                var file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                file = File(file, MainApplication.mainContext.getString(ResourceStrings.app_name))
                file.mkdirs()
                File(file, newFileName)
            }
            1 -> {
                var file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                file = File(file, MainApplication.mainContext.getString(ResourceStrings.app_name))
                file.mkdirs()
                File(file, newFileName)
            }
            else -> {
                val file: File = if (ZangiFileUtils.getFileExtension(imageFile) != "mp3" && message?.messageType != MessageType.voice) {
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                } else {
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                }
                file.mkdirs()
                var destination = File(file, newFileName)
                // For example, if report.pdf exists, report(1).pdf, report(2).pdf and so on are
                // tried; if all ten are taken, destination stays report(10).pdf and that file is
                // overwritten.
                if (destination.exists()) {
                    // Try "name(1).ext" up to "name(10).ext" until a free name is found
                    val dotIndex = newFileName.lastIndexOf('.')
                    for (i in 0 until 10) {
                        val numberedName = if (dotIndex != -1) {
                            newFileName.substring(0, dotIndex) + "(" + (i + 1) + ")" + newFileName.substring(dotIndex)
                        } else {
                            newFileName + "(" + (i + 1) + ")"
                        }
                        destination = File(file, numberedName)
                        if (!destination.exists()) break
                    }
                }
                destination
            }
        }
        if (!newFile.exists()) {
            newFile.createNewFile()
        }

        // Copies in 4096-byte chunks until read returns -1; use closes both streams even when a
        // read or write throws.
        FileInputStream(imageFile).use { `in` ->
            FileOutputStream(newFile).use { out ->
                val buffer = ByteArray(4096)
                var len: Int
                while ((`in`.read(buffer).also { len = it }) != -1) {
                    out.write(buffer, 0, len)
                }
            }
        }
        // Other files are registered with DownloadManager, so they appear in its list, using
        // application/octet-stream when the mime type is unknown; the last argument asks it to
        // show a completion notification. Images and videos go through addMediaToGallery instead.
        if (type == 2) {
            val downloadManager = MainApplication.mainContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.addCompletedDownload(newFile.name, newFile.name, false, mime ?: "application/octet-stream", newFile.absolutePath, newFile.length(), true)
        } else {
            ZangiFileUtils.addMediaToGallery(newFile)
        }
    }

    /**
     * MediaStore copy for Q and later. It picks a collection and content values by type, inserts a
     * row and streams the file into it. It returns the new content Uri, or null when the insert
     * returns null or anything throws.
     */
    private fun saveFileInternal(message: ZangiMessage?, type: Int, fullPath: String, imageFile: File): Uri? {
        return try {
            var newFileName = imageFile.name
            var values = ContentValues()
            val exName = ZangiFileUtils.getFileExtension(imageFile)
            val mime = if (exName == null) null else MimeTypeMap.getSingleton().getMimeTypeFromExtension(exName)
            // u starts as a Uri parsed from the file path. For types 0 to 2 on Q and later, each
            // branch replaces it with a collection Uri; another type keeps this Uri with empty
            // values.
            var u = imageFile.path.toUri()
            var dirType = type
            // Image and video types are corrected from the file's actual mime type
            if ((type == 0 || type == 1) && mime != null) {
                if (mime.contains("image")) {
                    dirType = 0
                }
                if (mime.contains("video")) {
                    dirType = 1
                }
            }
            when (dirType) {
                1 -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        u = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    }
                    values = getPublicDirectoryVideoContentValues(imageFile, fullPath)
                }
                0 -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        u = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    }
                    values = getPublicDirectoryImageContentValues(imageFile)
                }
                2 -> {
                    // An mp3 extension or a voice message goes to the Audio collection under
                    // Music/<app name>; everything else goes to Downloads.
                    if (ZangiFileUtils.getFileExtension(imageFile) == "mp3" || message?.messageType == MessageType.voice) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            u = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        }
                        values = getPublicDirectoryMusicContentValues(newFileName)
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            u = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        }
                        values = getPublicDirectoryDownloadsContentValues(imageFile, newFileName)
                    }
                }
            }
            // MIME_TYPE is the same column name across the MediaStore collections, so this also
            // gives the audio values, which lack one, their mime type.
            if (mime != null) {
                values.put(MediaStore.Images.Media.MIME_TYPE, mime)
            }

            val contentResolver = MainApplication.mainContext.contentResolver
            // A null insert result returns null before any copying.
            val output = contentResolver.insert(u, values) ?: return null
            try {
                contentResolver.openOutputStream(output)?.use { outputStream ->
                    FileInputStream(imageFile).use { inputStream ->
                        ZangiFileUtils.copyFile(inputStream, outputStream)
                    }
                }
            } catch (e: Exception) {
                // A failed copy removes the partly written row, then rethrows to the outer catch,
                // which logs the error and returns null, so saveFile's own catch never sees it.
                contentResolver.delete(output, null, null)
                throw e
            }
            output
        } catch (e: Exception) {
            Log.i(TAG, "     " + e)
            null

        }
    }
}
