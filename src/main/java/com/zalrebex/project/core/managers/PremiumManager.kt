package com.zalrebex.project.core.managers

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.screens.settings.premium.PremiumActivity
import resources.ResourceStrings

/**
 * Whether the user has premium. Premium comes only from the store's billing, which answers unpaid here, so it starts
 * off; a premium gift received in this session turns it on.
 */
object PremiumManager {
    var isPremium: Boolean = false

    /** A debug switch of the More tab's subscription row. */
    var isPremiumDebug: Boolean = false

    @JvmName("isPremiumUser")
    fun isPremium(): Boolean = isPremium

    /** Tells that [message] needs premium, offering the premium screen; [onCancel] gets the refusal. */
    @JvmOverloads
    fun showDialogForPremium(activity: Activity?, @StringRes message: Int, onCancel: ((DialogInterface?, Int) -> Unit)? = null) {
        if (activity == null || activity.isFinishing) return
        AlertDialog.Builder(activity).setMessage(message)
            .setPositiveButton(ResourceStrings.get_premium) { _, _ -> activity.startActivity(Intent(activity, PremiumActivity::class.java)) }
            .setNegativeButton(ResourceStrings.cancel) { dialog, which -> onCancel?.invoke(dialog, which) }
            .show()
    }
}
