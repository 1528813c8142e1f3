/*
 * Styles a call button with a given label and the fragment's shared color list. The icon loads
 * through ContextCompat on the calling thread, and the main thread sets it on top with the sp text
 * size and two minimum lines.
 */
package com.zalrebex.project.screens.contacts

import android.widget.Button
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.utils.mainThread

internal class CreateCallButtonWithText(
    private val button: Button,
    private val res: Int,
    private val fragment: ContactInfoFragmentView,
    private val callText: String,
) : () -> Unit {
    override fun invoke() {
        val drawable = ContextCompat.getDrawable(button.getContext(), res)
        mainThread {
            button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
            button.setTextColor(fragment.colorStateList)
            button.setText(callText)
            button.setTextSize(2, fragment.TEXT_SIZE_CALL_BUTTON)
            button.setMinLines(2)
        }
    }
}
