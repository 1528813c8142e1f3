/*
 * Builds a padded column in code that says whether the account has a phone number and, if so,
 * shows it in the app's blue with a leading plus. The number is read once from AppUserManager when
 * the view is made, so later changes show only when the view is rebuilt.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.setTextWithDividerIfNeeded
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.screens.BaseScreen
import res.ColorResources
import res.ResourceStrings

/**
 * The phone-number state of the account: the number, or that the account (signed up by e-mail) has only the
 * number the server gave it and no phone number.
 */
class VerifayPhoneNumberFR : BaseScreen() {

    init {
        // Set when the object is built, before any view exists.
        screenId = VerifayPhoneNumberFR::class.java.canonicalName
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        activity?.setTitle(ResourceStrings.verify_phone_number)
        val number = AppUserManager.getUserNumber()
        // Counts only a non-empty number that isDummyNumber rejects. E.g. null, an empty string or
        // a dummy number gives the not-verified text and no number row.
        val hasPhoneNumber = !number.isNullOrEmpty() && !ContactsManager.isDummyNumber(number)
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(16.getDp(), 24.getDp(), 16.getDp(), 24.getDp())
        root.setBackgroundColor(ContextCompat.getColor(context, ColorResources.background_color))
        root.addView(TextView(context).apply {
            setText(if (hasPhoneNumber) ResourceStrings.phone_number_verified else ResourceStrings.phone_number_not_verified)
            textSize = 16f
            setTextColor(ContextCompat.getColor(context, ColorResources.color_black_text_color))
        })
        if (hasPhoneNumber) {
            root.addView(TextView(context).apply {
                // The plus is added before the number goes to setTextWithDividerIfNeeded.
                setTextWithDividerIfNeeded("+$number")
                textSize = 20f
                setPadding(0, 12.getDp(), 0, 0)
                setTextColor(ContextCompat.getColor(context, ColorResources.app_main_blue_color))
            })
        }
        return root
    }
}
