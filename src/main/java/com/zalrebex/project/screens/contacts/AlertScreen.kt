package com.zalrebex.project.screens.contacts

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp

/** Asks what to do with a number that is not in the contacts: create a contact, add it to one, or block it. */
class AlertScreen(context: Context, title: String, failed: Boolean) : LinearLayout(context) {

    interface ALertScreenDelegate {
        fun clcickCreateNewConatc()
        fun clcikAddToExistingContact()
        fun clcikBlockContact()
    }

    private var delegate: ALertScreenDelegate? = null

    init {
        orientation = VERTICAL
        setPadding(getDp(20), getDp(16), getDp(20), getDp(16))
        addView(TextView(context).apply { text = title; textSize = 16f })
        addRow(R.string.create_new_contact) { delegate?.clcickCreateNewConatc() }
        addRow(R.string.add_to_existing_contact) { delegate?.clcikAddToExistingContact() }
        // A number that failed to be checked can't be blocked.
        if (!failed) addRow(R.string.block_contact) { delegate?.clcikBlockContact() }
    }

    private fun addRow(text: Int, action: () -> Unit) {
        addView(TextView(context).apply {
            setText(text)
            setPadding(0, getDp(12), 0, getDp(12))
            setOnClickListener { action() }
        })
    }

    fun setDelegate(delegate: ALertScreenDelegate) {
        this.delegate = delegate
    }
}
