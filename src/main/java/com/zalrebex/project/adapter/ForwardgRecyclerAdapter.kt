/*
 * Backs a selectable list of forward targets (contacts, favorites, chats, personal rows and a
 * create-contact row) and keeps their checked state in step. Each row is a ForwardListItem that
 * reports taps back to the adapter through onItemClicked, which sends selectable rows to
 * itemCicked. There, the count of a contact's numbers decides whether to toggle directly or first
 * ask the user to pick a number in a dialog. makeSameContactChecked and makeSameContactUnchecked
 * then sweep the whole data source, so a number or conversation id is checked or unchecked on
 * every row that carries it. selectedItems tracks the rows left holding at least one chosen
 * number.
 */
package com.zalrebex.project.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.items.ForwardListItem
import com.zalrebex.project.items.ViewHolder
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ForwardItemInfo
import java.lang.ref.WeakReference
import res.ColorResources
import res.StringResources

/**
 * Acts as its own row delegate: each ForwardListItem it creates holds it weakly and calls
 * onItemClicked, while the adapter's own delegate is told the outcome after a selection change.
 */
class ForwardgRecyclerAdapter(val context: Context, var dataSource: MutableList<ForwardItemInfo>) : RecyclerView.Adapter<ViewHolder>(), ForwardListItem.ForwardListItemDelegate {

    /**
     * Held weakly and used only to find the on-screen view of a changed row; when it is unset or
     * cleared, selection changes still update the row data but no view is touched directly.
     */
    var layoutManager: WeakReference<LinearLayoutManager>? = null
    /**
     * Receives per-row click results and the create-contact tap; held weakly, so callbacks are
     * silently dropped once the holder is gone.
     */
    var delegate: WeakReference<ForwardgRecyclerAdapterDelegate>? = null

    /**
     * Rows that currently have at least one selected number, in the order they were first checked;
     * removeCheck indexes into this list, not into dataSource.
     */
    var selectedItems = ArrayList<ForwardItemInfo>()

    override fun getItemCount() = dataSource.size

    override fun getItemViewType(position: Int): Int {
        // The enum ordinal doubles as the view type, and onCreateViewHolder turns it back with
        // ViewType.fromInt, so the two must stay paired.
        return dataSource[position].contentType.ordinal
    }

    /**
     * Handles a tap on a contact, favorite, chat or personal row. Contacts with several numbers
     * either clear all selected numbers, toggle one selected number, or open a chooser dialog;
     * single-number contacts toggle by the row flag; chats follow the view's checked state. Most
     * paths end by telling the delegate; the dialog path does so only after a number is picked.
     */
    fun itemCicked(position: Int, item: ForwardListItem, info: ForwardItemInfo) {

        if (item.getType() == ForwardItemInfo.ViewType.CONTACT_TYPE || item.getType() == ForwardItemInfo.ViewType.FAVORITE_TYPE) {
            // Passes a filtered list of the contact's numbers to addContactNumbers, dropping
            // entries whose number, full number and email are all empty, before the counts below
            // are read.
            info.contact?.addContactNumbers(modifyContactNumbers(info.contact?.getContactNumbers()))
            if (info.contact?.getContactNumbers() != null && info.contact!!.getContactNumbers().size > 1) {
                // Every number of the contact is already selected, so the tap deselects all of
                // them. The loop walks a copy because makeSameContactUnchecked removes from
                // info.numbers.
                if (info.contact!!.getContactNumbers().size == info.numbers.size) {
                    for (number in ArrayList(info.numbers)) {
                        makeSameContactUnchecked(number)
                    }
                    delegate?.get()?.onItemClick(position, item.isChecked)
                    return
                }

                // No number selected: the row is reset to unchecked, and since checkBoxFlag is now
                // false, control falls through to the chooser dialog below.
                if (info.numbers.size == 0) {
                    info.checkBoxFlag = false
                    item.isChecked = false
                } else if ((info.numbers.size + 1) == info.contact!!.getContactNumbers().size) {
                    val number = info.numbers.iterator().next()
                    var flag = true
                    for (num in info.contact!!.getContactNumbers()) {
                        if (number == num.fullNumber) {
                            flag = false
                            break
                        }
                    }
                    if (flag) {
                        makeSameContactChecked(number)
                        delegate?.get()?.onItemClick(position, item.isChecked)
                    } else {
                        makeSameContactUnchecked(number)
                        delegate?.get()?.onItemClick(position, item.isChecked)
                    }
                    return
                }

                // Unchecked row with several numbers: the user picks the number to forward to from
                // a dialog.
                if (!info.checkBoxFlag) {
                    val numbers = info.contact!!.getContactNumbers()

                    if (numbers == null || numbers.isEmpty()) {
                        return
                    }

                    if (numbers.size > 1) {
                        // Builds the bold custom title shown above the number list.
                        val view = TextView(context)
                        val lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        view.textSize = 20.0f
                        view.layoutParams = lp
                        view.setTextColor(ContextCompat.getColor(context, ColorResources.color_black))
                        view.setPadding(getDp(20), getDp(12), 0, 0)
                        view.setTypeface(null, Typeface.BOLD)
                        view.setText(StringResources.indicator_messages)

                        val alertDialog = AlertDialogUtils.getAlertDialog(context)
                        alertDialog.setCustomTitle(view)
                        val adapter = AledtDialogAdapter(context, info.contact, AledtDialogAdapter.LOAD_TYPE.ZANGI_CONTACTS)

                        // Runs when the user picks an entry; the delegate is notified from here,
                        // after the selection, not when the dialog opens.
                        alertDialog.setAdapter(adapter) { dialog, which ->
                            if (adapter.zangiNumbers[which].fullNumber != null) {
                                makeSameContactChecked(adapter.zangiNumbers[which].fullNumber)
                            }
                            delegate?.get()?.onItemClick(position, item.isChecked)
                        }
                        val create = alertDialog.create()
                        create.show()
                        val window = create.window
                        // The size is set after show(), once the dialog window exists; the width
                        // comes from AlertDialogUtils.getAlertSize().
                        window!!.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
                    } else if (numbers.size == 1) {
                        makeSameContactChecked(info.contact!!.getContactNumbers()[0].fullNumber)
                        delegate?.get()?.onItemClick(position, item.isChecked)
                    }
                    return
                } else {
                    // Checked row with some but not all numbers selected: only the first selected
                    // number is considered, and it is unchecked if it is one of the contact's full
                    // numbers, otherwise checked.
                    val iterator = info.numbers.iterator()
                    if (iterator.hasNext()) {
                        val number = iterator.next()
                        var flag = true
                        for (num in info.contact!!.getContactNumbers()) {
                            if (number == num.fullNumber) {
                                flag = false
                                break
                            }
                        }
                        if (flag) {
                            makeSameContactChecked(number)
                            delegate?.get()?.onItemClick(position, item.isChecked)
                        } else {
                            makeSameContactUnchecked(number)
                            delegate?.get()?.onItemClick(position, item.isChecked)
                        }
                    }
                    return
                }
            }

            // Single-number contact: the stored row flag, not the view state, decides whether the
            // tap checks or unchecks that number. A contact with no numbers passes through with no
            // change and no callback.
            if (info.contact!!.getContactNumbers().size == 1) {
                if (info.checkBoxFlag) {
                    makeSameContactUnchecked(info.contact!!.firstContactNumber!!.fullNumber)
                } else {
                    makeSameContactChecked(info.contact!!.firstContactNumber!!.fullNumber)
                }
                delegate?.get()?.onItemClick(position, item.isChecked)
            }
        } else {
            // Chat and personal rows take their flag from the view's checked state and spread it
            // to every row with the same conversation id.
            info.checkBoxFlag = item.isChecked
            if (info.checkBoxFlag) {
                makeSameContactChecked(info.conversation?.getConversationJid())
            } else {
                makeSameContactUnchecked(info.conversation?.getConversationJid())
            }
            delegate?.get()?.onItemClick(position, item.isChecked)
        }

    }

    /**
     * Unchecks every number of the row at this index of selectedItems and redraws that row;
     * out-of-range indexes are ignored. The loop walks a copy because unchecking removes from
     * array.numbers and, once it is empty, drops the row from selectedItems.
     */
    fun removeCheck(position: Int) {
        if (selectedItems.size == 0 || position > selectedItems.size - 1) {
            return
        }
        val array = selectedItems[position]
        for (number in ArrayList(array.numbers)) {
            makeSameContactUnchecked(number)
        }
        // The row is found in dataSource by equality so its bound view redraws with the cleared
        // state.
        notifyItemChanged(dataSource.indexOf(array))
    }

    // Numbers are compared without a leading '+'.
    private fun makeSameContactChecked(number: String?) {
        // One call may check several rows: contact rows compare against each contact number's
        // number field, other rows against the conversation id, so "+37411" matches a stored
        // "37411". The argument is stored in item.numbers exactly as passed, with any '+', and
        // never twice.
        if (number == null) {
            return
        }
        for (item in dataSource) {
            if (item.contact != null) {
                if (item.contact!!.getContactNumbers() != null && item.contact!!.getContactNumbers().size > 0) {
                    for (num in item.contact!!.getContactNumbers()) {
                        var numberN: String? = number
                        var num_2 = num.number
                        if (numberN!!.startsWith("+")) {
                            numberN = numberN.substring(1, numberN.length)
                        }
                        if (num_2 != null && num_2.startsWith("+")) {
                            num_2 = num_2.substring(1, num_2.length)
                        }
                        if (num_2 == numberN) {
                            item.checkBoxFlag = true
                            var flag = true
                            for (num_ in item.numbers) {
                                if (num_ == number) {
                                    flag = false
                                    break
                                }
                            }
                            if (flag) {
                                item.numbers.add(number)
                            }
                            // findViewByPosition only returns views currently laid out; off-screen
                            // rows change just their info.
                            val position = dataSource.indexOf(item)
                            val view = layoutManager?.get()?.findViewByPosition(position) as ForwardListItem?
                            view?.isChecked = true
                            addToSelectedItems(item)
                        }
                    }
                }
            } else if (item.conversation != null) {
                var numberN2: String? = number
                var num_2 = item.conversation?.getConversationJid()
                if (numberN2!!.startsWith("+")) {
                    numberN2 = numberN2.substring(1, numberN2.length)
                }
                if (num_2 != null && num_2.startsWith("+")) {
                    num_2 = num_2.substring(1, num_2.length)
                }
                if (num_2 == numberN2) {
                    item.checkBoxFlag = true
                    var flag = true
                    for (num_ in item.numbers) {
                        if (num_ == number) {
                            flag = false
                            break
                        }
                    }
                    if (flag) {
                        item.numbers.add(number)
                    }
                    val position = dataSource.indexOf(item)
                    val view = layoutManager?.get()?.findViewByPosition(position) as ForwardListItem?
                    view?.isChecked = true
                    addToSelectedItems(item)
                }
            }
        }
    }

    /**
     * Mirrors makeSameContactChecked with the same '+'-insensitive matching, but removal from
     * item.numbers uses the exact string passed in. A row is unchecked, its visible view cleared
     * and it leaves selectedItems only when its last number is removed.
     */
    private fun makeSameContactUnchecked(number: String?) {
        if (number == null) {
            return
        }

        for (item in dataSource) {
            if (item.contact != null) {
                if (item.contact!!.getContactNumbers() != null && item.contact!!.getContactNumbers().size > 0) {
                    for (num in item.contact!!.getContactNumbers()) {
                        var numberN: String? = number
                        var num_2 = num.number
                        if (numberN!!.startsWith("+")) {
                            numberN = numberN.substring(1, numberN.length)
                        }
                        if (num_2 != null && num_2.startsWith("+")) {
                            num_2 = num_2.substring(1, num_2.length)
                        }
                        if (num_2 == numberN) {
                            item.numbers.remove(number)
                            // A contact that still has other numbers selected stays checked.
                            if (item.numbers.size == 0) {
                                item.checkBoxFlag = false
                                val position = dataSource.indexOf(item)
                                val view = layoutManager?.get()?.findViewByPosition(position) as ForwardListItem?
                                view?.isChecked = false
                                selectedItems.remove(item)
                            }
                        }
                    }
                }
            } else if (item.conversation != null) {
                var numberN2: String? = number
                var num_2 = item.conversation?.getConversationJid()
                if (numberN2!!.startsWith("+")) {
                    numberN2 = numberN2.substring(1, numberN2.length)
                }
                if (num_2 != null && num_2.startsWith("+")) {
                    num_2 = num_2.substring(1, num_2.length)
                }
                if (num_2 == numberN2) {
                    item.numbers.remove(number)
                    if (item.numbers.size == 0) {
                        item.checkBoxFlag = false
                        val position = dataSource.indexOf(item)
                        val view = layoutManager?.get()?.findViewByPosition(position) as ForwardListItem?
                        view?.isChecked = false
                        selectedItems.remove(item)
                    }
                }
            }
        }
    }

    /**
     * Entry point from each row view. Chat, personal, favorite and contact rows go through
     * itemCicked with that row's info; the create-contact row only forwards to the delegate; any
     * other type is ignored.
     */
    override fun onItemClicked(position: Int, item: ForwardListItem) {
        when (item.getType()) {
            ForwardItemInfo.ViewType.CHAT_TYPE -> {
                itemCicked(position, item, dataSource.get(position))
            }
            ForwardItemInfo.ViewType.CREATE_CONTACT_TYPE -> {
                delegate?.get()?.onCreateContactItemClick()
            }
            ForwardItemInfo.ViewType.PERSONAL_TYPE -> {
                itemCicked(position, item, dataSource.get(position))
            }
            ForwardItemInfo.ViewType.FAVORITE_TYPE, ForwardItemInfo.ViewType.CONTACT_TYPE ->
                itemCicked(position, item, dataSource.get(position))
            else -> {
            }
        }
    }

    /**
     * Adds the row unless it is already listed or any listed row already holds one of its selected
     * numbers, so two rows sharing a checked number appear once in selectedItems.
     */
    private fun addToSelectedItems(info: ForwardItemInfo) {
        var flag = true
        for (item in selectedItems) {
            if (item == info) {
                flag = false
                break
            }
            for (number in info.numbers) {
                if (item.numbers.contains(number)) {
                    flag = false
                    break
                }
            }
        }
        if (flag) selectedItems.add(info)
    }

    /**
     * Implemented by the hosting screen; onItemClick gets the tapped position and the row view's
     * checked state after the change.
     */
    interface ForwardgRecyclerAdapterDelegate {
        fun onItemClick(position: Int, checked: Boolean)
        fun onCreateContactItemClick();
    }

    /**
     * Swaps in a new list and redraws everything; selectedItems is left as it is.
     */
    fun setItems(items: MutableList<ForwardItemInfo>) {
        this.dataSource = items
        notifyDataSetChanged()
    }

    /**
     * The cast holds because onCreateViewHolder always wraps a ForwardListItem; the row draws
     * itself from its info and position.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (holder.itemView as ForwardListItem).configureItem(dataSource[position], position)
    }

    /**
     * Recovers the row type from the value produced by getItemViewType; the !! throws if fromInt
     * finds no match. Each row gets this adapter as its weakly held delegate.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val type = ForwardItemInfo.ViewType.fromInt(viewType)!!
        val item = ForwardListItem(context, type)
        item.delegate = WeakReference(this)
        return ViewHolder(item)
    }

    /**
     * Returns a new list of entries that have at least one of number, full number or email set; a
     * null input yields an empty list, never null.
     */
    private fun modifyContactNumbers(contactNumbers: List<ContactNumber>?): ArrayList<ContactNumber> {
        val result = ArrayList<ContactNumber>()
        if (contactNumbers == null) {
            return result
        } else {
            for (contactNumber in contactNumbers) {
                if (TextUtils.isEmpty(contactNumber.number) && TextUtils.isEmpty(contactNumber.fullNumber) && TextUtils.isEmpty(contactNumber.email)) {
                    continue
                }
                result.add(contactNumber)
            }
        }
        return result
    }
}
