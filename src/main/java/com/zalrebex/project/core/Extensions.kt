package com.zalrebex.project.core

import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.widget.TextView

/** dp to px on the device's screen density. */
fun getDp(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

fun getDp(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

@JvmName("dpToPx")
fun Int.getDp(): Int = getDp(this)

@JvmName("dpToPxFloat")
fun Float.getDp(): Float = getDp(this)

/** The value at [fraction] of the way from [start] to [end]. */
fun lerp(start: Float, end: Float, fraction: Float): Float = start + (end - start) * fraction

/** The same [padding] on all four sides. */
fun View.setPaddings(padding: Int) = setPadding(padding, padding, padding, padding)

fun View.setHorizontalPaddings(padding: Int) = setPadding(padding, paddingTop, padding, paddingBottom)

fun View.setPaddingTop(padding: Int) = setPadding(paddingLeft, padding, paddingRight, paddingBottom)

/** The theme's ripple of a tappable item as the background. */
fun View.setDefaultSelectableBackground() {
    val value = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
    setBackgroundResource(value.resourceId)
}

/** sp to px on the device's font scale. */
fun getSp(sp: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().displayMetrics)

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

private const val NUMBER_DIVIDER = " "
private const val NUMBER_GROUP_SIZE = 3
private val DIVIDABLE_NUMBER = Regex("\\+?\\d+")

/**
 * Shows [text]; a number (digits, maybe after a "+") is shown in groups of three digits with a
 * space between them, so "15550000000" reads "155 500 000 00". Other text (an e-mail) is shown as is.
 */
fun TextView.setTextWithDividerIfNeeded(text: String?) {
    this.text = if (text != null && DIVIDABLE_NUMBER.matches(text)) {
        val digits = text.removePrefix("+")
        text.substring(0, text.length - digits.length) + digits.chunked(NUMBER_GROUP_SIZE).joinToString(NUMBER_DIVIDER)
    } else {
        text
    }
}

/** The shown text without the dividers setTextWithDividerIfNeeded put into a number. */
fun TextView.getTextWithoutDividerIfNeeded(): String {
    val shown = text?.toString() ?: ""
    val joined = shown.replace(NUMBER_DIVIDER, "")
    return if (DIVIDABLE_NUMBER.matches(joined)) joined else shown
}

/** Whether the view is visible (not hidden or gone). */
fun View.isShow(): Boolean = visibility == View.VISIBLE

/** [this] sp in pixels. */
@JvmName("floatSpToPx")
fun Float.getSp(): Float = getSp(this)

/** [this] sp in pixels. */
fun Int.getSp(): Float = getSp(this.toFloat())

/** [this] dp in pixels. */
val Int.dp: Int @JvmName("dpValue") get() = getDp(this)

/** Same as [View.hide], for callers that pass the view. */
@JvmName("hideView")
fun hide(view: View) = view.hide()

/** Same as [View.show], for callers that pass the view. */
@JvmName("showView")
fun show(view: View) = view.show()

/** Same as [View.setDefaultSelectableBackground], for callers that pass the view. */
@JvmName("setDefaultSelectableBackgroundOf")
fun setDefaultSelectableBackground(view: View) = view.setDefaultSelectableBackground()

fun View.setVerticalPaddings(padding: Int) = setPadding(paddingLeft, padding, paddingRight, padding)
