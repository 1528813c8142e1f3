package com.zalrebex.project.screens.sms.gallery

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.R
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry
import java.io.File
import java.util.UUID

/**
 * The send page of the gallery's selection: the pictures and videos chosen for the chat
 * [ZangiFileGalleryActivity.DESTINATION_NUMBER_KEY], sent as messages on "Send".
 */
class ZangiImageEditActivity : AppCompatActivity() {

    private val jid: String?
        get() = intent.getStringExtra(ZangiFileGalleryActivity.DESTINATION_NUMBER_KEY)

    private val chosen
        get() = GallerySelectedManager.gallerySelectedArray.filter { it.conversationId == jid && it.path != null }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val files = ListView(this)
        files.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, chosen.map { File(it.path!!).name })
        val send = Button(this)
        send.id = R.id.send_selected_media
        send.setText(R.string.forward_send)
        send.setOnClickListener { send() }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(files, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(send)
        })
    }

    /** Each chosen file goes to the chat as a picture or video message over the messaging link. */
    private fun send() {
        val jid = jid ?: return finish()
        val items = chosen
        val messaging = ZangiMessagingService.getInstance()
        for (item in items) {
            val message = ZangiMessage()
            message.msgId = UUID.randomUUID().toString()
            message.chat = jid
            message.to = jid
            message.from = AppUserManager.getUserNumber()
            message.isGroup = intent.getBooleanExtra(ZangiFileGalleryActivity.IS_FOR_GROUP, false)
            message.messageType = if (item is VideoEntry) MessageType.video else MessageType.image
            message.filePath = item.path
            message.msg = File(item.path!!).name
            message.time = System.currentTimeMillis()
            messaging.storeOutgoingMessage(message, CryptType.DO_NOT_ENCRYPT)
            messaging.addToChat(message)
            messaging.sendMessagePacket(message)
        }
        GallerySelectedManager.gallerySelectedArray.removeAll(items)
        finish()
    }
}
