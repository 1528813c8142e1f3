/*
 * ZGiftPremiumManager handles gifting premium to a contact. open rejects null or already-premium
 * contacts, hides the keyboard and shows GiftPremiumSubscriptionFragment, handing the contact over
 * through a static setter. sendMessageGiftPremium builds two premium_gift messages from one
 * conversation: a local copy that is stored and added to the chat, and an outgoing copy that
 * shares its time, msgId and rel. Both copies carry the month count as msgInfo. The text getters
 * and showGiftInfoDialog read that value back and choose sent or received wording by whether
 * EventUserHelper reports the current user. getLastDate turns the month count into an end date.
 */
package com.zalrebex.project.screens.settings.premium

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.EventUserHelper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.AlertDialogUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import resources.IdRes
import resources.LayoutRes
import resources.ResourceStrings

object ZGiftPremiumManager {
    fun open(v: View?, contact: Contact?) {
        if (contact == null) return
        // An already-premium contact gets a toast naming them, and no screen opens.
        if (contact.isPremium) {
            BaseScreen.showCustomToast(v?.context, v?.context?.getString(ResourceStrings.is_already_premium_user, contact.contactName))
            return
        }

        // With a null view the keyboard step is skipped, but the gift screen still opens.
        val imm = v?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(v?.windowToken, 0)

        val bundle = Bundle()
        bundle.putBoolean("HAS_DEFAULT_TOOL_BAR", false)
        // The fragment is created from its class, so the contact must be set before showFragment
        // is called.
        GiftPremiumSubscriptionFragment.setContact(contact)
        BaseScreen.getScreenService().showFragment(GiftPremiumSubscriptionFragment::class.java, bundle)
    }

    fun getGiftPremiumEventMessage(msg: ZangiMessage?): String? {
        msg ?: return null

        val eventUserHelper = EventUserHelper(msg)
        if (eventUserHelper.isUserMe()) {
            // A null body is formatted as an empty string, so the sentence still renders.
            return String.format(MainApplication.getMainContext().getString(ResourceStrings.you_sent_a_gift_for), msg.msg ?: "")
        } else {
            return String.format(MainApplication.getMainContext().getString(ResourceStrings.you_received_a_gift_for), msg.msg ?: "")
        }
    }

    fun getGiftPremiumDisplayMessage(msg: ZangiMessage?): String? {
        msg ?: return null
        // msgInfo holds the month count as a string, as written by sendMessageGiftPremium.
        return String.format(MainApplication.getMainContext().getString(ResourceStrings.for_months), msg.msgInfo)
    }

    /**
     * Builds an outgoing premium_gift message addressed to the conversation's JID. msgId is
     * derived from the same timestamp, and rel equals msgId.
     */
    private fun createMessage(conversation: Conversation): ZangiMessage {
        val message = ZangiMessage()
        message.setTo(conversation.getConversationJid())
        message.setEmail(AppUserManager.getUserEmail())
        message.setChat(conversation.conversationJid)
        message.setFrom(AppUserManager.getUserNumber())
        message.isIncoming = false
        message.isGroup = conversation.isGroup
        message.messageType = MessageType.premium_gift
        val time = MessagingService.timeForMessage()
        message.time = (time)
        message.msgId = (MessagingService.msgIdForMessage(time))
        message.rel = (message.msgId)

        return message
    }

    /** Sends the gift of [months] of premium; both copies carry the months in msgInfo, which the gift's texts read. */
    fun sendMessageGiftPremium(chat: String?, msgForMeText: String, msgForOutText: String, months: Int) {
        val conversation = StorageService.getConversationItemByChat(chat) ?: return

        // The local copy, with the sender's own text, goes into storage and the chat view but is
        // not sent.
        val msgForMe = ZGiftPremiumManager.createMessage(conversation)
        msgForMe.msg = msgForMeText
        msgForMe.msgInfo = months.toString()

        ZangiMessagingService.getInstance().storeOutgoingMessage(msgForMe, CryptType.DO_NOT_ENCRYPT)
        ZangiMessagingService.getInstance().addToChat(msgForMe)

        // createMessage takes a new timestamp on each call, so the outgoing copy's time, msgId and
        // rel are overwritten with the local copy's. Without this, the two copies would carry
        // different ids.
        val msgForOut = createMessage(conversation).also { it.time = msgForMe.time; it.msgId = msgForMe.msgId; it.rel = msgForMe.rel }
        msgForOut.msg = msgForOutText
        msgForOut.msgInfo = msgForMe.msgInfo
        ZangiMessagingService.getInstance().sendMessagePacket(msgForOut)
    }

    fun showGiftInfoDialog(context: Activity?, msg: ZangiMessage?, premiumFeaturesCallback: () -> Unit = {},
                           okCallback: () -> Unit = {}) {
        context ?: return
        msg ?: return

        var dialog = AlertDialogUtils.getAlertDialog(context)

        val layout = context.layoutInflater.inflate(LayoutRes.custom_premium_gift_dialog_layout, null)
        dialog.setView(layout)

        val titleTextView = layout.findViewById<TextView>(IdRes.title_id)

        val eventUserHelper = EventUserHelper(msg)
        var text = ""
        if (eventUserHelper.isUserMe()) {
            // getLastDate parses msgInfo as an integer, so msgInfo must hold a month count such as
            // "3".
            text = context.getString(ResourceStrings.you_have_purchased_gift_premium_dialog_title_text, msg.msgInfo, eventUserHelper.getUserDisplayName(), getLastDate(msg.msgInfo.toString()))
        } else {
            text = context.getString(ResourceStrings.you_have_received_gift_premium_dialog_title_text, msg.msgInfo, eventUserHelper.getUserDisplayName(), getLastDate(msg.msgInfo.toString()))
        }
        titleTextView.text = text

        val okButton = layout.findViewById<TextView>(IdRes.ok_btn)
        val premiumFeaturesButton = layout.findViewById<TextView>(IdRes.premium_features_btn)

        // The click listeners close over the shown dialog. Each button dismisses it before running
        // its callback, and both callbacks default to no-ops.
        val alert = dialog.create()
        alert.show()

        premiumFeaturesButton.setOnClickListener {
            alert.dismiss()
            premiumFeaturesCallback()
        }

        okButton.setOnClickListener {
            alert.dismiss()
            okCallback()
        }
    }

    /**
     * Adds the month count to today's date and formats it as dd.MM.yyyy. For example, "3" on
     * 10.01.2024 gives 10.04.2024, and Calendar clamps month ends, so 31 January plus one month
     * becomes the last day of February. A non-integer string throws NumberFormatException.
     */
    fun getLastDate(months: String): String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.MONTH, months.toInt())

        val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        return sdf.format(calendar.getTime())
    }
}
