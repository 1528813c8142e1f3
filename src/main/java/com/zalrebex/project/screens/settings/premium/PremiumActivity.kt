/*
 * Builds a padded column with the premium text, a buy button and a status line that starts from
 * PremiumManager.isPremium. A paid purchase sets the premium flag and posts UPDATE_PREMIUM before
 * the status text changes.
 */
package com.zalrebex.project.screens.settings.premium

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.zalrebex.project.R
import com.zalrebex.project.billing.BillingStandIn
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import com.zalrebex.project.screens.utils.paddedColumn

/** The premium screen, opened from the tour's last page and every premium check: the offer, bought through billing. */
class PremiumActivity : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.premium)
        val layout = paddedColumn(this)
        layout.addView(TextView(this).apply { setText(R.string.how_to_use_premium_text) })
        // Created before the button so the button's callback can reach it, but added below the
        // button.
        val status = TextView(this)
        status.setText(if (PremiumManager.isPremium) R.string.subscribed else R.string.not_subscribed_text)
        layout.addView(Button(this).apply {
            setText(R.string.get_premium)
            setOnClickListener {
                BillingStandIn.purchase("premium.subscription") { paid ->
                    if (paid) {
                        PremiumManager.isPremium = true
                        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UPDATE_PREMIUM, null)
                    }
                    // Any unpaid result shows the not-paid text.
                    status.setText(if (paid) R.string.subscribed else R.string.gift_premium_not_paid)
                }
            }
        })
        layout.addView(status)
        setContentView(layout)
    }
}
