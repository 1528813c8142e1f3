package com.zalrebex.project.screens.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp

/** A row of PIN blocks filled one digit at a time and shown masked; [text] reads the blocks, "%" for an empty one. */
class EditTextForPin(context: Context) : LinearLayout(context) {
    private val blocks = ArrayList<TextView>()
    private val digits = ArrayList<String>()

    val text: String?
        get() = blocks.indices.joinToString("") { digits.getOrNull(it) ?: "%" }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    fun setBlockCount(count: Int) {
        removeAllViews()
        blocks.clear()
        repeat(count) {
            val block = TextView(context)
            block.gravity = Gravity.CENTER
            block.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            block.setTextColor(ContextCompat.getColor(context, R.color.color_black))
            block.setBackgroundResource(R.drawable.text_view_bottom_line)
            addView(block, LayoutParams(getDp(40), getDp(48)).apply { setMargins(getDp(8), 0, getDp(8), 0) })
            blocks.add(block)
        }
        showDigits()
    }

    /** Only the app's number pad fills the blocks: the view takes no focus, so no keyboard opens for it. */
    fun disableEditableMod() {
        isFocusable = false
        isFocusableInTouchMode = false
    }

    fun setTextToSingleItem(digit: String) {
        if (digits.size < blocks.size) digits.add(digit)
        showDigits()
    }

    fun deleteSingleItem() {
        if (digits.isNotEmpty()) digits.removeAt(digits.size - 1)
        showDigits()
    }

    fun clear() {
        digits.clear()
        showDigits()
    }

    fun setText(text: String?) {
        digits.clear()
        text?.filter { it != '%' }?.take(blocks.size)?.forEach { digits.add(it.toString()) }
        showDigits()
    }

    private fun showDigits() {
        blocks.forEachIndexed { index, block -> block.text = if (index < digits.size) "\u2022" else "" }
    }
}
