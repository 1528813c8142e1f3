package com.zalrebex.project.core.Conference

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.view.Gravity
import android.widget.TextView
import com.zalrebex.project.core.getDp

/** A member's tile in a group call: the member's name, pulsing while the member's phone rings. */
class ConferenceMemberPreview(context: Context, name: String) : TextView(context) {
    private var animator: ObjectAnimator? = null

    val isAnimating: Boolean
        get() = animator != null

    init {
        text = name
        gravity = Gravity.CENTER
        setPadding(getDp(8), getDp(16), getDp(8), getDp(16))
    }

    fun startRinging() {
        animator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.3f).apply {
            duration = 600
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    fun stopAnimation() {
        animator?.cancel()
        animator = null
        alpha = 1f
    }
}
