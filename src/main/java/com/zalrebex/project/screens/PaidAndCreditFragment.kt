/*
 * Builds the credit screen entirely in code as a padded, white vertical column holding a title and
 * one balance line. The balance comes from the "balance" string argument alone; nothing is loaded
 * here.
 */
package com.zalrebex.project.screens

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import resources.ResourceStrings
import com.zalrebex.project.core.getDp

/** Paid calls and credit: the balance passed in the argument "balance" ("-1.0" while it is not loaded). */
class PaidAndCreditFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val padding = 16.getDp()
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.setBackgroundColor(Color.WHITE)
        // A clickable root consumes taps, so they do not fall through to views underneath this
        // fragment.
        layout.isClickable = true
        layout.setPadding(padding, padding, padding, padding)
        val title = TextView(context)
        title.textSize = 20f
        title.setText(ResourceStrings.credit_paid_credit)
        layout.addView(title)
        // A missing or unparsable argument, or a negative value, shows "-". For example, "12.3"
        // shows "12.30", with the decimal separator taken from the default locale.
        val balance = arguments?.getString("balance")?.toDoubleOrNull()
        val text = TextView(context)
        text.textSize = 17f
        text.text = getString(ResourceStrings.credit_balance_label) + ": " +
            if (balance == null || balance < 0) "-" else String.format("%.2f", balance)
        layout.addView(text)
        return layout
    }

    companion object {
        /**
         * Falls back to the plain name when the class has no canonical name.
         */
        val TAG: String = PaidAndCreditFragment::class.java.canonicalName ?: "PaidAndCreditFragment"
    }
}
