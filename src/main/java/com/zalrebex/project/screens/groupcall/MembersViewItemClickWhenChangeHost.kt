/*
 * Shows a host-change alert with Confirm and Cancel buttons. Only Confirm has a listener, and it
 * is passed in by the caller.
 */
package com.zalrebex.project.screens.groupcall

import android.app.Activity
import android.content.DialogInterface
import com.zalrebex.project.utils.AlertDialogUtils
import kotlin.jvm.internal.Ref
import resources.ResourceStrings

internal class MembersViewItemClickWhenChangeHost(
    private val message: Ref.ObjectRef<String>,
    private val positiveButtonClickListener: DialogInterface.OnClickListener
) : (Activity) -> Unit {

    override fun invoke(activity: Activity) {
        // The message is read from the shared ref when the action runs, not when it is built, so
        // any change made to it before then is shown.
        AlertDialogUtils.showAlertWithMessage(
            activity,
            ResourceStrings.alert2_title_when_host_change,
            message.element,
            ResourceStrings.confirm,
            ResourceStrings.cancel,
            positiveButtonClickListener,
            null,
            true
        )
    }
}
