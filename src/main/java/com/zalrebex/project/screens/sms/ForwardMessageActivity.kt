/*
 * Shows one screen at a time in a single frame and switches between the contact-list fragment and
 * the transfer confirmation through show, which this activity implements for TransferManager. Back
 * and the up arrow both go through goBack, and the camGoContactList flag decides whether it
 * returns to the list or finishes. show(CONTACT_LIST) clears that flag, so a second back after
 * returning to the list finishes. The list fragment gets no arguments and reads TYP and
 * balanceForTransfer from this activity's intent.
 */
package com.zalrebex.project.screens.sms

import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.ListView
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.screens.settings.transfer.BalanceTransferActivity
import com.zalrebex.project.screens.settings.transfer.TransferConfirmFragment
import com.zalrebex.project.screens.settings.transfer.TransferManager
import resources.ResourceStrings

/**
 * The contact-pick screen. For a balance transfer (extra TYP = ObjType.TRANSFER, with balanceForTransfer and
 * currencyCode) it shows the contact list, then the confirmation of the picked number; a done transfer ends it with
 * RESULT_OK. Started with messages to forward (a share into the app), its fragment picks where they go, under the title of
 * extra [Constants.FORWARD_MESSAGE_TITLE].
 */
class ForwardMessageActivity : AppModeNotifierActivity(), TransferManager {
    /**
     * Built on first use in onCreate; it is given an id so that fragment transactions can name
     * this frame as their container.
     */
    private val container by lazy { FrameLayout(this).apply { id = android.R.id.content + 2 } }
    /**
     * Starts true and is only stored and read back here, for whichever screen calls
     * setCanGoBalanceTransfer.
     */
    private var canGoBalanceTransfer = true
    private var camGoContactList = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(container)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(intent.getIntExtra(Constants.FORWARD_MESSAGE_TITLE, ResourceStrings.credit_choose_contact))
        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // fragment that was shown, and adding the list again would replace it.
        if (savedInstanceState == null) {
            show(BalanceTransferActivity.StackEnum.CONTACT_LIST, intent.getStringExtra("balanceForTransfer"), null, null, "")
        }
    }

    override fun show(stackEnum: BalanceTransferActivity.StackEnum, balanceForTransfer: String?, contact: Contact?, selectedNumber: String?, label: String) {
        when (stackEnum) {
            // TRANSFER has no page here; it ends the activity, and goBack uses it to leave.
            BalanceTransferActivity.StackEnum.TRANSFER -> finish()
            BalanceTransferActivity.StackEnum.CONTACT_LIST -> {
                camGoContactList = false
                supportFragmentManager.beginTransaction().replace(container.id, ForwardMessageAndBalanceTransferFragment()).commit()
            }
            BalanceTransferActivity.StackEnum.CONFIRM -> {
                val confirm = TransferConfirmFragment()
                confirm.setScreenManager(this)
                // Each nullable value is handed over only when present, while the label is always
                // set, as an empty string when the number has none.
                balanceForTransfer?.let { confirm.setAmountForTransfer(it) }
                contact?.let { confirm.setZangiContact(it) }
                selectedNumber?.let { confirm.setSelectedNumber(it) }
                confirm.setLabel(label)
                supportFragmentManager.beginTransaction().replace(container.id, confirm).commit()
            }
        }
    }

    override fun getCountryListView(): ListView? = null

    override fun canGoBalanceTransfer(): Boolean = canGoBalanceTransfer

    override fun setCanGoBalanceTransfer(canGoBalanceTransfer: Boolean) {
        this.canGoBalanceTransfer = canGoBalanceTransfer
    }

    override fun setCamGoContactList(camGoContactList: Boolean) {
        this.camGoContactList = camGoContactList
    }

    /** Back leaves the confirmation for the contact list, and the contact list for the amount screen. */
    private fun goBack() {
        // The flag is raised only through setCamGoContactList and is cleared again when the list
        // is shown.
        if (camGoContactList) {
            show(BalanceTransferActivity.StackEnum.CONTACT_LIST, intent.getStringExtra("balanceForTransfer"), null, null, "")
        } else {
            show(BalanceTransferActivity.StackEnum.TRANSFER, null, null, null, "")
        }
    }

    override fun processKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the back key is consumed; any other key returns false and is left unhandled here.
        if (keyCode != KeyEvent.KEYCODE_BACK) return false
        goBack()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            goBack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
