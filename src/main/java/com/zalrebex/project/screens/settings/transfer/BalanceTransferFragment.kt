/*
 * Builds a column with the balance line, an amount field and a next button, then starts
 * loadBalance. The balance is fetched on requestServiceExecutor and applied on the main thread.
 * goNext checks the typed amount against it and hands the amount, as a plain string, to the
 * TransferManager given through setScreenManager; without a manager, next does nothing after its
 * checks.
 */
package com.zalrebex.project.screens.settings.transfer

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.services.impl.ZangiNetworkService
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.AlertDialogUtils
import java.math.BigDecimal
import java.util.Locale
import resources.ResourceStrings
import com.zalrebex.project.screens.utils.paddedColumn

/**
 * The first step of a balance transfer: it shows the user's balance from the server and takes the amount; an amount
 * above the balance is refused, a valid one goes on to choosing the contact.
 */
class BalanceTransferFragment : BaseScreen() {
    private var screenManager: TransferManager? = null
    /**
     * Null until the server answers with a balance; while it is null, goNext refuses to continue.
     */
    private var balance: BigDecimal? = null
    private var balanceText: TextView? = null

    /** The currency of the balance, once the server has answered. */
    var currencyCode: String? = null

    fun setScreenManager(screenManager: TransferManager) {
        this.screenManager = screenManager
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val layout = paddedColumn(context)
        val title = TextView(context)
        title.textSize = 20f
        title.setText(ResourceStrings.credit_transfer_title)
        layout.addView(title)
        balanceText = TextView(context).also { layout.addView(it) }
        val amount = EditText(context)
        amount.setHint(ResourceStrings.credit_transfer_amount_hint)
        amount.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        layout.addView(amount)
        val next = Button(context)
        next.setText(ResourceStrings.credit_next)
        next.setOnClickListener { goNext(amount.text.toString().trim()) }
        layout.addView(next)
        loadBalance()
        return layout
    }

    private fun loadBalance() {
        // Offline, no request is made and balance stays null.
        if (!ZangiNetworkService.isOnline()) {
            balanceText?.setText(ResourceStrings.settings_referral_nointernet_alert_text)
            return
        }
        MainApplication.requestServiceExecutor.execute {
            val result = ZangiHTTPServices.getInstance().getBalance(true)
            // A failed result and a missing body both lead to the error text.
            val body = result?.takeIf { it.isOk }?.body
            mainThread {
                // The fragment may be gone when the answer arrives; in that case nothing is
                // touched.
                if (!isAdded) return@mainThread
                if (body?.balance != null) {
                    // Built from the value's string form.
                    balance = BigDecimal(body.balance.toString())
                    currencyCode = body.currencyCode
                    // Shown with two decimals: a balance of 12.5 with code EUR shows as 12.50 EUR
                    // after the label.
                    balanceText?.text = getString(ResourceStrings.credit_balance_label) + ": " +
                        String.format(Locale.getDefault(), "%.2f %s", balance!!.toDouble(), currencyCode ?: "")
                } else {
                    balanceText?.setText(ResourceStrings.not_connected_server_error)
                }
            }
        }
    }

    /** Checks [amountText] against the balance and goes on to the contact list. */
    private fun goNext(amountText: String) {
        val context = context ?: return
        // Text that is not a number gives null.
        val amount = amountText.toBigDecimalOrNull()
        // Zero and negative amounts are refused along with unreadable ones.
        if (amount == null || amount.signum() <= 0) {
            showCustomToast(context, ResourceStrings.credit_transfer_invalid_amount)
            return
        }
        val available = balance
        if (available == null) {
            showCustomToast(context, ResourceStrings.settings_referral_nointernet_alert_text)
            return
        }
        // The comparison ignores scale: 10.00 against a balance of 10 passes, 10.01 is refused.
        if (amount > available) {
            AlertDialogUtils.showAlertWithMessage(context, ResourceStrings.credit_transfer_title, ResourceStrings.credit_transfer_above_balance, true)
            return
        }
        // Back is set not to lead to this screen before the contact list opens.
        screenManager?.setCanGoBalanceTransfer(false)
        // toPlainString passes the amount on without exponent notation.
        screenManager?.show(BalanceTransferActivity.StackEnum.CONTACT_LIST, amount.toPlainString(), null, null, "")
    }
}
