/*
 * Boolean callback that passes the result, its completion and the fragment to mainThread as an
 * IdNumberSaveDoneAction and does nothing else itself.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.core.utils.mainThread

internal class IdNumberSaveDoneCallback(
    private val completition: (Boolean) -> Unit,
    private val fragment: ContactInfoFragmentView,
) : Function1<Boolean, Unit> {
    override fun invoke(isSuccess: Boolean) {
        mainThread(IdNumberSaveDoneAction(completition, isSuccess, fragment))
    }
}
