package com.zalrebex.project.screens.contacts

/**
 * Lets createChat be passed where a no-argument function is expected.
 */
internal class CreateChatAction(
    private val fragment: ContactInfoFragmentView,
) : Function0<Unit> {
    override fun invoke() {
        fragment.createChat()
    }
}
