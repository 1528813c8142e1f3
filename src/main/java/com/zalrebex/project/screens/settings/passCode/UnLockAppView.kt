/*
 * Builds a full-window overlay that feeds digits from a NumPadView into an EditTextForPin, holding
 * the shown instance in a single static slot of the companion. Each key press updates the pin;
 * once four characters remain, it compares them with the stored pass code and then, if enabled,
 * with the wipe code. show removes any overlay already present before adding a new one to the
 * activity's decor view. hide detaches it and clears the slot, so isVisible depends only on that
 * slot.
 */
package com.zalrebex.project.screens.settings.passCode

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.screens.ui.EditTextForPin
import com.zalrebex.project.screens.ui.NumPadView
import com.zalrebex.project.services.PassCodeController
import com.zalrebex.project.utils.ProjectUtils

/** The screen over the app that asks for the pass code: the right code opens the app, the wipe code deletes the user's data. */
class UnLockAppView(context: Context) : LinearLayout(context) {
    val pinView = EditTextForPin(context)
    val numPad = NumPadView(context, false)
    val errorTextView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        // Touches stop here, away from the locked screen below.
        isClickable = true

        val lockImageView = ImageView(context)
        lockImageView.setImageResource(R.drawable.ic_password_lock)
        // Sizes and margins go through getDp, so the numbers are in dp.
        addView(lockImageView, LayoutParams(getDp(60), getDp(60)).apply { topMargin = getDp(48) })

        val titleTextView = TextView(context)
        titleTextView.setText(R.string.enter_pass_cod)
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        titleTextView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        addView(titleTextView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = getDp(16) })

        // Four blocks, matching the length check in numPadItemClick.
        pinView.setBlockCount(4)
        pinView.disableEditableMod()
        addView(pinView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = getDp(24) })

        errorTextView.setText(R.string.wrong_pass_code)
        errorTextView.setTextColor(ContextCompat.getColor(context, R.color.wrong_pass_code_color))
        // INVISIBLE rather than GONE keeps its space, so nothing shifts when the error appears.
        errorTextView.visibility = View.INVISIBLE
        addView(errorTextView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = getDp(12) })

        numPad.onItemClick = { key, isDelete -> numPadItemClick(key, isDelete) }
        // Zero height with weight 1 lets the pad take the height the other views leave.
        addView(numPad, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f).apply { setMargins(getDp(18), getDp(24), getDp(18), getDp(24)) })
    }

    private fun numPadItemClick(key: String, isDelete: Boolean) {
        if (isDelete) pinView.deleteSingleItem() else pinView.setTextToSingleItem(key)
        // Every % is stripped before the length is counted; a null text ends the handling.
        val code = pinView.text?.replace("%", "") ?: return
        // With fewer than four characters nothing is compared yet.
        if (code.length < 4) return
        val dataSource = PassCodeController.passCodeDataSource
        // The pass code is tested first, so a wipe code equal to it never wipes.
        if (code == dataSource.readPassCode()) {
            PassCodeController.passCodeManager.appLocked = true
            PassCodeController.passCodeManager.setManualLock(false)
            hide()
        } else if (dataSource.wipePassCodeIsEnable() && code == dataSource.readWipePassCode()) {
            // The overlay is removed before the user data is deleted.
            hide()
            ProjectUtils.deleteUserData(context as? Activity, false) {}
        } else {
            // A wrong code clears the pin for a new try and shows the error.
            pinView.clear()
            errorTextView.visibility = View.VISIBLE
        }
    }

    companion object {
        private var shownView: UnLockAppView? = null

        fun isVisible(): Boolean = shownView != null

        /** Covers the whole window of [activity]. */
        fun show(activity: Activity) {
            // Removing any earlier overlay first keeps at most one on screen.
            hide()
            val view = UnLockAppView(activity)
            (activity.window.decorView as ViewGroup).addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            shownView = view
        }

        fun hide() {
            // The view is detached from whatever parent it has; the slot is cleared even when
            // nothing was shown.
            shownView?.let { (it.parent as? ViewGroup)?.removeView(it) }
            shownView = null
        }
    }
}
