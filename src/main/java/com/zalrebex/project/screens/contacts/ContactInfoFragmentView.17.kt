package com.zalrebex.project.screens.contacts

import android.os.AsyncTask
import com.zalrebex.project.adapter.InfoNumberAdapter
import com.zalrebex.project.core.UserLastActivity.LastActivity
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.items.InfoAdditionalItem
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.interfaces.ContactInfoFragmentInt
import java.lang.ref.WeakReference
import java.util.ArrayList

class ContactInfoFragmentView : BaseScreen(), ContactInfoFragmentInt, InfoNumberAdapter.InfoNumberAdapterDelegate, AlertScreen.ALertScreenDelegate, LastActivityModel, EnterIdNumberView.EnterInternalNumberViewDelegate {

    companion object {
        /**
         * A weak reference, so this static field never keeps the screen alive.
         */
        var sInstance: WeakReference<ContactInfoFragmentView> = WeakReference(null)
    }

    override fun onReceiveContactsOnlineStatuses(activities: ArrayList<LastActivity>) {}

    //   --------------------------------------------------------------------------------------
    //   Shared Files Count Async
    //   --------------------------------------------------------------------------------------

    class GetSharedMediaFilesCountAsync(
        private val viewRef: WeakReference<InfoAdditionalItem>,
    ) : AsyncTask<Contact, Unit, String>() {

        // Counts the contact's shared media files, voice messages excluded
        override fun doInBackground(vararg contacts: Contact?): String {
            // Stays "0" when no contact is passed, the first contact is null, or it has no
            // numbers.
            var result = "0"
            if (contacts.isNotEmpty()) {
                if (contacts[0]?.contactNumbers != null && contacts[0]?.contactNumbers!!.size > 0) {
                    val number: String? = if (contacts[0]?.getPpUriSuffix() != null) {
                        contacts[0]?.getPpUriSuffix()
                    } else {
                        if (contacts[0]?.contactNumbers!!.size > 0) {
                            contacts[0]?.firstContactNumber?.fullNumber
                        } else {
                            ""
                        }
                    }
                    // With a single number, the key chosen above is used as it is; the pp URI
                    // suffix takes priority over the first full number.
                    if (contacts[0]!!.contactNumbers.size == 1) {
                        val count = StorageService.getSharedMediaCountWithoutVoice(number)
                        result = count.toString()
                    } else if (contacts[0]?.contactNumbers!!.size > 1) {
                        var countAll = 0
                        for (cn in contacts[0]!!.contactNumbers) {
                            val nnn = ZangiEngineUtils.getNumberFromJidWithoutPlus(cn.getFullNumber())
                            countAll+=StorageService.getSharedMediaCountWithoutVoice(nnn)
                        }
                        result = countAll.toString()
                    }
                }
            }
            return result
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            // The item is only weakly held, so if it has been released by the time the count is
            // ready, the result is dropped.
            val infoAdditionalItem = viewRef.get()
            if (infoAdditionalItem != null) {
                infoAdditionalItem.description = result
            }
        }
    }
}
