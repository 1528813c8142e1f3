package com.zalrebex.project.screens.sms

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.core.ZFramework.UIImage
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.voice.ui.VoiceRecButton
import resources.DrawableResources
import resources.ResourceStrings

/** The bottom of the chat: the message being replied to, the attach button, the text input and the send button. */
class ChatBottomSheet(context: Context, onSend: () -> Unit, onAttach: () -> Unit) : LinearLayout(context) {
    val replyView = TextView(context).apply { visibility = View.GONE }
    val messageInput: EditText = EditText(context).apply { setHint(ResourceStrings.type_message) }
    val attachButton = Button(context).apply {
        setText(ResourceStrings.attach)
        setOnClickListener { onAttach() }
    }
    val sendButton = Button(context).apply {
        setText(ResourceStrings.send)
        setOnClickListener { onSend() }
    }
    /** Opens the GIF search. */
    val gifButton = Button(context).apply { setText(ResourceStrings.gif_message) }
    /** Records a voice message (activated while it records). */
    val recordButton = VoiceRecButton(context).apply { image = UIImage(DrawableResources.keyboard_mic_active) }

    /** The message whose text the input changes; null when the input writes a new message. */
    var editedMessage: ZangiMessage? = null

    /** The message the next one answers. */
    var replyMessage: ZangiMessage? = null
        set(value) {
            field = value
            replyView.text = value?.msg
            replyView.visibility = if (value == null) View.GONE else View.VISIBLE
        }

    init {
        orientation = VERTICAL
        addView(replyView)
        val row = LinearLayout(context)
        row.addView(attachButton)
        row.addView(gifButton)
        row.addView(messageInput, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        row.addView(sendButton)
        row.addView(recordButton, LayoutParams(40.getDp(), 40.getDp()))
        addView(row)
    }
}
