/*
 * Draws a 49dp settings-style row: a single-line title on the left, a flexible spacer, and a
 * description pushed to the end. A progress spinner is created only on first startAnimation and
 * sits in the outer FrameLayout, over the end of the row. Title colour depends on
 * setTitleColorBlue, which runs last in init, after the title view has been styled. ILoadingView's
 * start and stop calls only toggle the spinner's visibility.
 */
package com.zalrebex.project.items

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.managers.PaintManager
import com.zalrebex.project.core.utils.ColorsManger
import com.zalrebex.project.utils.ZProgressBar
import res.DrawableResources
import kotlin.math.roundToInt

class InfoAdditionalItem(context: Context?, titleRes: Int, isTitleColorBlue: Boolean = false, private val isPremiumFeature: Boolean = false) : FrameLayout(context ?: MainApplication.mainContext), ILoadingView {

    private var descriptionTextView: TextView? = null
    private var titleTextView: TextView?  = null
    /**
     * 25dp; used as both margins of the title and the end margin of the description.
     */
    private val leftRightMargin: Float = getDp(25F)
    /**
     * Stays null until getProgressBar first needs it.
     */
    private var _progressBar: ZProgressBar? = null
    private val progressBarSize = getDp(24)
    /**
     * Still false while createTextView runs, so the title always starts with the black paint. The
     * constructor value is applied only afterwards by setTitleColorBlue.
     */
    private var isTitleColorBlue = false
    private var linearLayout: LinearLayout? = null

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, getDp(49))
        linearLayout = LinearLayout(this.context).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
        // The three children must be added in this order to get title, spacer, description from
        // start to end.
        addView(linearLayout)
        createTextView()
        createEmptyLayout()
        createDescriptionTextView()

        // A null context yields a null string, which setNewTitle turns into an empty title.
        setNewTitle(context?.resources?.getString(titleRes))
        setBackgroundResource(DrawableResources.list_item_or_button_click_riple_hover)
        setTitleColorBlue(isTitleColorBlue)
    }

    private fun createDescriptionTextView() {
        descriptionTextView = TextView(context).apply {
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.gravity = Gravity.CENTER_VERTICAL
            params.setMarginEnd(leftRightMargin.toInt())
            layoutParams = params
            getDescriptionPaint().let { descriptionPaint ->
                setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionPaint.textSize)
                setTextColor(descriptionPaint.color)
                textAlignment = when (descriptionPaint.textAlign) { Paint.Align.CENTER -> TEXT_ALIGNMENT_CENTER; Paint.Align.RIGHT -> TEXT_ALIGNMENT_VIEW_END; else -> TEXT_ALIGNMENT_VIEW_START }
            }
        }

        linearLayout?.addView(descriptionTextView)
    }

    private fun createEmptyLayout() {
        val view = FrameLayout(context)
        val viewParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Weight 1 makes the spacer take all leftover width, pushing the description to the end
        // edge.
        viewParams.weight = 1F
        view.layoutParams = viewParams
        linearLayout?.addView(view)

    }

    private fun createProgressBar() {
        _progressBar = ZProgressBar(context).apply {
            // Hidden until startAnimation.
            visibility = GONE
            val btnMargin = getDp(20)
            val progressParams = FrameLayout.LayoutParams(progressBarSize, progressBarSize)
            // Because it is a child of the outer FrameLayout, not the inner row, it overlaps the
            // description 20dp from the end instead of reflowing it.
            progressParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            progressParams.marginEnd = btnMargin
            layoutParams = progressParams
        }
        addView(_progressBar!!)
    }

    private fun createTextView() {

        titleTextView = TextView(context).apply {
            typeface = Typeface.DEFAULT
            // Long titles are cut to one line ending in an ellipsis rather than pushing the
            // description out.
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.gravity = Gravity.CENTER_VERTICAL
            params.setMarginStart(leftRightMargin.roundToInt())
            params.setMarginEnd(leftRightMargin.roundToInt())
            layoutParams = params
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            compoundDrawablePadding = 0
            getTitilePaint().let { titlePaint ->
                setTextSize(TypedValue.COMPLEX_UNIT_PX, titlePaint.textSize)
                setTextColor(titlePaint.color)
                textAlignment = when (titlePaint.textAlign) { Paint.Align.CENTER -> TEXT_ALIGNMENT_CENTER; Paint.Align.RIGHT -> TEXT_ALIGNMENT_VIEW_END; else -> TEXT_ALIGNMENT_VIEW_START }
            }
        }

        linearLayout?.addView(titleTextView)
    }

    private fun getDescriptionPaint(): Paint {
        return PaintManager.infoAdditionalItemDescPaint
    }

    private fun getProgressBar(): ZProgressBar {
        if (_progressBar == null) {
            createProgressBar()
        }

        return _progressBar!!
    }

    private fun getTitilePaint(): TextPaint {
        val paint = if (isTitleColorBlue) {
            PaintManager.infoAdditionalItemPaintBlue
        } else {
            // Mutates the shared PaintManager paint, overwriting its colour with the theme text
            // colour on every call. Any other user of that paint sees the change.
            PaintManager.infoAdditionalItemPaintBlack.apply {
                color = ContextCompat.getColor(context, ColorsManger.conversation_messages_text_color)
            }
        }

        return paint
    }

    private var title: String
        get() = titleTextView?.text?.toString() ?: ""
        set(newTitle) {
            titleTextView?.text = newTitle
        }

    private fun setTitleColorBlue(bl: Boolean) {
        isTitleColorBlue = bl
        // Sets only the text colour. Size and alignment keep the values copied from whichever
        // paint was active at creation.
        val color = if (isTitleColorBlue) {
            PaintManager.infoAdditionalItemPaintBlue.color
        } else {
            PaintManager.infoAdditionalItemPaintBlack.apply {
                color = ContextCompat.getColor(context, ColorsManger.conversation_messages_text_color)
            }.color
        }
        titleTextView?.setTextColor(color)
    }


    var description: String
        get() = descriptionTextView?.text?.toString() ?: ""
        /**
         * Renamed on the JVM because a plain setter would share the signature
         * setDescription(String) with the nullable setDescription below.
         */
        @JvmName("setDescriptionText") set(desc) {
            descriptionTextView?.text = desc
        }

    /** Shows [desc] (null as empty) at the end of the row. */
    fun setDescription(desc: String?) {
        description = desc ?: ""
    }

    fun setNewTitle(newTitle: String?) {
        title = newTitle ?: ""
        // Requests a redraw after the text change.
        invalidate()
    }

    override fun startAnimation() {
        // Creates and attaches the spinner on first use; later calls only make it visible.
        getProgressBar().visibility = View.VISIBLE
    }

    override fun stopAnimation() {
        // Safe call: if startAnimation never ran, there is no spinner and this does nothing.
        _progressBar?.visibility = View.GONE
    }
}
