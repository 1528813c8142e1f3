package com.zalrebex.project.utils

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.onGlobalThread
import com.zalrebex.project.managers.ContactsManagerHelper
import res.IdRes
import res.LayoutRes

object ZReportContactManager {

    /**
     * Does nothing when activity is null. Both buttons close the dialog before running their
     * callback, and both callbacks default to no-ops; OK first reports the contact the info
     * screen shows (ContactsManagerHelper's) to the server.
     */
    fun showReportDialog(activity: Activity?, premiumFeaturesCallback: () -> Unit = {}, okCallback: () -> Unit = {}) {
        activity?.let {
            val builder: AlertDialog.Builder = AlertDialogUtils.getAlertDialog(it)
            // Inflated without a parent because the dialog supplies its own container.
            val arr = activity.layoutInflater.inflate(LayoutRes.custom_report_dialog_layout, null)
            builder.setView(arr)
            val okBtn = arr.findViewById<TextView>(IdRes.ok_btn)
            val premiumFeaturesBtn = arr.findViewById<TextView>(IdRes.premium_features_btn)
            val alert: AlertDialog = builder.create()
            alert.show()
            premiumFeaturesBtn.setOnClickListener {
                alert.dismiss()
                premiumFeaturesCallback()
            }
            okBtn.setOnClickListener {
                alert.dismiss()
                reportedNumber()?.let { number -> onGlobalThread { ZangiHTTPServices.getInstance().reportContact(number) } }
                okCallback()
            }
        }
    }

    private fun reportedNumber(): String? =
        ContactsManagerHelper.zangiCurrentContact?.getContactNumbers()?.firstOrNull { !it.fullNumber.isNullOrEmpty() }?.fullNumber
            ?: ContactsManagerHelper.contactInfo?.displayNumber?.takeIf { it.isNotEmpty() }
            ?: ContactsManagerHelper.zangiRecentGroup?.displayNumber?.takeIf { it.isNotEmpty() }
}
