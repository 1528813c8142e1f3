/*
 * Handles a save result on the main thread: the completion always receives the result, and only on
 * success is a contact-list change posted and the fragment's contact reloaded.
 */
package com.zalrebex.project.screens.contacts

import android.content.Intent
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.NotificationCenter

internal class IdNumberSaveResultAction(
    private val completition: (Boolean) -> Unit,
    private val isSuccess: Boolean,
    private val fragment: ContactInfoFragmentView,
) : Function0<Unit> {
    override fun invoke() {
        completition(isSuccess)
        if (isSuccess) {
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, Intent())
            fragment.zangiContact?.let { zangiContact ->
                fragment.zangiContact = StorageService.getContactByIdentifire(zangiContact.identifire)
                // If the reload yielded null, contactListChanged receives an empty string instead
                // of an identifier.
                fragment.contactListChanged(fragment.zangiContact?.identifire.orEmpty())
            }
        }
    }
}
