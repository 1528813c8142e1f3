/*
 * Styles a call button. It loads the icon on the calling thread, then on the main thread places it
 * above the text. It also applies a two-state text color, the label, the fragment's call button
 * text size and a minimum of two lines.
 */
package com.zalrebex.project.screens.contacts

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.Button
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.utils.mainThread
import resources.ColorResources

internal class CreateCallButtonTask(
    private val button: Button,
    private val res: Int,
    private val textRes: Int,
    private val fragment: ContactInfoFragmentView,
) : () -> Unit {
    override fun invoke() {
        var drawable: Drawable? = null
        try {
            drawable = button.getContext().getResources().getDrawable(res, button.getContext().getTheme())
        } catch (e: Exception) {
            // The button is set up without an icon if the drawable can't be loaded
        }
        // View changes must run on the main thread, so only the drawable load happens outside this
        // block.
        mainThread {
            // mutate gives this drawable its own state, so later changes don't reach other users
            // of the same resource.
            drawable?.mutate()
            button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
            // Enabled buttons get the call button color and disabled ones get gray. Each state
            // lines up by index with a color below.
            val states = arrayOf(
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf(-android.R.attr.state_enabled),
            )
            val colors = intArrayOf(
                if (Build.VERSION.SDK_INT >= 23) {
                    button.getResources().getColor(ColorResources.contact_info_call_button_color, button.getContext().getTheme())
                } else {
                    ContextCompat.getColor(button.getContext(), ColorResources.contact_info_call_button_color)
                },
                if (Build.VERSION.SDK_INT >= 23) {
                    button.getResources().getColor(ColorResources.color_gray, button.getContext().getTheme())
                } else {
                    ContextCompat.getColor(button.getContext(), ColorResources.color_gray)
                },
            )
            button.setTextColor(ColorStateList(states, colors))
            button.setText(button.getContext().getResources().getText(textRes))
            // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the size follows the user's font scale.
            button.setTextSize(2, fragment.TEXT_SIZE_CALL_BUTTON)
            button.setMinLines(2)
        }
    }
}
