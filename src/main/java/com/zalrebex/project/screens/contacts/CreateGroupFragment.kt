package com.zalrebex.project.screens.contacts

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.GroupCommand
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.managers.RoomModel
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import java.util.UUID

/**
 * A new group chat: its name and its members, picked from the phone's contacts' numbers; opened from a contact's
 * info screen (argument "contact"), that contact's app numbers start picked. Create asks the server for the group
 * over the messaging link; once it answers (the group is then stored), the group's chat opens in its place.
 */
class CreateGroupFragment : BaseScreen(), RoomModel {

    private var nameField: EditText? = null
    private var membersList: ListView? = null
    /** The rows: a contact's name with one of its numbers, and that number. */
    private var choices: List<Pair<String, String>> = emptyList()
    /** The group asked for, until the server answers. */
    private var groupJid: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // The info screen set the flag on its way here: its contact comes first, picked.
        val contact = if (ConversationManager.createGroupFromContactInfoPage) arguments?.getParcelable<Contact>("contact") else null
        val me = AppUserManager.getUserNumber()
        choices = (listOfNotNull(contact) + ContactList.getContacts().filter { it.identifire != contact?.identifire }).flatMap { c ->
            c.contactNumbers.mapNotNull { number -> number.fullNumber?.takeIf { it != me }?.let { c.contactName + "  " + it to it } }
        }.distinctBy { it.second }
        val picked = contact?.onlyZangiNumbersList.orEmpty().map { it.fullNumber }
        val name = EditText(context).apply { setHint(R.string.group_name) }
        val list = ListView(context).apply {
            choiceMode = ListView.CHOICE_MODE_MULTIPLE
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_multiple_choice, choices.map { it.first })
            choices.forEachIndexed { i, choice -> setItemChecked(i, choice.second in picked) }
        }
        val create = Button(context).apply {
            setText(R.string.create_group)
            setOnClickListener { createGroup() }
        }
        nameField = name
        membersList = list
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            isClickable = true
            addView(name)
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(create)
        }
    }

    /** A group needs a name and at least one member. */
    private fun createGroup() {
        val name = nameField?.text?.toString()?.trim().orEmpty()
        val list = membersList ?: return
        val members = choices.filterIndexed { i, _ -> list.isItemChecked(i) }.map { it.second }
        if (name.isEmpty() || members.isEmpty()) {
            showInfoMessage(R.string.create_group_name_and_members)
            return
        }
        if (groupJid != null) return
        val jid = "gid" + UUID.randomUUID().toString().replace("-", "")
        groupJid = jid
        RoomManager.addModel(this)
        RoomManager.createGroup(jid, name, members)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        RoomManager.removeModel(this)
    }

    override fun destroy() {}

    override fun infoChanged(conversation: Conversation) {}

    override fun requestResponce(command: GroupCommand, conversation: Conversation, message: String?) {
        val jid = conversation.conversationJid
        if (command != GroupCommand.create || jid != groupJid || jid == null) return
        mainThread {
            RoomManager.removeModel(this)
            if (!isAdded) return@mainThread
            parentFragmentManager.popBackStack()
            (activity as? MainActivity)?.openConversation(jid)
        }
    }

    override fun requestFaild(command: GroupCommand, conversationJid: String, errorMessage: String?) {
        if (command == GroupCommand.create && conversationJid == groupJid) mainThread {
            groupJid = null
            showCustomToast(context, errorMessage)
        }
    }

    override fun rollChanged(conversationJid: String) {}
}
