package com.zalrebex.project.utils

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.onGlobalThread
import res.IdRes
import res.LayoutRes

object ZReportContactManager {

    /**
     * Does nothing when activity is null. Both buttons close the dialog before running their
     * callback, and both callbacks default to no-ops; OK first reports [number] (the number the
     * info screen shows) to the server.
     */
    fun showReportDialog(activity: Activity?, number: String?, premiumFeaturesCallback: () -> Unit = {}, okCallback: () -> Unit = {}) {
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
                number?.takeIf { it.isNotEmpty() }?.let { onGlobalThread { ZangiHTTPServices.getInstance().reportContact(it) } }
                okCallback()
            }
        }
    }
}
