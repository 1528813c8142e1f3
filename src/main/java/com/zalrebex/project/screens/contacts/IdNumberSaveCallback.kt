/*
 * Boolean save callback that hands all its work to mainThread by wrapping the result in an
 * IdNumberSaveResultAction.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.core.utils.mainThread

internal class IdNumberSaveCallback(
    private val completition: (Boolean) -> Unit,
    private val fragment: ContactInfoFragmentView,
) : Function1<Boolean, Unit> {
    override fun invoke(isSuccess: Boolean) {
        // The completion and the fragment updates run inside the action, not in this callback.
        mainThread(
            IdNumberSaveResultAction(
                completition,
                isSuccess,
                fragment,
            ),
        )
    }
}
