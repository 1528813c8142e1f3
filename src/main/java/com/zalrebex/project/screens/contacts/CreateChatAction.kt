/*
 * Wraps the fragment's chat creation as a callback with no arguments.
 */
package com.zalrebex.project.screens.contacts

internal class CreateChatAction(
    private val fragment: ContactInfoFragmentView,
) : () -> Unit {
    override fun invoke() {
        fragment.createChat()
    }
}
