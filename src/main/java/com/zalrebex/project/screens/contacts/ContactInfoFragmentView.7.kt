package com.zalrebex.project.screens.contacts

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import com.zalrebex.project.R
import com.zalrebex.project.adapter.InfoNumberAdapter
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.model.ModelForContactInfoFragment
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.items.InfoAdditionalItem
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.interfaces.ContactInfoFragmentInt
import com.zalrebex.project.screens.settings.premium.PremiumActivity
import com.zalrebex.project.screens.settings.premium.ZGiftPremiumManager
import com.zalrebex.project.utils.ZReportContactManager
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.runBlocking

class ContactInfoFragmentView : BaseScreen(), ContactInfoFragmentInt,
    InfoNumberAdapter.InfoNumberAdapterDelegate, AlertScreen.ALertScreenDelegate, LastActivityModel,
    EnterIdNumberView.EnterInternalNumberViewDelegate {

    private var appBarLayout: AppBarLayout? = null
    private var inviteToZangiLayout: InfoAdditionalItem? = null
    private var muteConversation: Conversation? = null
    var nestedScrollView: NestedScrollView? = null
    private var parentLayoutR: RelativeLayout? = null
    private var premiumAccountTextView: TextView? = null
    private var zangiOutButtonLayout: Button? = null
    var zangiContact: Contact? = null
    private var zangiRecentGroup: ZangiRecentGroup? = null
    private var currentConversation: Conversation? = null
    private var contactInfo: ModelForContactInfoFragment? = null

    private fun isZangiContact(): Boolean {
        // contactInfo takes precedence over zangiContact. Only a null list falls back to the
        // conversation's number; an empty list yields false.
        val numbers = if (contactInfo != null) contactInfo?.numbers else zangiContact?.contactNumbers
        return if (numbers != null) {
            numbers.any { it.isZangi() == 1 }
        } else {
            currentConversation?.contactNumber != null &&
                    currentConversation!!.contactNumber!!.isZangi() == 1
        }
    }

    private fun onAvatarImageClick() {
        // The conversation comes from the current one, then the muted one, then the first
        // conversation of the contact's first number.
        var conversation = currentConversation ?: muteConversation
        if (conversation == null && zangiContact?.contactNumbers != null && zangiContact?.contactNumbers?.isNotEmpty() == true
            && zangiContact?.contactNumbers?.get(0)?.conversations?.isNotEmpty() == true) {
            conversation = zangiContact?.contactNumbers?.get(0)?.conversations?.first()
        }
        // An empty identifier takes the not-added path even when a conversation was found. A null
        // zangiContact does not match and falls through.
        if (zangiContact?.identifire == "") {
            openProfileImageActivityForNotAddedZangiContact()
            return
        }

        if (conversation != null) {
            openProfileImageActivityForZangiContact(conversation)
            return
        }

        openProfileImageActivityForNativeContact()
    }

    /**
     * Matches the changed identifier against the shown contact, then the conversation's contacts,
     * then the recent group's number, then storage. Any argument that is not a String becomes a
     * null identifier.
     */
    private fun onContactChanged(o: Any?) {
        val contactIdentifire: String? = o as? String
        // Same contact: refresh it without replacing zangiContact.
        if (zangiContact != null && zangiContact!!.identifire == contactIdentifire) {
            this.contactListChanged(zangiContact!!.identifire)
            return
        }
        if (currentConversation?.contactNumber != null) {
            for (contact in currentConversation!!.contactNumber!!.contacts) {
                if (contact.identifire == contactIdentifire) {
                    zangiContact = contact
                    this.contactListChanged(contact.identifire)
                    return
                }
            }
        }
        if (zangiRecentGroup?.e164NumberOrConferenceId != null) {
            val contactNumber = StorageService.getContactNumber(zangiRecentGroup!!.e164NumberOrConferenceId, zangiRecentGroup!!.displayEmail)
            if (contactNumber != null) {
                for (contact in contactNumber.contacts) {
                    if (contact.identifire == contactIdentifire) {
                        zangiContact = contact
                        this.contactListChanged(contact.identifire)
                        return
                    }
                }
            }
        }
        // An unknown identifier leaves the screen unchanged.
        val contact = StorageService.getContactByIdentifire(contactIdentifire) ?: return
        for (contactNumber in contact.contactNumbers) {
            if (currentConversation?.contactNumber?.fullNumber == contactNumber.fullNumber) {
                zangiContact = contact
                this.contactListChanged(contact.identifire)
                return
            }
            if (zangiRecentGroup?.e164NumberOrConferenceId == contactNumber.fullNumber) {
                zangiContact = contact
                this.contactListChanged(contact.identifire)
                break
            }
        }
    }

    // Moves the app bar and slides in the content while the opening animation runs.
    private fun applyCollapsingOffset(isOpen: Boolean, zangiContactInfo: ContactInfoFragmentView, collapsingOffset: Lazy<Int>, animation: ValueAnimator) {
        if (isOpen) {
            // The animator must produce Float values, or this cast throws.
            val animatedFraction = animation.animatedValue as Float

            // Interpolates linearly from -COLLAPSING_TOOLAR_OFFSET_START at fraction 0 to
            // -COLLAPSING_TOOLAR_OFFSET_END at fraction 1. With START 300 and END 100, a fraction
            // of 0.5 gives -150 - 50 = -200.
            val offset = ((animatedFraction - 1) * zangiContactInfo.COLLAPSING_TOOLAR_OFFSET_START - zangiContactInfo.COLLAPSING_TOOLAR_OFFSET_END * animatedFraction).toInt()

            // This hard cast throws unless appBarLayout is set and sits in a CoordinatorLayout.
            val params = zangiContactInfo.appBarLayout?.layoutParams as CoordinatorLayout.LayoutParams
            (params.behavior as AppBarLayout.Behavior?)?.c(offset)
            zangiContactInfo.appBarLayout?.requestLayout()

            zangiContactInfo.nestedScrollView?.apply {
                val nestedScrollViewLayoutParams = layoutParams as CoordinatorLayout.LayoutParams
                // Shrinks the top margin from the full collapsing offset to zero. With an offset
                // of 200, a fraction of 0.25 gives 150.
                val value = (collapsingOffset.value * (1 - animatedFraction)).toInt()
                nestedScrollViewLayoutParams.topMargin = value
                // Slides the content in from 100dp to the right, reaching x = 0 when the animation
                // finishes.
                x = getDp(100) * (1f - animatedFraction)
            }
            zangiContactInfo.nestedScrollView?.alpha = animatedFraction

        } else {
            // Once the opening pass is over, the coordinator layout is opened only for Zangi
            // contacts.
            if (zangiContactInfo.isZangiContact()) {
                zangiContactInfo.openCordinatorLayout()
            }
        }
    }

    private fun invoke(zangiContactInfo: ContactInfoFragmentView, activity: FragmentActivity, view: View) {
        val s = premiumAccountTextView?.text
        // The premium screen opens only while the premium label shows text.
        if (!s.isNullOrEmpty()) {
            startActivity(Intent(activity, PremiumActivity::class.java))
        }
    }

    private fun onCallClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        // Zangi contacts, or the display-email mode, call directly. Others must confirm through a
        // dialog first.
        if (zangiContactInfo.isZangiContact() || Constants.IS_DISPLAY_EMAIL_TURN_ON) {
            createAudioCall()
            return
        }
        openDialog(CallVideoChatButtonsEnum.CALL) { zangiContactInfo.createAudioCall() }
    }

    private fun onZangiOutTextChanged(zangiContactInfo: ContactInfoFragmentView, callout: String?) {
        // A null or empty label falls back to the call_out string.
        if (android.text.TextUtils.isEmpty(callout)) {
            zangiOutButtonLayout?.text = zangiContactInfo.context?.getString(R.string.call_out)
        } else {
            zangiOutButtonLayout?.text = callout
        }
    }

    private fun onVideoClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        if (zangiContactInfo.isZangiContact() || Constants.IS_DISPLAY_EMAIL_TURN_ON) {
            createVideoCall()
            return
        }
        openDialog(CallVideoChatButtonsEnum.VIDEO) { zangiContactInfo.createVideoCall() }
    }

    private fun onChatClick(zangiContactInfo: ContactInfoFragmentView, activity: FragmentActivity, it: View) {
        if (zangiContactInfo.isZangiContact() || Constants.IS_DISPLAY_EMAIL_TURN_ON) {
            // Blocks the calling thread until chatEnabledCheck finishes, before the chat is
            // created.
            val isEnable: Boolean = runBlocking {
                chatEnabledCheck()
            }
            createChat()
            return
        }
        openDialog(CallVideoChatButtonsEnum.CHAT) { zangiContactInfo.createChat() }
    }

    private fun onZangiOutClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        // On M and later, zangiOut runs from the showWhiteListPopUpIfNeeded callback. Older
        // versions call it immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            zangiContactInfo.showWhiteListPopUpIfNeeded { zangiContactInfo.zangiOut() }
        } else {
            zangiOut()
        }
    }

    private fun onInviteClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        // Requires inviteToZangiLayout to be set, or this throws.
        onInviteToZangiClick(inviteToZangiLayout!!)
    }

    private fun onAddToContactClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        addToContactButtonAction()
    }

    private fun onCreateGroupClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        createGroup()
    }

    private fun onAddToFavoriteClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        addToFavorite()
    }

    private fun onConversationVisibilityClick(zangiContactInfo: ContactInfoFragmentView, activity: FragmentActivity, it: View) {
        // Hiding a conversation is premium-only. Other users get the premium prompt.
        if (PremiumManager.isPremium()) {
            conversationVisibilityClick()
        } else {
            PremiumManager.showDialogForPremium(activity, R.string.hide_conversation_not_premium_alert_text)
        }
    }

    private fun onPreventCaptureClick(zangiContactInfo: ContactInfoFragmentView, activity: FragmentActivity, it: View) {
        val conversation = zangiContactInfo.currentConversation ?: zangiContactInfo.muteConversation

        // A missing conversation counts as stealth mode off.
        val isStealthModeOn = conversation?.isStealthModeOn() ?: false
        // While stealth mode is on, this click does nothing.
        if (isStealthModeOn) {
            return
        } else if (!PremiumManager.isPremium()) {
            // Without premium, prevent-capture can only be switched off; turning it on leads to
            // the premium dialog.
            if (conversation != null && conversation.isPreventCaptureModeOn()) {
                ConversationManager.preventCaptureModeOff(conversation, activity)
            } else {
                ConversationManager.showPreventCaptureOpenPremiumActivityDialog(activity)
            }
        } else {
            // The conversation passed here may be null.
            ConversationManager.showPreventCaptureModeCurrentDialog(conversation, activity)
        }
    }

    private fun onStealthModeClick(zangiContactInfo: ContactInfoFragmentView, activity: FragmentActivity, it: View) {
        var conversation = zangiContactInfo.currentConversation ?: zangiContactInfo.muteConversation

        // Uses the same conversation fallback as the avatar click.
        if (conversation == null && zangiContactInfo.zangiContact?.contactNumbers != null && zangiContactInfo.zangiContact?.contactNumbers?.isNotEmpty() == true
            && zangiContactInfo.zangiContact?.contactNumbers?.get(0)?.conversations?.isNotEmpty() == true) {
            conversation = zangiContactInfo.zangiContact?.contactNumbers?.get(0)?.conversations?.first()
        }

        if (!PremiumManager.isPremium()) {
            ConversationManager.showStealthModeOpenPremiumActivityDialog(activity)
        } else {
            // Refreshes the contact info once the stealth setting changes.
            ConversationManager.showStealthModeCurrentDialog(conversation, activity, {
                zangiContactInfo.contactListChanged(zangiContactInfo.zangiContact?.identifire)
            })
        }
    }

    private fun onSharedMediaClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        openSharedMedia()
    }

    private fun onChatBackgroundClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        openChatBackgroundGallery()
    }

    private fun onMuteClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        showMuteDialogList(currentConversation ?: muteConversation, zangiRecentGroup)
    }

    private fun onNotificationClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        showNotificationDialog()
    }

    private fun onGiftClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        ZGiftPremiumManager.open(parentLayoutR, zangiContactInfo.zangiContact)
    }

    private fun onClearChatClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        clearChat()
    }

    private fun onReportClick(activity: FragmentActivity, it: View) {
        ZReportContactManager.showReportDialog(activity)
    }

}
