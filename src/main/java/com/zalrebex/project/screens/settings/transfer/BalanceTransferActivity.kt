/*
 * BalanceTransferActivity hosts a balance transfer flow in one container and acts as the
 * TransferManager its fragments call back into. show switches between three steps: TRANSFER and
 * CONFIRM replace the container's fragment, while CONTACT_LIST launches ForwardMessageActivity for
 * a result, passing the amount and currency code. The fragments set two flags, camGoContactList
 * and canGoBalanceTransfer, which decide where Back and Up lead. The flags are checked in that
 * order before the activity finishes. When the contact list returns RESULT_OK for request 100,
 * this activity finishes with RESULT_OK too.
 */
package com.zalrebex.project.screens.settings.transfer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import com.zalrebex.project.screens.sms.ForwardMessageActivity
import com.zalrebex.project.screens.sms.ForwardMessageAndBalanceTransferFragment
import resources.IdRes
import resources.LayoutRes
import resources.ResourceStrings

class BalanceTransferActivity : AppModeNotifierActivity(), TransferManager {

    enum class StackEnum {
        TRANSFER,
        CONTACT_LIST,
        CONFIRM
    }

    private var mActivity: Activity? = null

    private val TAG = BalanceTransferActivity::class.java.canonicalName

    private var balanceTransferFragment: BalanceTransferFragment? = null
    private var transferContactListFragment: ScreenTabContacts? = null
    private var transferConfirmFragment: TransferConfirmFragment? = null

    private var canGoBalanceTransfer: Boolean = false
    private var camGoContactList: Boolean = false

    /**
     * Overwritten by every show call, so returning to TRANSFER clears it. It is replayed when Back
     * reopens the contact list.
     */
    private var balanceForTransfer: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_balance_transfer)
        mActivity = this
        val toolbar = findViewById<Toolbar>(IdRes.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle(ResourceStrings.rates_title)
        // The flow always starts at the amount step with no amount.
        show(StackEnum.TRANSFER, null, null, null, "")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up follows the same order as the back key, then still passes the item to super.
        if (item.itemId == android.R.id.home) {
            if (camGoContactList) {
                show(StackEnum.CONTACT_LIST, balanceForTransfer, null, null, "")
            } else if (canGoBalanceTransfer) {
                show(StackEnum.TRANSFER, null, null, null, "")
            } else {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The back key is consumed and returns true. For any other key the final expression evaluates
     * to false.
     */
    override fun processKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (camGoContactList) {
                show(StackEnum.CONTACT_LIST, balanceForTransfer, null, null, "")
            } else if (canGoBalanceTransfer) {
                show(StackEnum.TRANSFER, null, null, null, "")
            } else {
                finish()
            }
            return true
        }
        return (keyCode == KeyEvent.KEYCODE_BACK)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 100 matches the CONTACT_LIST launch. Cancelled or other results leave this
        // activity on its current step.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun show(stackEnum: StackEnum, balanceForTransfer: String?, contact: Contact?, selectedNumber: String?, label: String) {
        this.balanceForTransfer = balanceForTransfer

        when (stackEnum) {
            StackEnum.TRANSFER -> {
                balanceTransferFragment = BalanceTransferFragment()
                balanceTransferFragment?.setScreenManager(this)
                val transaction = supportFragmentManager.beginTransaction()
                // Both fragments share TAG and replace whatever is in the container. Nothing is
                // added to the back stack, so Back relies on the flags.
                transaction.replace(IdRes.transfer_fragment_contanier, balanceTransferFragment!!, TAG).commit()
            }
            StackEnum.CONTACT_LIST -> {
                val intent = Intent(this, ForwardMessageActivity::class.java)
                intent.putExtra("balanceForTransfer", balanceForTransfer)
                intent.putExtra("TYP", ForwardMessageAndBalanceTransferFragment.ObjType.TRANSFER.ordinal)
                // Read from the last BalanceTransferFragment created, and null if none exists.
                intent.putExtra("currencyCode", balanceTransferFragment?.currencyCode)
                startActivityForResult(intent, 100)
            }
            // Amount, contact and number are applied only when non-null, so the confirm screen
            // keeps its own defaults for missing values. The label is always set.
            StackEnum.CONFIRM -> {
                transferConfirmFragment = TransferConfirmFragment()
                transferConfirmFragment?.setScreenManager(this)
                if (balanceForTransfer != null) {
                    transferConfirmFragment?.setAmountForTransfer(balanceForTransfer)
                }
                if (contact != null) {
                    transferConfirmFragment?.setZangiContact(contact)
                }
                if (selectedNumber != null) {
                    transferConfirmFragment?.setSelectedNumber(selectedNumber)
                }
                transferConfirmFragment?.setLabel(label)
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(IdRes.transfer_fragment_contanier, transferConfirmFragment!!, TAG).commit()
            }
        }
    }

    fun getTAG(): String? {
        return TAG
    }

    /**
     * This flow has no country list.
     */
    override fun getCountryListView(): ListView? {
        return null
    }

    override fun canGoBalanceTransfer(): Boolean {
        return canGoBalanceTransfer
    }

    /**
     * Set by the fragments so that Back or Up returns to the amount step instead of finishing.
     */
    override fun setCanGoBalanceTransfer(canGoBalanceTransfer: Boolean) {
        this.canGoBalanceTransfer = canGoBalanceTransfer
    }

    fun isCamGoContactList(): Boolean {
        return camGoContactList
    }

    /**
     * When true, this takes priority over canGoBalanceTransfer in both back handlers.
     */
    override fun setCamGoContactList(camGoContactList: Boolean) {
        this.camGoContactList = camGoContactList
    }
}
