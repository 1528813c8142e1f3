package com.zalrebex.project.core.managers

import android.graphics.Paint
import android.text.TextPaint
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R

/** The text paints the code-built rows share, sized in sp and coloured from the app's colours. */
object PaintManager {
    /** Grey 14sp: the value at the end of an info row. */
    val infoAdditionalItemDescPaint: TextPaint by lazy { paint(14f, R.color.info_additional_item_desc_color) }

    /** Blue 16sp: the title of an info row that acts. */
    val infoAdditionalItemPaintBlue: TextPaint by lazy { paint(16f, R.color.app_main_blue_color) }

    /** 16sp in the message text colour: the title of a plain info row. */
    val infoAdditionalItemPaintBlack: TextPaint by lazy { paint(16f, R.color.conversation_messages_text_color) }

    private fun paint(sizeSp: Float, colorRes: Int): TextPaint {
        val context = MainApplication.mainContext
        return TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, context.resources.displayMetrics)
            color = ContextCompat.getColor(context, colorRes)
            textAlign = Paint.Align.LEFT
        }
    }
}
