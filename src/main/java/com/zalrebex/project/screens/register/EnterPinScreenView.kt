/*
 * Builds, entirely in code, the scrollable screen where a user types a four-digit PIN. The
 * constructor first works out the toolbar height and then fills one RelativeLayout with a toolbar,
 * a title, the PIN field, an info text, a timer, a resend button and a change-number link. Each
 * view is placed under the one before it through BELOW rules keyed on resource ids. The views are
 * exposed as public properties so outside code can read the PIN, react to clicks and show or hide
 * the timer and resend button. Both of those start out GONE.
 */
package com.zalrebex.project.screens.register

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.wrapper.ProjectWrapperHolder
import com.zalrebex.project.screens.utils.getToolbarHeight

import resources.ColorResources
import resources.DrawableResources
import resources.IdRes
import resources.ResourceStrings
import resources.StyleResources

/**
 * Every lateinit view property is assigned during construction, because init calls
 * createScreenContainer. Reading one is therefore only unsafe from code that runs before init
 * finishes.
 */
class EnterPinScreenView(context: Context?) : ScrollView(context) {

    lateinit var toolBar: Toolbar
    lateinit var recentButton: TextView
    lateinit var timerText: TextView
    lateinit var changeNumber: TextView
    lateinit var infoText: TextView
    lateinit var infoTextTitleText: TextView
    lateinit var enterPinCode: EditText
    /**
     * This is a pixel value taken from getDp. It must be set before createToolBar runs, because
     * that method uses it as the toolbar's fixed height.
     */
    private var toolBarHeight = 0

    /**
     * This is the only direct child added to this ScrollView, which can hold just one child. Every
     * other view is added to it.
     */
    private lateinit var screenContainer: RelativeLayout

    init {
        toolBarHeight = context?.getToolbarHeight()
            ?: 56.getDp()

        if (toolBarHeight == 0) {
            toolBarHeight =
                56.getDp()
        }
        this.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        createScreenContainer()
    }

    private fun createChangeNum() {
        changeNumber = TextView(context)
        changeNumber.id = IdRes.change_number_textview
        val params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.BELOW, IdRes.send_email_btn)
        params.topMargin = 16.getDp()
        changeNumber.layoutParams = params
        changeNumber.setTextColor(ContextCompat.getColor(context, ColorResources.app_main_blue_color))
        changeNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        changeNumber.text = context.resources.getString(ResourceStrings.change_number)
        changeNumber.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        screenContainer.addView(changeNumber)

    }

    private fun createEnterCodeEditText() {
        enterPinCode = EditText(context)
        enterPinCode.id = IdRes.pin_code
        // The field has a fixed 100x50 dp size and is centred horizontally under the title
        // (info_text). Its width does not grow with the text.
        val params = RelativeLayout.LayoutParams(100.getDp(), 50.getDp())
        params.addRule(RelativeLayout.BELOW, IdRes.info_text)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        params.topMargin = 16.getDp()
        enterPinCode.layoutParams = params
        enterPinCode.hint = "----"
        enterPinCode.gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL
        enterPinCode.inputType = InputType.TYPE_CLASS_NUMBER
        // Input is capped at 4 characters, which matches the four-dash hint. The numeric input
        // type only picks the keyboard, so pasted text can still be non-digits up to that length.
        enterPinCode.filters = arrayOf(InputFilter.LengthFilter(4))
        enterPinCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
        enterPinCode.setTextColor(ContextCompat.getColor(context, ColorResources.color_black_text_color))
        enterPinCode.setHintTextColor(ContextCompat.getColor(context, ColorResources.reg_edit_text_hint_color))
        screenContainer.addView(enterPinCode)
    }

    private fun createInfoNumberText() {
        infoText = TextView(context)
        infoText.id = IdRes.registration_pin_sub_title
        val params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // The info text sits under the PIN field, so it appears below the input rather than above
        // it.
        params.addRule(RelativeLayout.BELOW, IdRes.pin_code)
        params.topMargin = 16.getDp()
        params.leftMargin = 18.getDp()
        params.rightMargin = 18.getDp()
        infoText.layoutParams = params
        infoText.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        infoText.setTextColor(ContextCompat.getColor(context, ColorResources.color_black))
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
        // The resource string gets a newline appended so the support email that follows starts on
        // its own line.
        val infoSpan = SpannableString(MainApplication.mainContext.getString(ResourceStrings.to_get_pin_info_text) + "\n")
        val b = SpannableStringBuilder()
        b.append(infoSpan)
        // The URL table is looked up by the enum's ordinal, so reordering UrlConfigType would
        // change which entry is shown here.
        val span = SpannableString(ProjectWrapperHolder.getUrlByType(UrlConfigType.SUPPORT_EMAIL.ordinal))
        // The colour span covers the whole email string, from 0 to span.length.
        // EXCLUSIVE_EXCLUSIVE keeps any text later added at either edge uncoloured. Appending to
        // the SpannableStringBuilder keeps the span.
        span.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, ColorResources.app_main_blue_color)),
            0,
            span.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        b.append(span)
        infoText.text = b
        screenContainer.addView(infoText)
    }

    private fun createRecentButton() {
        recentButton = TextView(context)
        recentButton.id = IdRes.send_email_btn
        val params = RelativeLayout.LayoutParams(296.getDp(), 40.getDp())
        // The button is anchored under timer_text. While the timer is GONE, RelativeLayout follows
        // the timer's own rule instead, so the button then sits under registration_pin_sub_title.
        params.addRule(RelativeLayout.BELOW, IdRes.timer_text)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        params.topMargin = 16.getDp()
        recentButton.layoutParams = params
        recentButton.background =
            ContextCompat.getDrawable(context, DrawableResources.reg_continue_btn_shape_selector)
        recentButton.text = context.resources.getString(ResourceStrings.resend_code)
        recentButton.setTextColor(ContextCompat.getColor(context, ColorResources.color_white))
        recentButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        recentButton.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        // The button starts hidden, and outside code must set it VISIBLE through the public
        // recentButton property.
        recentButton.visibility = View.GONE
        screenContainer.addView(recentButton)
    }


    private fun createScreenContainer() {
        screenContainer = RelativeLayout(context)
        // A WRAP_CONTENT height lets the container grow taller than the screen, which is what
        // allows the ScrollView to scroll it.
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        screenContainer.layoutParams = params
        // screenContainer must be assigned before these calls, because each create method adds its
        // view to it.
        createToolBar()
        createTitle()
        createEnterCodeEditText()
        createInfoNumberText()
        createTimerText()
        createRecentButton()
        // This is anchored to send_email_btn. When that view is GONE, RelativeLayout follows the
        // button's own BELOW rule, so this view then sits under timer_text or, if that is GONE
        // too, under registration_pin_sub_title.
        createChangeNum()
        addView(screenContainer)
    }

    private fun createTimerText() {
        timerText = TextView(context)
        timerText.id = IdRes.timer_text
        // The timer is a fixed 40 dp square with a circle background, so longer text may not fit
        // inside it.
        val params = RelativeLayout.LayoutParams(40.getDp(), 40.getDp())
        params.addRule(RelativeLayout.BELOW, IdRes.registration_pin_sub_title)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        params.topMargin = 16.getDp()
        timerText.layoutParams = params
        timerText.setTextColor(ContextCompat.getColor(context, ColorResources.color_white))
        timerText.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        // Like the resend button, the timer is hidden until outside code shows it.
        timerText.visibility = View.GONE
        timerText.background =
            ContextCompat.getDrawable(context, DrawableResources.circle_timer_bg)
        screenContainer.addView(timerText)
    }

    private fun createTitle() {
        infoTextTitleText = TextView(context)
        infoTextTitleText.id = IdRes.info_text
        val params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // The title is anchored to the toolbar id, with a 24 dp gap. Every later view chains down
        // from it.
        params.addRule(RelativeLayout.BELOW, IdRes.toolbar)
        params.leftMargin = 18.getDp()
        params.rightMargin = 18.getDp()
        params.topMargin = 24.getDp()
        infoTextTitleText.layoutParams = params
        infoTextTitleText.setTextColor(ContextCompat.getColor(context, ColorResources.color_black))
        infoTextTitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
        infoTextTitleText.gravity = Gravity.CENTER_HORIZONTAL
        infoTextTitleText.text = context?.getString(ResourceStrings.title_enter_pin)
        screenContainer.addView(infoTextTitleText)
    }


    private fun createToolBar() {
        toolBar = Toolbar(context)
        toolBar.id = IdRes.toolbar
        // The toolbar's height is fixed to toolBarHeight rather than wrapping its content.
        val params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, toolBarHeight)
        toolBar.layoutParams = params
        toolBar.popupTheme = StyleResources.AppTheme_PopupOverlay
        // The fallback to MainApplication.mainContext means the colour can still be resolved if
        // this view's context is null.
        toolBar.setBackgroundColor(ContextCompat.getColor(context ?: MainApplication.mainContext, ColorResources.app_main_color))
        toolBar.setSubtitleTextAppearance(context, StyleResources.ToolbarSubtitleAppearance)
        toolBar.setTitleTextAppearance(context, StyleResources.ToolbarTitleAppearance)
        screenContainer.addView(toolBar)
    }
}
