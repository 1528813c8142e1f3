package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.zalrebex.project.billing.BillingStandIn
import com.zalrebex.project.screens.BaseScreen
import resources.ResourceStrings
import com.zalrebex.project.screens.utils.paddedColumn

/** Takes a promo code and redeems it through billing; credit is only given when billing accepts it. */
class PromoCodeFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val layout = paddedColumn(context)
        val code = EditText(context)
        code.setHint(ResourceStrings.credit_promo_hint)
        layout.addView(code)
        val apply = Button(context)
        apply.setText(ResourceStrings.credit_apply)
        apply.setOnClickListener {
            val text = code.text.toString().trim()
            if (text.isEmpty()) return@setOnClickListener
            BillingStandIn.purchase("promo.$text") { paid ->
                val current = this.context ?: return@purchase
                showCustomToast(current, if (paid) ResourceStrings.credit_promo_accepted else ResourceStrings.credit_promo_not_accepted)
            }
        }
        layout.addView(apply)
        return layout
    }
}
