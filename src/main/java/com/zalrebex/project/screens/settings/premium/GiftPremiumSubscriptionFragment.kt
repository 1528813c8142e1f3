/*
 * Builds a column with a title and one button per MONTHS entry, for the contact held in the
 * companion by setContact. A click starts a billing purchase whose product id carries the month
 * count. The callback either shows a not-paid toast, or sends the gift message through
 * ZGiftPremiumManager, shows a sent toast and finishes the activity.
 */
package com.zalrebex.project.screens.settings.premium

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.billing.BillingStandIn
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.screens.BaseScreen
import resources.ResourceStrings
import com.zalrebex.project.core.getDp

/**
 * The gift premium screen: the user picks how many months of premium to give the contact set with setContact; only a
 * paid purchase sends the gift message.
 */
class GiftPremiumSubscriptionFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER_HORIZONTAL
        val padding = 16.getDp()
        layout.setPadding(padding, padding, padding, padding)
        // Read once here, so a later setContact does not change buttons already built; with none
        // set, the title gets an empty name and clicks do nothing.
        val giftContact = contact
        val title = TextView(context)
        title.textSize = 20f
        title.text = getString(ResourceStrings.gift_premium_title, giftContact?.contactName ?: "")
        layout.addView(title)
        for (months in MONTHS) {
            val button = Button(context)
            button.text = getString(ResourceStrings.gift_premium_months, months)
            button.setOnClickListener { buy(giftContact, months) }
            layout.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        return layout
    }

    /** Pays for [months] of premium for [giftContact]; the gift message goes out only when billing answers paid. */
    private fun buy(giftContact: Contact?, months: Int) {
        giftContact ?: return
        // For 3 months the product id is premium.gift.3; a callback arriving after the fragment
        // has lost its context is dropped.
        BillingStandIn.purchase("premium.gift.$months") { paid ->
            val context = context ?: return@purchase
            if (!paid) {
                showCustomToast(context, ResourceStrings.gift_premium_not_paid)
                return@purchase
            }
            // The first number's fullNumber is preferred, else its plain number; with no numbers
            // both give null.
            val number = giftContact.contactNumbers.firstOrNull()?.fullNumber ?: giftContact.contactNumbers.firstOrNull()?.number
            // The sender is the user's own number, or an empty string when it is unknown.
            ZGiftPremiumManager.sendMessageGiftPremium(number, giftContact.contactName, AppUserManager.getUserNumber() ?: "", months)
            showCustomToast(context, ResourceStrings.gift_premium_sent)
            activity?.finish()
        }
    }

    companion object {
        private val MONTHS = intArrayOf(1, 3, 12)
        /**
         * Shared by all instances and kept after the screen closes.
         */
        private var contact: Contact? = null

        /** The contact the next gift screen gives premium to. */
        @JvmStatic
        fun setContact(contact: Contact) {
            this.contact = contact
        }
    }
}
