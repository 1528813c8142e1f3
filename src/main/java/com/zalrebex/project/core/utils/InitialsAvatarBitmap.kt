package com.zalrebex.project.core.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import java.util.Locale
import kotlin.math.abs

/**
 * Draws the avatar of someone who has no picture: their initials in white on a square of colour, the colour
 * chosen by a seed (their number) so that one person always gets the same one. [large] picks the bigger tile.
 */
class InitialsAvatarBitmap(private val context: Context, private val large: Boolean) {

    /** The tile for [letters] (upper-cased), coloured by [seed], with text [textSize] px high; null for no size. */
    fun getLetterTile(letters: String, seed: Long, textSize: Int): Bitmap? {
        val res = context.resources
        val side = res.getDimensionPixelSize(if (large) R.dimen.initials_avatar_large_size else R.dimen.initials_avatar_size)
        if (side <= 0) return null
        val colors = res.obtainTypedArray(R.array.initials_avatar_colors)
        val color = colors.getColor((abs(seed % colors.length())).toInt(), 0)
        colors.recycle()

        val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(color)
        val text = letters.trim().uppercase(Locale.getDefault())
        if (text.isNotEmpty()) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = ContextCompat.getColor(context, R.color.initials_avatar_text_color)
            paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            paint.textSize = textSize.toFloat()
            paint.textAlign = Paint.Align.CENTER
            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)
            canvas.drawText(text, side / 2f, side / 2f - bounds.exactCenterY(), paint)
        }
        return bitmap
    }
}
