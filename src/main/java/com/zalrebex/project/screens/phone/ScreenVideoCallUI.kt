/*
 * Builds the call screen in code on a FrameLayout. A video call stacks the full-size remote view,
 * a small frame holding the local preview, then the toolbar; for audio, the three video views are
 * null. A bottom row holds five equal buttons, and smallVideoLayoutSetCornerRadius sets how the
 * small frame clips.
 */
package com.zalrebex.project.screens.phone

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp

/** The call screen's views: the remote picture, the small local preview, the toolbar with the call's time and the call buttons. */
class ScreenVideoCallUI(context: Context, isVideo: Boolean) : FrameLayout(context) {
    /**
     * The video views exist only when isVideo is true, so callers must handle null on audio calls.
     */
    val remoteVideoPreview: View? = if (isVideo) View(context).apply { setBackgroundColor(Color.BLACK) } else null
    val localVideoPreview: View? = if (isVideo) View(context).apply { setBackgroundColor(Color.DKGRAY) } else null
    val smallVideoLayout: ViewGroup? = if (isVideo) FrameLayout(context).apply { id = R.id.call_small_video } else null
    val toolbar: Toolbar? = Toolbar(context)
    val timerTextView: TextView? = TextView(context)
    val speakerButton = ImageView(context).apply { id = R.id.call_speaker }
    val holdButton = TextView(context).apply { id = R.id.call_hold; setText(R.string.call_hold) }
    val pipButton = TextView(context).apply { id = R.id.call_pip; setText(R.string.call_pip) }
    val endButton = TextView(context).apply { id = R.id.call_end; setText(R.string.call_end) }
    val answerButton = TextView(context).apply { id = R.id.call_answer; setText(R.string.call_answer) }

    init {
        // Added first, so later children draw above it.
        remoteVideoPreview?.let { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        smallVideoLayout?.let {
            it.addView(localVideoPreview, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            // Starts at 0×0; ScreenVideoCall sizes it through
            // ScreenVideoCallFrame.updateSmallVideoFrame.
            addView(it, LayoutParams(0, 0))
        }
        addView(toolbar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // The timer text sits inside the toolbar.
        toolbar?.addView(timerTextView)
        val buttons = LinearLayout(context)
        buttons.gravity = Gravity.CENTER
        // Width 0 with weight 1 splits the row equally, each button 48 dp high, in the order
        // answer, speaker, hold, picture-in-picture, end.
        for (button in listOf(answerButton, speakerButton, holdButton, pipButton, endButton)) {
            buttons.addView(button, LinearLayout.LayoutParams(0, getDp(48), 1f))
        }
        addView(buttons, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    /** Rounds the small preview's corners, or squares them. */
    fun smallVideoLayoutSetCornerRadius(rounded: Boolean) {
        val layout = smallVideoLayout ?: return
        val radius = if (rounded) getDp(8f) else 0f
        // The outline reads the view's size each time it is asked, so the rounding follows later
        // resizes.
        layout.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) = outline.setRoundRect(0, 0, view.width, view.height, radius)
        }
        // Clipping is on only when rounded, so a radius of 0 also turns it off.
        layout.clipToOutline = rounded
    }
}
