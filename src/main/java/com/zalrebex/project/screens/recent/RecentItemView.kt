/*
 * Builds one recents row in code. It holds a 40 dp avatar, then a weighted text column with the
 * name and premium icon above the call count and date, then a join label hidden by default, then a
 * 40 dp call button. The row only lays out its views; callers fill them through the getters and
 * switch the selection and the premium icon.
 */
package com.zalrebex.project.screens.recent

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.utils.AvatarImageView
import res.ColorResources
import res.DrawableResources
import res.IdRes
import res.ResourceStrings

/** One row of the recents list: avatar, name, call count with its status icon, date, and the call or join button. */
class RecentItemView(context: Context) : LinearLayout(context) {
    private val avatarImg = AvatarImageView(context)
    private val tvDisplayNumber = TextView(context)
    private val tvRecentCallCount = TextView(context)
    private val tvRecentDateAndTime = TextView(context)
    private val premiumIcon = ImageView(context)
    private val joinLayout = FrameLayout(context)
    private val recentCallButton = ImageView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
        addView(avatarImg, LayoutParams(getDp(40), getDp(40)))
        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        texts.setPadding(getDp(12), 0, getDp(8), 0)
        val nameRow = LinearLayout(context)
        nameRow.gravity = Gravity.CENTER_VERTICAL
        tvDisplayNumber.textSize = 16f
        tvDisplayNumber.setTextColor(ContextCompat.getColor(context, ColorResources.color_black))
        // One line only, so a long name does not make the row taller.
        tvDisplayNumber.maxLines = 1
        nameRow.addView(tvDisplayNumber)
        premiumIcon.setImageResource(DrawableResources.ic_premium_user_icon)
        // Hidden until configurePremiumUserIconIfNeeded shows it.
        premiumIcon.visibility = View.GONE
        // LayoutParams here is LinearLayout's, so marginStart puts the icon 4 dp after the name.
        nameRow.addView(premiumIcon, LayoutParams(getDp(16), getDp(16)).apply { marginStart = getDp(4) })
        texts.addView(nameRow)
        val statusRow = LinearLayout(context)
        statusRow.gravity = Gravity.CENTER_VERTICAL
        // Leaves a 4 dp gap before the count's text, for a status icon set as its compound
        // drawable.
        tvRecentCallCount.compoundDrawablePadding = getDp(4)
        statusRow.addView(tvRecentCallCount)
        tvRecentDateAndTime.setPadding(getDp(8), 0, 0, 0)
        statusRow.addView(tvRecentDateAndTime)
        texts.addView(statusRow)
        // Width 0 with weight 1 gives the text column all the space left after the avatar, the
        // join label and the call button.
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        val join = TextView(context)
        join.setText(ResourceStrings.recent_join)
        join.setTextColor(ContextCompat.getColor(context, ColorResources.app_main_color))
        joinLayout.addView(join)
        // The join label starts hidden; callers show it through getJoinLayout.
        joinLayout.visibility = View.GONE
        addView(joinLayout)
        // Given an id so the button can be found inside the row.
        recentCallButton.id = IdRes.recent_call_button
        recentCallButton.setImageResource(DrawableResources.ic_recent_call)
        addView(recentCallButton, LayoutParams(getDp(40), getDp(40)))
    }

    fun getTvDisplayNumber(): TextView = tvDisplayNumber

    fun getTvRecentCallCount(): TextView = tvRecentCallCount

    fun getTvRecentDateAndTime(): TextView = tvRecentDateAndTime

    fun getRecentCallButton(): ImageView = recentCallButton

    fun getAvatarImg(): AvatarImageView = avatarImg

    fun getJoinLayout(): FrameLayout = joinLayout

    /**
     * Selected rows get recent_selected_color and unselected rows go transparent, so a reused row
     * loses an earlier highlight.
     */
    fun setItemSelected(selected: Boolean) {
        setBackgroundColor(if (selected) ContextCompat.getColor(context, ColorResources.recent_selected_color) else Color.TRANSPARENT)
    }

    /** Shows the premium icon beside the name of a premium user. */
    fun configurePremiumUserIconIfNeeded(isPremiumUser: Boolean, displayName: String?) {
        // Both conditions are needed: a premium user with a null or empty name still has the icon
        // hidden.
        premiumIcon.visibility = if (isPremiumUser && !displayName.isNullOrEmpty()) View.VISIBLE else View.GONE
    }
}
