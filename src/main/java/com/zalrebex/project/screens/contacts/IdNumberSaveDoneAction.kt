/*
 * Follows up a save on the main thread by reporting the result to the completion, refreshing the
 * fragment's contact if one is set, and broadcasting a contact-list change.
 */
package com.zalrebex.project.screens.contacts

import android.content.Intent
import com.zalrebex.project.core.utils.NotificationCenter

internal class IdNumberSaveDoneAction(
    private val completition: (Boolean) -> Unit,
    private val isSuccess: Boolean,
    private val fragment: ContactInfoFragmentView,
) : Function0<Unit> {
    override fun invoke() {
        completition(isSuccess)
        fragment.zangiContact?.let { zangiContact ->
            fragment.contactListChanged(zangiContact.identifire)
        }
        // This is posted whatever isSuccess is, unlike in IdNumberSaveResultAction.
        NotificationCenter.postNotificationName(
            NotificationCenter.NotificationType.CONTACT_LIST_CHANGED,
            Intent(),
        )
    }
}
