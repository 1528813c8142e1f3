/*
 * Builds an entry form in code, inside this FrameLayout. The form has a subtitle, a country row, a
 * code field beside a numeric field or a hidden email field, a hidden switch button, a privacy
 * checkbox with HTML text, and a floating forward button. The constructor creates the children in
 * a fixed order and adds each one. onMeasure sizes them and stores the wrapped heights of the
 * subtitle and privacy text in SUB_TITLE_HEIGHT and ACCEPT_TEXT_HEIGHT. onLayout reads those
 * heights and stacks the rows at fixed offsets, leaving only the floating button where FrameLayout
 * gravity puts it.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.InputType
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.services.impl.ZangiNetworkService
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.screens.BaseScreen
import com.google.android.material.floatingactionbutton.FloatingActionButton
import resources.ColorResources
import resources.DrawableResources
import resources.IdRes
import resources.ResourceStrings

class EnterUserIdUI(context: Context) : FrameLayout(context) {

    /**
     * Top offset of the subtitle. Every row offset in onLayout is computed from it through
     * userIdLayout.
     */
    private val VIEW_HEIGHT = getDp(0)
    private val TOP_MARGIN = getDp(18)
    /**
     * Fixed width of the switch button. onLayout centers that width horizontally.
     */
    private val VIEW_WIGHT = getDp(296)
    /**
     * Height of each input row. onMeasure gives it to every row as an EXACTLY spec, and onLayout
     * steps rows down in multiples of it.
     */
    private val WIGET_HEIGHT = getDp(50)
    /**
     * Only a starting value. onMeasure replaces it with the measured subtitle height plus
     * getDp(10) before onLayout reads it.
     */
    private var SUB_TITLE_HEIGHT = getDp(70)
    /**
     * Like SUB_TITLE_HEIGHT, onMeasure overwrites this with the wrapped height of the privacy text
     * plus getDp(10). onLayout uses it for the privacy text and its container.
     */
    private var ACCEPT_TEXT_HEIGHT = getDp(70)

    var tvSubTitle: TextView? = null
    var countryName: TextView? = null
    var countryCode: EditText? = null
    var userId: EditText? = null
    var enterUserEmail: EditText? = null
    var switchScreenButton: TextView? = null
    var privacyPolicyLayout: LinearLayout? = null
    var privacyPolicyCheckBox: CheckBox? = null
    var privacyPolicyTextView: TextView? = null
    var floatingActionButton: FloatingActionButton? = null
    /**
     * A fifth of the space left below the switch button row, recomputed on every onLayout pass.
     */
    var heightView: Int = 0

    /**
     * The order of these calls sets the child index and so the drawing order: the floating button
     * is added last and draws above the rest. createPrivacyPolicyLayout must run as one unit,
     * because its checkbox and text are added into a container it creates first.
     */
    init {
        createSubTitleView()
        createCountryName()
        createCountryCode()
        createUserId()
        createUserEmail()
        createSwitchScreenBtn()
        createPrivacyPolicyLayout()
        createFloatingActionButton()
    }

    /**
     * Returns spanText with the first occurrence of text made clickable, so a tap opens the
     * privacy policy link through onLinkClick. If text is absent, indexOf gives -1 and setSpan
     * throws. The catch logs that and the method returns null, as it does for any other exception.
     */
    private fun changeColor(spanText: String?, text: String?): SpannableStringBuilder? {
        try {
            val wordtoSpan = SpannableString(spanText)
            val ssBuilder = SpannableStringBuilder(wordtoSpan)
            val termsOfUseClick = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onLinkClick(resources.getString(ResourceStrings.privacy_policy_link))
                }

                // ClickableSpan's own updateDrawState sets the paint color from linkColor and
                // turns on underlining. linkColor is therefore set here as well, so the super call
                // keeps the link color.
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = ContextCompat.getColor(context, ColorResources.link_color)
                    ds.linkColor = ContextCompat.getColor(context, ColorResources.link_color)
                    super.updateDrawState(ds)
                    ds.isUnderlineText = true
                }
            }
            ssBuilder.setSpan(
                termsOfUseClick,
                spanText?.indexOf(text ?: "") ?: 0,
                ((spanText?.indexOf(text ?: "") ?: 0) + (text?.length
                    ?: 0)),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            return ssBuilder
        } catch (e: Exception) {
            Log.i("TAG", e.message.toString())
        }
        return null
    }

    /**
     * Numeric code field with a plus icon drawn at its start. It sits at the left of the row below
     * the country name, and onMeasure caps its width at getDp(75).
     */
    private fun createCountryCode() {
        countryCode = EditText(context)
        countryCode?.id = IdRes.country_code
        countryCode?.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.plus_icon, 0, 0, 0)
        countryCode?.maxLines = 1
        countryCode?.minWidth = getDp(50)
        countryCode?.inputType = InputType.TYPE_CLASS_NUMBER
        countryCode?.hint = context.resources.getString(ResourceStrings.code)
        countryCode?.setTextColor(
            ContextCompat.getColor(
                context,
                ColorResources.color_black_text_color
            )
        )
        countryCode?.setHintTextColor(
            ContextCompat.getColor(
                context,
                ColorResources.reg_edit_text_hint_color
            )
        )
        countryCode?.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            18f
        )
        // Keeps the theme's left padding, clears top and right, and adds bottom padding to lift
        // the text off the underline. The email and number fields repeat this.
        countryCode?.setPadding(
            countryCode?.paddingLeft ?: 0,
            0,
            0,
            getDp(10)
        )

        addView(countryCode)
    }

    /**
     * Row showing the chosen country, with a bottom-line background and an arrow at its end.
     */
    private fun createCountryName() {
        val typedValue = TypedValue()
        val theme = context.theme
        theme.resolveAttribute(android.R.attr.editTextBackground, typedValue, true)
        countryName = TextView(context)
        countryName?.id = IdRes.country_name
        countryName?.background = ContextCompat.getDrawable(
            context,
            DrawableResources.text_view_bottom_line
        )
        // The arrow is the end (index 2) compound drawable. The bounds edits below index it, so
        // they must come after this call, and the !! throws if it is missing.
        countryName?.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            DrawableResources.ic_arrow_right,
            0
        )
        countryName?.maxLines = 1
        countryName?.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        // Stretch the arrow drawable's bounds vertically by 4dp on each side
        countryName?.compoundDrawables!![2]?.dirtyBounds!!.top += getDp(4)
        countryName?.compoundDrawables!![2]?.dirtyBounds!!.bottom += getDp(4)

        countryName?.setText(context.resources.getString(ResourceStrings.choose_country))
        countryName?.setTextColor(
            ContextCompat.getColor(
                context,
                ColorResources.color_black_text_color
            )
        )
        countryName?.setHintTextColor(
            ContextCompat.getColor(
                context,
                ColorResources.color_black_sub_text_color
            )
        )
        countryName?.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            18f
        )

        addView(countryName)
    }

    /**
     * The only child whose position onLayout never overrides. super.onLayout places it at
     * bottom-end with these margins, the bottom margin being getDp(90).
     */
    private fun createFloatingActionButton() {
        floatingActionButton = FloatingActionButton(context)
        floatingActionButton?.backgroundTintList =
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    context,
                    ColorResources.wl_main_color
                )
            )
        floatingActionButton?.setImageResource(DrawableResources.ic_arrow_forward)

        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.END or Gravity.BOTTOM
        layoutParams.setMargins(
            getDp(16),
            getDp(16),
            getDp(16),
            getDp(90)
        )
        floatingActionButton?.layoutParams = layoutParams
        addView(floatingActionButton)
    }

    /**
     * Lays out the view's current text at the given width with the view's paint, so its height is
     * the wrapped text height. It returns null for a null view, and callers then fall back to
     * getDp(70). API 23 and later use the builder; older versions use the deprecated constructor
     * with equivalent plain settings.
     */
    private fun createLayout(width: Int, textView: TextView?): StaticLayout? {
        if (textView == null) {
            return null
        }
        if (Build.VERSION.SDK_INT >= 23) {
            val builder =
                StaticLayout.Builder.obtain(
                    textView.text,
                    0,
                    textView.text.length,
                    textView.paint,
                    width
                )

            return builder.build()
        } else {
            return StaticLayout(
                textView.text, 0,
                textView.text.length, textView.paint, width,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false
            )
        }
    }

    private fun createPrivacyPolicyCheckBox() {
        privacyPolicyCheckBox = CheckBox(context)
        // Tinted before it is added, so the first draw already shows the app color.
        setCheckBoxColor(privacyPolicyCheckBox!!)
        privacyPolicyLayout?.addView(privacyPolicyCheckBox)
    }

    /**
     * Horizontal container holding the checkbox and then the privacy text, in the order created
     * below. privacyPolicyLayout must be assigned before those calls, since they add into it with
     * a safe call.
     */
    private fun createPrivacyPolicyLayout() {
        privacyPolicyLayout = LinearLayout(context)
        privacyPolicyLayout?.orientation = LinearLayout.HORIZONTAL
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        privacyPolicyLayout?.layoutParams = layoutParams

        createPrivacyPolicyCheckBox()
        createPrivacyPolicyTextView()
        addView(privacyPolicyLayout)
    }

    private fun createPrivacyPolicyTextView() {
        privacyPolicyTextView = TextView(context)
        privacyPolicyTextView?.setTextColor(ContextCompat.getColor(context, ColorResources.color_black_text_color))
        privacyPolicyTextView?.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            18f
        )
        // Without LinkMovementMethod, links in the HTML text would show but not respond to taps.
        privacyPolicyTextView?.movementMethod = LinkMovementMethod.getInstance()
        // Html.fromHtml with a mode flag exists only from Android N. Older versions use the
        // one-argument form, which parses the same way as FROM_HTML_MODE_LEGACY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            privacyPolicyTextView?.text = Html.fromHtml(
                context.resources.getString(ResourceStrings.enter_user_id_title),
                Html.FROM_HTML_MODE_LEGACY
            )
        } else {
            privacyPolicyTextView?.text = Html.fromHtml(context.resources.getString(ResourceStrings.enter_user_id_title))
        }

        privacyPolicyLayout?.addView(privacyPolicyTextView)
    }

    private fun createSubTitleView() {
        tvSubTitle = TextView(context)
        tvSubTitle?.id = IdRes.tv_registration_sub_title
        tvSubTitle?.text = context.resources.getString(ResourceStrings.confirm_country)
        tvSubTitle?.setTextColor(
            ContextCompat.getColor(
                context,
                ColorResources.registration_screen_sub_title_color
            )
        )
        tvSubTitle?.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            14f
        )
        // Multi-line at 26 ems, so long text wraps. onMeasure reads the wrapped height from
        // createLayout to size this view exactly.
        tvSubTitle?.isSingleLine = false
        tvSubTitle?.setEms(26)
        addView(tvSubTitle)
    }

    private fun createSwitchScreenBtn() {
        switchScreenButton = TextView(context)
        // Starts hidden, but onLayout still assigns it a row slot. Making it visible needs no
        // change to layout.
        switchScreenButton?.visibility = View.GONE
        switchScreenButton?.id = IdRes.switch_registration_email_or_phone_page
        switchScreenButton?.setTextColor(
            ContextCompat.getColor(
                context,
                ColorResources.registration_switch_button_text_color
            )
        )
        switchScreenButton?.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            18f
        )
        switchScreenButton?.gravity = Gravity.CENTER

        addView(switchScreenButton)
    }

    private fun createUserEmail() {
        enterUserEmail = EditText(context)
        enterUserEmail?.id = IdRes.et_text_email
        enterUserEmail?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        enterUserEmail?.hint = context.resources.getString(ResourceStrings.email)
        enterUserEmail?.setTextColor(ContextCompat.getColor(context, ColorResources.color_black_text_color))
        enterUserEmail?.setHintTextColor(
            ContextCompat.getColor(
                context,
                ColorResources.reg_edit_text_hint_color
            )
        )
        enterUserEmail?.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            18f
        )
        // Starts hidden. onLayout places it only while visible, across the full width of the row
        // the code and number fields share.
        enterUserEmail?.visibility = View.GONE
        enterUserEmail?.setPadding(
            enterUserEmail?.paddingLeft ?: 0,
            0,
            0,
            getDp(10)
        )

        addView(enterUserEmail)
    }

    private fun createUserId() {
        userId = EditText(context)
        userId?.id = IdRes.user_id
        // Single line with an end ellipsis. onMeasure caps its width at getDp(200), and onLayout
        // stretches it from getDp(95) + getDp(16) to the right margin.
        userId?.ellipsize = TextUtils.TruncateAt.END
        userId?.maxLines = 1
        userId?.inputType = InputType.TYPE_CLASS_NUMBER
        userId?.hint = context.resources.getString(ResourceStrings.enter_phone_number)
        userId?.setTextColor(ContextCompat.getColor(context, ColorResources.color_black_text_color))
        userId?.setHintTextColor(ContextCompat.getColor(context, ColorResources.reg_edit_text_hint_color))
        userId?.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            18f
        )
        userId?.setPadding(
            userId?.paddingLeft ?: 0,
            0,
            0,
            getDp(10)
        )

        addView(userId)
    }

    /**
     * Opens the link in a viewing app only when the network service reports a connection;
     * otherwise it shows a not-connected toast. Any exception, such as no app able to handle the
     * intent, is logged and swallowed.
     */
    private fun onLinkClick(link: String) {
        try {
            if (ZangiNetworkService.isOnline()) {
                val webpage = Uri.parse(link)
                val intent = Intent(Intent.ACTION_VIEW, webpage)
                context.startActivity(intent)
            } else if (context != null) {
                BaseScreen.showCustomToast(context, ResourceStrings.not_connected)
            }
        } catch (e: Exception) {
            Log.i("TAG", "openWebPage error = ${e.message}")
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // super.onLayout first places every child by FrameLayout rules. The calls below then move
        // all of them except the floating button, so this call must stay first.
        super.onLayout(changed, left, top, right, bottom)
        val bottomHeight = bottom - top
        val rightWight = right - left

        tvSubTitle?.layout(
            getDp(16),
            VIEW_HEIGHT,
            rightWight - getDp(16),
            SUB_TITLE_HEIGHT + getDp(5)
        )


        // Shared baseline for all rows below the subtitle. Rows then step down by WIGET_HEIGHT:
        // country name first, then code/number/email, then switch button, then privacy.
        val userIdLayout = VIEW_HEIGHT + getDp(40) + getDp(5)

        countryName?.layout(
            getDp(16) + getDp(4),
            userIdLayout + getDp(16),
            rightWight - getDp(16) - getDp(4),
            WIGET_HEIGHT + userIdLayout + getDp(16)
        )

        countryCode?.layout(
            getDp(16),
            WIGET_HEIGHT + userIdLayout + getDp(16),
            getDp(16) + getDp(75),
            WIGET_HEIGHT * 2 + userIdLayout + getDp(16)
        )
        // Starts getDp(95) + getDp(16) from the left, while countryCode ends at getDp(16) +
        // getDp(75). That leaves a gap between the two fields on the same row.
        userId?.layout(
            getDp(95) + getDp(16),
            userIdLayout + WIGET_HEIGHT + getDp(16),
            rightWight - getDp(16),
            WIGET_HEIGHT * 2 + userIdLayout + getDp(16)
        )

        if (enterUserEmail?.visibility == View.VISIBLE) {
            enterUserEmail?.layout(
                getDp(16),
                WIGET_HEIGHT + userIdLayout + getDp(16),
                rightWight - getDp(16),
                WIGET_HEIGHT * 2 + userIdLayout + getDp(16)
            )
        }

        // Centers the fixed VIEW_WIGHT width with a getDp(2) inset on each side. For a 1080-pixel
        // parent and a 888-pixel VIEW_WIGHT, left is 96 plus getDp(2).
        switchScreenButton?.layout(
            (rightWight - VIEW_WIGHT) / 2 + getDp(2),
            WIGET_HEIGHT * 2 + userIdLayout + getDp(10) + getDp(16),
            (rightWight - VIEW_WIGHT) / 2 + VIEW_WIGHT - getDp(2),
            WIGET_HEIGHT * 3 + userIdLayout + getDp(10) + getDp(16)
        )

        // Laying out the container runs its own LinearLayout pass, which positions the checkbox.
        // Its bottom is computed from four times ACCEPT_TEXT_HEIGHT, not from a row count.
        privacyPolicyLayout?.layout(
            getDp(16),
            WIGET_HEIGHT * 3 + userIdLayout + getDp(10) + getDp(16),
            rightWight,
            (ACCEPT_TEXT_HEIGHT * 4) + userIdLayout + getDp(10) + getDp(16)
        )

        // These coordinates are relative to privacyPolicyLayout, not to this view. Calling this
        // after the container's layout replaces the position the LinearLayout gave the text. The
        // left offset of getDp(36) leaves room for the checkbox.
        privacyPolicyTextView?.layout(
            getDp(36),
            getDp(2),
            rightWight - getDp(32),
            ACCEPT_TEXT_HEIGHT
        )

        // A fifth of the height left below the switch button row
        heightView =
            (bottomHeight - (userIdLayout + WIGET_HEIGHT * 3 + getDp(10) + getDp(16))) / 5
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super.onMeasure measures every child by FrameLayout rules, which covers the checkbox,
        // the container and the floating button. The calls below re-measure the remaining children
        // with fixed specs, and the later measure wins.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val rightWight = MeasureSpec.getSize(widthMeasureSpec)
        val bottomHeight = MeasureSpec.getSize(heightMeasureSpec)

        // The subtitle is wrapped at the full width minus getDp(16) per side. A wrapped height of
        // 120 pixels gives a SUB_TITLE_HEIGHT of 120 + getDp(10). onLayout depends on this update
        // happening here, before layout.
        val layout = createLayout(rightWight - getDp(16 * 2), tvSubTitle)
        SUB_TITLE_HEIGHT = (layout?.height ?: getDp(70)) + getDp(10)

        tvSubTitle!!.measure(
            MeasureSpec.makeMeasureSpec(rightWight - getDp(16 * 2), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(SUB_TITLE_HEIGHT, MeasureSpec.EXACTLY)
        )
        countryName!!.measure(
            MeasureSpec.makeMeasureSpec(rightWight, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY)
        )
        countryCode!!.measure(
            MeasureSpec.makeMeasureSpec(getDp(75), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY)
        )
        userId!!.measure(
            MeasureSpec.makeMeasureSpec(getDp(200), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY)
        )
        enterUserEmail!!.measure(
            MeasureSpec.makeMeasureSpec(rightWight - getDp(16), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY)
        )
        switchScreenButton!!.measure(
            MeasureSpec.makeMeasureSpec(
                VIEW_WIGHT - getDp(2),
                MeasureSpec.EXACTLY
            ), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY)
        )

        // Wrapped at the width minus getDp(68), which allows for the checkbox and margins. The
        // width matches the AT_MOST spec used for the measure below.
        val termtsOfUseLayout =
            createLayout(rightWight - getDp(68), privacyPolicyTextView)
        ACCEPT_TEXT_HEIGHT = (termtsOfUseLayout?.height ?: getDp(70)) + getDp(10)

        privacyPolicyTextView!!.measure(
            MeasureSpec.makeMeasureSpec(rightWight - getDp(68), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(ACCEPT_TEXT_HEIGHT, MeasureSpec.EXACTLY)
        )

        // Takes the spec sizes whatever their mode, so this view always claims the full size
        // offered, even under WRAP_CONTENT.
        setMeasuredDimension(rightWight, bottomHeight)
    }

    /**
     * Both entries use the same color, so checked and unchecked boxes look alike. The empty state
     * set matches every state, so it must stay last or it would hide the checked entry.
     */
    fun setCheckBoxColor(checkBox: CheckBox) {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf()
        )
        val colors = intArrayOf(
            ContextCompat.getColor(context!!, ColorResources.app_main_blue_color),
            ContextCompat.getColor(context!!, ColorResources.app_main_blue_color)
        )
        val tintList = ColorStateList(states, colors)
        CompoundButtonCompat.setButtonTintList(checkBox, tintList)
    }

}
