package com.zalrebex.project.core.managers

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.Log
import java.io.File

/** Turns a contact message into a vCard file that other apps can import. */
object VCardManager {
    private val TAG = VCardManager::class.java.canonicalName

    /** The folder of the vCards made for sharing, in the app's cache. */
    private const val VCARD_DIR = "vcards"

    /**
     * Writes the contact of [message] (its name is the message text; its numbers and e-mail addresses are the
     * message's contact infos) as a vCard 3.0 file named after the contact; null when it can't be written.
     */
    fun makeVCardFromMessage(message: ZangiMessage): File? {
        val name = message.msg?.trim().orEmpty()
        val text = StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n")
        text.append("FN:").append(escape(name)).append("\r\n")
        text.append("N:").append(escape(name)).append(";;;;\r\n")
        for (info in message.contactMessageInfo) {
            info.fullNumber?.takeIf { it.isNotBlank() }?.let {
                text.append("TEL;TYPE=CELL:").append(if (it.all { c -> c.isDigit() }) "+$it" else escape(it)).append("\r\n")
            }
            info.email?.takeIf { it.isNotBlank() }?.let { text.append("EMAIL;TYPE=INTERNET:").append(escape(it)).append("\r\n") }
        }
        text.append("END:VCARD\r\n")
        return try {
            val dir = File(MainApplication.mainContext.cacheDir, VCARD_DIR)
            dir.mkdirs()
            val fileName = name.replace(Regex("[^\\p{L}\\p{N} _-]"), "").trim().ifEmpty { "contact" }
            File(dir, "$fileName.vcf").apply { writeText(text.toString()) }
        } catch (e: Exception) {
            Log.e(TAG, "vCard not written: $e")
            null
        }
    }

    private fun escape(value: String) = value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\n", "\\n")
}
