/*
 * Builds the group info screen in code: a toolbar, a list of item rows followed by room settings
 * rows for those who may edit, and a chat button. The conversation is resolved once when the view
 * is made and stored as RoomManager's current one. The screen registers itself as a room model, so
 * each group event for this chat rebuilds the rows on the main thread; onResume and view creation
 * rebuild them too. Row actions add a contact to the group, hide or unhide the chat behind a PIN,
 * or open the chat.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.GroupCommand
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.managers.RoomModel
import com.zalrebex.project.core.model.sms.AdminState
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MemberConfigeState
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.settings.passCode.EnterPassCodeFragment
import com.zalrebex.project.screens.settings.passCode.EnterPassCodeFragmentView
import com.zalrebex.project.screens.sms.ConversationView
import kotlinx.coroutines.runBlocking
import resources.IdRes
import resources.ResourceStrings
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

/**
 * The group info screen of the group chat [ConversationView.CONVERSATION_JID] (argument): its name, its members, "add member"
 * for those who may add, hiding the chat behind the hide code (premium), a chat button, and the group settings for the owner and
 * admins.
 */
class GroupInfoFragmentView : BaseScreen(), RoomModel {

    /**
     * Created in onCreateView; createItems does nothing while it is null.
     */
    var groupInfoItemsAdapter: GroupInfoItemsAdapter? = null
    /**
     * Present only while the view exists and the user may edit; onDestroyView releases it.
     */
    private var settings: RoomSettingsViewModel? = null
    private var conversation: Conversation? = null

    /**
     * Set by newInstance under CONVERSATION_JID.
     */
    val conversationJid: String?
        get() = arguments?.getString(ConversationView.CONVERSATION_JID)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val jid = conversationJid
        // Uses the open conversation or RoomManager's when it has this jid, and otherwise the one
        // from storage.
        conversation = ConversationManager.currentConversation?.takeIf { it.conversationJid == jid }
            ?: RoomManager.conversation?.takeIf { it.conversationJid == jid } ?: StorageService.getConversationItemByChat(jid)
        // Makes it RoomManager's current conversation, even when it is null.
        RoomManager.conversation = conversation
        val toolbar = Toolbar(context).apply {
            title = conversation?.group?.name ?: jid
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            setNavigationOnClickListener { activity?.onBackPressed() }
        }
        val itemsAdapter = GroupInfoItemsAdapter()
        groupInfoItemsAdapter = itemsAdapter
        val rows = ConcatAdapter(itemsAdapter)
        val host = activity as? AppCompatActivity
        // The settings rows follow the item rows in the concat adapter, and only for a group the
        // user can edit inside an AppCompatActivity.
        if (conversation?.group != null && canEdit() && host != null) {
            val model = ViewModelProvider(this).get(RoomSettingsViewModel::class.java)
            // The view model holds the activity weakly, so keeping the model does not keep the
            // activity alive.
            model.activity = WeakReference(host)
            model.loadModel(context)
            rows.addAdapter(model.adapter)
            settings = model
        }
        createItems()
        // From here until onDestroyView, the RoomModel callbacks below reach this screen.
        RoomManager.addModel(this)
        val list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = rows
        }
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(Button(context).apply {
                setText(R.string.group_info_chat)
                setOnClickListener { onChatClick() }
            })
        }
        return FrameLayout(context).apply {
            id = IdRes.main_layout_general
            setBackgroundColor(Color.WHITE)
            // A clickable root takes the touches on its empty parts, so they do not fall through
            // to the views below.
            isClickable = true
            addView(column)
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the rows each time the screen comes back, picking up any change in the
        // conversation's fields.
        createItems()
    }

    override fun onDestroyView() {
        // Unregisters before the view goes, so the callbacks stop rebuilding rows.
        RoomManager.removeModel(this)
        settings?.onDestroy()
        settings = null
        super.onDestroyView()
    }

    /** The owner and the admins change the group's settings (everyone is an admin in an all-admins group). */
    private fun canEdit(): Boolean {
        // With no member entry of its own, the user cannot edit.
        val role = conversation?.me?.memberType ?: return false
        // OWNER or ADMIN gives true; MEMBER gives true only when the group's admin state is
        // ALL_ADMIN.
        return role != MemberRole.MEMBER || conversation?.adminState == AdminState.ALL_ADMIN
    }

    /**
     * The user must be in the group and either be able to edit it or belong to a group where all
     * members may add.
     */
    private fun canAddMembers() = conversation?.me != null && (canEdit() || conversation?.addMemberState == MemberConfigeState.ALL_MEMBERS)

    private fun createItems() {
        val adapter = groupInfoItemsAdapter ?: return
        val items = ArrayList<GroupInfoItem>()
        // The rows come in this order: the add member row when allowed, then each member with
        // their role, then the hide or unhide row.
        if (canAddMembers()) items.add(GroupInfoItem(GroupInfoFragmentItemsInfoType.ADD_MEMBER, getString(R.string.group_info_add_member), null, AddMemberClickAction(this)))
        for (member in conversation?.group?.allMembers.orEmpty()) {
            // A member who is not among the contacts is shown by jid.
            val name = ContactList.getContactByFullNumberOrEmail(member.memberJid, null)?.name ?: member.memberJid
            val role = when (member.memberType) {
                MemberRole.OWNER -> R.string.room_members_owner
                MemberRole.ADMIN -> R.string.room_members_admin
                MemberRole.MEMBER -> R.string.room_members_member
            }
            items.add(GroupInfoItem(GroupInfoFragmentItemsInfoType.MEMBER, name, getString(role), null))
        }
        // A null or zero visibility status means the chat is not hidden, so the row offers to hide
        // it; any other value offers to unhide it.
        val visibilityText = if ((conversation?.visibilityStatus ?: 0) == 0) ResourceStrings.hide_conversation else ResourceStrings.un_hide_conversation
        items.add(GroupInfoItem(GroupInfoFragmentItemsInfoType.CHAT_VISIBILITY, getString(visibilityText), null) { onConversationVisibilityClick() })
        adapter.items = items
        adapter.notifyDataSetChanged()
    }

    /** Lets the user pick one of the phone's contacts who is not in the group yet, and asks the server to add it. */
    fun _addGroupMemberClick() {
        val context = activity ?: return
        val jid = conversationJid ?: return
        val members = conversation?.group?.allMembers.orEmpty().map { it.memberJid }
        // Gives one choice per number of each contact whose number is not already a member's jid,
        // labeled by the contact's name or, without a name, by the number; a contact with two such
        // numbers gives two choices.
        val choices = ContactList.getContacts().flatMap { contact ->
            contact.contactNumbers.mapNotNull { number -> number.fullNumber?.takeIf { it !in members }?.let { (contact.name ?: it) to it } }
        }
        if (choices.isEmpty()) {
            showCustomToast(context, R.string.group_info_no_contacts)
            return
        }
        // Items read as "name  number"; the picked index maps back to its number, which
        // RoomManager.addMember gets together with this group's jid.
        AlertDialog.Builder(context).setTitle(R.string.group_info_add_member)
            .setItems(choices.map { it.first + "  " + it.second }.toTypedArray()) { _, which -> RoomManager.addMember(jid, choices[which].second) }
            .show()
    }

    /** Hiding a chat is premium-only; with no hide code yet, the code is set first and hides the chat. */
    private fun onConversationVisibilityClick() {
        // A user without premium gets the premium dialog and nothing else.
        if (!PremiumManager.isPremium()) {
            PremiumManager.showDialogForPremium(activity, R.string.hide_conversation_not_premium_alert_text)
        } else if (runBlocking { conversationVisibilityIsEnable() }) {
            val passCode = runBlocking { conversationVisibilityPassCode() }
            ConversationManager.showEnterHideConversationPinDialog(context, passCode, ChatButtonClickKeypadAction(this), ConversationVisibilityClickAction(conversation, this))
        } else {
            // Otherwise the pass code screen opens in its conversation visibility mode for this
            // chat.
            val bundle = Bundle()
            bundle.putInt(EnterPassCodeFragment.SCREEN_TYPE, EnterPassCodeFragmentView.ScreenType.CONVERSATION_VISIBILITY_CODE.ordinal)
            bundle.putString(EnterPassCodeFragment.CHAT, conversationJid)
            getScreenService().showFragment(EnterPassCodeFragment::class.java, bundle)
        }
    }

    /** Opens the chat; a hidden chat opens only after its hide code is entered. */
    private fun onChatClick() {
        // The open-chat action reads the conversation through the ObjectRef handed to it.
        val ref = Ref.ObjectRef<Conversation?>()
        ref.element = conversation
        val openChat = ChatButtonClickOpenChatAction(this, ref)
        // The PIN is asked for only when the chat is hidden (non-zero status) and the check
        // passes; otherwise the chat opens at once.
        if ((conversation?.visibilityStatus ?: 0) != 0 && runBlocking { chatButtonClickIsEnable() }) {
            ConversationManager.showEnterHideConversationPinDialog(context, runBlocking { chatButtonClickPassCode() }, ChatButtonClickKeypadAction(this), openChat)
        } else {
            openChat()
        }
    }

    /** Shows the keyboard for [view] even when no key was touched (the PIN of a hidden chat). */
    fun showForceKeypad(activity: FragmentActivity?, view: View) {
        // Focus comes first, because the input method shows the keyboard for the focused view.
        view.requestFocus()
        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(view, InputMethodManager.SHOW_FORCED)
    }

    /** Closes this screen (its own activity) onto the chat of [conversation], opening it when it isn't the one below. */
    fun openChat(conversation: Conversation?) {
        val jid = conversation?.conversationJid ?: return
        // Finishing returns to the screen below; the chat is opened only when that screen is not
        // already this conversation, so it is not opened twice.
        activity?.finish()
        if (ConversationManager.conversationScreenRef?.get()?.conversation?.conversationJid != jid) MainActivity.instance?.get()?.openConversation(jid)
    }

    /**
     * Nothing to release here; the registration is undone in onDestroyView.
     */
    override fun destroy() {}

    override fun infoChanged(conversation: Conversation) = refresh(conversation.conversationJid)

    override fun requestResponce(command: GroupCommand, conversation: Conversation, message: String?) = refresh(conversation.conversationJid)

    /**
     * A failed request leaves the rows as they are.
     */
    override fun requestFaild(command: GroupCommand, conversationJid: String, errorMessage: String?) {}

    override fun rollChanged(conversationJid: String) = refresh(conversationJid)

    private fun refresh(jid: String?) {
        // Events for other chats are ignored; the rebuild is posted to the main handler and
        // skipped once the view is gone.
        if (jid == conversationJid) MainApplication.mainHandler.post { if (view != null) createItems() }
    }

    companion object {
        fun newInstance(jid: String): GroupInfoFragmentView =
            GroupInfoFragmentView().apply { arguments = Bundle().apply { putString(ConversationView.CONVERSATION_JID, jid) } }
    }
}
