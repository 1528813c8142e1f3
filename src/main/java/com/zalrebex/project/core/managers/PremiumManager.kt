package com.zalrebex.project.core.managers

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import androidx.annotation.StringRes
import com.zalrebex.project.R
import com.zalrebex.project.screens.settings.premium.PremiumActivity
import com.zalrebex.project.utils.AlertDialogUtils

/**
 * Whether the user has premium. Premium comes only from the store's billing, which answers unpaid here, so it starts
 * off; a premium gift received in this session turns it on.
 */
object PremiumManager {
    var isPremium: Boolean = false

    /** A debug switch of the More tab's subscription row. */
    var isPremiumDebug: Boolean = false

    /** [isPremium], in the function form that the chat screens call. */
    @JvmName("isPremiumUser")
    fun isPremium(): Boolean = isPremium

    /**
     * Tells the user that [message] needs premium and offers the premium screen; with [onContinue], a second button
     * goes on without the premium feature and calls it.
     */
    @JvmOverloads
    fun showDialogForPremium(activity: Activity?, @StringRes message: Int, onContinue: ((DialogInterface?, Int) -> Unit)? = null) {
        if (activity == null || activity.isFinishing) return
        val builder = AlertDialogUtils.getAlertDialog(activity)
        builder.setTitle(R.string.titel_zangi)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.premium_dialog_get_premium) { _, _ -> activity.startActivity(Intent(activity, PremiumActivity::class.java)) }
        if (onContinue != null) {
            builder.setNegativeButton(R.string.premium_dialog_continue) { dialog, which -> onContinue(dialog, which) }
        } else {
            builder.setNegativeButton(R.string.cancel, null)
        }
        builder.show()
    }
}
