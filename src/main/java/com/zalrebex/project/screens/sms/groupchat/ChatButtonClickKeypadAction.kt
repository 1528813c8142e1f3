/*
 * Callback that receives a View and passes it, with the fragment's activity, to showForceKeypad.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.view.View

internal class ChatButtonClickKeypadAction(
    private val fragment: GroupInfoFragmentView,
) : (View) -> Unit {
    override fun invoke(view: View) {
        fragment.showForceKeypad(fragment.activity, view)
    }
}
