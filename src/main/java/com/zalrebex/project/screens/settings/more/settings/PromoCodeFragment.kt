/*
 * Builds a column in code: a code field, an apply button and an answer text. A tap trims the code
 * and sends it from a background thread through onGlobalThread. The answer is then written on the
 * main thread through mainThread.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.utils.onGlobalThread
import com.zalrebex.project.screens.BaseScreen
import resources.ResourceStrings
import com.zalrebex.project.screens.utils.paddedColumn
import java.util.Locale

/** Takes a promo code and redeems it at the server, which credits the balance; shows the server's answer and the new balance. */
class PromoCodeFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val layout = paddedColumn(context)
        val code = EditText(context)
        code.setHint(ResourceStrings.credit_promo_hint)
        layout.addView(code)
        val apply = Button(context)
        apply.setText(ResourceStrings.credit_apply)
        val answer = TextView(context)
        apply.setOnClickListener {
            val text = code.text.toString().trim()
            // Empty or whitespace-only input sends nothing and leaves the answer unchanged.
            if (text.isEmpty()) return@setOnClickListener
            onGlobalThread {
                val result = ZangiHTTPServices.getInstance().redeemPromoCode(text)
                mainThread {
                    // The body counts only for an OK result; an OK result with no body falls
                    // through to the refusal branch.
                    val balance = result?.body?.takeIf { result.isOk() }
                    // Example: a balance of 12.5 with currency code EUR shows as 12.50 EUR,
                    // formatted in the device locale, so a German locale writes 12,50.
                    answer.text = when {
                        result == null -> context.getString(ResourceStrings.not_connected)
                        // The server's own message wins over the generic refusal text.
                        balance == null -> result.message ?: context.getString(ResourceStrings.credit_promo_not_accepted)
                        else -> context.getString(ResourceStrings.credit_promo_accepted) + "\n" + context.getString(ResourceStrings.credit_balance_label) + ": " +
                            String.format(Locale.getDefault(), "%.2f %s", balance.balance?.toDouble(), balance.currencyCode)
                    }
                }
            }
        }
        layout.addView(apply)
        layout.addView(answer)
        return layout
    }
}
