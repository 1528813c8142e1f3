/*
 * Applies a batch of last-activity updates to the contact info screen. Each activity that matches
 * one of the contact's numbers and is not unavailable refreshes either the single status line,
 * when there is one number, or the per-number statuses shown through the adapter, when there are
 * several. The internal number view is then rebuilt. With no numbers, the status line is cleared
 * instead.
 */
package com.zalrebex.project.screens.contacts

import android.text.TextUtils
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.UserLastActivity.LastActivity
import com.zalrebex.project.core.UserLastActivity.LastActivityState
import com.zalrebex.project.core.model.contact.ContactNumber
import resources.ResourceStrings

internal class OnlineStatusUpdateAction(
    private val activites: ArrayList<LastActivity>,
    private val fragment: ContactInfoFragmentView,
    private val numberList: List<ContactNumber>,
) : Function0<Unit> {
    override fun invoke() {
        for (activity in activites) {
            if (fragment.containsNumber(numberList, activity) && activity.status != LastActivityState.unavalabile) {
                // Statuses are only shown while the contact is not blocked
                if (!fragment.blockContactLayout?.let {
                        fragment.getTitleText(it)
                    }.equals(MainApplication.mainContext.resources.getString(ResourceStrings.block_contact))
                ) {
                    continue
                }
                if (numberList.isNotEmpty()) {
                    if (numberList.size == 1) {
                        val contactNumber = numberList[0]

                        // With one number, the per-number status is cleared and the status shows
                        // in contactStatus instead.
                        contactNumber.setOnlineStatus(null)

                        val status = fragment.getStatus(contactNumber)
                        // The text is replaced only when the new status and the current text are
                        // both non-empty and they differ, so an empty status line stays empty.
                        if (!TextUtils.isEmpty(status) && !TextUtils.isEmpty(fragment.contactStatus?.text) && fragment.contactStatus?.text != status) {
                            fragment.contactStatus?.setText(status)
                        }
                    } else {
                        // Without an adapter, multi-number statuses are left unchanged, but
                        // makeContactNumberInternal still runs.
                        if (fragment.infoNumberAdapter != null) {
                            for (contactNumber in numberList) {
                                // Only the number whose fullNumber equals the activity id gets a
                                // new status, and the other numbers keep theirs.
                                if (contactNumber.fullNumber == activity.getId()) {
                                    contactNumber.setOnlineStatus(fragment.getStatus(contactNumber))
                                }
                            }
                            // With several numbers, the per-number statuses replace the single
                            // status line.
                            fragment.contactStatus?.setText("")
                            fragment.setAdapterNumbers(numberList)
                        }
                    }

                    fragment.makeContactNumberInternal()
                } else {
                    fragment.contactStatus?.setText("")
                }
            }
        }
    }
}
