/*
 * Opens the keypad for the enter-ID view's number field, or with null if that view is absent.
 */
package com.zalrebex.project.screens.contacts

internal class ShowZangiKeypad(
    private val fragment: ContactInfoFragmentView,
) : () -> Unit {
    override fun invoke() {
        val enterIdNumberView = fragment.enterIdNumberView
        fragment.showKeyPad(enterIdNumberView?.getNumberEditText(), true)
    }
}
