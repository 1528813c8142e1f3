/*
 * Click handler that shows the forced keypad for the clicked view, using the activity captured
 * when it was built.
 */
package com.zalrebex.project.screens.contacts

import android.view.View
import androidx.fragment.app.FragmentActivity

internal class ShowForceKeypadClick(
    private val fragment: ContactInfoFragmentView,
    private val activity: FragmentActivity,
) : (View) -> Unit {
    override fun invoke(v: View) {
        fragment.showForceKeypad(activity, v)
    }
}
