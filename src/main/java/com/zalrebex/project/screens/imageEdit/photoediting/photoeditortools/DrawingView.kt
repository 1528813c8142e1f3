/*
 * Records finger strokes as paths and draws them in red with a round 6 dp stroke. Each touch-down
 * starts a new path and later moves extend it. onDraw paints the paths on this view, and drawOn
 * repaints the same paths onto another canvas through a matrix.
 */
package com.zalrebex.project.screens.imageEdit.photoediting.photoeditortools

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import com.zalrebex.project.core.getDp

/** The brush layer over the editor's image: strokes drawn with a finger. */
class DrawingView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
        style = Paint.Style.STROKE
        strokeWidth = getDp(6f)
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val strokes = mutableListOf<Path>()

    val hasStrokes: Boolean
        get() = strokes.isNotEmpty()

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Other actions, such as cancel, are not consumed and cause no redraw.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> strokes.add(Path().apply { moveTo(event.x, event.y) })
            // Move and up extend the newest stroke; lastOrNull leaves nothing to extend if no down
            // was seen.
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> strokes.lastOrNull()?.lineTo(event.x, event.y)
            else -> return false
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        strokes.forEach { canvas.drawPath(it, paint) }
    }

    /** Draws the strokes on [canvas], each point moved by [toCanvas] (from this view's pixels to the canvas's). */
    fun drawOn(canvas: Canvas, toCanvas: Matrix) {
        // The stroke width is mapped too, so lines keep their thickness relative to the target.
        // Each path is copied before it is transformed, so the view's own strokes stay in view
        // pixels.
        val scaled = Paint(paint).apply { strokeWidth = toCanvas.mapRadius(paint.strokeWidth) }
        strokes.forEach { canvas.drawPath(Path(it).apply { transform(toCanvas) }, scaled) }
    }
}
