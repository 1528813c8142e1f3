/*
 * A TextView subclass whose constructors add nothing to TextView, plus a shared typeface loaded
 * from an asset font when the companion is first used. createToolBarFont applies that typeface to
 * every direct TextView child of a toolbar, and reloads the font first if the typeface is null.
 */
package com.zalrebex.project.utils

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zalrebex.project.MainApplication

class UiTextView : TextView {

    constructor(context: Context?) : super(context) {
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {

    }

    private fun setFont(context: Context?): Typeface {
        val font = Typeface.createFromAsset(context?.assets, "NeoTechProRegular.ttf")

        return font
    }

    companion object {

        /**
         * Loaded in the companion's init, so the first access needs MainApplication.mainContext to
         * be ready.
         */
        var typeFace: Typeface? = null

        init {
            typeFace = Typeface.createFromAsset(MainApplication.mainContext.assets, "NeoTechProRegular.ttf")
        }

        fun createToolBarFont(toolbar: Toolbar) {
            if (null == typeFace) {
                typeFace = Typeface.createFromAsset(MainApplication.mainContext.assets, "NeoTechProRegular.ttf")
            }
            val childCount = toolbar.childCount
            // Only direct children are checked; a TextView nested inside a child layout keeps its
            // font.
            for (y in 0..childCount - 1) {
                val view: View = toolbar.getChildAt(y)
                if (view is TextView) {
                    view.typeface = typeFace
                }
            }
        }
    }
}
