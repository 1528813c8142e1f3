/*
 * Builds a column with a bold caption, the user's number in large text and a share button. The
 * number from AppUserManager is shown with setTextWithDividerIfNeeded and read back on share with
 * its counterpart getTextWithoutDividerIfNeeded before going to ShareManger with the share text.
 * The button stays disabled from the tap until the share completion callback runs, so taps in
 * between start nothing.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.getTextWithoutDividerIfNeeded
import com.zalrebex.project.core.setTextWithDividerIfNeeded
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.ShareManger
import res.ColorResources
import res.ResourceStrings

/**
 * The user's private number, opened from the share-number row of the More tab: the number and a
 * button that shares it with the user's invitation link.
 */
class AppPrivateNumberFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ContextCompat.getColor(context, ColorResources.background_color))
            setPadding(getDp(16), getDp(24), getDp(16), getDp(24))
        }
        root.addView(TextView(context).apply {
            text = getString(ResourceStrings.your_zangi_private_text)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            setTypeface(Typeface.DEFAULT_BOLD)
            setTextColor(ContextCompat.getColor(context, ColorResources.profie_sub_text_color))
        })
        val number = TextView(context).apply {
            // A null number is shown as empty text rather than failing.
            setTextWithDividerIfNeeded(AppUserManager.getUserNumber() ?: "")
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
            setTextColor(ContextCompat.getColor(context, ColorResources.color_black))
        }
        root.addView(number)
        root.addView(Button(context).apply {
            text = getString(ResourceStrings.share_in_profile_desctiption_text)
            setOnClickListener { button ->
                button.isEnabled = false
                ShareManger.sharePrivateNumber(getString(ResourceStrings.share_in_profile_text), number.getTextWithoutDividerIfNeeded(), context) {
                    // Re-enabled only from ShareManger's callback; until it is called the button
                    // stays disabled.
                    button.isEnabled = true
                }
            }
        })
        return root
    }
}
