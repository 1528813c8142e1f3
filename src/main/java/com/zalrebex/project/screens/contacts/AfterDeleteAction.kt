/*
 * Handles the result of a contact delete. On failure it only shows an error toast. On success it
 * marks contacts for reload, broadcasts a contact-list change, closes the conversation and the
 * host activity, and then runs any pending AddContact completion.
 */
package com.zalrebex.project.screens.contacts

import android.content.Intent
import com.zalrebex.project.addcontact.AddContact
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import resources.ResourceStrings

internal class AfterDeleteAction(
    private val isSuccess: Boolean,
    private val fragment: ContactInfoFragmentView,
) : () -> Unit {
    override fun invoke() {
        if (!isSuccess) {
            BaseScreen.showCustomToast(fragment.getContext(), fragment.getResources().getString(ResourceStrings.stripe_something_wrong))
            return
        }
        ContactsManager.setNeedToReloadData(true)
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, Intent())
        ConversationManager.finishActivity()
        fragment.getActivity()?.finish()
        // The value is read once into a local, so the null check and the call act on the same
        // value.
        val created = AddContact.completed
        if (created != null) {
            created.invoke()
        }
    }
}
