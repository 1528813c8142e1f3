package com.zalrebex.project.screens.sms

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.items.conversationAdapterItems.VoiceItem

/** The panel over the chat that shows the voice message playing while its row is out of sight. */
class VoiceTopPanel(context: Context) : LinearLayout(context) {
    /** Its play button; the tag is VoiceItem.PLAY_TAG while the voice plays, PAUSE_TAG while paused. */
    val mPlayMediaButton: ImageView = ImageView(context)
    private val title = TextView(context)
    var message: ZangiMessage? = null
        private set

    init {
        visibility = View.GONE
        addView(mPlayMediaButton)
        addView(title)
    }

    /** Shows the panel for [message] in the mode [tag]. */
    fun show(message: ZangiMessage?, tag: String) {
        this.message = message
        title.text = message?.from ?: message?.chat
        mPlayMediaButton.tag = tag
        mPlayMediaButton.setImageResource(if (tag == VoiceItem.PLAY_TAG) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        visibility = View.VISIBLE
    }
}
