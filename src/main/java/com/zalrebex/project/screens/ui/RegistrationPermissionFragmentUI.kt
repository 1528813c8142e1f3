package com.zalrebex.project.screens.ui

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.services.impl.ZangiNetworkService
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.screens.BaseScreen

import res.ColorResources
import res.DrawableResources
import res.IdRes
import res.ResourceStrings
import res.StyleResources

/**
 * A fixed-geometry permission screen laid out top to bottom: title, image, description with
 * privacy-policy link, optional link text, then either one continue button or an approve/decline
 * pair.
 */
class RegistrationPermissionFragmentUI(context: Context) : FrameLayout(context) {

    val TAG = "RegistrationPermissionFragmentUI"
    val PARENT_TOP_MARGIN = 0.getDp()
    val VIEW_WIDTH = 296.getDp()
    val VIEW_HEIGHT = 50.getDp()
    val TOP_MARGIN = 15.getDp()
    val IMAGE_SIZE = 150.getDp()

    var titleTextView: TextView? = null
    var imageView: ImageView? = null
    var permissionDesc: TextView? = null
    var permissionDesclink : TextView? = null
    var continueBtn: TextView? = null
    var permissionDescStaticLayout: StaticLayout? = null
    var permissionDescLinkStaticLayout: StaticLayout? = null
    var permissionDescHeight = 0
    var permissionDescHeightLink = 0
    var heightView = 0

    var approveBtn: TextView? = null
    var declineBtn: TextView? = null

    /**
     * Selects the single continue button or the approve/decline pair. All three are always added
     * as children, but only the selected set is measured and laid out.
     */
    var hasContinueBtn = false

    /**
     * The description must be created before the link view, because createPermissionDescLink
     * touches permissionDesc.
     */
    init {
        createTitleTextView()
        createImageView()
        createPermissionDesc()
        createPermissionDescLink()
        createContinueBtn()
        createApproveBtn()
        createDeclineBtn()
    }

    // Makes the first occurrence of [corner] in [text] an underlined link to the privacy policy.
    private fun changeColorWithTrimmedCorner(text: String?, corner: String?): SpannableStringBuilder? {
        try {
            val spannable = SpannableString(text)
            val spannableBuilder = SpannableStringBuilder(spannable)
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(textView: View) {
                    val link = resources.getString(ResourceStrings.privacy_policy_link)
                    onLinkClick(link)
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = ContextCompat.getColor(context, ColorResources.link_color)
                    ds.linkColor = ContextCompat.getColor(context, ColorResources.link_color)
                    // ClickableSpan's own updateDrawState copies linkColor into color, so
                    // linkColor has to be set before the super call. Underline is forced on again
                    // afterwards so it stays on regardless of what super leaves.
                    super.updateDrawState(ds)
                    ds.isUnderlineText = true
                }
            }

            // If corner does not occur in text, indexOf gives -1 and setSpan throws. The catch
            // then makes this return null, so the description shows no text.
            val start = text?.indexOf(corner ?: "") ?: 0
            spannableBuilder.setSpan(clickableSpan, start, start + (corner?.length ?: 0),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            return spannableBuilder
        } catch (e: Exception) {
            Log.i(TAG, e.message.toString())
        }
        return null
    }

    private fun onLinkClick(link: String) {
        try {
            // When offline, a toast is shown instead of firing an ACTION_VIEW intent. Any
            // exception, such as a missing browser, is only logged.
            if (ZangiNetworkService.isOnline()) {
                val uri = Uri.parse(link)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                context.startActivity(intent)
            } else if (context != null) {
                BaseScreen.showCustomToast(context, ResourceStrings.not_connected)
            }
        } catch (e: Exception) {
            Log.i(TAG, "openWebPage error = ${e.message}")
        }
    }

    /**
     * Builds a throwaway layout only to read the wrapped text height at the given width. It
     * returns null when the view is null, and callers then use a fixed fallback height.
     */
    private fun createLayout(width: Int, tv: TextView?): StaticLayout? {
        if (tv == null) {
            return null
        }
        val staticLayout: StaticLayout
        // StaticLayout.Builder exists from API 23. Older devices use the deprecated constructor
        // with equivalent normal alignment and 1x spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            staticLayout = StaticLayout.Builder.obtain(tv.text, 0, tv.text.length, tv.paint, width).build()
        } else {
            staticLayout = StaticLayout(
                tv.text, 0, tv.text.length, tv.paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        }
        return staticLayout
    }

    fun createApproveBtn() {
        approveBtn = TextView(context).apply {
            text = resources.getString(ResourceStrings.user_answer_button)
        }
        approveBtn!!.setTextColor(ContextCompat.getColor(context, ColorResources.color_white))
        approveBtn!!.textSize = 14f
        approveBtn!!.background = ContextCompat.getDrawable(context, DrawableResources.reg_continue_btn_shape_selector)
        approveBtn!!.gravity = Gravity.CENTER

        addView(approveBtn)
    }

    fun createContinueBtn() {
        continueBtn = TextView(context).apply {
            id = IdRes.continue_btn
        }
        continueBtn!!.text = resources.getString(ResourceStrings.continue_txt)
        continueBtn!!.setTextColor(ContextCompat.getColor(context, ColorResources.color_white))
        continueBtn!!.textSize = 14f
        continueBtn!!.background = ContextCompat.getDrawable(context, DrawableResources.button_shape_in_sign_in_drawable)
        continueBtn!!.gravity = Gravity.CENTER

        addView(continueBtn)
    }

    fun createDeclineBtn() {
        declineBtn = TextView(context).apply {
            text = resources.getString(ResourceStrings.decline_btn)
        }
        declineBtn!!.setTextColor(ContextCompat.getColor(context, ColorResources.color_white))
        declineBtn!!.textSize = 14f
        declineBtn!!.background = ContextCompat.getDrawable(context, DrawableResources.reg_continue_btn_shape_selector)
        declineBtn!!.gravity = Gravity.CENTER

        addView(declineBtn)
    }

    fun createImageView() {
        imageView = ImageView(context).apply {
            id = IdRes.permission_image
        }
        addView(imageView)
    }

    fun createPermissionDesc() {
        permissionDesc = TextView(context).apply {
            id = IdRes.permission_desc
        }

        val text = resources.getString(ResourceStrings.permission_contact)
        val corner = resources.getString(ResourceStrings.privacy_policy_text)
        val display: CharSequence? = changeColorWithTrimmedCorner(text, corner)
        permissionDesc!!.text = display
        // Without LinkMovementMethod, taps never reach the ClickableSpan.
        permissionDesc!!.movementMethod = LinkMovementMethod.getInstance()

        permissionDesc!!.setTextColor(ContextCompat.getColor(context, ColorResources.color_black_text_color))
        permissionDesc!!.textSize = 14f
        permissionDesc!!.gravity = Gravity.CENTER
        addView(permissionDesc)
    }

    fun createPermissionDescLink() {
        permissionDesclink = TextView(context).apply {
            movementMethod = LinkMovementMethod.getInstance()
        }

        permissionDesclink?.setTextColor(ContextCompat.getColor(context, ColorResources.color_black_text_color))
        permissionDesclink!!.textSize = 14f
        permissionDesclink!!.gravity = Gravity.CENTER
        permissionDesclink!!.visibility = GONE

        addView(permissionDesclink)
    }

    fun createTitleTextView() {
        titleTextView = TextView(context).apply {
            id = IdRes.header_tv
        }
        titleTextView!!.text = resources.getString(ResourceStrings.permission_contact_title)
        titleTextView!!.setTextColor(ContextCompat.getColor(context, ColorResources.color_black_text_color))
        titleTextView!!.textSize = 28f
        titleTextView!!.gravity = Gravity.CENTER
        // Attributes that the style defines replace the text size and color set above.
        TextViewCompat.setTextAppearance(titleTextView!!, StyleResources.registrationTitleStyle)
        addView(titleTextView)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val h = bottom - top
        val w = right - left
        heightView = 0

        // Every column child is centered horizontally in a fixed 296dp column, except the image,
        // which is centered at its own 150dp width.
        var childLeft = (w - VIEW_WIDTH) / 2
        if (titleTextView != null) {
            val childTop = PARENT_TOP_MARGIN
            titleTextView!!.layout(
                childLeft + 0,
                childTop + 0,
                childLeft + VIEW_WIDTH,
                childTop + VIEW_HEIGHT + 30.getDp()
            )
        }

        childLeft = (w - IMAGE_SIZE) / 2
        if (imageView != null) {
            // The image starts where the title's 50dp + 30dp box ends, at 80dp.
            val childTop = PARENT_TOP_MARGIN + VIEW_HEIGHT + 30.getDp()
            imageView!!.layout(
                childLeft + 0,
                childTop + 0,
                childLeft + IMAGE_SIZE,
                childTop + IMAGE_SIZE
            )
        }

        childLeft = (w - VIEW_WIDTH) / 2
        if (permissionDesc != null) {
            val childTop = PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + 30.getDp()
            permissionDesc!!.layout(
                childLeft + 0,
                childTop + 0,
                childLeft + VIEW_WIDTH,
                childTop + permissionDescHeight
            )
        }
        if (permissionDesclink != null) {
            // The link is stacked directly under the description with no extra gap.
            val childTop = PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + 30.getDp() + permissionDescHeight
            permissionDesclink!!.layout(
                childLeft + 0,
                childTop + 0,
                childLeft + VIEW_WIDTH,
                childTop + permissionDescHeightLink + 0
            )
        }
        if (hasContinueBtn) {
            if (continueBtn != null) {
                // The buttons sit below the whole column: title 50dp, gap 30dp, image 150dp,
                // description, link, then 20dp spacing. For example, with a 60dp description and a
                // 25dp link the top is 335dp.
                val childTop = PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + 30.getDp() + permissionDescHeight + permissionDescHeightLink + 10.getDp() + 10.getDp()
                continueBtn!!.layout(
                    childLeft + 0,
                    childTop + 0,
                    childLeft + VIEW_WIDTH,
                    childTop + 44.getDp()
                )
            }
        } else {
            val approveBtnRect = getApproveBtnRect()
            val declineBtnRect = getDeclineBtnRect()
            approveBtn?.layout(
                approveBtnRect.left + 0,
                approveBtnRect.top + 0,
                approveBtnRect.right,
                approveBtnRect.bottom
            )
            declineBtn?.layout(
                declineBtnRect.left + 0,
                declineBtnRect.top + 0,
                declineBtnRect.right,
                declineBtnRect.bottom
            )
        }

        // Total content height: the same column as above plus 20dp spacing and the 44dp button
        // row. heightView is half of the space left over, and it is negative when the content is
        // taller than the view.
        val fullViewHeight = PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + 30.getDp() + permissionDescHeight + 20.getDp() + 44.getDp() + permissionDescHeightLink

        heightView = (h - fullViewHeight) / 2
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        if (titleTextView != null) {
            titleTextView!!.measure(
                MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY)
            )
        }

        if (imageView != null) {
            imageView!!.measure(
                MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY)
            )
        }

        permissionDescStaticLayout = createLayout(VIEW_WIDTH, permissionDesc)
        // The text is wrapped at VIEW_WIDTH to get its real height, and the child is then measured
        // EXACTLY to that height plus 10dp. With no view the height falls back to 2 * 50dp + 5dp =
        // 105dp, plus the 10dp.
        permissionDescHeight = permissionDescStaticLayout?.height ?: 2 * VIEW_HEIGHT + 5.getDp()
        permissionDescHeight += 10.getDp()
        if (permissionDesc != null) {
            permissionDesc!!.measure(
                MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(permissionDescHeight, MeasureSpec.EXACTLY)
            )
        }

        permissionDescLinkStaticLayout = createLayout(VIEW_WIDTH, permissionDesclink)
        // permissionDesclink is GONE, yet its height still goes into the button and total-height
        // offsets. A StaticLayout of empty text is one line tall. The fallback of 20dp + 5dp
        // applies only when the view is null.
        permissionDescHeightLink = permissionDescLinkStaticLayout?.height  ?: (20.getDp() + 5.getDp())
        if (permissionDesclink != null) {
            permissionDesclink!!.measure(
                MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(permissionDescHeightLink, MeasureSpec.EXACTLY)
            )
        }

        if (hasContinueBtn) {
            continueBtn?.measure(
                MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(44.getDp(), MeasureSpec.EXACTLY),
            )
        } else {
            approveBtn?.measure(
                MeasureSpec.makeMeasureSpec(VIEW_WIDTH / 2 + 16.getDp(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(44.getDp(), MeasureSpec.EXACTLY),
            )
            declineBtn?.measure(
                MeasureSpec.makeMeasureSpec(VIEW_WIDTH / 2 + 16.getDp(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(44.getDp(), MeasureSpec.EXACTLY),
            )
        }
        setMeasuredDimension(width, height)
    }

    /**
     * Right half of the full view width, inset 16dp from the edge and 8dp from the center. At
     * width 360dp this spans 188dp..344dp. It relies on the description and link heights from the
     * last onMeasure.
     */
    private fun getApproveBtnRect(): Rect {

        val blContainerBtnPadding = 16.getDp()
        val blContainerBtnWidth = width

        val rect = Rect()
        rect.left = (width / 2) + blContainerBtnPadding / 2
        rect.top =
            PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + 30.getDp() + permissionDescHeight + permissionDescHeightLink + 10.getDp() + 10.getDp()
        rect.right = blContainerBtnWidth - blContainerBtnPadding
        rect.bottom =
            PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + 30.getDp() + permissionDescHeight + permissionDescHeightLink + 10.getDp() + 10.getDp() + 44.getDp()

        return rect
    }

    /**
     * Mirror of the approve rect on the left half. At width 360dp it spans 16dp..172dp.
     */
    private fun getDeclineBtnRect(): Rect {

        val blContainerBtnPadding = 16.getDp()

        val rect = Rect()
        rect.left = blContainerBtnPadding
        rect.top =
            PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + 30.getDp() + permissionDescHeight + permissionDescHeightLink + 10.getDp() + 10.getDp()
        rect.right = (width / 2) - blContainerBtnPadding / 2
        rect.bottom =
            PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + 30.getDp() + permissionDescHeight + permissionDescHeightLink + 10.getDp() + 10.getDp() + 44.getDp()

        return rect
    }
}
