/*
 * Keeps at most one progress dialog. Each show dismisses the previous dialog first, and each
 * dismiss clears the reference.
 */
package com.zalrebex.project.utils

import android.app.Activity
import android.app.ProgressDialog

/** The one progress dialog the app shows at a time. */
object ProgressDialogUtils {
    private var currentDialog: ProgressDialog? = null

    fun showDialog(activity: Activity, title: String, message: String?, cancelable: Boolean) {
        // This runs before the finishing check, so the old dialog goes even when no new one is
        // shown.
        dismissCurrentDialog()
        if (activity.isFinishing) return
        currentDialog = ProgressDialog.show(activity, title, message, true, cancelable)
    }

    fun dismissCurrentDialog() {
        currentDialog?.let { if (it.isShowing) it.dismiss() }
        currentDialog = null
    }
}
