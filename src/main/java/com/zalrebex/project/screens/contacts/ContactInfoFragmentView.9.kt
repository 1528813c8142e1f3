package com.zalrebex.project.screens.contacts

import android.content.Intent
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.project.MainApplication
import com.zalrebex.project.adapter.InfoNumberAdapter
import com.zalrebex.project.adapter.RecentInfoAdapter
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.hide
import com.zalrebex.project.core.model.ModelForContactInfoFragment
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.mute.Mute
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.services.impl.ZangiRecentService
import com.zalrebex.project.core.show
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.items.InfoAdditionalItem
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.interfaces.ContactInfoFragmentInt
import com.google.android.material.appbar.AppBarLayout
import res.DrawableResources
import java.lang.ref.WeakReference

class ContactInfoFragmentView : BaseScreen(),
    ContactInfoFragmentInt, InfoNumberAdapter.InfoNumberAdapterDelegate,
    AlertScreen.ALertScreenDelegate, LastActivityModel, EnterIdNumberView.EnterInternalNumberViewDelegate {

    companion object {
        /**
         * Held weakly so this static field never keeps the screen alive after it is dropped; get()
         * returns null once the screen has been collected.
         */
        var sInstance: WeakReference<ContactInfoFragmentView> = WeakReference(null)
    }

    private var recentCallsList: ArrayList<ZangiRecent>? = null
    private var recentAdapter: RecentInfoAdapter? = null

    private val TAG = ContactInfoFragmentView::class.java.canonicalName
    private var chatBackgroundLayout: InfoAdditionalItem? = null
    private var createNewContactLayout: InfoAdditionalItem? = null
    private var deleteContactLayout: LinearLayout? = null
    private var createGroupLayout: InfoAdditionalItem? = null
    private var screenShotLayoutLayout: InfoAdditionalItem? = null
    private var stealthModeLayout: InfoAdditionalItem? = null
    private var notificationPreviewLayout: InfoAdditionalItem? = null
    private var notificationLayout: InfoAdditionalItem? = null
    private var sharedMediaLayout: InfoAdditionalItem? = null
    private var clearChatLayout: LinearLayout? = null
    var blockContactLayout: LinearLayout? = null
    private var addToFavoriteLayout: InfoAdditionalItem? = null
    private var inviteToZangiLayout: InfoAdditionalItem? = null
    private var chatBackgroundDivider: View? = null
    private var createNewContactDivider: View? = null
    private var deleteContactDivider: View? = null
    private var createGroupDivider: View? = null
    private var screenShotDivider: View? = null
    private var stealthModeDivider: View? = null
    private var notificationPreviewDivider: View? = null
    private var sharedMediaDivider: View? = null
    private var clearChatDivider: View? = null
    private var blockContactDivider: View? = null
    private var addToFavoriteDivider: View? = null
    private var inviteToZangiDivider: View? = null
    private var appBarLayout: AppBarLayout? = null
    private var collapsingToolbarTopBackground: View? = null
    private var collapsingToolbarBottomBackground: View? = null
    private var zangiRecentGroup: ZangiRecentGroup? = null
    var zangiContact: Contact? = null

    private var currentConversation: Conversation? = null
    private var isRecentInfo = false
    var contactImage: ImageView? = null
    private var contactInfo: ModelForContactInfoFragment? = null

    var infoNumberAdapter: InfoNumberAdapter? = null

    private var recentGroupList: List<ZangiRecentGroup>? = null

    /**
     * Shows the given bitmap, or the default placeholder when it is null.
     */
    private fun refreshContactAvatar(fromGallery: Boolean, bitmap: Bitmap?) {

        bitmap?.let {
            // Gallery photos fill the header and show the top and bottom toolbar backgrounds; any
            // other bitmap is centred unscaled with those backgrounds hidden.
            if (fromGallery) {
                contactImage?.scaleType = ImageView.ScaleType.CENTER_CROP
                collapsingToolbarTopBackground?.let { it1 -> show(it1) }
                collapsingToolbarBottomBackground?.let { it1 -> show(it1) }
            } else {
                contactImage?.scaleType = ImageView.ScaleType.CENTER
                collapsingToolbarTopBackground?.let { it1 -> hide(it1) }
                collapsingToolbarBottomBackground?.let { it1 -> hide(it1) }
            }
            // Posted rather than set directly, so the bitmap is applied on the thread mainHandler
            // runs on, after the scale type and toolbar backgrounds above.
            MainApplication.mainHandler.post {
                contactImage?.setImageBitmap(it)
            }
        } ?: run {
            // No avatar: fall back to the default placeholder image
            contactImage?.scaleType = ImageView.ScaleType.CENTER
            contactImage?.setImageResource(DrawableResources.ic_default_contact_avatar_big)
        }
    }

    // Hides the rows that need a conversation and picks the actions shown for the contact
    private fun refreshViewByContactInfo(isNotValidContact: Boolean? = false) {
        isRecentInfo = false
        createGroupLayout?.let { hide(it) }
        createGroupDivider?.let { hide(it) }
        chatBackgroundLayout?.let { hide(it) }
        chatBackgroundDivider?.let { hide(it) }
        stealthModeLayout?.let { hide(it) }
        stealthModeDivider?.let { hide(it) }
        screenShotLayoutLayout?.let { hide(it) }
        screenShotDivider?.let { hide(it) }
        notificationPreviewLayout?.let { hide(it) }
        notificationPreviewDivider?.let { hide(it) }
        sharedMediaLayout?.let { hide(it) }
        sharedMediaDivider?.let { hide(it) }
        blockContactLayout?.let { hide(it) }
        blockContactDivider?.let { hide(it) }
        addToFavoriteLayout?.let { hide(it) }
        addToFavoriteDivider?.let { hide(it) }
        addToFavoriteLayout?.let { hide(it) }
        addToFavoriteDivider?.let { hide(it) }
        inviteToZangiLayout?.let { show(it) }
        inviteToZangiDivider?.let { show(it) }


        // Null counts as a valid contact, the same as false. An invalid contact can be deleted or
        // have its chat cleared, but not be created as a new contact.
        if (isNotValidContact == true) {
            createNewContactLayout?.let { hide(it) }
            createNewContactDivider?.let { hide(it) }
            deleteContactLayout?.let { show(it) }
            deleteContactDivider?.let { show(it) }
            clearChatLayout?.let { show(it) }
            clearChatDivider?.let { show(it) }

        } else {
            createNewContactLayout?.let { show(it) }
            createNewContactDivider?.let { show(it) }
            deleteContactLayout?.let { hide(it) }
            deleteContactDivider?.let { hide(it) }
            clearChatLayout?.let { hide(it) }
            clearChatDivider?.let { hide(it) }

        }
    }


    private fun registerBroadcastReceivers() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UPDATE_RECENT_ITEM, { _ ->
            if (this.infoNumberAdapter?.isInEditMode == true) {
                return@addObserver
            }
            Log.i(TAG, "update -> 1")

            // A group without a display number is not refreshed.
            if (zangiRecentGroup == null || zangiRecentGroup?.displayNumber == null) {
                return@addObserver
            }
            val recentGroupList = ZangiRecentService.getInstance().getRecentGroupList(false)

            // The stored position only matches an index in the fresh list while both lists have
            // the same size; any other size means the groups have shifted, so the update is
            // skipped.
            if (this.recentGroupList == null || recentGroupList.size != this.recentGroupList?.size) {
                return@addObserver
            }
            if (ContactsManagerHelper.zangiRecentGroupPosition == null) {
                return@addObserver
            }
            // Non-null is checked just above; the index is assumed to stay within the fresh list
            // because its size equals the old one.
            val pos = ContactsManagerHelper.zangiRecentGroupPosition!!
            val list = recentGroupList[pos].zangiRecentList

            zangiRecentGroup?.zangiRecentList = list

            updateRecentCallList()
            // recentCallsList must be non-null after updateRecentCallList(), or the !! throws
            // here.
            recentAdapter?.update(recentCallsList!!)
        })

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.STEALTH_MODE_CHANGED, { _ ->
            updateStealtLayoutState()
            updateScreenShotLayoutState()
        })

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.PREVENT_CAPTURE_CHANGED, { _ ->
            updateScreenShotLayoutState()
        })

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.MUTE_CHANGED, { intent ->
            Log.i(TAG, "update -> 2")
            // The cast throws if the extra is missing or of another type; a missing till-when
            // value reads as 0.
            val muteType = (intent as Intent).getSerializableExtra("com.vrmessaging.vrapp.MUTE_CHANGED_TYPE") as Mute.MuteType
            val muteTillWhen = intent.getLongExtra("com.vrmessaging.vrapp.MUTE_CHANGED_TILL_WHEN", 0)
            formatMuteTillText(muteType, muteTillWhen, notificationLayout, true)
        })

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.CONTACT_CHANGED, { intent ->
            onContactChanged(intent)
        })

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.INCOMING_SHARED_MEDIA_MESSAGE, { intent ->
            if (infoNumberAdapter?.isInEditMode == true) {
                return@addObserver
            }
            Log.i(TAG, "update -> 4")

            val jid = (intent as Intent).getStringExtra("conversationJid")
            // Only messages for the open conversation recount shared media.
            if (getCurrentConversation()?.conversationJid == jid) {
                GetSharedMediaFilesCountAsync(WeakReference(sharedMediaLayout)).execute(zangiContact)
            }
        })

        // One observer serves both native contact changes and single avatar updates.
        NotificationCenter.addObserver(this, { obj ->
            val intent = obj as? Intent ?: return@addObserver
            if (infoNumberAdapter?.isInEditMode == true) {
                return@addObserver
            }
            Log.i(TAG, "update -> 5")

            contactListUpdated(intent)
        }, NotificationCenter.NotificationType.UPDATE_CONTACT_AFTER_NATIVE_CHANGE, NotificationCenter.NotificationType.UPDATE_SINGLE_CONTACT_AVATAR)
    }

    private fun scrollToBottom() {
        val layoutParams = appBarLayout?.layoutParams as CoordinatorLayout.LayoutParams
        (layoutParams.behavior as AppBarLayout.Behavior?)?.c(0)
    }

    private fun scrollToTop() {
        (appBarLayout)?.setExpanded(false, true)
    }

    /**
     * Asks the server for online status of every number that has a full number. Nothing is sent
     * when both zangiContact and contactInfo are null.
     */
    private fun sendRequestUserStatus() {
        if (zangiContact != null || contactInfo != null) {
            var list: List<ContactNumber>? = null
            // zangiContact takes priority; contactInfo numbers are used only when it is null.
            if (zangiContact == null) {
                contactInfo?.let {
                    list = it.numbers
                }
            } else {
                list = zangiContact!!.contactNumbers
            }


            val contactNumbers = ArrayList<String>()
            list?.let { phones ->
                for (phone in phones) {
                    // Null or empty full numbers are skipped. The request still goes out, with an
                    // empty list, when no number qualifies.
                    if (!TextUtils.isEmpty(phone.fullNumber)) {
                        contactNumbers.add(phone.fullNumber!!)
                    }
                }
            }

            MessagingService.requestUsersOnlineStatuses(contactNumbers)
        }
    }


}
