/*
 * Lays out the registration profile form by hand. The views are created and configured once in
 * init. onMeasure then gives each row an exact width and height from fixed dp constants, and
 * onLayout stacks the rows top-down, each centred horizontally. rows() is the one ordered list
 * both passes walk, so a row added there is measured and placed alike. The progress indicator is
 * not in that list: it is measured and placed separately, over the middle of the avatar. onLayout
 * also stores the leftover vertical space that getHeightView reports.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.setTextWithDividerIfNeeded
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.utils.ZProgressBar
import res.ColorResources
import res.DrawableResources
import res.IdRes
import res.ResourceStrings
import res.StyleResources

/**
 * The add-profile step of registration, a fixed-geometry column: title, round picture with its progress indicator,
 * the add/edit-photo text, first and last name, the share-my-number row (when the e-mail is not shown instead) and
 * the continue button. The column is drawn from the top; [getHeightView] is the offset that centres it.
 */
class AddProfileUi(context: Context) : FrameLayout(context) {

    /**
     * Every size is converted from dp to pixels once, at construction.
     */
    private val columnWidth = 296.getDp()
    private val titleHeight = 40.getDp()
    private val avatarSize = 100.getDp()
    private val progressSize = 40.getDp()
    private val editPhotoHeight = 28.getDp()
    private val fieldHeight = 48.getDp()
    private val shareHeight = 48.getDp()
    private val buttonHeight = 44.getDp()
    private val gap = 16.getDp()

    private val title = TextView(context)
    private val avatar = ImageView(context)
    private val progress = ZProgressBar(context)
    private val editPhoto = TextView(context)
    private val firstName = EditText(context)
    private val lastName = EditText(context)
    /**
     * This is decided once, when the view is built. With the e-mail flag on there is no share row,
     * and rows() drops it through listOfNotNull.
     */
    private val shareLayout: LinearLayout? = if (Constants.IS_DISPLAY_EMAIL_TURN_ON) null else LinearLayout(context)
    private val continueButton = TextView(context)
    /**
     * Written only by onLayout, so it stays 0 until the first layout pass.
     */
    private var centerOffset = 0

    init {
        setBackgroundColor(ContextCompat.getColor(context, ColorResources.background_color))
        // Being clickable, this layer takes touches on its empty areas, so they don't reach views
        // underneath.
        isClickable = true

        title.setText(ResourceStrings.your_profile)
        title.gravity = Gravity.CENTER
        TextViewCompat.setTextAppearance(title, StyleResources.registrationTitleStyle)
        addView(title)

        avatar.id = IdRes.account_icon_id
        avatar.setBackgroundResource(DrawableResources.account_avatar_background)
        avatar.scaleType = ImageView.ScaleType.CENTER_CROP
        avatar.contentDescription = context.getString(ResourceStrings.your_profile)
        addView(avatar)

        progress.id = IdRes.add_profile_progress_bar_rel
        progress.visibility = View.GONE
        addView(progress)

        editPhoto.id = IdRes.edit_photo
        editPhoto.setText(ResourceStrings.string_add)
        editPhoto.gravity = Gravity.CENTER
        editPhoto.textSize = 16f
        editPhoto.setTextColor(ContextCompat.getColor(context, ColorResources.app_main_blue_color))
        addView(editPhoto)

        // The first name moves on with Next and the last name ends with Done, so the keyboard
        // steps from one field to the other.
        configureNameField(firstName, IdRes.edit_first_name, ResourceStrings.first_name, EditorInfo.IME_ACTION_NEXT)
        configureNameField(lastName, IdRes.edit_last_name, ResourceStrings.last_name, EditorInfo.IME_ACTION_DONE)

        shareLayout?.let { row ->
            row.id = IdRes.share_Layout_id
            row.orientation = LinearLayout.VERTICAL
            row.gravity = Gravity.CENTER
            row.setBackgroundResource(DrawableResources.account_row_background)
            row.addView(TextView(context).apply {
                setText(ResourceStrings.share_in_profile_desctiption_text)
                gravity = Gravity.CENTER
                textSize = 16f
                setTextColor(ContextCompat.getColor(context, ColorResources.app_main_blue_color))
            })
            row.addView(TextView(context).apply {
                id = IdRes.account
                gravity = Gravity.CENTER
                textSize = 14f
                setTextColor(ContextCompat.getColor(context, ColorResources.account_sub_text_color))
                // The second line of the share row shows the user's number through the project's
                // divider helper.
                setTextWithDividerIfNeeded(AppUserManager.getUserNumber())
            })
            addView(row)
        }

        continueButton.id = IdRes.continue_btn
        continueButton.gravity = Gravity.CENTER
        continueButton.textSize = 16f
        continueButton.setTypeface(continueButton.typeface, Typeface.BOLD)
        continueButton.setTextColor(ContextCompat.getColor(context, ColorResources.color_white))
        continueButton.setBackgroundResource(DrawableResources.button_shape_in_sign_in_drawable)
        continueButton.setText(ResourceStrings.continue_txt)
        addView(continueButton)
    }

    /** How far down the column goes to stand in the middle of the height this view has now; 0 when it doesn't fit. */
    fun getHeightView(): Int = centerOffset

    private fun configureNameField(field: EditText, fieldId: Int, hint: Int, action: Int) {
        field.id = fieldId
        field.setHint(hint)
        field.setSingleLine()
        field.imeOptions = action
        field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        addView(field)
    }

    /**
     * The order here is the top-to-bottom order on screen. Both passes rebuild the list on each
     * call, so it always matches shareLayout.
     */
    private fun rows(): List<Pair<View, Int>> = listOfNotNull(
        title to titleHeight,
        avatar to avatarSize,
        editPhoto to editPhotoHeight,
        firstName to fieldHeight,
        lastName to fieldHeight,
        shareLayout?.let { it to shareHeight },
        continueButton to buttonHeight
    )

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // The column is at most 296dp wide and keeps 16dp free on each side. A 320dp-wide view
        // gives min(296, 288) = 288dp. Views narrower than 32dp are held at 0 instead of going
        // negative.
        val column = minOf(columnWidth, width - 2 * gap).coerceAtLeast(0)
        for ((view, rowHeight) in rows()) {
            // Only the avatar is square at 100dp; every other row spans the full column width.
            val rowWidth = if (view === avatar) avatarSize else column
            view.measure(MeasureSpec.makeMeasureSpec(rowWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY))
        }
        progress.measure(MeasureSpec.makeMeasureSpec(progressSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(progressSize, MeasureSpec.EXACTLY))
        // The view takes the sizes given by the specs as they are, whatever its rows need.
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        var y = gap
        for ((view, rowHeight) in rows()) {
            // Each row is centred horizontally: x = (width − measured width) / 2.
            val x = (width - view.measuredWidth) / 2
            view.layout(x, y, x + view.measuredWidth, y + rowHeight)
            // The 40dp indicator sits (100 − 40) / 2 = 30dp in from the avatar's left and top
            // edges, so it is centred over the picture.
            if (view === avatar) {
                val px = x + (avatarSize - progressSize) / 2
                val py = y + (avatarSize - progressSize) / 2
                progress.layout(px, py, px + progressSize, py + progressSize)
            }
            // There is no gap after the avatar, so the edit-photo text sits directly under it;
            // every other row is followed by 16dp. Without the share row, y ends at 16 + 56 + 100
            // + 44 + 64 + 64 + 60 = 404dp, and the share row adds 64dp, giving 468dp.
            y += rowHeight + if (view === avatar) 0 else gap
        }
        // The leftover height is halved. For example, a 600dp-tall view with the share row gives
        // (600 − 468) / 2 = 66dp. A column taller than the view gives 0 because of the coerce. The
        // rows themselves stay placed from the top.
        centerOffset = ((bottom - top) - y).coerceAtLeast(0) / 2
    }
}
