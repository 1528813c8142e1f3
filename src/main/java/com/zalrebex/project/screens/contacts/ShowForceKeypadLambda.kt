/*
 * Adapts a view callback into a request to show the forced keypad for that view within the
 * screen's activity.
 */
package com.zalrebex.project.screens.contacts

import android.view.View

private class ShowForceKeypadLambda(
    private val contacts: ScreenTabContacts,
) : (View) -> Unit {
    override fun invoke(v: View) {
        contacts.showForceKeypad(contacts.activity, v)
    }
}
