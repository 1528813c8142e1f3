/*
 * Turns ZangiMessage items into rows built in code: a thumbnail, the text, and an info line with
 * pin, edit mark, time and delivery tick. Row clicks and long presses go back to the
 * ConversationView, which also supplies strings, the activity and the bottom sheet; the sheet's
 * editedMessage decides which row is tinted. The menu actions below change items in place and
 * notify only the affected row. Deletes go through StorageService, and delete packets go out
 * through ZangiMessagingService.
 */
package com.zalrebex.project.screens.sms

import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.settings.premium.ZGiftPremiumManager
import com.zalrebex.project.utils.FastDataTimeUtils
import com.zalrebex.project.utils.ThumnailLoader
import com.zalrebex.project.utils.link.LinkWebView
import com.zalrebex.project.voice.managers.MediaAutoPlayNextManager
import resources.ResourceStrings

/** The messages of the chat [view] shows, oldest first; a long press opens a message's menu. */
class ConversationAdapter(private val view: ConversationView) : RecyclerView.Adapter<ConversationAdapter.Row>() {
    /**
     * Nullable and replaceable from outside; every reader here treats null as an empty list.
     */
    var items: MutableList<ZangiMessage>? = ArrayList()

    class Row(layout: LinearLayout, val thumb: ImageView, val text: TextView, val info: TextView) : RecyclerView.ViewHolder(layout)

    /**
     * One row layout serves every view type; onBindViewHolder shows or hides its parts.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row {
        val context = parent.context
        val thumb = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = LinearLayout.LayoutParams(160.getDp(), 120.getDp())
        }
        val text = TextView(context).apply { textSize = 16f }
        val info = TextView(context).apply { textSize = 12f }
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16.getDp(), 6.getDp(), 16.getDp(), 6.getDp())
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(thumb)
            addView(text)
            addView(info)
        }
        return Row(layout, thumb, text, info)
    }

    override fun onBindViewHolder(holder: Row, position: Int) {
        // A position past the list leaves the row as it was.
        val message = getItem(position) ?: return
        (holder.itemView as LinearLayout).gravity = if (message.isIncoming) Gravity.START else Gravity.END
        // Gift messages show the event line and the display line joined by a newline instead of
        // msg.
        holder.text.text = if (message.messageType != MessageType.premium_gift) message.msg else
            ZGiftPremiumManager.getGiftPremiumEventMessage(message) + "\n" + ZGiftPremiumManager.getGiftPremiumDisplayMessage(message)
        val pin = if (message.pinnedType == ZPinnedMessageType.UNPIN) "" else "📌 "
        val edited = if (message.isEdited) view.getString(ResourceStrings.message_edited) + " " else ""
        // The tick appears only on outgoing messages with the delivered status.
        val delivered = if (!message.isIncoming && message.status == ZangiMessagingService.STATUS_DELIVERED) " ✓" else ""
        holder.info.text = pin + edited + FastDataTimeUtils.getFastDate(message.time) + delivered
        // The msgId null check stops rows without an id from matching when no message is being
        // edited, since both sides would then be null.
        holder.itemView.setBackgroundColor(if (message.msgId == view.bottomSheet?.editedMessage?.msgId && message.msgId != null) EDIT_COLOR else Color.TRANSPARENT)
        val media = message.messageType == MessageType.image || message.messageType == MessageType.video
        holder.thumb.visibility = if (media) View.VISIBLE else View.GONE
        // The image is cleared first so a reused row does not keep the previous message's picture.
        holder.thumb.setImageDrawable(null)
        holder.thumb.tag = message.msgId
        // The tag check drops a loaded bitmap if the row was rebound to another message meanwhile.
        if (media) ThumnailLoader.load(message) { bitmap -> if (holder.thumb.tag == message.msgId) holder.thumb.setImageBitmap(bitmap) }
        if (message.messageType == MessageType.voice) {
            val playing = MediaAutoPlayNextManager.isPlaying && MediaAutoPlayNextManager.getMessage()?.msgId == message.msgId
            // Voice messages replace the text set above with a label plus a pause mark for the
            // message now playing, else a play mark.
            holder.text.text = view.getString(ResourceStrings.voice_message) + if (playing) " ⏸" else " ▶"
        }
        holder.itemView.setOnClickListener { view.messageClick(message) }
        holder.itemView.setOnLongClickListener {
            view.showMessageMenu(message)
            true
        }
    }

    override fun getItemCount(): Int = items?.size ?: 0

    fun getItem(position: Int): ZangiMessage? = items?.getOrNull(position)

    /** The position of the message with row [id]; -1 when it is not shown. */
    fun getPositionById(id: Long): Int = items?.indexOfFirst { it.id == id } ?: -1

    /** Redraws the row of [message] (the shown copy takes its pin and text). */
    fun updateItem(message: ZangiMessage) {
        // Matched by msgId; a message not in the list is ignored.
        val position = items?.indexOfFirst { it.msgId == message.msgId } ?: -1
        if (position < 0) return
        // The given object replaces the one shown.
        items?.set(position, message)
        notifyItemChanged(position)
    }

    /** Opens the link in [text] (of [message]) on the app's link screen. */
    fun linkClickFunctional(text: String, message: ZangiMessage? = null) {
        val context = view.activity ?: return
        // The first LINK match is used, else the whole text.
        val link = ConversationView.LINK.find(text)?.value ?: text
        LinkWebView.url = if (link.contains("://")) link else "http://$link"
        LinkWebView.message = message
        context.startActivity(Intent(context, BaseFragmentActivity::class.java).putExtra(BaseFragmentActivity.FRAGMENT_CLASS, LinkWebView::class.java.name))
    }

    /** Lists the reactions the chat's messages gave to [message]. */
    fun showReactionsMessageInfo(message: ZangiMessage?) {
        val context = view.activity ?: return
        message ?: return
        // Reactions are the chat's reaction messages whose rel equals this message's msgId.
        val reactions = StorageService.getMessages(message.chat).filter { it.messageType == MessageType.reaction && it.rel == message.msgId }
        val text = if (reactions.isEmpty()) view.getString(ResourceStrings.no_reactions) else reactions.joinToString("\n") { (it.msg ?: "") + "  " + (it.from ?: "") }
        AlertDialog.Builder(context).setTitle(ResourceStrings.message_reactions).setMessage(text).setPositiveButton(ResourceStrings.ok, null).show()
    }

    fun copyToClipboard(text: String?) {
        val context = view.activity ?: return
        CallHelper.CopyToClipboard(context, "message", text)
        BaseScreen.showCustomToast(context, ResourceStrings.copied_to_clipboard)
    }

    /** Deletes [message] from the chat; [forEveryone] also has it deleted on the other side. */
    fun deleteSelectedMessage(message: ZangiMessage?, forEveryone: Boolean) {
        message ?: return
        // Storage is cleared first; the row is removed only if the message is in the list.
        StorageService.deleteMessage(message.msgId)
        val position = items?.indexOfFirst { it.msgId == message.msgId } ?: -1
        if (position >= 0) {
            items?.removeAt(position)
            notifyItemRemoved(position)
        }
        if (forEveryone) {
            // The delete packet carries the chat, the receiver and, in rel, the msgId of the
            // deleted message.
            val delete = ZangiMessage()
            delete.messageType = MessageType.delete
            delete.chat = message.chat
            delete.to = message.to
            delete.rel = message.msgId
            ZangiMessagingService.getInstance().sendMessagePacket(delete)
        }
    }

    /** Puts the text of [message] into the input; sending then changes the message. */
    fun editSelectedMessage(message: ZangiMessage?) {
        message ?: return
        // editedMessage is set first, so the rebind in updateItem tints this row.
        view.bottomSheet?.editedMessage = message
        view.bottomSheet?.messageInput?.setText(message.msg)
        // Puts the cursor at the end of the text.
        view.bottomSheet?.messageInput?.setSelection(message.msg?.length ?: 0)
        updateItem(message)
    }

    fun finishEdit() {
        val edited = view.bottomSheet?.editedMessage
        // editedMessage is cleared before the rebind, so the row loses its tint.
        view.bottomSheet?.editedMessage = null
        view.bottomSheet?.messageInput?.setText("")
        edited?.let { updateItem(it) }
    }

    /** Opens the forward screen with [message]. */
    fun forwardSelectedMessage(message: ZangiMessage?) {
        val context = view.activity ?: return
        message ?: return
        // The message reaches the forward screen through a static list on the fragment, set before
        // the activity starts.
        ForwardMessageAndBalanceTransferFragment.setMessageList(arrayListOf(message))
        context.startActivity(Intent(context, ForwardMessageActivity::class.java).putExtra(com.zalrebex.project.core.utils.Constants.FORWARD_MESSAGE_TITLE, ResourceStrings.forward_title))
    }

    /** Shows when [message] was sent and by whom. */
    fun showGroupMessageInfo(message: ZangiMessage?) {
        val context = view.activity ?: return
        message ?: return
        val text = (message.from ?: "") + "\n" + FastDataTimeUtils.getFastDate(message.time)
        AlertDialog.Builder(context).setTitle(ResourceStrings.message_info).setMessage(text).setPositiveButton(ResourceStrings.ok, null).show()
    }

    companion object {
        /**
         * An ARGB color int, used as the background of the row being edited.
         */
        private const val EDIT_COLOR = 0x2200AAFF
    }
}
