package com.zalrebex.project.screens.settings.transfer

import android.widget.ListView
import com.zalrebex.project.core.model.contact.Contact

/** The host of the balance transfer screens: it shows each step and keeps where back leads. */
interface TransferManager {
    /** Shows [stackEnum]'s screen with the amount, the chosen contact, number and number label it needs. */
    fun show(stackEnum: BalanceTransferActivity.StackEnum, balanceForTransfer: String?, contact: Contact?, selectedNumber: String?, label: String)

    fun getCountryListView(): ListView?

    /** Whether back leads to the amount screen. */
    fun canGoBalanceTransfer(): Boolean

    fun setCanGoBalanceTransfer(canGoBalanceTransfer: Boolean)

    /** Sets whether back leads to the contact list. */
    fun setCamGoContactList(camGoContactList: Boolean)
}
