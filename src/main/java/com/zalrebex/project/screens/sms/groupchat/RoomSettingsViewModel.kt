/*
 * Backs a group chat settings list with rows for the admin role, editing the name, editing the
 * photo and adding members, plus a delete row for the owner. Each row shows whether a setting is
 * admin-only or open to all members, and whether a request for it is still pending. loadModel must
 * run first: it sets the context, copies RoomManager's conversation, builds the adapter and
 * registers for RoomManager callbacks, and onDestroy unregisters. Clicks open choice dialogs, the
 * members screen or delete confirmations, and requests go through RoomManager. RoomManager
 * callbacks swap in the new conversation on the main thread and refresh rows through
 * updateAdapter.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.content.Context
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import com.zalrebex.project.MainApplication
import com.zalrebex.project.adapter.MuteListAdapter
import com.zalrebex.project.core.managers.GroupCommand
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.managers.RoomModel
import com.zalrebex.project.core.model.mute.Mute
import com.zalrebex.project.core.model.sms.AdminState
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MemberConfigeState
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.services.impl.ZangiNetworkService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.items.MuteListItem
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.AlertDialogUtils
import resources.AnimResources
import resources.IdRes
import resources.ResourceStrings
import resources.StyleResources
import java.lang.ref.WeakReference

class RoomSettingsViewModel: ViewModel(), RoomSettingsAdapterDelegate, RoomModel {

    /**
     * Taken from loadModel, or the application context when none is given, and used for every
     * string lookup and toast.
     */
    lateinit var mContext: Context

    /**
     * The copy of RoomManager.conversation that rows are described from; infoChanged and
     * requestResponce replace it when the group id matches.
     */
    private var conversation: Conversation? = null
    lateinit var adapter: RoomSettingsAdapter
    /**
     * Held weakly, so each use of get() may yield null and the action is then skipped; it is
     * lateinit, so it must be assigned before any click or callback reads it.
     */
    lateinit var activity: WeakReference<AppCompatActivity>

    /**
     * Must run before anything else here: every other method reads mContext, adapter or
     * conversation, and registering with addModel is what makes the RoomModel callbacks arrive.
     */
    fun loadModel(context: Context?) {
        mContext = context ?: MainApplication.mainContext

        conversation = RoomManager.conversation
        adapter = RoomSettingsAdapter(this)
        createAdapter()
        RoomManager.addModel(this)
    }

    /**
     * While a request for a command is pending, the text shows the opposite of the stored state,
     * so the row already reads as the requested value. Example: editNameState is ONLY_ADMINS, not
     * all members are admins, and a memberEditName request is pending, so the result is the
     * all-members text. With no request pending it would be the admin-only text.
     */
    private fun getDescription(command: GroupCommand): String {
        when(command) {
            GroupCommand.changeRoleAll -> {
                // When every member is an admin, the admin row shows the admin count. It switches
                // to the description text only while a changeRoleAll request is pending; otherwise
                // this pairing is inverted.
                if(conversation?.adminState == AdminState.ALL_ADMIN) {
                    return if(RoomManager.checkRequest(conversation?.conversationJid, GroupCommand.changeRoleAll)) {
                        (conversation?.adminsCount ?: 0).toString()
                    }  else {
                        mContext.getString(ResourceStrings.room_settings_admin_description)
                    }
                }

                return  if(RoomManager.checkRequest(conversation?.conversationJid, GroupCommand.changeRoleAll)) {
                    mContext.getString(ResourceStrings.room_settings_admin_description)
                } else {
                    (conversation?.adminsCount ?: 0).toString()
                }
            }
            // The delete row has no description.
            GroupCommand.delete -> return String()
            else -> {
                if(getSettingsState(command) == MemberConfigeState.ONLY_ADMINS) {
                    // Once everyone is an admin, member settings always read as allowed to all,
                    // whatever the stored state.
                    return if(conversation?.adminState == AdminState.ALL_ADMIN) {
                        mContext.getString(ResourceStrings.room_settings_allMember_allow)
                    }  else {
                        if(RoomManager.checkRequest(conversation?.conversationJid, command)) {
                            mContext.getString(ResourceStrings.room_settings_allMember_allow)
                        } else {
                            mContext.getString(ResourceStrings.room_settings_admin_allow)
                        }
                    }
                }

                return  if(conversation?.adminState == AdminState.ALL_ADMIN) {
                    mContext.getString(ResourceStrings.room_settings_allMember_allow)
                } else {
                    if(RoomManager.checkRequest(conversation?.conversationJid, command)) {
                        mContext.getString(ResourceStrings.room_settings_admin_allow)
                    } else {
                        mContext.getString(ResourceStrings.room_settings_allMember_allow)
                    }
                }
            }
        }
    }

    /**
     * Only lets the setting be changed when not all members are admins, no changeRoleAll or delete
     * request is pending, and the device is online. A choice that differs from the row's current
     * text marks the row loading and sends the new state.
     */
    fun showAlertDialog(title: String, item: RoomSettingsInfoItem) {
        val cconversation = conversation ?: return

        val adminState: AdminState? = cconversation.group?.configuration?.adminState
        if(adminState == AdminState.ALL_ADMIN) {
            return
        }

        // The !! throws if the conversation has no id.
        if(RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.changeRoleAll)) {
            return
        }

        if(RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.delete)) {
            return
        }

        if(!ZangiNetworkService.isOnline()) {
            BaseScreen.showCustomToast(mContext, ResourceStrings.not_connected)
            return
        }

        // Choice order matters: the click handler turns the tapped position into a
        // MemberConfigeState by ordinal. Position 0 must be the admin-only entry and position 1
        // the all-members entry.
        val dataSource = ArrayList<MuteListItem>()

        val onlyAdmininstratorAllowed = MuteListItem()
        onlyAdmininstratorAllowed.muteName = mContext.getString(ResourceStrings.room_settings_admin_allow)
        onlyAdmininstratorAllowed.muteType = Mute.MuteType.fromOrdinal(0)
        dataSource.add(onlyAdmininstratorAllowed)

        val eurybadyAllowed = MuteListItem()
        eurybadyAllowed.muteName = mContext.getString(ResourceStrings.room_settings_allMember_allow)
        eurybadyAllowed.muteType = Mute.MuteType.fromOrdinal(1)
        dataSource.add(eurybadyAllowed)

        val adapter = MuteListAdapter(dataSource, activity.get())
        val builderSingle = AlertDialogUtils.getAlertDialog(activity.get())
        builderSingle.setTitle(title)
        builderSingle.setCancelable(true)

        builderSingle.setAdapter(adapter) { dialog, position ->
            var itemText: String = if(position == MemberConfigeState.ONLY_ADMINS.ordinal) {
                mContext.getString(ResourceStrings.room_settings_admin_allow)
            } else {
                mContext.getString(ResourceStrings.room_settings_allMember_allow)
            }
            // Comparing text rather than state means picking the value already shown sends
            // nothing.
            if(itemText != item.description) {
                item.isLoading = true
                // A loading row is disabled so a second request cannot be started for it.
                item.isEnabled = !item.isLoading
                item.description = itemText
                this.adapter.notifyItemChanged(item)
                // MemberConfigeState.valueOf(position) is the project's own lookup by position;
                // the reply comes back through requestResponce or requestFaild.
                RoomManager.changeMemberSettings(conversation!!, MemberConfigeState.valueOf(position), item.command)
            } else {
                return@setAdapter
            }
        }

        val dialog = builderSingle.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()

        val window = dialog.window
        // The window exists once show() has run; the width comes from AlertDialogUtils and the
        // height wraps the content.
        window!!.setLayout(AlertDialogUtils.getAlertSize(), WindowManager.LayoutParams.WRAP_CONTENT)

    }

    fun createAdapter() {
        createAdapterItems()
        this.adapter.notifyDataSetChanged()
    }

    /**
     * Rows are rebuilt in a fixed order, and each row's loading flag is read from
     * RoomManager.checkRequest. The !! on the conversation id throws if loadModel found no
     * conversation.
     */
    fun createAdapterItems() {
        val list: ArrayList<RoomSettingsInfoItem> = ArrayList<RoomSettingsInfoItem>()

        var title1 = mContext.getString(ResourceStrings.room_settings_admin_title)
        var command1 = GroupCommand.changeRoleAll
        var description1 = getDescription(command1)
        val item1 = RoomSettingsInfoItem(title1, description1, true, command1)
        item1.isLoading = RoomManager.checkRequest(conversation?.conversationJid!!, command1)
        // The admin row stays enabled even while a request is pending, so the members screen can
        // still be opened.
        item1.isEnabled = true
        list.add(item1)

        var title2 = mContext.getString(ResourceStrings.room_settings_name_title)
        var command2 = GroupCommand.memberEditName
        var description2 = getDescription(command2)
        val item2 = RoomSettingsInfoItem(title2, description2, true, command2)
        item2.isLoading = RoomManager.checkRequest(conversation?.conversationJid!!, command2)
        item2.isEnabled = !item2.isLoading
        list.add(item2)


        var title3 = mContext.getString(ResourceStrings.room_settings_photo_title)
        var command3 = GroupCommand.memberEditAvatar
        var description3 = getDescription(command3)
        val item3 = RoomSettingsInfoItem(title3, description3, true, command3)

        item3.isLoading = RoomManager.checkRequest(conversation?.conversationJid!!, command3)
        item3.isEnabled = !item3.isLoading
        list.add(item3)

        var title4 = mContext.getString(ResourceStrings.room_settings_addMember_title)
        var command4 = GroupCommand.memberAddMember
        var description4 = getDescription(command4)
        val item4 = RoomSettingsInfoItem(title4, description4, true, command4)
        item4.isLoading = RoomManager.checkRequest(conversation?.conversationJid!!, command4)
        item4.isEnabled = !item4.isLoading
        list.add(item4)

        // Only an owner gets the delete row, and only when memberType is known.
        conversation?.me?.memberType?.let {
            if(it == MemberRole.OWNER) {
                var title5 = mContext.getString(ResourceStrings.room_settings_group_delete_title)
                var command5 = GroupCommand.delete
                var description5 = getDescription(command5)
                val item5 = RoomSettingsInfoItem(title5, description5, true, command5)
                item5.isLoading = RoomManager.checkRequest(conversation?.conversationJid!!, command5)
                item5.isEnabled = !item5.isLoading
                list.add(item5)
            }
        }

        adapter.setItemInfo(list)
    }

    /**
     * Counterpart of addModel in loadModel; without it RoomManager keeps calling back into this
     * model.
     */
    fun onDestroy() {
        RoomManager.removeModel(this)
    }

    /**
     * A RoomModel callback that closes the screen by posting a back press to the main thread;
     * nothing happens if the activity is gone.
     */
    override fun destroy() {
        MainApplication.mainHandler.post(Runnable {
            activity.get()?.onBackPressed()
        })
    }

    /**
     * The condition is true when RoomManager has no conversation or the conversation has a
     * conference call, and both cases show the can't-remove alert. On confirm, the delete request
     * is sent with the user's email and the row is marked loading until requestResponce finishes
     * the activity.
     */
    private fun showDeleteGroupDialog(item: RoomSettingsInfoItem) {
        if(RoomManager.conversation?.hasConferenceCall() != false) {
            AlertDialogUtils.showAlertWithMessage(activity.get() ?: MainApplication.mainContext, ResourceStrings.alert_title_cant_remove_group, ResourceStrings.alert_message_cant_remove_group, true)
        } else {
            var alertDialog =
                AlertDialog.Builder(activity.get() ?: MainApplication.mainContext, StyleResources.CustomAlertDialog)
            alertDialog!!.setTitle(ResourceStrings.room_settings_group_delete_title)
            alertDialog!!.setMessage(ResourceStrings.room_settings_group_delete_alert)

            alertDialog!!.setPositiveButton(ResourceStrings.confirm, { dialog, which ->
                RoomManager.deleteGroup(conversation?.conversationJid!!, AppUserManager.getUserEmail())
                item.isLoading = true
                item.isEnabled = !item.isLoading
                adapter.notifyItemChanged(item)
                dialog.cancel()
            })
            alertDialog!!.setNegativeButton(ResourceStrings.cancel, { dialog, which -> dialog.cancel() })
            alertDialog!!.show()
        }
    }

    /**
     * Confirming here leads to showDeleteGroupDialog, which runs its own conference-call check on
     * RoomManager's conversation and may still refuse.
     */
    private fun showYouAreInCallAlertDialog(item: RoomSettingsInfoItem) {
        var alertDialog =
            AlertDialog.Builder(activity.get() ?: MainApplication.mainContext, StyleResources.CustomAlertDialog)
        alertDialog!!.setTitle(ResourceStrings.leave_in_conference_call_title_text)
        alertDialog!!.setMessage(ResourceStrings.leave_in_conference_call_text)

        alertDialog!!.setPositiveButton(ResourceStrings.confirm, { dialog, i ->
            showDeleteGroupDialog(item)
        })
        alertDialog!!.setNegativeButton(ResourceStrings.cancel, { dialog, which -> dialog.cancel() })
        alertDialog!!.show()
    }


    /**
     * Picks which rows to refresh from the command that changed. null redescribes all rows but
     * keeps their loading flags. Any command other than delete, changeRole and changeRoleAll
     * refreshes just its own row.
     */
    fun updateAdapter(command: GroupCommand?) {
        if (command == null) {
            adapter.items.forEach {
                it.description = getDescription(it.command)
            }
            adapter.notifyDataSetChanged()
            return
        }

        if (command == GroupCommand.delete) {
            adapter.items.forEach {
                if(it.command == command) {
                    it.description = getDescription(command)
                    it.isLoading =
                        RoomManager.checkRequest(conversation?.conversationJid!!, it.command)
                    // Keeps the admin row clickable while loading, as in createAdapterItems.
                    it.isEnabled = it.command == GroupCommand.changeRoleAll || !it.isLoading
                }
            }

            adapter.notifyDataSetChanged()
            return
        }

        // A single member's role change alters the admin count, so only the changeRoleAll row is
        // refreshed.
        if(command == GroupCommand.changeRole) {
            adapter.items.forEach {
                if(it.command == GroupCommand.changeRoleAll) {
                    it.description = getDescription(GroupCommand.changeRoleAll)
                    it.isLoading = RoomManager.checkRequest(conversation?.conversationJid!!, it.command)
                    it.isEnabled = it.command == GroupCommand.changeRoleAll || !it.isLoading
                    adapter.notifyDataSetChanged()
                    // This return inside the inlined forEach leaves updateAdapter, not just the
                    // lambda.
                    return
                }
            }
            return
        }

        // A change to everyone's role alters how every member setting reads, so the other rows get
        // new descriptions too, while only the admin row re-reads its loading flag.
        if(command == GroupCommand.changeRoleAll) {
            adapter.items.forEach {
                if(it.command == GroupCommand.changeRoleAll) {
                    it.description = getDescription(GroupCommand.changeRoleAll)
                    it.isLoading = RoomManager.checkRequest(conversation?.conversationJid!!, it.command)
                    it.isEnabled = it.command == GroupCommand.changeRoleAll || !it.isLoading
                    // Skips only this row; the loop continues for the others.
                    return@forEach
                }
                it.description = getDescription(it.command)
            }
            adapter.notifyDataSetChanged()
            return
        }

        adapter.items.forEach {
            if(it.command == command) {
                it.description = getDescription(command)
                it.isLoading =
                    RoomManager.checkRequest(conversation?.conversationJid!!, command)
                it.isEnabled = command == GroupCommand.changeRoleAll || !it.isLoading
                adapter.notifyItemChanged(it)
                // Leaves updateAdapter after the first matching row.
                return@updateAdapter
            }
        }
    }

    /*
    * RoomSettingsAdapterDelegate override methods
    */
    override fun onItemClick(item: RoomSettingsInfoItem) {
        // The three member settings open the same choice dialog, titled with the row's text.
        when(item.command) {
            GroupCommand.memberEditName -> {
                showAlertDialog(item.text, item)
            }
            GroupCommand.memberEditAvatar -> {
                showAlertDialog(item.text, item)
            }
            GroupCommand.memberAddMember -> {
                showAlertDialog(item.text, item)
            }
            GroupCommand.changeRole -> {
                return
            }
            GroupCommand.changeRoleAll -> {
                // No members screen while a delete request is pending.
                if (RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.delete)) {
                    return
                }

                activity.get()?.supportFragmentManager?.beginTransaction()
                    ?.setCustomAnimations(AnimResources.slide_left_open, 0, 0, AnimResources.slide_right_close)
                    ?.addToBackStack(RoomMembersFragment().tag)
                    ?.replace(IdRes.main_layout_general, RoomMembersFragment())
                    ?.commit()
                // Runs the committed transaction at once instead of waiting for the main loop.
                activity.get()?.supportFragmentManager?.executePendingTransactions()
            }
            GroupCommand.delete -> {
                // Checked before any dialog so an offline tap only shows a toast.
                if (!ZangiNetworkService.isOnline()) {
                    BaseScreen.showCustomToast(mContext, ResourceStrings.not_connected)
                    return
                }

                // Checks the group for a conference call and goes through the in-call warning
                // first if there is one. With no conversation or group, it goes straight to the
                // delete dialog.
                conversation?.let {
                    var group = it.group
                    if (group != null) {
                        if (group.hasConferenceCall()) {
                            showYouAreInCallAlertDialog(item)
                        } else {
                            showDeleteGroupDialog(item)
                        }
                    } else {
                        showDeleteGroupDialog(item)
                    }
                } ?: run {
                    showDeleteGroupDialog(item)
                }
            }
            else -> {
                return
            }
        }
    }

    /*
     * RoomModel override methods
     */

    override fun infoChanged(conversation: Conversation) {
        // Ignores updates for other groups. The shared RoomManager.conversation is set on the main
        // thread along with the row refresh.
        if (this.conversation?.conversationJid == conversation.conversationJid) {
            this.conversation = conversation
            MainApplication.mainHandler.post {
                RoomManager.conversation = conversation
                updateAdapter(null)
            }
        }
    }

    override fun requestResponce(command: GroupCommand, conversation: Conversation, message: String?) {
        // The !! has no effect on a non-null parameter. A delete reply closes the screen; any
        // other reply publishes the conversation and refreshes the command's rows.
        if (this.conversation?.conversationJid == conversation!!.conversationJid) {
            this.conversation = conversation
            MainApplication.mainHandler.post {
                if(command == GroupCommand.delete) {
                    activity.get()?.finish()
                } else {
                    RoomManager.conversation = conversation
                    updateAdapter(command)
                }
            }
        }
    }

    /**
     * Unlike the other callbacks, this one does not check the group id. updateAdapter re-reads the
     * pending state, which clears the loading flag once RoomManager no longer lists the request.
     * The toast is always the not-connected message, whatever errorMessage holds.
     */
    override fun requestFaild(command: GroupCommand, conversationJid: String, errorMessage: String?) {
        MainApplication.mainHandler.post {
            updateAdapter(command)
            BaseScreen.showCustomToast(mContext, mContext.getString(ResourceStrings.not_connected))
        }
    }

    /**
     * Refreshes like a changeRoleAll reply, without replacing the stored conversation.
     */
    override fun rollChanged(conversationJid: String) {
        if(conversation?.conversationJid == conversationJid) {
            MainApplication.mainHandler.post {
                updateAdapter(GroupCommand.changeRoleAll)
            }
        }
    }

    /**
     * Only the three member commands have a stored state; any other command counts as ONLY_ADMINS.
     * The !! throws when the conversation or the state is null.
     */
    fun getSettingsState(command: GroupCommand) : MemberConfigeState {
        return when(command) {
            GroupCommand.memberEditName -> {
                conversation?.editNameState!!
            }
            GroupCommand.memberEditAvatar -> {
                conversation?.editPhotoState!!
            }
            GroupCommand.memberAddMember -> {
                conversation?.addMemberState!!
            }
            else -> {
                MemberConfigeState.ONLY_ADMINS
            }
        }
    }
}
