package com.zalrebex.project.core.ZFramework

import android.content.Context
import androidx.appcompat.widget.AppCompatButton
import com.zalrebex.project.core.gifs.CGRect

/**
 * A button placed by a [frame] (in its parent's top-left corner coordinates) that runs the actions
 * added with [addTarget] when it is tapped.
 */
class ZButton(frame: CGRect, context: Context) : AppCompatButton(context) {

    private val targets = ArrayList<() -> Unit>()

    init {
        applyFrame(frame)
        setOnClickListener { targets.forEach { it() } }
    }

    /** Adds [action] to the actions a tap runs, after those added before. */
    fun addTarget(action: () -> Unit) {
        targets.add(action)
    }
}
