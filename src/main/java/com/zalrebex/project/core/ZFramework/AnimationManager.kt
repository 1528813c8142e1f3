package com.zalrebex.project.core.ZFramework

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.lerp
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Spring animation of view frames, in the way of a UIKit block animation: the frames that the block
 * of [animate] sets are not applied at once but reached over the duration on a damped spring.
 */
object AnimationManager {

    private class FrameChange(val view: View, val from: CGRect, val to: CGRect)

    private var recorded: MutableList<FrameChange>? = null

    /**
     * Runs [animations]; each frame it sets moves from its old value to the new one in [duration]
     * seconds, starting after [delay] seconds, on a spring of [springDamping] (1 and more: no
     * overshoot; less: it swings past the end and settles) with [initialSpringVelocity] (whole
     * distances per second) at the start.
     */
    fun animate(duration: Float, delay: Float, springDamping: Float, initialSpringVelocity: Float, animations: () -> Unit) {
        val changes = ArrayList<FrameChange>()
        val outer = recorded
        recorded = changes
        try {
            animations()
        } finally {
            recorded = outer
        }
        if (changes.isEmpty()) {
            return
        }
        ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = (duration * 1000).toLong()
            startDelay = (delay * 1000).toLong()
            interpolator = SpringInterpolator(duration, springDamping, initialSpringVelocity)
            addUpdateListener { animator ->
                val fraction = animator.animatedValue as Float
                changes.forEach { it.view.applyFrame(interpolate(it.from, it.to, fraction)) }
            }
            start()
        }
    }

    /** Moves [view] from [from] to [to]: at once, or on the spring when an [animate] block runs. */
    internal fun changeFrame(view: View, from: CGRect, to: CGRect) {
        val changes = recorded
        if (changes != null) {
            changes.add(FrameChange(view, copyFrame(from), copyFrame(to)))
        } else {
            view.applyFrame(to)
        }
    }

    private fun interpolate(from: CGRect, to: CGRect, fraction: Float): CGRect {
        return CGRect().apply {
            origin.x = lerp(from.origin.x, to.origin.x, fraction)
            origin.y = lerp(from.origin.y, to.origin.y, fraction)
            size.width = lerp(from.size.width, to.size.width, fraction).coerceAtLeast(0f)
            size.height = lerp(from.size.height, to.size.height, fraction).coerceAtLeast(0f)
        }
    }

    /**
     * A damped spring from 0 to 1 over [duration] seconds: stiff enough to settle (to 0.1 %) at the
     * end, which it always reaches exactly.
     */
    private class SpringInterpolator(
        private val duration: Float,
        private val damping: Float,
        private val velocity: Float
    ) : TimeInterpolator {

        override fun getInterpolation(input: Float): Float {
            if (input >= 1f || duration <= 0f) {
                return 1f
            }
            val t = input * duration
            val zeta = damping.coerceAtLeast(0.05f)
            val omega = ln(1000f) / (zeta.coerceAtMost(1f) * duration)
            return if (zeta < 1f) {
                val omegaD = omega * sqrt(1f - zeta * zeta)
                val b = (velocity - zeta * omega) / omegaD
                1f + exp(-zeta * omega * t) * (-cos(omegaD * t) + b * sin(omegaD * t))
            } else {
                1f + exp(-omega * t) * (-1f + (velocity - omega) * t)
            }
        }
    }
}

/** A copy of [frame], so that a later change of the caller's rectangle doesn't move the view. */
internal fun copyFrame(frame: CGRect): CGRect {
    return CGRect().apply {
        origin.x = frame.origin.x
        origin.y = frame.origin.y
        size.width = frame.size.width
        size.height = frame.size.height
    }
}

/** Sizes this view to [frame] and moves it to the frame's origin from its parent's top-left corner. */
internal fun View.applyFrame(frame: CGRect) {
    val params = layoutParams ?: ViewGroup.LayoutParams(0, 0)
    params.width = frame.size.width.roundToInt()
    params.height = frame.size.height.roundToInt()
    layoutParams = params
    translationX = frame.origin.x
    translationY = frame.origin.y
}
