/*
 * Builds one of two views, chosen by the TYP extra of the host activity. In transfer mode it makes
 * one row for each non-empty number of each contact, and the tapped pair, with the
 * balanceForTransfer extra, goes to the activity's TransferManager.show(CONFIRM). In forward mode
 * it lists chats and contacts in a ForwardgRecyclerAdapter, mirrors that adapter's selectedItems
 * in a horizontal strip and enables the send button while anything is picked. Send copies every
 * message in the companion messageList to every picked number, then empties that list and finishes
 * the activity.
 */
package com.zalrebex.project.screens.sms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.adapter.ForwardgRecyclerAdapter
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.items.ForwardHorizontalListItem
import com.zalrebex.project.items.ViewHolder
import com.zalrebex.project.utils.ForwardItemInfo
import java.lang.ref.WeakReference
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.settings.transfer.BalanceTransferActivity
import com.zalrebex.project.screens.settings.transfer.TransferManager
import resources.ResourceStrings
import com.zalrebex.project.core.getDp

/**
 * The contact list of the forward screen; for a balance transfer ([ObjType.TRANSFER]) it lists each contact number, and
 * the tapped one goes on to the transfer confirmation of the hosting [TransferManager]. Otherwise it forwards the
 * messages given to [setMessageList] to the chats and contacts the user picks.
 */
class ForwardMessageAndBalanceTransferFragment : BaseScreen(), ForwardgRecyclerAdapter.ForwardgRecyclerAdapterDelegate,
    ForwardHorizontalListItem.ForwardHorizontalListItemDelegate {

    /** What the forward screen picks a contact for. */
    enum class ObjType {
        TRANSFER
    }

    private var forwardAdapter: ForwardgRecyclerAdapter? = null
    private var selectedStrip: RecyclerView? = null
    private var sendButton: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // The default -1 never matches an ordinal, so an intent without TYP, such as a share of
        // messages, gets the forward view.
        if (activity?.intent?.getIntExtra("TYP", -1) != ObjType.TRANSFER.ordinal) {
            return createForwardView()
        }
        // One entry for each number: a contact with two numbers gives two rows, and a contact
        // whose numbers are all null or empty gives none.
        val entries = ContactList.getContacts().flatMap { contact ->
            contact.contactNumbers.filter { !it.number.isNullOrEmpty() }.map { contact to it }
        }
        // When there are no entries at all, a padded message replaces the list.
        if (entries.isEmpty()) {
            val empty = TextView(context)
            val padding = 16.getDp()
            empty.setPadding(padding, padding, padding, padding)
            empty.setText(ResourceStrings.credit_no_contacts)
            return empty
        }
        val list = ListView(context)
        // Each row shows the contact name, a line break, then the full number, or the plain number
        // when the full one is null.
        list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1,
            entries.map { (contact, number) -> contact.contactName + "\n" + (number.fullNumber ?: number.number) })
        // The position indexes entries directly, because the adapter's strings were built from the
        // same list in the same order.
        list.setOnItemClickListener { _, _, position, _ -> pick(entries[position].first, entries[position].second) }
        return list
    }

    private fun pick(contact: Contact, number: ContactNumber) {
        // Does nothing when the host activity does not implement TransferManager.
        val manager = activity as? TransferManager ?: return
        val amount = activity?.intent?.getStringExtra("balanceForTransfer")
        // The number passed on is the one shown in the row, and a missing label becomes an empty
        // string.
        manager.show(BalanceTransferActivity.StackEnum.CONFIRM, amount, contact, number.fullNumber ?: number.number, number.label ?: "")
    }

    /** The picked recipients in a strip on top, the chats and contacts to pick from, and the send button. */
    private fun createForwardView(): View {
        val context = requireContext()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL

        // The strip only reads the main adapter's selection, so onItemClick has to refresh it by
        // hand.
        val strip = RecyclerView(context)
        strip.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        strip.adapter = SelectedAdapter()
        root.addView(strip, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        selectedStrip = strip

        val list = RecyclerView(context)
        val layoutManager = LinearLayoutManager(context)
        list.layoutManager = layoutManager
        // Chat rows come first, then contact rows.
        val adapter = ForwardgRecyclerAdapter(context, (chatRows() + contactRows()).toMutableList())
        // The adapter holds both references weakly, so it does not keep the layout manager or this
        // fragment alive.
        adapter.layoutManager = WeakReference(layoutManager)
        adapter.delegate = WeakReference(this)
        list.adapter = adapter
        forwardAdapter = adapter
        // Zero height with weight 1 lets the list take all the space the strip and the button
        // leave.
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val send = Button(context)
        send.setText(ResourceStrings.forward_send)
        // Stays disabled until onItemClick sees a selection.
        send.isEnabled = false
        send.setOnClickListener { send() }
        root.addView(send, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        sendButton = send
        return root
    }

    /**
     * Null conversations are dropped, and a conversation without a jid gets an empty identifier.
     */
    private fun chatRows(): List<ForwardItemInfo> = ConversationDao.getVisibilityConversations().filterNotNull()
        .map { ForwardItemInfo(it.conversationJid ?: "", null, it, ForwardItemInfo.ViewType.CHAT_TYPE, null, false) }

    /**
     * Only contacts with at least one non-empty full number are listed.
     */
    private fun contactRows(): List<ForwardItemInfo> = ContactList.getContacts()
        .filter { contact -> contact.contactNumbers.any { !it.fullNumber.isNullOrEmpty() } }
        .map { ForwardItemInfo(it.identifire ?: "", it, null, ForwardItemInfo.ViewType.CONTACT_TYPE, null, false) }

    override fun onItemClick(position: Int, checked: Boolean) {
        // The whole strip is redrawn, because a click may add or remove any item.
        selectedStrip?.adapter?.notifyDataSetChanged()
        // The button is enabled exactly while something is picked; a missing adapter or selection
        // counts as empty.
        sendButton?.isEnabled = forwardAdapter?.selectedItems?.isNotEmpty() == true
    }

    override fun onCreateContactItemClick() {}

    override fun onHorizontalItemClick(position: Int) {
        // Unchecks the row in the main list, then reuses onItemClick to redraw the strip and check
        // the button again.
        forwardAdapter?.removeCheck(position)
        onItemClick(position, false)
    }

    /** Sends a copy of each message to each picked number or chat, then closes the screen. */
    private fun send() {
        // The LinkedHashSet keeps the order of picking and drops duplicates; with the leading plus
        // removed, "+100" and "100" become one recipient.
        val numbers = LinkedHashSet<String>()
        forwardAdapter?.selectedItems?.forEach { item -> item.numbers.forEach { numbers.add(it.removePrefix("+")) } }
        val service = ZangiMessagingService.getInstance()
        // Every message goes to every number, so 2 messages and 3 numbers make 6 copies, each
        // stored, added to its chat and then sent, in that order.
        for (message in messageList) {
            for (number in numbers) {
                val copy = forwardCopy(message, number)
                service.storeOutgoingMessage(copy, CryptType.DO_NOT_ENCRYPT)
                service.addToChat(copy)
                service.sendMessagePacket(copy)
            }
        }
        // Replaced by an empty list, so the companion no longer holds these messages after the
        // screen closes.
        messageList = ArrayList()
        activity?.finish()
    }

    /**
     * Copies the content fields of message but gives the copy new addressing: chat and recipient
     * are number, the sender is the current user, and it is marked outgoing.
     */
    private fun forwardCopy(message: ZangiMessage, number: String): ZangiMessage {
        val copy = ZangiMessage()
        copy.messageType = message.messageType
        copy.msg = message.msg
        copy.msgInfo = message.msgInfo
        copy.filePath = message.filePath
        copy.extra = message.extra
        copy.isGif = message.isGif
        copy.contactMessageInfo = message.contactMessageInfo
        copy.uri = message.uri
        copy.fileSize = message.fileSize
        copy.ext = message.ext
        copy.fileRemotePath = message.fileRemotePath
        copy.zangiFileInfo = message.zangiFileInfo
        copy.thumbnail = message.thumbnail
        copy.chat = number
        copy.to = number
        copy.from = AppUserManager.getUserNumber()
        copy.isIncoming = false
        // One time value serves as the timestamp and is also the input from which the id is
        // derived.
        val time = MessagingService.timeForMessage()
        copy.time = time
        copy.msgId = MessagingService.msgIdForMessage(time)
        return copy
    }

    /** The strip of picked recipients; a tap on one unpicks it. */
    private inner class SelectedAdapter : RecyclerView.Adapter<ViewHolder>() {
        /**
         * Reads the selection live from forwardAdapter; with no adapter the strip is empty.
         */
        override fun getItemCount() = forwardAdapter?.selectedItems?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val item = ForwardHorizontalListItem(parent.context)
            // Taps on a strip item come back to this fragment's onHorizontalItemClick.
            item.delegate = WeakReference(this@ForwardMessageAndBalanceTransferFragment)
            return ViewHolder(item)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // A position past the current selection leaves the holder unbound.
            val info = forwardAdapter?.selectedItems?.getOrNull(position) ?: return
            (holder.itemView as ForwardHorizontalListItem).configureItem(info, position)
        }
    }

    companion object {
        /** The messages the forward screen sends. */
        var messageList: ArrayList<ZangiMessage> = ArrayList()
            /**
             * Written only by setMessageList and by send.
             */
            private set

        @JvmStatic
        fun setMessageList(list: ArrayList<ZangiMessage>) {
            // Keeps the caller's list itself, not a copy, so later changes to that list are seen
            // by send.
            messageList = list
        }
    }
}
