/*
 * Shows, for a given activity, a dialog to pick one of a contact's numbers, then hands that number
 * to the conference view model. If the number is not already in the call, the model gets the
 * contact and its list position. Otherwise it only shows an info message. The dialog closes on an
 * outside touch, is 310 dp wide, and is registered as the current dialog.
 */
package com.zalrebex.project.screens.groupcall

import android.app.Activity
import android.view.ViewGroup
import com.zalrebex.project.adapter.AledtDialogAdapter
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.contact.ContactWrapper
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProjectUtils
import resources.ResourceStrings

internal class ContactScreenItemClick(
    private val item: ContactWrapper,
    private val model: ConferenceCallViewModel,
    private val position: Int
) : (Activity) -> Unit {

    override fun invoke(activity: Activity) {
        val ardp = AledtDialogAdapter(activity, item.contactObj, AledtDialogAdapter.LOAD_TYPE.ZANGI_CONTACTS)
        val alertDialog = AlertDialogUtils.getAlertDialog(activity)
        alertDialog.setTitle(ResourceStrings.choose_number)
        alertDialog.setAdapter(ardp) { dialog, which ->
            val contactNumber = ardp.items[which] as ContactNumber
            // Prefer the full number, fall back to the plain number
            val number = if (contactNumber.fullNumber.isNullOrEmpty()) {
                // If both numbers are null or empty, an empty string goes on to the in-call check.
                if (contactNumber.number.isNullOrEmpty()) {
                    ""
                } else {
                    contactNumber.number!!
                }
            } else {
                contactNumber.fullNumber!!
            }

            // A false result adds the contact through contactClickFunctional with this item's
            // original list position.
            val numberInCall = model.checkNumberIsInCall(number)
            if (!numberInCall) {
                model.contactClickFunctional(
                    item,
                    position,
                    number
                )
            } else {
                model.showInfoMessageInContactScreenItemClick(number)
            }
        }

        val ad = alertDialog.create()
        ad.setCanceledOnTouchOutside(true)
        ad.show()
        // The width is set on the window after show() and the height stays WRAP_CONTENT.
        val width = ProjectUtils.dpToPx(310)
        val window = ad.window
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogUtils.setCurrentDialog(ad)
    }
}
