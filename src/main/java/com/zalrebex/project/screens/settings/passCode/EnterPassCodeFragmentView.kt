/*
 * Shows a four-block PIN field and a number pad for creating or confirming a code, and draws a
 * title and a description on its own canvas instead of using text views. onMeasure builds the text
 * layouts once the width is known, then measures the PIN field and the pad. onLayout stacks the
 * text space, the PIN field and the pad from top to bottom. changeUi switches the step and
 * rebuilds the texts, and numPadItemClick passes key presses into the PIN field. Only the
 * constructor that takes a ScreenType creates the child views and paints.
 */
package com.zalrebex.project.screens.settings.passCode

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.getSp
import com.zalrebex.project.screens.ui.EditTextForPin
import com.zalrebex.project.screens.ui.NumPadView
import com.zalrebex.project.utils.ProjectUtils

import resources.ColorResources
import resources.ResourceStrings

class EnterPassCodeFragmentView : ViewGroup {
    private val leftMargin by lazy { getDp(18) }
    private val topMargin by lazy { getDp(28) }

    /**
     * Public so callers can read it. Assigning it directly does not rebuild the texts; changeUi
     * assigns it and rebuilds them.
     */
    var screenStep = ScreenStep.STEP_CREATE
    private var screenType: ScreenType? = null
    private val screenHeight: Int = ProjectUtils.getScreenWithAndHeigth()[1]

    private var editTextForPin: EditTextForPin? = null
    var numPad: NumPadView? = null

    private var titleStaticLayout: StaticLayout? = null
    private var descriptionStaticLayout: StaticLayout? = null

    private var titlePaint: TextPaint? = null
    private var descriptionPaint: TextPaint? = null

    enum class ScreenStep {
        STEP_CREATE,
        STEP_CONFIRM
    }

    enum class ScreenType {
        PASS_CODE, WIPE_CODE, CONVERSATION_VISIBILITY_CODE;

        companion object {
            /**
             * Scans every constant and returns the one whose ordinal equals index, so 1 gives
             * WIPE_CODE and any index outside 0..2 gives null.
             */
            fun getType(index: Int): ScreenType? {
                var screenType: ScreenType? = null
                values().forEach {
                    if (it.ordinal == index) {
                        screenType = it
                    }
                }
                return screenType
            }
        }
    }

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attributeSet: AttributeSet) : super(context, attributeSet)

    /**
     * screenType may be null. The text choices only test for WIPE_CODE, and onDraw also tests for
     * CONVERSATION_VISIBILITY_CODE, so null shows the same texts as PASS_CODE.
     */
    constructor(context: Context?, screenType: ScreenType?) : super(context) {
        screenType.let {
            this.screenType = it
        }
        setBackgroundResource(ColorResources.background_color)

        createViews()
        createPaints()
    }

    private fun createEditTextForPin() {
        editTextForPin = EditTextForPin(context)
        // The field has four blocks. In the code shown, digits reach it through numPadItemClick
        // and setOldPassCodToWidgets.
        editTextForPin?.setBlockCount(4)
        editTextForPin?.disableEditableMod()
        addView(editTextForPin)
    }

    private fun createNumPad() {
        numPad = NumPadView(context, false)
        addView(numPad)
    }

    private fun createPaints() {
        titlePaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
        titlePaint?.textSize = getSp(18f).toFloat()
        titlePaint?.color = ContextCompat.getColor(context, ColorResources.color_black)

        descriptionPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
        descriptionPaint?.textSize = getSp(16f).toFloat()
        descriptionPaint?.color = ContextCompat.getColor(context, ColorResources.additional_text_color_in_settings_page)
    }

    /**
     * On API 23 and above the Builder keeps its default padding setting. The older constructor
     * passes spacing multiplier 1, extra spacing 0 and includePad false, so the measured text
     * height can differ slightly between the two paths.
     */
    private fun createStaticLayout(text: String, width: Int, paint: TextPaint, alignment: Layout.Alignment): StaticLayout {
        val layout: StaticLayout

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
                .setAlignment(alignment).build()
        } else {
            layout = StaticLayout(
                text,
                0,
                text.length,
                paint,
                width,
                alignment,
                1f,
                0f,
                false
            )
        }
        return layout
    }

    private fun createViews() {
        createEditTextForPin()
        createNumPad()
    }

    /**
     * Saving, translating and restoring draws the layout with its top-left corner at (left, top)
     * without shifting later drawing. A null layout draws nothing.
     */
    private fun drawText(canvas: Canvas, top: Float, left: Float, staticLayout: StaticLayout?) {
        canvas.save()
        canvas.translate(left, top)
        staticLayout?.draw(canvas)
        canvas.restore()
    }

    /**
     * On the create step, WIPE_CODE gets the wipe description and every other type gets the
     * pass-code description. On the confirm step, WIPE_CODE gets its confirm description and other
     * types keep the current layout. Text width is the view width less both margins: 1080 px less
     * 2×54 px (18 dp at density 3) gives 972 px.
     */
    private fun createDescriptionLayout(width: Int) {
        descriptionStaticLayout = if (screenStep == ScreenStep.STEP_CREATE) {
            if (screenType == ScreenType.WIPE_CODE) {
                createStaticLayout(
                    context.getString(ResourceStrings.enter_wipe_cod_four_digits_description),
                    width - leftMargin * 2,
                    descriptionPaint ?: TextPaint(Paint.ANTI_ALIAS_FLAG),
                    Layout.Alignment.ALIGN_NORMAL
                )
            } else {
                createStaticLayout(
                    context.getString(ResourceStrings.enter_pass_cod_four_digits_description),
                    width - leftMargin * 2,
                    descriptionPaint ?: TextPaint(Paint.ANTI_ALIAS_FLAG),
                    Layout.Alignment.ALIGN_NORMAL
                )
            }
        } else if (screenType == ScreenType.WIPE_CODE) {
            createStaticLayout(
                context.getString(ResourceStrings.confirm_wipe_pass_code_four_digits_description),
                width - leftMargin * 2,
                descriptionPaint ?: TextPaint(Paint.ANTI_ALIAS_FLAG),
                Layout.Alignment.ALIGN_NORMAL
            )
        } else {
            // Reusing the earlier layout keeps the same height reserved under the title. onLayout
            // still counts that height even though onDraw skips this text on the confirm step for
            // non-wipe types.
            descriptionStaticLayout
                ?: createStaticLayout(
                    context.getString(ResourceStrings.enter_pass_cod_four_digits_description),
                    width - leftMargin * 2,
                    descriptionPaint ?: TextPaint(Paint.ANTI_ALIAS_FLAG),
                    Layout.Alignment.ALIGN_NORMAL
                )
        }
    }

    /**
     * Always builds the create-step title whatever screenStep holds. It runs from onMeasure before
     * any child is measured, because the child sizes depend on these text heights.
     */
    private fun initStaticLayouts(width: Int) {
        titleStaticLayout = if (screenType == ScreenType.WIPE_CODE) {
            createStaticLayout(
                context.getString(ResourceStrings.set_wipe_code),
                width - leftMargin * 2,
                titlePaint ?: TextPaint(),
                Layout.Alignment.ALIGN_NORMAL
            )
        } else {
            createStaticLayout(
                context.getString(ResourceStrings.enter_pass_cod),
                width - leftMargin * 2,
                titlePaint ?: TextPaint(),
                Layout.Alignment.ALIGN_NORMAL
            )
        }

        createDescriptionLayout(width)
    }

    /**
     * Uses the width from an earlier layout pass. It calls invalidate but not requestLayout, so
     * the PIN field stays where the last layout placed it even if the text heights change.
     */
    fun changeUi(screenStep: ScreenStep, clearInput: Boolean) {
        this.screenStep = screenStep
        val title: String = if (screenStep == ScreenStep.STEP_CREATE) {
            if (screenType == ScreenType.WIPE_CODE) {
                context.getString(ResourceStrings.set_wipe_code)
            } else {
                context.getString(ResourceStrings.enter_pass_cod)
            }
        } else {
            if (screenType == ScreenType.WIPE_CODE) {
                context.getString(ResourceStrings.confirm_wipe_pass_code)
            } else {
                context.getString(ResourceStrings.confirm_pass_cod)
            }
        }

        titleStaticLayout = createStaticLayout(
            title,
            width - leftMargin * 2,
            titlePaint ?: TextPaint(),
            Layout.Alignment.ALIGN_NORMAL
        )

        createDescriptionLayout(width)
        if (clearInput) {
            editTextForPin?.clear()
        }
        invalidate()
    }

    fun clearInputText() {
        editTextForPin?.clear()
    }

    fun getEnteredPassCode(): String? {
        return editTextForPin?.text
    }

    /**
     * A null isDelete counts as false and appends str. The returned text has every "%" removed, so
     * "12%%" returns "12".
     */
    fun numPadItemClick(str: String, isDelete: Boolean? = false): String? {
        if (isDelete == true) {
            editTextForPin?.deleteSingleItem()
        } else {
            editTextForPin?.setTextToSingleItem(str)
        }
        return editTextForPin?.text?.replace("%", "")
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        drawText(canvas, topMargin.toFloat(), leftMargin.toFloat(), titleStaticLayout)
        // For this type only the title is drawn.
        if (screenType == ScreenType.CONVERSATION_VISIBILITY_CODE) {
            return
        }
        // The description is drawn on the create step for the other types, and on both steps for
        // WIPE_CODE, directly under the title.
        if (screenStep == ScreenStep.STEP_CREATE || screenType == ScreenType.WIPE_CODE) {
            drawText(
                canvas, (topMargin + (titleStaticLayout?.height ?: 0)).toFloat(),
                leftMargin.toFloat(),
                descriptionStaticLayout
            )
        }
    }

    /**
     * Centres the PIN field horizontally. With a width of 1080 and a field width of 600, it spans
     * 240 to 840. Its top is two margins plus both text heights, which matches the space onMeasure
     * reserved.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val etLeft = (width - (editTextForPin?.measuredWidth ?: 0)) / 2
        val etRight = (editTextForPin?.measuredWidth ?: 0) + etLeft
        var etTop =
            topMargin * 2 + (titleStaticLayout?.height ?: 0) + (descriptionStaticLayout?.height ?: 0)
        val etBottom = etTop + (editTextForPin?.measuredHeight ?: 0)

        editTextForPin?.layout(etLeft, etTop, etRight, etBottom)

        etTop += editTextForPin?.measuredHeight ?: 0
        // The pad starts at half the view height or one margin below the PIN field, whichever is
        // lower. With a height of 2000 and a field bottom plus margin of 784, it starts at 1000.
        val numPadTop = if (etTop + topMargin < height / 2) {
            height / 2
        } else {
            etTop + topMargin
        }

        numPad?.layout(leftMargin, numPadTop, width - leftMargin, numPadTop + (numPad?.measuredHeight ?: 0))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // Layouts are built only when one is missing. Later width changes reuse the old layouts
        // until changeUi rebuilds them.
        if (titleStaticLayout == null || descriptionStaticLayout == null) {
            initStaticLayouts(widthSize)
        }

        editTextForPin?.measure(
            MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST)
        )

        // The pad gets the height left after four margins, both texts and the PIN field, capped at
        // half. With a height of 2000, margins of 336 total, 200 of text and a 150 field, this
        // gives 1314, which the cap reduces to 1000.
        var numPadHeight = heightSize - (topMargin * 4 + (titleStaticLayout?.height ?: 0) +
                (descriptionStaticLayout?.height ?: 0) + (editTextForPin?.measuredHeight ?: 0))
        if (numPadHeight > (heightSize / 2)) {
            numPadHeight = heightSize / 2
        }

        if (numPad != null) {
            // Subtracting 36 dp removes the two 18 dp side margins that onLayout leaves around the
            // pad.
            numPad?.measure(
                MeasureSpec.makeMeasureSpec(widthSize - getDp(36), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(numPadHeight, MeasureSpec.EXACTLY)
            )
        }
        // Takes the full sizes it was given whatever the measure mode.
        this.setMeasuredDimension(widthSize, heightSize)
    }

    /**
     * A null or empty value leaves the field unchanged. Otherwise the text goes straight into the
     * field and the view is only redrawn.
     */
    fun setOldPassCodToWidgets(oldPassCode: String?) {
        if (oldPassCode.isNullOrEmpty()) {
            return
        }
        editTextForPin?.setText(oldPassCode)
        invalidate()
    }
}
