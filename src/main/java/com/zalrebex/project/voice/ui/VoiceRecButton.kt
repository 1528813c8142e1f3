package com.zalrebex.project.voice.ui

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatImageView
import com.zalrebex.project.core.ZFramework.AnimationManager
import com.zalrebex.project.core.ZFramework.UIImage
import com.zalrebex.project.core.ZFramework.copyFrame
import com.zalrebex.project.core.gifs.CGRect
import kotlin.math.min

/**
 * The voice-record button: an [image] placed by a frame (see [setFrame]) and clipped to the
 * rounded corners of its [layer].
 */
class VoiceRecButton(context: Context) : AppCompatImageView(context) {

    /** The button's corner rounding, in the way of a UIKit layer. */
    inner class Layer {
        /** The corner radius in pixels; more than half the shorter side makes that side fully round. */
        var cornerRadius = 0f
            set(value) {
                field = value
                invalidateOutline()
            }
    }

    val layer = Layer()

    private var currentFrame = CGRect()

    var image: UIImage? = null
        set(value) {
            field = value
            if (value != null) {
                setImageResource(value.resId)
            } else {
                setImageDrawable(null)
            }
        }

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                val radius = min(layer.cornerRadius, min(view.width, view.height) / 2f)
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        clipToOutline = true
    }

    /** Places the button at [frame]; inside an AnimationManager.animate block it moves there on the spring. */
    fun setFrame(frame: CGRect) {
        val old = currentFrame
        currentFrame = copyFrame(frame)
        AnimationManager.changeFrame(this, old, currentFrame)
    }

    /** The frame last set: where the button is, or where a running animation takes it. */
    fun getFrame(): CGRect = currentFrame
}
