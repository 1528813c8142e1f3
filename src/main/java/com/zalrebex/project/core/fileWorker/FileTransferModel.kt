package com.zalrebex.project.core.fileWorker

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.services.impl.HTTPServices
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Log
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.File
import java.net.URLEncoder
import java.util.Base64

/**
 * One file upload to the app's file store: the file ([fileParametrs]) goes to [bucket] under [fileRemotePath], sent
 * for the signed-in user. [progressCompletition] gets (bytes sent, bytes in all) as the file goes out, and
 * [completition] (success, the stored key or the server's message) once it ends; both run on the sending thread.
 */
class FileTransferModel {
    var fileParametrs: FileTransferModelParametrs? = null
    var bucket: String? = null
    var fileRemotePath: String? = null
    var isConversationTransfer = false
    var conversationId: String? = null
    var progressCompletition: ((Long, Long) -> Unit)? = null
    var completition: ((Boolean, Any?) -> Unit)? = null

    /** Starts the upload on a background thread; a transfer of a chat file belongs to [conversationId]. */
    fun createMessageToDBAndSendFile() {
        MainApplication.requestServiceExecutor.execute { send() }
    }

    private fun send() {
        val file = fileParametrs?.fileUrl?.let { File(it) }
        if (file == null || !file.isFile) {
            Log.e(TAG, "no file to send: ${fileParametrs?.fileUrl}")
            completition?.invoke(false, null)
            return
        }
        val fields = linkedMapOf(
            "userId" to AppUserManager.getUserNumber(),
            "password" to AppUserManager.password,
            "bucket" to bucket,
            "key" to fileRemotePath,
            "name" to (fileParametrs?.fileName ?: "") + (fileParametrs?.fileType ?: "")
        )
        try {
            val response = HTTPServices.api.uploadFile(FileFormBody(fields, file)).execute()
            val result = response.body()
            completition?.invoke(result?.isOk == true, result?.body ?: result?.message)
        } catch (e: Exception) {
            Log.e(TAG, "upload of ${file.path} failed: $e")
            completition?.invoke(false, e.message)
        }
    }

    /** A form body of the fields and the file's bytes in Base64 as "data", written in pieces that report progress. */
    private inner class FileFormBody(private val fields: Map<String, String?>, private val file: File) : RequestBody() {
        override fun contentType(): MediaType? = MediaType.parse("application/x-www-form-urlencoded")

        override fun writeTo(sink: BufferedSink) {
            fields.forEach { (name, value) -> if (value != null) sink.writeUtf8("$name=${encode(value)}&") }
            sink.writeUtf8("data=")
            val total = file.length()
            var sent = 0L
            val encoder = Base64.getEncoder()
            // A multiple of 3 bytes, so that each piece encodes without padding.
            val buffer = ByteArray(3 * 16 * 1024)
            file.inputStream().use { input ->
                while (true) {
                    var read = 0
                    while (read < buffer.size) {
                        val n = input.read(buffer, read, buffer.size - read)
                        if (n < 0) break
                        read += n
                    }
                    if (read == 0) break
                    sink.writeUtf8(encode(encoder.encodeToString(buffer.copyOf(read))))
                    sent += read
                    progressCompletition?.invoke(sent, total)
                    if (read < buffer.size) break
                }
            }
        }

        private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
    }

    private companion object {
        const val TAG = "FileTransferModel"
    }
}
