/*
 * Holds the amount, contact, number and label that the transfer host passes through setters, and
 * shows them in one confirmation text with the currency taken from the activity's intent. The
 * setters must run before onCreateView, which reads them only once. Confirming runs
 * transferBalance on requestServiceExecutor with the button disabled. Back on the main thread, it
 * re-enables the button and then either reports an error or finishes the activity.
 */
package com.zalrebex.project.screens.settings.transfer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.services.impl.ZangiNetworkService
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.AlertDialogUtils
import resources.ResourceStrings
import com.zalrebex.project.screens.utils.paddedColumn

/**
 * The last step of a balance transfer: it names the amount and the contact's number and, when confirmed, asks the
 * server to move the credit; on success the transfer screens close with RESULT_OK.
 */
class TransferConfirmFragment : BaseScreen() {
    private var screenManager: TransferManager? = null
    private var amountForTransfer: String = ""
    private var zangiContact: Contact? = null
    private var selectedNumber: String = ""
    private var label: String = ""
    private var currencyCode: String = ""

    fun setScreenManager(screenManager: TransferManager) {
        this.screenManager = screenManager
    }

    fun setAmountForTransfer(amountForTransfer: String) {
        this.amountForTransfer = amountForTransfer
    }

    fun setZangiContact(zangiContact: Contact) {
        this.zangiContact = zangiContact
    }

    fun setSelectedNumber(selectedNumber: String) {
        this.selectedNumber = selectedNumber
    }

    fun setLabel(label: String) {
        this.label = label
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Read from the activity's currencyCode intent extra; a missing extra gives an empty
        // string.
        currencyCode = activity?.intent?.getStringExtra("currencyCode") ?: ""
        val layout = paddedColumn(context)
        // Without a contact, the number is used as the name.
        val name = zangiContact?.contactName ?: selectedNumber
        val text = TextView(context)
        text.textSize = 17f
        // With an empty label only the number is shown; otherwise the label, a space and the
        // number.
        text.text = getString(ResourceStrings.credit_transfer_confirm_text, amountForTransfer, currencyCode, name,
            if (label.isEmpty()) selectedNumber else "$label $selectedNumber")
        layout.addView(text)
        val confirm = Button(context)
        confirm.setText(ResourceStrings.credit_confirm)
        confirm.setOnClickListener { transfer(confirm) }
        layout.addView(confirm)
        // Marks that back from here leads to the contact list.
        screenManager?.setCamGoContactList(true)
        return layout
    }

    /** Sends the transfer to the server; the button stays off while the request runs. */
    private fun transfer(button: View) {
        val context = context ?: return
        // Offline, no request is sent and the button stays enabled.
        if (!ZangiNetworkService.isOnline()) {
            showCustomToast(context, ResourceStrings.settings_referral_nointernet_alert_text)
            return
        }
        button.isEnabled = false
        MainApplication.requestServiceExecutor.execute {
            val result = ZangiHTTPServices.getInstance().transferBalance(selectedNumber, amountForTransfer)
            mainThread {
                // The button is enabled again whatever the outcome.
                button.isEnabled = true
                // If the host activity is gone, handling ends here.
                val activity = activity ?: return@mainThread
                when {
                    // Null means no answer from the server; a non-ok result shows the server's
                    // message, or an empty one.
                    result == null -> showCustomToast(activity, ResourceStrings.not_connected_server_error)
                    !result.isOk -> AlertDialogUtils.showAlertWithMessage(activity,
                        getString(ResourceStrings.credit_transfer_failed, result.message ?: ""), true)
                    else -> {
                        showCustomToast(activity, ResourceStrings.credit_transfer_done)
                        // The balance request broadcast is limited to the app's own package.
                        activity.sendBroadcast(Intent("com.vrmessaging.vrapp.GET_BALANCE_REQUEST").setPackage(activity.packageName))
                        // RESULT_OK is set before finish so the caller receives it.
                        activity.setResult(Activity.RESULT_OK)
                        activity.finish()
                    }
                }
            }
        }
    }
}
