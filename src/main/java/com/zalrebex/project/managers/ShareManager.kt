/*
 * Turns an Android share intent (one or several streams, plain text, or a vCard) into ZangiMessage
 * objects and opens ForwardMessageActivity with them. startWithIntent checks the send actions and
 * a permission, then handleIntent branches by action and MIME type. Streams go through
 * checkAndSendFiles, which copies each URI with a non-empty path into the temp directory and sorts
 * it into video, image, voice or file. vCards are parsed line by line in shareVcard into contact
 * messages, and text becomes a text or contact message. The list is handed over through
 * ForwardMessageAndBalanceTransferFragment.setMessageList before the activity starts, and
 * ConversationManager.fromShareActivity is set first.
 */
package com.zalrebex.project.managers

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.text.TextUtils
import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiFileInfo
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.model.sms.links.ContactMessageInfo
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.sms.ForwardMessageActivity
import com.zalrebex.project.screens.sms.ForwardMessageAndBalanceTransferFragment
import com.zalrebex.project.utils.ProjectUtils
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import resources.ResourceStrings

object ShareManager {
    /**
     * Returns true for every ACTION_SEND or ACTION_SEND_MULTIPLE intent, whether or not the
     * permission is held yet, so the caller knows the intent was claimed; any other action, or a
     * null intent, gives false.
     */
    fun startWithIntent(intent: Intent?, activity: Activity): Boolean {
        if (intent?.action != Intent.ACTION_SEND_MULTIPLE && intent?.action != Intent.ACTION_SEND) {
            return false
        }
        // Permission request code 1007: when the check reports the permission as held, the intent
        // is handled right away below; the callback handles it once a later grant arrives.
        val hasPermission = ZangiPermissionUtils.hasPermission(activity, 1007, true) { _, permissionGranted ->
            if (permissionGranted) {
                handleIntent(intent, activity)
            }
        }
        if (hasPermission) {
            handleIntent(intent, activity)
        }
        return true
    }

    /**
     * A null action returns silently; an action other than the two send actions falls through both
     * branches and does nothing.
     */
    private fun handleIntent(intent: Intent?, activity: Activity) {
        if (intent == null || intent.action == null) {
            return
        }
        if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            try {
                val list =
                    intent?.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                if (list != null && list.isNotEmpty()) {
                    // filterIsInstance drops any element that is not a Uri, so a mixed extra list
                    // does not abort the whole share.
                    val filteredArrayList = list.filterIsInstance<Uri>()
                    checkAndSendFiles(filteredArrayList, activity, intent)
                }
            } catch (e: Exception) {
                // Any failure while reading the stream list is only logged, and nothing is sent.
                Log.e("ShareManager", e.message)
            }
        } else if (intent.action == Intent.ACTION_SEND) {
            // A stream extra takes precedence over the MIME type, so a vCard or text share that
            // also carries a stream is treated as a file.
            val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            if (uri != null) {
                val list = listOf(uri)
                checkAndSendFiles(list, activity, intent)
            } else if (intent.type == "text/x-vcard") {
                shareVcard(intent, activity)
            } else if (intent.type != null && intent.type!!.startsWith("text/plain")) {
                val stringExtra = intent.getStringExtra(Intent.EXTRA_TEXT)
                var message: ZangiMessage
                if (stringExtra == null) {
                    message = ZangiMessage()
                    message.messageType = MessageType.file
                } else {
                    // Text holding "Mobile:" is read as a contact card, one field per line; for
                    // example "Name: Ann\nMobile: 555" gives name " Ann" and mobile " 555",
                    // because only the label is removed and the leading space is kept.
                    if (stringExtra.contains("Mobile:")) {
                        var name: String? = null
                        var mobile: String? = null
                        // Blank lines are dropped before scanning; when a label repeats, the last
                        // line holding it wins.
                        val values = stringExtra.split("\n".toRegex()).filter { it.isNotBlank() }.toTypedArray()

                        for (value in values) {
                            if (value.contains("Name:")) {
                                name = value.replace("Name:", "")
                            } else if (value.contains("Mobile:")) {
                                mobile = value.replace("Mobile:", "")
                            }
                        }

                        message = ZangiMessage()
                        message.messageType = MessageType.contact
                        if (name != null) {
                            message.msg = name
                        } else {
                            message.msg = ""
                        }

                        // The mobile text is converted with the device zip code; a null mobile or
                        // a failed conversion sends the whole text as a plain text message
                        // instead.
                        val e164Number = ZangiEngineUtils.getE164WithoutPlus(mobile, ZangiEngineUtils.getZipCode(), false)
                        val contact = ContactsManager.getContactByNumber(e164Number)


                        val isZangi = contact?.isInternal == true
                        if (e164Number == null || mobile == null) {
                            message = ZangiMessage()
                            message.messageType = MessageType.text
                            message.msg = stringExtra
                        } else {
                            // Builds a single entry from the converted number, the raw mobile
                            // text, an empty string, the label "mobile" and whether the stored
                            // contact is internal.
                            val contactInfo = ContactMessageInfo(e164Number, mobile, "", "mobile", isZangi)
                            val mapper = ObjectMapper()
                            val clientContacts = ArrayList<ContactMessageInfo>()
                            clientContacts.add(contactInfo)

                            try {
                                // msgInfo is a JSON array with one element; if serialization
                                // fails, the message is rebuilt as plain text.
                                message.msgInfo = mapper.writeValueAsString(clientContacts)
                            } catch (e: JsonProcessingException) {
                                message = ZangiMessage()
                                message.messageType = MessageType.text
                                message.msg = stringExtra
                            }
                        }
                    } else {
                        message = ZangiMessage()
                        message.messageType = MessageType.text
                        message.msg = stringExtra
                    }
                }

                // In this branch uri is always null, because the non-null case was taken above, so
                // whether share sends anything depends on the intent's clipData alone.
                val data = intent.clipData
                share(uri, message, data, activity)
            }
        }
    }

    /**
     * Sends only when a stream URI or clip data exists; otherwise the built message is discarded
     * without notice.
     */
    private fun share(`in`: Uri?, mes: ZangiMessage?, data: ClipData?, activity: Activity) {
        if (`in` != null || data != null) {
            sendMessageAfterShare(mes!!, activity)
        }
    }

    /**
     * Reads every URI as UTF-8 text and keeps one contact message per distinct name across all
     * cards and URIs; a later card whose name matches an earlier message is ignored.
     */
    private fun shareVcard(intent: Intent, activity: Activity) {
        val zangiMessages = ArrayList<ZangiMessage>()

        // A URI that fails (open, read, unknown charset, serialization) ends parsing of that URI
        // only, and the messages collected so far are kept.
        val uriList = getUriListFromIntent(intent)
        for (i in uriList.indices) {
            var i_stream: InputStream? = null
            var br: BufferedReader? = null
            try {
                val cr = activity.contentResolver
                val uri = uriList[i]
                i_stream = cr.openInputStream(uri)!!
                val isr = InputStreamReader(i_stream, "UTF-8")
                br = BufferedReader(isr)

                var line: String?
                var contact: ContactData? = null
                while ((br.readLine()).also { line = it } != null) {
                    // Lines that do not split into exactly two parts are skipped, e.g.
                    // "TEL;TYPE=CELL:555" gives key "TEL;TYPE=CELL" and value "555", but a value
                    // that itself holds a colon makes three parts and is ignored.
                    val strings = line!!.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()

                    if (strings.size != 2) {
                        continue
                    }

                    // the encoding only applies to the line it was declared on
                    var encoding: String? = null
                    val key = strings[0]
                    val value = strings[1]
                    // BEGIN:VCARD starts a fresh ContactData and END:VCARD clears it, so lines
                    // outside a card are never read.
                    if (key == "BEGIN" && value == "VCARD") {
                        contact = ContactData()
                    } else if (key == "END" && value == "VCARD") {
                        contact = null
                    }

                    if (contact == null) {
                        continue
                    }

                    // Because && binds tighter than ||, FN always sets the name, while ORG sets it
                    // only while no name is known yet.
                    if (key.startsWith("FN") || key.startsWith("ORG") && TextUtils.isEmpty(contact.name)) {
                        // Parameters are read from the key, e.g.
                        // "FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE" gives charset "UTF-8" and
                        // encoding "QUOTED-PRINTABLE"; parts without exactly one "=" are skipped.
                        val splits = key.split(";").dropLastWhile { it.isEmpty() }.toTypedArray()
                        var charset: String? = null
                        for (split in splits) {
                            val subSplits = split.split("=").dropLastWhile { it.isEmpty() }.toTypedArray()

                            if (subSplits.size != 2) {
                                continue
                            }

                            val subKey = subSplits[0]
                            val subValue = subSplits[1]

                            if (subKey == "CHARSET") {
                                charset = subValue
                            } else if (subKey == "ENCODING") {
                                encoding = subValue
                            }
                        }
                        contact.name = value
                        if (encoding != null && encoding.equals("QUOTED-PRINTABLE", ignoreCase = true)) {
                            // soft line breaks: a trailing "=" continues the value on the next line
                            while (contact.name!!.endsWith("=")) {
                                contact.name = contact.name!!.substring(0, contact.name!!.length - 1)
                                // The continuation line is consumed from the reader here, so the
                                // outer loop never parses it as a key line.
                                line = br.readLine()
                                if (line == null) {
                                    break
                                }
                                contact.name += line
                            }

                            // The joined text goes to ProjectUtils.decodeName; only a non-empty
                            // result replaces the name, decoded with the declared CHARSET or
                            // UTF-8, and an unknown charset name throws into the outer catch.
                            val data = contact.name!!.toByteArray()
                            val decoded = ProjectUtils.decodeName(data)

                            if (decoded != null && decoded.size > 0) {
                                contact.name = String(decoded, charset?.let { Charset.forName(it) } ?: Charsets.UTF_8)
                            }
                        }
                    } else if (key.startsWith("TEL")) {
                        val fullNumber = ProjectUtils.stripExceptNumbers(value, true)

                        if (fullNumber.isNotEmpty()) {
                            contact.numbers?.add(fullNumber)
                        }
                    } else if (key.startsWith("EMAIL")) {
                        contact.emails?.add(value)
                    }

                    // A card turns into a message as soon as it has a name and one number, so
                    // numbers on later lines of that card are not used; the name check below then
                    // skips re-adding the same card.
                    if (contact.name != null && contact.numbers != null && contact.numbers!!.size > 0) {
                        if (zangiMessages.size > 0) {
                            var contactIsExist = false
                            for (j in zangiMessages.indices) {
                                val message = zangiMessages[j]
                                if (message.msg == contact.name) {
                                    contactIsExist = true
                                    break
                                }
                            }
                            if (contactIsExist) {
                                continue
                            }
                        }
                        val mes = ZangiMessage()
                        mes.messageType = MessageType.contact
                        mes.msg = contact.name
                        val contactInfos = java.util.ArrayList<ContactMessageInfo>()
                        // Only the first number is looked up; msgInfo lists the numbers of the
                        // stored contact found for it, or serializes to an empty array when none
                        // is found.
                        val e164Number = ZangiEngineUtils.getE164WithoutPlus(contact.numbers?.get(0),
                            ZangiEngineUtils.getZipCode(), true
                        )

                        val contactByNumber = ContactsManager.getContactByNumber(e164Number)
                        val contactNumbers = contactByNumber?.contactNumbers
                        if (contactNumbers != null && contactNumbers.size > 0) {
                            for (contactNumber in contactNumbers) {
                                val contactInfo = ContactMessageInfo()
                                contactInfo.fullNumber = contactNumber.fullNumber
                                contactInfo.number = contactNumber.number
                                contactInfo.type = contactNumber.label
                                contactInfo.email = contactNumber.email
                                contactInfo.isZangi = contactNumber.isZangi == 1
                                contactInfos.add(contactInfo)
                            }
                        }

                        val mapper = ObjectMapper()
                        mes.msgInfo = mapper.writeValueAsString(contactInfos)
                        zangiMessages.add(mes)
                        continue
                    }

                    // Reached only when the card has a name but no number yet, so an email-only
                    // card still becomes a contact message; the first email is passed to the same
                    // number lookup.
                    if (contact.name != null && contact.emails != null && contact.emails!!.size > 0) {
                        if (zangiMessages.size > 0) {
                            var contactIsExist = false
                            for (j in zangiMessages.indices) {
                                val message = zangiMessages[j]
                                if (message.msg == contact.name) {
                                    contactIsExist = true
                                    break
                                }
                            }
                            if (contactIsExist) {
                                continue
                            }
                        }
                        val mes = ZangiMessage()
                        mes.messageType = MessageType.contact
                        mes.msg = contact.name
                        val contactInfos = java.util.ArrayList<ContactMessageInfo>()
                        val contactByNumber = ContactsManager.getContactByNumber(contact.emails?.get(0))
                        val contactNumbers = contactByNumber?.contactNumbers
                        if (contactNumbers != null && contactNumbers.size > 0) {
                            for (contactNumber in contactNumbers) {
                                val contactInfo = ContactMessageInfo()
                                contactInfo.fullNumber = contactNumber.fullNumber
                                contactInfo.number = contactNumber.number
                                contactInfo.type = contactNumber.label
                                contactInfo.email = contactNumber.email
                                contactInfo.isZangi = contactNumber.isZangi == 1
                                contactInfos.add(contactInfo)
                            }
                        }

                        val mapper = ObjectMapper()
                        mes.msgInfo = mapper.writeValueAsString(contactInfos)
                        zangiMessages.add(mes)
                    }
                }
            } catch (e: Exception) {
                // Log text is the same for every failure type, not only for serialization.
                Log.e("ShareManager", "cant serialize contactInfo !!!!")
                e.printStackTrace()
            } finally {
                try {
                    br?.close()
                    i_stream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        // Sends whenever at least one URI was found, even if no card produced a message and the
        // list is empty.
        if (uriList.size > 0) {
            sendFileMessagesListAfterShare(zangiMessages, activity)
        }
    }

    /**
     * Tries a single Uri extra first; if that extra is absent the empty list is returned at once,
     * and only a failed cast or missing extras falls through to the list form.
     */
    private fun getUriListFromIntent(intent: Intent): ArrayList<Uri> {
        val uriList = ArrayList<Uri>()
        try {
            val uri = intent.extras!!.get(Intent.EXTRA_STREAM) as Uri?
            if (uri != null) {
                uriList.add(uri)
            }
            return uriList
        } catch (e: Exception) {
        }

        try {
            // Each list item that is a Uri is rebuilt from its string form; other Parcelables are
            // skipped, and a missing list leaves the result empty.
            val uris = intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)!!
            for (parcelable in uris) {
                if (parcelable !is Uri) {
                    continue
                }
                uriList.add(Uri.parse(parcelable.toString()))
            }
        } catch (e: Exception) {
        }

        return uriList
    }

    /**
     * Holds one card while it is parsed; the number and email lists start empty, so a new card
     * never inherits data from the previous one.
     */
    private class ContactData {
        var name: String? = null
        var numbers: ArrayList<String>? = ArrayList()
        var emails: ArrayList<String>? = ArrayList()
    }

    /**
     * Each URI yields at most one message; URIs pointing into app data, files whose info cannot be
     * serialized, and unclassified files without a path are dropped, and the rest are sent
     * together at the end.
     */
    private fun checkAndSendFiles(list: List<Uri>, activity: Activity, intent: Intent) {
        val messages = java.util.ArrayList<ZangiMessage>()
        for (uri in list) {

            // If the resolver returns no MIME type, toString gives the text "null", which matches
            // no media type and leads to the generic file branch.
            val fileType =
                activity.contentResolver?.let { it.getType(uri).toString() } ?: ""

            var filePath: String? = uri.path

            // The check runs on the URI's own path before any copy, so a shared path that resolves
            // inside the app's data directory is never read.
            if (!filePath.isNullOrEmpty() && isInsideAppDataDir(filePath, activity)) {
                Log.e("ShareManager", "shared uri points into application data")
                continue
            }

            if (!uri.path.isNullOrEmpty()) {
                val uriPath = uri.path!!
                val tempList = uriPath.split("/").reversed().filter {
                    it.isNotEmpty()
                }.toTypedArray()

                if (tempList.isNotEmpty()) {
                    // The copy is named after the last non-empty path segment: for
                    // "/media/images/42" the reversed list is ["42","images","media"], reversed
                    // back, and last gives "42".
                    filePath = ZangiFileUtils.saveFile(uri, PathManager.TEMP_DIR, tempList.reversed().last())
                }
            }

            var fileExtension: String? = null
            filePath?.let { path ->
                fileExtension = getFileExt(path)
            }

            // The MIME type is tested with contains as well as startsWith, so any type mentioning
            // "video" counts as video; video is checked before image and audio.
            if (fileType.startsWith("video/") || fileType.contains("video")) {
                val message = ZangiMessage()
                message.messageType = MessageType.video
                message.uri = uri
                message.filePath = filePath
                filePath?.let { path ->
                    message.fileSize = File(path).length()
                }
                messages.add(message)
            } else if (fileType.startsWith("image/") || fileType.contains("image")) {
                val message = ZangiMessage()
                message.messageType = MessageType.image
                message.uri = uri
                message.filePath = filePath

                // Only images carry the intent's "id" extra through as message.extra.
                val extra = intent.getStringExtra("id")
                message.extra = extra
                filePath?.let { path ->
                    message.fileSize = File(path).length()
                }
                messages.add(message)
            } else if ((fileType.startsWith("audio/") || fileType.contains("audio")) && fileExtension?.contains("m4a") == true) {
                val message = ZangiMessage()
                message.messageType = MessageType.voice
                message.uri = uri
                message.filePath = filePath
                filePath?.let { path ->
                    message.fileSize = File(path).length()
                }
                messages.add(message)
            } else {
                // A vCard stream hands the whole intent to shareVcard and returns, so messages
                // built for earlier URIs are not sent from here.
                if (intent.type != null && intent.type!!.startsWith("text/x-vcard")) {
                    shareVcard(intent, activity)
                    return
                }
                val message = ZangiMessage()
                message.messageType = MessageType.file
                message.uri = uri
                // A file without a path is skipped, since its size, name and type all come from
                // the file info.
                if (filePath != null && !TextUtils.isEmpty(filePath)) {
                    val file = File(filePath!!)
                    val fileInfo: ZangiFileInfo = ZangiFileUtils.generateZangiFileInfo(file)
                    message.filePath = filePath
                    val objectMapper = ObjectMapper()
                    // A serialization failure skips just this URI through continue from inside the
                    // try expression.
                    val fileInfoObj: String = try {
                        objectMapper.writeValueAsString(fileInfo)
                    } catch (e: JsonProcessingException) {
                        Log.e("ShareManager", "cant serialize fileInfo !!!!")
                        e.printStackTrace()
                        continue
                    }
                    message.fileSize = fileInfo.fileSize.toLong()
                    message.msg = fileInfo.fileName
                    message.ext = fileInfo.fileType
                    message.msgInfo = fileInfoObj
                    message.zangiFileInfo = fileInfo
                    messages.add(message)
                }
            }
        }
        // Called even when every URI was skipped, so the forward screen may open with an empty
        // list.
        sendFileMessagesListAfterShare(messages, activity)
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing, e.g. "<data>/x/../files/a"
     * counts as inside.
     */
    private fun isInsideAppDataDir(path: String, context: Context): Boolean {
        return try {
            val dataDir = File(context.applicationInfo.dataDir).canonicalPath
            val canonical = File(path).canonicalPath
            // Appending the separator keeps a sibling such as "<data>2/file" from matching the
            // prefix of "<data>".
            canonical == dataDir || canonical.startsWith(dataDir + File.separator)
        } catch (e: IOException) {
            // An IOException is treated as inside, so a path that cannot be resolved is skipped by
            // the caller.
            true
        }
    }

    private fun sendMessageAfterShare(message: ZangiMessage, activity: Activity) {
        val messList = ArrayList<ZangiMessage>()
        messList.add(message)
        sendMessageAfterShare(messList, activity)
    }

    /**
     * Without auto-login only MainActivity is opened and messList is not handed on;
     * fromShareActivity is still set in both cases.
     */
    private fun sendMessageAfterShare(messList: ArrayList<ZangiMessage>, activity: Activity) {
        ConversationManager.fromShareActivity = true
        if (LoginManager.autoLogin) {
            val forwardMessageActivity = Intent(activity, ForwardMessageActivity::class.java)
            forwardMessageActivity.putExtra(
                Constants.FORWARD_MESSAGE_TITLE, ResourceStrings.forward_title_send_file
            )
            forwardMessageActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The list is stored before startActivity so it is already set when the forwarding
            // screen starts.
            ForwardMessageAndBalanceTransferFragment.setMessageList(messList)
            activity.startActivity(forwardMessageActivity)
        } else {
            val mainActivity = Intent(activity, MainActivity::class.java)
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(mainActivity)
        }
    }

    /**
     * Unlike the single-message path, this one does not check login and always opens the
     * forwarding screen with the "isShare" extra.
     */
    private fun sendFileMessagesListAfterShare(messageList: ArrayList<ZangiMessage>, activity: Activity) {
        ConversationManager.fromShareActivity = true
        val forwardMessageActivity = Intent(activity, ForwardMessageActivity::class.java)
        forwardMessageActivity.putExtra(
            Constants.FORWARD_MESSAGE_TITLE, ResourceStrings.forward_title
        )
        forwardMessageActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        forwardMessageActivity.putExtra("isShare", true)
        ForwardMessageAndBalanceTransferFragment.setMessageList(messageList)
        activity.startActivity(forwardMessageActivity)
    }

    /**
     * Returns the text after the last "."; with no dot, lastIndexOf is -1 and the whole path comes
     * back, e.g. "a/b.m4a" gives "m4a" and "a/b" gives "a/b", while null gives "".
     */
    fun getFileExt(filePath: String?): String {
        var fileExt = ""
        filePath?.let {
            fileExt = it.substring(it.lastIndexOf(".") + 1, it.length)
        }
        return fileExt
    }

    /**
     * Returns the path the caller should use: the copy in INCOMING_DIR when one was made and
     * exists, otherwise the given path; message ext, fileRemotePath and extra are set as a side
     * effect.
     */
    fun checkGif(filePath: String?, fileType: String, message: ZangiMessage): String? {
        var filePath = filePath
        // Comparing the first nine characters makes this a prefix match on "image/gif".
        val checkGif = fileType.take(9)
        if (checkGif == "image/gif") {
            val uuid = message.extra
            // An existing non-empty extra is reused as the remote path and the file is not
            // touched; otherwise filePath must not be null, because of the !! below.
            if (uuid != null && uuid != "") {
                message.ext = "gif"
                message.fileRemotePath = uuid
                message.extra = uuid
            } else {
                if (!filePath!!.contains(PathManager.INCOMING_DIR)) {
                    copyFileInOtherDirectory(filePath, PathManager.INCOMING_DIR)
                    val afterPathFile = File(filePath)
                    val temFile = File(PathManager.INCOMING_DIR + afterPathFile.name)
                    if (temFile.exists()) {
                        val gifPath = temFile.absolutePath
                        // Drops the last four characters of the file name, e.g. "abc.gif" gives
                        // "abc", which becomes both remote path and extra.
                        val extra = temFile.name.substring(0, temFile.name.length - 4)
                        filePath = gifPath
                        message.ext = "gif"
                        message.fileRemotePath = extra
                        message.extra = extra
                        // A thumbnail is written only when TEMP_DIR has no "<extra>.jpg" yet and
                        // the message holds a bitmap; write errors are only printed.
                        val cashFile = File(PathManager.TEMP_DIR + extra + ".jpg")
                        if (!cashFile.exists()) {
                            val cachBitmap = message.thumbnail
                            if (cachBitmap != null) {
                                try {
                                    ZangiFileUtils.writeBitmapToFile(PathManager.TEMP_DIR, cachBitmap)
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                } else {
                    val afterPathFile = File(filePath!!)
                    if (afterPathFile.exists()) {
                        val extra = afterPathFile.name.substring(0, afterPathFile.name.length - 4)
                        message.ext = "gif"
                        message.fileRemotePath = extra
                        message.extra = extra
                        val cashFile = File(PathManager.TEMP_DIR + extra + ".jpg")
                        if (!cashFile.exists()) {
                            val cachBitmap = message.thumbnail
                            if (cachBitmap != null) {
                                try {
                                    ZangiFileUtils.writeBitmapToFile(PathManager.TEMP_DIR, cachBitmap)
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }
            }
        }
        return filePath
    }

    /**
     * An existing file with the same name in the target directory is kept and not overwritten; any
     * error is printed and swallowed.
     */
    private fun copyFileInOtherDirectory(fromFile: String?, toDirectory: String) {
        try {
            val from = File(fromFile)
            val to = File(toDirectory, from.name)
            if (!to.exists()) {
                copyFile(from, to)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Creates missing parent directories and the target file, then copies the whole source through
     * file channels, closing both channels in finally.
     */
    private fun copyFile(sourceFile: File, destFile: File) {
        if (!destFile.parentFile!!.exists()) destFile.parentFile!!.mkdirs()
        if (!destFile.exists()) {
            destFile.createNewFile()
        }
        var source: FileChannel? = null
        var destination: FileChannel? = null
        try {
            source = FileInputStream(sourceFile).channel
            destination = FileOutputStream(destFile).channel
            destination.transferFrom(source, 0, source.size())
        } finally {
            source?.close()
            destination?.close()
        }
    }

    /**
     * Copies the URI's content into the app files directory under the name of the URI's last path
     * segment and returns that destination path.
     */
    fun copyInputStreamToOutputStream(intentUri: Uri?, context: Context): String? {
        var out: FileOutputStream? = null
        var inputStream: FileInputStream? = null
        var str: String? = ""
        try {
            val buff = ByteArray(1024)
            val path = MainApplication.mainContext.filesDir.path
            str = path + File.separator + File(intentUri!!.lastPathSegment.toString()).name
            // The stream is cast to FileInputStream, so a resolver stream of another class throws
            // here and is caught below.
            inputStream = context.contentResolver.openInputStream(intentUri) as FileInputStream
            out = FileOutputStream(str)
            while (true){
                val read = inputStream.read(buff)
                if (read == -1){
                    break
                }
                out.write(buff, 0, read)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                inputStream?.close()
                out?.flush()
                out?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // Once the destination path is computed it is returned even if the copy then failed; a
        // null intentUri throws before that, leaving the initial empty string.
        return str
    }

    private fun checkAndRecreateUoLockActivityIfNeeded() {}

}
