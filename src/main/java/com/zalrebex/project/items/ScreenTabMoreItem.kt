/*
 * Builds a profile-style tab screen entirely in code: a thin divider across the top, a scrolling
 * column below it, and a gray progress overlay stacked above both. init runs construction in a
 * fixed order, and each create function assigns its field before calling the helpers that attach
 * children to it, so every parent exists when a child is added. The column holds an optional
 * private-number share row, an account row and a RecyclerView, separated by dividers. The share
 * button shows the overlay, passes the displayed number to ShareManger and hides the overlay in
 * the completion callback. configurePremiumIfNeeded can refresh the account row's premium
 * decoration after construction.
 */
package com.zalrebex.project.items

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.getTextWithoutDividerIfNeeded
import com.zalrebex.project.core.setTextWithDividerIfNeeded
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.setSafeMarginEnd
import com.zalrebex.project.screens.settings.more.settings.AppPrivateNumberFragment
import com.zalrebex.project.utils.ShareManger
import com.zalrebex.project.utils.ZProgressBar

import res.ColorResources
import res.DimenResources
import res.DrawableResources
import res.IdRes
import res.ResourceStrings

/**
 * Inside this class, an unqualified LayoutParams resolves to RelativeLayout.LayoutParams, which is
 * the type used for direct children of this view.
 */
class ScreenTabMoreItem(context: Context) : RelativeLayout(context) {
        var userAvatarImageView: ImageView? = null
        private var userNameTextView: TextView? = null
        private var userPhoneNumberTextView: TextView? = null
        private var lineView: View? = null
        var screenRecycler: RecyclerView? = null
        private var userDataBottomLine: View? = null
        /**
         * Public, like userAvatarImageView and screenRecycler, so callers can reach it. It starts
         * with a default drawable and is set to centre-crop.
         */
        var shareAvatarImageView: ImageView? = null
        private var shareNameTextView: TextView? = null
        private var sharePhoneNumberTextView: TextView? = null
        private var shareImageButton: ImageView? = null
        private var descriptionTextView: TextView? = null
        private var scrollView: NestedScrollView? = null
        private var progressBar: ZProgressBar? = null
        private var rootLinearLayoutItems: LinearLayout? = null
        /**
         * The full-screen overlay shown while a share is in progress. It starts GONE, and only the
         * share button and its completion callback toggle it.
         */
        internal var progressLinerLayout: LinearLayout? = null
        private var shareInfoLinerLayout: LinearLayout? = null
        private var userInfoLinerLayout: LinearLayout? = null
        private var shareInfoRelativeLayout: RelativeLayout? = null
        private var userInfoRelativeLayout: RelativeLayout? = null
        private var shareNumberRelativeLayout: RelativeLayout? = null
        private var myAccountRelativeLayout: RelativeLayout? = null
        /**
         * SystemClock.elapsedRealtime() of the last accepted share tap. The initial 0 lets the
         * first tap through, because elapsedRealtime counts from boot.
         */
        private var mLastClickTime: Long = 0

        init {
            setBackgroundColor(ContextCompat.getColor(context, ColorResources.background_color))
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The divider must exist before the scroll view, which is anchored BELOW
            // IdRes.divider_line. The overlay is added last so that RelativeLayout draws it above
            // the scroll content.
            createView()
            createScrollView()
            createProgressLinerLayout()
        }

    /**
     * Places the description below the share info block, which is read with a non-null assertion.
     * This means createShareInfoRelativeLayout must have run first, as it does in
     * createShareNumberRelativeLayout.
     */
    private fun createDescriptionTextView() {
        descriptionTextView = TextView(context).apply {
            id = IdRes.share_description_id
        }
        val params = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.addRule(BELOW, shareInfoRelativeLayout!!.id)
        params.topMargin += getDp(16)
        descriptionTextView?.layoutParams = params
        descriptionTextView?.text = context.resources.getString(ResourceStrings.share_in_profile_desctiption_text)
        descriptionTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        descriptionTextView?.setTextColor(
            ContextCompat.getColor(
                context,
                ColorResources.profie_sub_text_color
            )
        )
        descriptionTextView?.isSingleLine = false
        // The width is fixed at 26 ems and single-line mode is off, so long descriptions wrap
        // instead of stretching the row.
        descriptionTextView?.setEms(26)
        // The view is always built, but it is attached only when AppUserManager reports a
        // non-empty email. Otherwise the share row shows no description.
        if (!AppUserManager.getUserEmail().isNullOrEmpty()) {
            shareNumberRelativeLayout?.addView(descriptionTextView)
        }
    }

    /**
     * Builds the vertical column that scrolls, in this top-to-bottom order: share row plus divider
     * (only when IS_CONTACTS_SEND_TO_SERVER is false), account row, divider, recycler. Finally it
     * puts the column into scrollView.
     */
    private fun createItemsRootLinearLayout() {
        rootLinearLayoutItems = LinearLayout(context)
        val params =
            LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        rootLinearLayoutItems?.layoutParams = params
        rootLinearLayoutItems?.setBackgroundColor(
            ContextCompat.getColor(
                context,
                ColorResources.background_color
            )
        )
        rootLinearLayoutItems?.orientation = LinearLayout.VERTICAL
        // With splitting off, a multi-touch gesture is not split across different rows. Blocking
        // descendant focus keeps focus from moving into the rows or the recycler.
        rootLinearLayoutItems?.isMotionEventSplittingEnabled = false
        rootLinearLayoutItems?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        if (!Constants.IS_CONTACTS_SEND_TO_SERVER) {
            createShareNumberRelativeLayout()
            createLinesView()
        }
        // rootLinearLayoutItems is assigned above, before these helpers run, because each of them
        // attaches itself through rootLinearLayoutItems?.addView and would silently add nothing if
        // it were null.
        createMyAccountRelativeLayout()
        // createLinesView both attaches and returns the divider. Only this one under the account
        // row is kept; the divider after the share row is discarded.
        userDataBottomLine = createLinesView()
        createRecyclerView()
        scrollView?.addView(rootLinearLayoutItems!!)
    }

    /**
     * Draws one full-width divider whose height comes from horizontal_line_height, inset at the
     * start by the page's left margin. It appends the divider to the current end of the column.
     */
    private fun createLinesView(): View {
        val linesHorizontalView = View(context)
        val params =
            LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                context.resources.getDimensionPixelOffset(DimenResources.horizontal_line_height)
            )
        params.marginStart =
            context.resources.getDimensionPixelOffset(DimenResources.settings_page_left_margin)
        linesHorizontalView.layoutParams = params
        linesHorizontalView.setBackgroundColor(ContextCompat.getColor(context, ColorResources.divider_color))
        rootLinearLayoutItems?.addView(linesHorizontalView)

        return linesHorizontalView
    }

    private fun createMyAccountRelativeLayout() {
        myAccountRelativeLayout = RelativeLayout(context).apply {
            id = IdRes.my_accaunt
        }
        val params = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        myAccountRelativeLayout?.layoutParams = params
        // Left and right padding both use settings_page_left_margin, so the row is inset
        // symmetrically. Top and bottom use their own dimensions.
        myAccountRelativeLayout?.setPadding(
            context.resources.getDimensionPixelOffset(DimenResources.settings_page_left_margin),
            context.resources.getDimensionPixelOffset(DimenResources.settings_page_top_margin),
            context.resources.getDimensionPixelOffset(DimenResources.settings_page_left_margin),
            context.resources.getDimensionPixelOffset(DimenResources.settings_page_bottom_margin)
        )
        // The avatar and the info block are siblings in this RelativeLayout, because the info
        // block's rules refer to IdRes.account_icon_id.
        createUserAvatarImageView()
        createUserInfoRelativeLayout()
        rootLinearLayoutItems?.addView(myAccountRelativeLayout)
    }

    /**
     * Centres a full-width progress bar inside the overlay. progressLinerLayout must already be
     * assigned, which createProgressLinerLayout does before calling this.
     */
    private fun createProgresBar() {
        progressBar = ZProgressBar(context)
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.gravity = Gravity.CENTER
        progressBar?.layoutParams = lp
        progressLinerLayout?.addView(progressBar)
    }

    private fun createProgressLinerLayout() {
        progressLinerLayout = LinearLayout(context).apply {
            id = IdRes.log_upload_progress
        }
        val lp = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        progressLinerLayout?.layoutParams = lp
        progressLinerLayout?.gravity = CENTER_VERTICAL
        progressLinerLayout?.setBackgroundColor(
            ContextCompat.getColor(
                context,
                ColorResources.color_gray_trans
            )
        )
        // Being clickable, the visible overlay consumes taps so they do not reach the rows
        // underneath while a share runs.
        progressLinerLayout?.isClickable = true
        progressLinerLayout?.visibility = View.GONE

        createProgresBar()
        addView(progressLinerLayout)
    }

    private fun createRecyclerView() {
        screenRecycler = RecyclerView(context).apply {
            id = IdRes.screen_tab_recycler
        }
        val params =
            LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        screenRecycler?.layoutParams = params
        screenRecycler?.layoutManager = LinearLayoutManager(context)
        screenRecycler?.itemAnimator = DefaultItemAnimator()
        // Nested scrolling is turned off so that the outer NestedScrollView does all the
        // scrolling. The list is WRAP_CONTENT and grows with its rows. No adapter is set here;
        // rows appear only once one is assigned to this public field.
        screenRecycler?.isNestedScrollingEnabled = false

        rootLinearLayoutItems?.addView(screenRecycler)

    }

    /**
     * scrollView is assigned before createItemsRootLinearLayout runs, because that function ends
     * by adding the column into scrollView.
     */
    private fun createScrollView() {
        scrollView = NestedScrollView(context)
        val params =
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        params.addRule(BELOW, IdRes.divider_line)
        scrollView?.layoutParams = params
        scrollView?.isNestedScrollingEnabled = true
        // Overscroll effects are disabled, so no edge glow or bounce appears at either end of the
        // column.
        scrollView?.overScrollMode = OVER_SCROLL_NEVER
        createItemsRootLinearLayout()
        addView(scrollView)
    }

    private fun createShareAvatarImageView() {
        shareAvatarImageView = ImageView(context).apply {
            id = IdRes.share_avatar_image_view_id
        }
        // The avatar is a fixed 45dp square. Both the safe end margin and the right margin are set
        // to the page margin, so the gap to the info block is the same in either direction.
        val params = LayoutParams(getDp(45), getDp(45))
        params.setSafeMarginEnd(context.resources.getDimensionPixelOffset(DimenResources.settings_page_left_margin))
        params.topMargin = getDp(19)
        params.rightMargin =
            context.resources.getDimensionPixelOffset(DimenResources.settings_page_left_margin)
        shareAvatarImageView?.layoutParams = params
        shareAvatarImageView?.scaleType = ImageView.ScaleType.CENTER_CROP
        shareAvatarImageView?.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                DrawableResources.ic_zangi_number_drawable
            )
        )

        shareNumberRelativeLayout?.addView(shareAvatarImageView)
    }

    /**
     * Pins the share button to the parent's left edge in RTL and to its right edge otherwise, 19dp
     * from the top. This matches the avatar's top margin.
     */
    private fun createShareImageButton() {
        shareImageButton = ImageView(context).apply {
            id = IdRes.shared_button_in_screen_tab_more_id
        }
        val params = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        if (OrientationManager.isRtl()) {
            params.addRule(ALIGN_PARENT_LEFT)
        } else {
            params.addRule(ALIGN_PARENT_RIGHT)
        }
        params.topMargin = getDp(19)
        shareImageButton?.setBackgroundResource(DrawableResources.ic_share_button_in_profile)
        shareImageButton?.layoutParams = params
        shareImageButton?.setOnClickListener {
            // Ignore repeated taps within 1.5 seconds
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                return@setOnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            // The overlay is shown before the share starts, and the completion lambda below hides
            // it again.
            progressLinerLayout?.visibility = View.VISIBLE
            ShareManger.sharePrivateNumber(
                context.resources.getString(ResourceStrings.share_in_profile_text),
                sharePhoneNumberTextView?.let { it.getTextWithoutDividerIfNeeded() }?.toString() ?: "",
                context
            ) {
                progressLinerLayout?.visibility = View.GONE
            }
        }
        // The button handles its own clicks, so a tap on it does not also trigger the row's
        // listener that opens AppPrivateNumberFragment.
        shareNumberRelativeLayout?.addView(shareImageButton)
    }

    private fun createShareInfoLinerLayout() {
        shareInfoLinerLayout = LinearLayout(context).apply {
            id = IdRes.share_info_Liner_layout_id
        }
        val params = LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        // The end gap is wider in RTL (82dp) than in LTR (48dp). It keeps the stacked name and
        // number clear of the share button on the opposite side.
        if (OrientationManager.isRtl()) {
            params.rightMargin = getDp(82)
        } else {
            params.rightMargin = getDp(48)
        }
        shareInfoLinerLayout?.layoutParams = params
        shareInfoLinerLayout?.orientation = LinearLayout.VERTICAL
        // shareInfoLinerLayout is already assigned here, so name and number attach to it in this
        // order: name above number.
        createShareNameTextView()
        createSharePhoneNumberTextView()
        shareInfoRelativeLayout?.addView(shareInfoLinerLayout)
    }

    private fun createShareInfoRelativeLayout() {
        shareInfoRelativeLayout = RelativeLayout(context).apply {
            id = IdRes.share_info_relative_layout_id
        }
        val params = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // In RTL the block starts right of the share button and its right edge is aligned with the
        // avatar's right edge, with an 8dp left gap. In LTR it starts after the avatar. Both cases
        // need the avatar and button to be siblings in shareNumberRelativeLayout.
        if (OrientationManager.isRtl()) {
            params.addRule(RIGHT_OF, IdRes.shared_button_in_screen_tab_more_id)
            params.addRule(ALIGN_RIGHT, IdRes.share_avatar_image_view_id)
            params.leftMargin = getDp(8)
        } else {
            params.addRule(RIGHT_OF, IdRes.share_avatar_image_view_id)
            params.addRule(END_OF, IdRes.share_avatar_image_view_id)
        }
        params.addRule(ALIGN_PARENT_TOP)
        // The += adds 12dp to the default top margin of 0, so the block sits 12dp below the row's
        // top padding.
        params.topMargin += getDp(12)
        shareInfoRelativeLayout?.layoutParams = params
        createShareInfoLinerLayout()
        shareNumberRelativeLayout?.addView(shareInfoRelativeLayout)
    }

    private fun createShareNameTextView() {
        shareNameTextView = TextView(context).apply {
            id = IdRes.share_name_text_view_id
        }
        val params = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.bottomMargin = getDp(4)
        shareNameTextView?.layoutParams = params
        shareNameTextView?.text = context.resources.getString(ResourceStrings.your_zangi_private_text)
        shareNameTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        shareNameTextView?.setTextColor(
            ContextCompat.getColor(
                context,
                ColorResources.profie_sub_text_color
            )
        )
        shareNameTextView?.isSingleLine = false
        shareNameTextView?.setEms(16)
        shareNameTextView?.setTypeface(Typeface.DEFAULT_BOLD)
        shareInfoLinerLayout?.addView(shareNameTextView)
    }

    /**
     * Assembles the private-number row in a fixed order: avatar, share button, info block, then
     * the description, which needs the info block's id. Tapping anywhere else in the row opens
     * AppPrivateNumberFragment through the screen service.
     */
    private fun createShareNumberRelativeLayout() {
        shareNumberRelativeLayout = RelativeLayout(context)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        shareNumberRelativeLayout?.layoutParams = params
        shareNumberRelativeLayout?.setPadding(
            context.resources.getDimensionPixelOffset(DimenResources.settings_page_left_margin),
            context.resources.getDimensionPixelOffset(DimenResources.settings_page_top_margin),
            context.resources.getDimensionPixelOffset(DimenResources.settings_page_left_margin),
            context.resources.getDimensionPixelOffset(DimenResources.settings_page_bottom_margin)
        )
        createShareAvatarImageView()
        createShareImageButton()
        createShareInfoRelativeLayout()
        createDescriptionTextView()
        shareNumberRelativeLayout?.setOnClickListener {
            BaseScreen.getScreenService().showFragment(AppPrivateNumberFragment::class.java)
        }
        rootLinearLayoutItems?.addView(shareNumberRelativeLayout)
    }

        @SuppressLint("SetTextI18n")
        private fun createSharePhoneNumberTextView() {
            sharePhoneNumberTextView = TextView(context).apply {
                id = IdRes.share_phone_number_text_view_id
            }
            val params = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            sharePhoneNumberTextView?.layoutParams = params
            // setTextWithDividerIfNeeded formats the fixed text for display. The share button
            // relies on the matching getter to undo that formatting.
            sharePhoneNumberTextView?.let { it.setTextWithDividerIfNeeded("15550000000") }
            sharePhoneNumberTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
            sharePhoneNumberTextView?.setTextColor(
                ContextCompat.getColor(
                    context,
                    ColorResources.color_black
                )
            )
            // Single-line mode keeps the 24dp number on one row inside the narrowed info block.
            sharePhoneNumberTextView?.isSingleLine = true
            shareInfoLinerLayout?.addView(sharePhoneNumberTextView)
        }

        private fun createUserAvatarImageView() {
            userAvatarImageView = ImageView(context).apply {
                id = IdRes.account_icon_id
            }
            // The account avatar is a square whose side comes from profile_icon_size_in_settings.
            // Its end and right margins both use the page margin, as the share avatar's do.
            val params = LayoutParams(
                    context.resources.getDimensionPixelOffset(DimenResources.profile_icon_size_in_settings),
                    context.resources.getDimensionPixelOffset(DimenResources.profile_icon_size_in_settings))
            params.setSafeMarginEnd(context.resources.getDimensionPixelOffset(DimenResources.settings_page_left_margin))
            params.rightMargin =
                    context.resources.getDimensionPixelOffset(DimenResources.settings_page_left_margin)
            userAvatarImageView?.layoutParams = params
            userAvatarImageView?.scaleType = ImageView.ScaleType.CENTER_CROP
            userAvatarImageView?.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    DrawableResources.ic_default_contact_avatar
                )
            )

            myAccountRelativeLayout?.addView(userAvatarImageView)
        }

    private fun createUserInfoLinerLayout() {
        userInfoLinerLayout = LinearLayout(context).apply {
            id = IdRes.user_info_Liner_layout_id
        }
        val params =
            LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Uses the same 82dp RTL and 48dp LTR end margins as the share info block, so both rows
        // line up.
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        if (OrientationManager.isRtl()) {
            params.rightMargin = getDp(82)
        } else {
            params.rightMargin = getDp(48)
        }
        userInfoLinerLayout?.layoutParams = params
        userInfoLinerLayout?.orientation = LinearLayout.VERTICAL
        createUserNameTextView()
        createUserPhoneNumberTextView()
        userInfoRelativeLayout?.addView(userInfoLinerLayout)
    }

    private fun createUserInfoRelativeLayout() {
        userInfoRelativeLayout = RelativeLayout(context).apply {
            id = IdRes.user_info_relative_layout_id
        }
        val params = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // In RTL the block runs from the parent's left edge to the right edge of the avatar (this
        // row has no share button to start from).
        if (OrientationManager.isRtl()) {
            params.addRule(ALIGN_PARENT_LEFT)
            params.addRule(ALIGN_RIGHT, IdRes.account_icon_id)
            params.leftMargin = getDp(8)
        } else {
            // RIGHT_OF and END_OF are both set to the avatar, so the block follows the avatar in
            // LTR.
            params.addRule(RIGHT_OF, IdRes.account_icon_id)
            params.addRule(END_OF, IdRes.account_icon_id)
        }
        params.addRule(ALIGN_PARENT_TOP)
        // Adds 12dp of top offset, matching the share info block.
        params.topMargin += getDp(12)
        userInfoRelativeLayout?.layoutParams = params
        createUserInfoLinerLayout()
        myAccountRelativeLayout?.addView(userInfoRelativeLayout)
    }

        private fun createUserNameTextView() {
            userNameTextView = TextView(context).apply {
                id = IdRes.account_id
            }
            val params = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.bottomMargin = getDp(4)
            userNameTextView?.layoutParams = params
            userNameTextView?.text = context.resources.getString(ResourceStrings.your_name)
            userNameTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19f)
            userNameTextView?.setTextColor(
                ContextCompat.getColor(
                    context,
                    ColorResources.color_black
                )
            )
            // The name is kept to one line and truncated with an ellipsis at the end, so a long
            // name cannot push the row taller.
            userNameTextView?.isSingleLine = true
            userNameTextView?.ellipsize = TextUtils.TruncateAt.END
            if (isPremiumUser()) {
                // The relative setter puts the premium icon at the end side, which is the right in
                // LTR and the left in RTL, with 6dp of padding from the text.
                userNameTextView?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, DrawableResources.ic_premium_user_icon, 0)
                userNameTextView?.compoundDrawablePadding = getDp(6)
            } else {
                userNameTextView?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                userNameTextView?.compoundDrawablePadding = 0
            }
            userInfoLinerLayout?.addView(userNameTextView)
        }

        @SuppressLint("SetTextI18n")
        private fun createUserPhoneNumberTextView() {
            userPhoneNumberTextView = TextView(context)
            val params =
                LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            userPhoneNumberTextView?.layoutParams = params
            // When IS_CONTACTS_SEND_TO_SERVER is true, this view carries IdRes.account and fixed
            // number text. Otherwise it shows premium or profile status text and has no id.
            if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
                userPhoneNumberTextView?.id = IdRes.account
                userPhoneNumberTextView?.text = "15550000000"
            } else {
                userPhoneNumberTextView?.text = if (isPremiumUser()) {
                    context.resources.getString(ResourceStrings.premium_account_text)
                } else {
                    context.resources.getString(ResourceStrings.your_profile)
                }
            }
            userPhoneNumberTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            userPhoneNumberTextView?.setTextColor(
                ContextCompat.getColor(
                    context,
                    ColorResources.profie_sub_text_color
                )
            )
            userPhoneNumberTextView?.isSingleLine = true
            userInfoLinerLayout?.addView(userPhoneNumberTextView)
        }

        /**
         * Updates the account row's status text and name icon to the current result of
         * isPremiumUser. Every view it touches is created in init, so it can be called any time
         * after construction.
         */
        fun configurePremiumIfNeeded() {
            userPhoneNumberTextView?.text = if (isPremiumUser()) {
                context.resources.getString(ResourceStrings.premium_account_text)
            } else {
                context.resources.getString(ResourceStrings.your_profile)
            }
            if (isPremiumUser()) {
                userNameTextView?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, DrawableResources.ic_premium_user_icon, 0)
                userNameTextView?.compoundDrawablePadding = getDp(6)
            } else {
                // Clearing both the drawable and the padding is what removes a premium icon that
                // an earlier call had set.
                userNameTextView?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                userNameTextView?.compoundDrawablePadding = 0
            }
        }

        fun isPremiumUser(): Boolean {
          return false
        }

        /**
         * Adds the top divider with IdRes.divider_line. createScrollView anchors the scroll view
         * BELOW this id, so the divider must be a child of this layout.
         */
        fun createView() {
            lineView = View(context).apply {
                id = IdRes.divider_line
            }
            val relativeLayout =
                LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    context.resources.getDimensionPixelOffset(DimenResources.horizontal_line_height)
                )
            lineView?.layoutParams = relativeLayout
            // The divider uses tab_stroce_color rather than the divider_color that createLinesView
            // uses for dividers inside the column.
            lineView?.setBackgroundColor(ContextCompat.getColor(context, ColorResources.tab_stroce_color))
            addView(lineView)
        }
    }
