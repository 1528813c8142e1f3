package com.zalrebex.project.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.view.WindowManager
import java.text.DecimalFormatSymbols

/** Small number, size and text helpers shared by the screens. */
object ProjectUtils {

    fun isNumeric(text: String?): Boolean = !text.isNullOrEmpty() && text.all { it.isDigit() }

    /** Writes the digits of [number] in the digits of the current locale. */
    fun localeFormatNumber(number: String): String {
        val zero = DecimalFormatSymbols.getInstance().zeroDigit
        return number.map { if (it in '0'..'9') zero + (it - '0') else it }.joinToString("")
    }

    fun pxToDp(px: Int): Int = (px / Resources.getSystem().displayMetrics.density).toInt()

    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    /** The display's full size in px: width, height. */
    @JvmStatic
    fun getRealSize(context: Context): IntArray {
        val size = Point()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(size)
        return intArrayOf(size.x, size.y)
    }
}
