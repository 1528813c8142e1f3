/*
 * Draws one line of text at a fixed baseline and sizes itself from the text's bounds plus fixed
 * padding. The paint is built lazily on first draw or measure from textColorRes and textSize, so
 * changing those afterwards has no effect on it. Assigning text repaints only when the value
 * actually changes.
 */
package com.zalrebex.project

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.view.View
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp

class EasyTextView : View {
    var text: String? = null
      set(value) {
        if (field != value) {
            field = value
            invalidate()
        }
    }

    var textColorRes = R.color.color_black

    /**
     * The initial 17 skips the setter and stays unconverted, while only later assigned values pass
     * through getDp.
     */
    var textSize = 17
        set(value) {
            field = getDp(value)
        }

    val paint : TextPaint by lazy {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        paint.density = this.getResources().getDisplayMetrics().density
        paint.color = ContextCompat.getColor(context, textColorRes)
        paint.textSize = textSize.toFloat()
        paint.drawableState = this.getDrawableState()
        paint.isFakeBoldText = false
        paint.textSkewX = 0.0f
        paint
    }

    constructor(context: Context) : super(context) {

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        text ?: return
        // The text starts at x 0 with its baseline getDp(15f) below the top edge.
        canvas.drawText(text ?: "", 0f, getDp(15.0f).toFloat(), paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val rect = Rect()
        paint.getTextBounds(text ?: "", 0, text?.length ?: 0, rect)
        // Padding is raw pixels: for example, 100 by 20 bounds measure as 110 wide and 45 high.
        val height = rect.height() + 25
        val width = rect.width() + 10
        super.onMeasure(width, height)

        // This overrides what super measured, so the parent's size constraints are not applied.
        setMeasuredDimension(width, height)
    }
}
