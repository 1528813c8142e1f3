package com.zalrebex.project.screens.sms

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.FastDataTimeUtils

/**
 * The chats tab: the stored conversations that are not hidden, newest first, each with its last message, date and
 * count of unread messages; a tap opens the chat.
 */
class ScreenTabChats : BaseScreen() {

    val adapter = ChatsAdapter { startConversation(it.conversationJid) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.CONVERSATION_CHANGED) { reload() }
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.CONVERSATION_VISIBILITY_CHANGE) { reload() }
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.PROFILE_CHANGED) { reload() }
        reload()
        return RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@ScreenTabChats.adapter
        }
    }

    override fun onDestroyView() {
        NotificationCenter.removeObserver(this)
        super.onDestroyView()
    }

    private fun reload() {
        adapter.items = ConversationDao.getVisibilityConversations().filterNotNull()
        adapter.notifyDataSetChanged()
    }

    /** The rows of the chats list. */
    class ChatsAdapter(private val onClick: (Conversation) -> Unit) : RecyclerView.Adapter<ChatsAdapter.Row>() {
        var items: List<Conversation> = emptyList()

        class Row(view: LinearLayout, val name: TextView, val message: TextView, val date: TextView) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row {
            val context = parent.context
            val name = TextView(context).apply { textSize = 17f; setTypeface(typeface, Typeface.BOLD) }
            val message = TextView(context).apply { maxLines = 1 }
            val date = TextView(context)
            val column = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(name)
                addView(message)
            }
            val row = LinearLayout(context).apply {
                setPadding(16.getDp(), 8.getDp(), 16.getDp(), 8.getDp())
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(column, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(date)
            }
            return Row(row, name, message, date)
        }

        override fun onBindViewHolder(holder: Row, position: Int) {
            val conversation = items[position]
            holder.name.text = displayName(conversation)
            holder.message.text = conversation.lastMessage
            val unread = if (conversation.unreadMsgCount > 0) "\n" + conversation.unreadMsgCount else ""
            holder.date.text = FastDataTimeUtils.getFastDate(conversation.lastUpdateDate) + unread
            holder.itemView.setOnClickListener { onClick(conversation) }
        }

        override fun getItemCount(): Int = items.size
    }

    companion object {
        /** A group's name; else the phone-book name of the chat's number, else its app profile's name, else the number itself. */
        fun displayName(conversation: Conversation): String {
            conversation.group?.name?.let { return it }
            val jid = conversation.conversationId
            ContactList.getContactByFullNumberOrEmail(jid, conversation.displayEmail)?.name?.let { return it }
            val profile = ZangiProfileServiceImpl.getInstance().getUserProfile(jid) ?: conversation.contactNumber?.profile
            return ZangiProfileServiceImpl.setNameByProfile(profile, jid)
        }
    }
}
