/*
 * Shares chat messages and the user's private-number invitation through the Android share chooser.
 * share picks the path by message type: contacts become a vCard file exposed through FileProvider,
 * text and location go out as plain text, and every other type is sent as a file stream with a
 * MIME type chosen from the message. The private-number methods add an invitation link to the
 * shared text. The link is cached in InviteController.deepLink and fetched with
 * InviteDeepLinkRequest only when that cache is null or empty. The vcfFile field is shared state:
 * share sets it for contact messages, and writeInFile later rewrites that same file from the
 * device's contact vCard.
 */
package com.zalrebex.project.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.managers.InviteDeepLinkRequest
import com.zalrebex.project.core.managers.VCardManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiFileInfo
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.managers.InviteController
import com.zalrebex.project.managers.LoginManager
import resources.ResourceStrings
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException

object ShareManger {

    /**
     * The vCard file from the last contact share, which writeInFile overwrites; it stays null
     * until share handles a contact message.
     */
    var vcfFile: File? = null

    /**
     * Fetches the invitation link, then shares the text in three blocks separated by blank lines:
     * the text, the number and the link.
     */
    private fun makeDeepLinkRequest(
        context: Context?,
        shareText: String,
        shareNumber: String,
        completion: () -> Unit
    ) {
        // A missing user number is sent as an empty string and does not stop the request.
        val number = AppUserManager.getUserNumber() ?: ""
        val request = InviteDeepLinkRequest(number)
        request.sendRequestAsync { response, _, _ ->
            mainThread {
                // completion runs before the outcome is checked, so callers are notified on
                // success, on a non-string response and on no response alike.
                completion()
                if (response != null) {
                    if (response is String) {
                        // Caching the link lets later sharePrivateNumber calls skip the request.
                        InviteController.deepLink = response
                        val text = shareText + "\n\n" + shareNumber + "\n\n" + response
                        shareText(text, context)
                    } else {
                        if (context != null) {
                            Toast.makeText(context, ResourceStrings.not_connected, Toast.LENGTH_LONG).show()
                        }
                    }
                } else { //Not connected
                    if (context != null) {
                        Toast.makeText(context, ResourceStrings.not_connected, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Sends a media message's file with ACTION_SEND. If nothing exists at filePath, the file is
     * looked up again in the app's files folder by using the name stored in msgInfo. If no file is
     * found, nothing is shown.
     */
    private fun shareMedia(message: ZangiMessage, context: Context) {
        // A null filePath becomes an empty path, which does not exist, so the lookup through
        // msgInfo runs.
        var file = File(message.filePath ?: "")
        var isExists = false
        if (!file.exists()) {
            if (!message.msgInfo.isNullOrEmpty()) {
                // The Elvis return after this try covers both a JSON parse failure and a rebuilt
                // path that leaves the folder; in either case the method ends without sharing.
                file = try {
                    val fileInfo = Gson().fromJson(message.msgInfo, ZangiFileInfo::class.java)
                    val filesDir = File(PathManager.ZANGI_DIR + "/" + "Zangi Files")
                    // For example, fileName "clip" with fileType "mp4" gives ZANGI_DIR/Zangi
                    // Files/clip.mp4, and an empty fileType leaves the name without a dot or
                    // extension.
                    var filePath = PathManager.ZANGI_DIR + "/" + "Zangi Files" + "/" + fileInfo.fileName
                    if (fileInfo.fileType.isNotEmpty()) {
                        filePath += "." + fileInfo.fileType
                    }
                    val candidate = File(filePath)
                    // A name such as "../x" resolves outside the folder and is rejected here.
                    if (isInsideDir(candidate, filesDir)) candidate else null
                } catch (e: Exception) {
                    null
                } ?: return

                try {
                    if (file.exists()) {
                        isExists = true
                    }
                } catch (e: Exception) {
                }
            }
        } else {
            isExists = true
        }

        // isExists stays false when the file is missing and msgInfo is empty, or when the rebuilt
        // file is absent; in those cases no chooser is opened.
        if (isExists) {
            val shareIntent = Intent(Intent.ACTION_SEND)
            // GIF images also carry the message's extra under "id".
            if (message.messageType === MessageType.image) {
                if (message.isGif) {
                    shareIntent.type = "image/gif"
                    shareIntent.putExtra("id", message.extra)
                } else {
                    shareIntent.type = "image/*"
                }
            } else if (message.messageType === MessageType.video) {
                shareIntent.type = "video/*"
            } else if (message.messageType === MessageType.voice) {
                shareIntent.type = "audio/*"
            } else {
                shareIntent.type = "*/*"
            }

            // From Android N on, the file goes out as a content URI from this app's FileProvider,
            // and the read-grant flag lets the receiving app open it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    shareIntent.putExtra(
                        Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(
                            context,
                            MainApplication.sharedInstance.applicationId + ".provider", file
                        )
                    )
                    shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                } catch (e: Exception) {
                    // getUriForFile throws when the file is outside the provider's configured
                    // paths; the plain file URI is then used instead.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                }
            } else {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
            }
            if (shareIntent.action != null) {
                context.startActivity(Intent.createChooser(shareIntent, context.resources.getString(
                    ResourceStrings.share_media)))
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. The separator is
     * appended so that a sibling such as "Zangi Files2" does not match by prefix, and the folder
     * itself does not count as inside.
     */
    private fun isInsideDir(file: File, dir: File): Boolean {
        val dirPath = dir.canonicalPath
        return file.canonicalPath.startsWith(dirPath + File.separator)
    }

    /**
     * Opens the chooser for plain text; with a null context it does nothing.
     */
    private fun shareText(sb: String?, context: Context?) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, sb)
        if (shareIntent.action != null) {
            // NEW_TASK lets the chooser start from a non-Activity context such as the application
            // context.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (context != null) {
                try {
                    context.startActivity(Intent.createChooser(shareIntent, context.resources.getString(
                        ResourceStrings.share_media)))
                } catch (e: ActivityNotFoundException) {
                }

            }
        }
    }


    /**
     * Expects msgInfo to hold latitude and longitude separated by "*". For example, "40.1*44.5"
     * gives latitude "40.1" and longitude "44.5" in the map query. A null message gives an empty
     * string.
     */
    fun getLocationUrl(message: ZangiMessage?): String {
        if (message == null) {
            return ""
        }
        val str = message.msgInfo!!
        val lati = str.substring(0, str.indexOf("*"))
        val langi = str.substring(str.indexOf("*") + 1)
        return "http://maps.apple.com/maps?q=$lati,$langi"
    }

    /**
     * Finds the device contact that matches the message's shared contacts and returns its Contacts
     * LOOKUP_KEY. Infos are tried in order and the first contact with a row wins; if none matches,
     * the result is empty, which writeInFile takes as nothing to write.
     */
    fun getLookUpKey(context: Context, message: ZangiMessage): String {
        val contactMessageInfo = message.contactMessageInfo
        if (contactMessageInfo.isNotEmpty()) {
            for (info in contactMessageInfo) {
                val email = info.email
                val fullNumber = info.fullNumber
                // When an email is present, it is tried together with the number first, then the
                // number alone is tried as a fallback.
                var firstContact: Contact? = if (!email.isNullOrEmpty()) {
                    StorageService.getContactNumber(fullNumber, email)?.firstContact
                } else {
                    null
                }
                if (firstContact == null) {
                    firstContact = StorageService.getContactNumber(info.fullNumber, null)?.firstContact
                }
                if (firstContact != null) {
                    val projection = arrayOf(ContactsContract.Contacts.LOOKUP_KEY)
                    // The stored contact's identifire is used as the Contacts _ID.
                    val selection: String = ContactsContract.Contacts._ID + "=" + firstContact.identifire
                    val contactsCursor = context.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, null, null, null)
                    contactsCursor?.use {
                        if (it.moveToFirst()) {
                            return contactsCursor.getString(0)
                        } else {
                            contactsCursor.close()
                        }
                    }
                }
            }
        }
        return ""
    }

    /**
     * A null message is ignored; messages of any type other than contact, text or location are
     * shared as media.
     */
    fun share(message: ZangiMessage?, context: Context) {
        if (message == null) {
            return
        }
        if (message.messageType == MessageType.contact) {
            // Stores the generated vCard so that writeInFile can later replace its content with
            // the device contact's vCard.
            vcfFile = VCardManager.makeVCardFromMessage(message)

            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/x-vcard"

            val packageName = MainApplication.sharedInstance.applicationId + ".provider"
            // The vCard has to be in a location the provider is configured for, or getUriForFile
            // throws.
            val vCardUri = FileProvider.getUriForFile(context, packageName, vcfFile!!)

            sharingIntent.putExtra(Intent.EXTRA_STREAM, vCardUri)
            if (sharingIntent.action != null) {
                context.startActivity(Intent.createChooser(sharingIntent, context.resources.getString(ResourceStrings.share_media)))
            }
        } else if (message.messageType == MessageType.text || message.messageType == MessageType.location) {
            val msg: String?
            if (message.messageType == MessageType.location) {
                val locationUrl = getLocationUrl(message)
                // The location text is followed by a space and the map URL.
                msg = message.msg + " $locationUrl"
            } else {
                msg = message.msg
            }
            shareText(msg, context)
        } else {
            shareMedia(message, context)
        }
    }

    /**
     * Calls completion right away when the link is cached; otherwise makeDeepLinkRequest calls it
     * once the request ends.
     */
    fun sharePrivateNumber(shareText: String, shareNumber: String, context: Context?, completion: () -> Unit) {
        val deepLink = InviteController.deepLink
        if (deepLink == null || deepLink.isEmpty()) {
            makeDeepLinkRequest(context, shareText, shareNumber, completion)
            return
        }
        completion()
        val shareDataText = shareText + "\n\n" + shareNumber + "\n\n" + InviteController.deepLink
        shareText(shareDataText, context)
    }

    /**
     * Makes the text that shares the user's private number: [shareText], [shareNumber] and the user's invitation
     * link, asked from the server when not known yet; [result] gets the text, or the failure to get the link.
     */
    fun sharePrivateNumber(shareText: String, shareNumber: String, context: Context?, result: LoginManager.GetPrivateNumberResult) {
        val deepLink = InviteController.deepLink
        if (!deepLink.isNullOrEmpty()) {
            result.onResult(shareText + "\n\n" + shareNumber + "\n\n" + deepLink)
            return
        }
        // Unlike makeDeepLinkRequest, this callback reads the second and third parameters instead
        // of the first, and it is not wrapped in mainThread.
        InviteDeepLinkRequest(AppUserManager.getUserNumber() ?: "").sendRequestAsync { _, link, success ->
            if (success && link != null) {
                InviteController.deepLink = link
                result.onResult(shareText + "\n\n" + shareNumber + "\n\n" + link)
            } else {
                result.onError()
            }
        }
    }

    /** Offers the private-number [text] to the apps that share text. */
    fun sharePrivateNumber(activity: Activity, text: String) {
        shareText(text, activity)
    }


    /**
     * Replaces the content of vcfFile with the device's vCard for the message's contact. It reads
     * the vCard from the Contacts provider by lookup key, adds TYPE= to phone and email parameters
     * and writes the result. An empty lookup key leaves the file unchanged.
     */
    @Throws(IOException::class) fun writeInFile(context: Context, message: ZangiMessage) {
        val lookupKey = getLookUpKey(context, message)
        if (lookupKey.isEmpty()) return
        val uri: Uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey)
        // A null descriptor leaves fis null, so the buffer is empty and only a single newline is
        // written.
        val fd = context.applicationContext.contentResolver.openAssetFileDescriptor(uri, "r")
        var fis: FileInputStream? = null
        fd?.let {
            fis = it.createInputStream()
        }

        var fileMessage = ""
        // The whole stream is read, whatever length the provider declares.
        val buffer = fis?.use { it.readBytes() } ?: ByteArray(0)
        fd?.close()
        // Each line is written back with "\n" appended, so CR characters stay in place and a
        // trailing newline in the input adds one empty line.
        val arr = String(buffer, Charsets.UTF_8).split("\n")
        if (arr.isNotEmpty()) {
            for (index in arr.indices) {
                var text = arr[index]
                // add explicit TYPE= to phone and email parameters
                if (text.contains("TEL;")) {
                    // For example, "TEL;CELL:123" becomes "TEL;TYPE=CELL:123". A line containing
                    // both TEL; and EMAIL; gets only the TEL change.
                    text = text.replace("TEL;", "TEL;TYPE=")
                } else if (text.contains("EMAIL;")) {
                    text = text.replace("EMAIL;", "EMAIL;TYPE=")
                }

                fileMessage += "$text\n"
            }
        }
        try {
            val writer = FileWriter(vcfFile)
            writer.write(fileMessage)
            writer.close()
        } catch (exep: Exception) {
            // Write failures are only logged and do not reach the caller as an IOException.
            Log.i("ShareManger .....  === ", exep.message)
        }
    }

}
