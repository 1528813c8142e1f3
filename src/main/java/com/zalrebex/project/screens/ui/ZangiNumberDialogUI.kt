/*
 * Builds the dialog body as a vertical column: a description, a phone-type input field, then three
 * text buttons with equal vertical padding. The field and the call and link views are public for
 * callers to read and wire; cancel is reached through getCancelTextView.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp

/** The dialog that asks for a contact's ID number before a call or chat, or offers to send them a link. */
class ZangiNumberDialogUI(context: Context) : LinearLayout(context) {
    val fillOutEditText = EditText(context).apply { inputType = InputType.TYPE_CLASS_PHONE }
    /**
     * No text is set on the call view here, so its label comes from the caller.
     */
    val callTextView = TextView(context)
    val sendConnectionLinkTextView = TextView(context).apply { setText(R.string.invite_btn_in_info) }
    private val cancelTextView = TextView(context).apply { setText(R.string.cancel) }

    init {
        orientation = VERTICAL
        // The background is opaque white, set as a raw ARGB value rather than a color resource.
        setBackgroundColor(0xFFFFFFFF.toInt())
        setPadding(getDp(20), getDp(20), getDp(20), getDp(20))
        addView(TextView(context).apply { setText(R.string.enter_internal_number_desc) })
        addView(fillOutEditText)
        for (button in listOf(callTextView, sendConnectionLinkTextView, cancelTextView)) {
            button.setPadding(0, getDp(12), 0, getDp(12))
            addView(button)
        }
    }

    fun getCancelTextView(): TextView = cancelTextView
}
