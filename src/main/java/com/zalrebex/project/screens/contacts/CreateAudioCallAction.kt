/*
 * Wraps the fragment's audio call start as a callback with no arguments.
 */
package com.zalrebex.project.screens.contacts

internal class CreateAudioCallAction(
    private val fragment: ContactInfoFragmentView,
) : () -> Unit {
    override fun invoke() {
        fragment.createAudioCall()
    }
}
