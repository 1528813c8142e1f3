/*
 * Lays out a vertical privacy choice: a bold heading, three radio rows for everybody, contacts and
 * nobody, and a gray footer. Each row's click listener walks the shared buttons list and checks
 * only the tapped row, so after any tap exactly one row is checked. This code checks no row at
 * construction.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.setPaddings
import resources.ColorResources
import resources.ResourceStrings

class PrivacyStatusScreen @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var titleTextView: TextView? = null
    private var youCanRestrictTextView: TextView? = null
    /**
     * Filled in creation order by createPrivacySettingsRadioItem and read by every row's click
     * listener.
     */
    private var buttons: MutableList<PrivacySettingsRadioItem> = mutableListOf()

    /**
     * Call order sets the on-screen order, because each create method appends its view to this
     * LinearLayout.
     */
    init {
        orientation = VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, ColorResources.item_bg_color))
        createTitleTextView()
        createPrivacySettingsRadioItem(context.resources.getString(ResourceStrings.everybody_text))
        createPrivacySettingsRadioItem(context.resources.getString(ResourceStrings.my_contacts))
        createPrivacySettingsRadioItem(context.resources.getString(ResourceStrings.nobody_text))
        createYouCanRestrictTextView()
    }

    private fun createPrivacySettingsRadioItem(title: String) {
        val privacySettingsRadioItem = PrivacySettingsRadioItem(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, ColorResources.main_tab_color))
            this.title = title
            val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                // The 1dp bottom gap lets this layout's item_bg_color show between rows as a
                // separator line.
                bottomMargin = 1.getDp()
            }
            // Only the left padding changes to 16dp; the row keeps its existing top, right and
            // bottom padding.
            setPadding(16.getDp(), paddingTop, paddingRight, paddingBottom)
            this.layoutParams = layoutParams
            // Inside apply, this is the new row, so the comparison checks the tapped row and
            // unchecks every other row.
            setOnClickListener {
                buttons.forEach { item ->
                    item.setChecked(item == this)
                }
            }
        }
        buttons.add(privacySettingsRadioItem)
        addView(privacySettingsRadioItem)
    }

    private fun createTitleTextView() {
        titleTextView = TextView(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, ColorResources.main_tab_color))
            text = context.resources.getString(ResourceStrings.who_can_call_me_text)
            setPaddings(16.getDp())
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(ContextCompat.getColor(context, ColorResources.wl_main_color))
        }
        addView(titleTextView)
    }

    private fun createYouCanRestrictTextView() {
        youCanRestrictTextView = TextView(context).apply {
            text = context.resources.getString(ResourceStrings.you_can_restrict_who_can_add_you_to_groups_text)
            setPaddings(16.getDp())
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            textSize = 14f
            setTextColor(ContextCompat.getColor(context, ColorResources.dark_gray_2))
        }
        addView(youCanRestrictTextView)
    }

}
