/*
 * Builds a vertical layout in code: a toolbar at the Material default action-bar height, then a
 * FrameLayout below it. The ids R.id.toolbar and R.id.container_view let callers find both views,
 * for example to put a fragment into the container.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalrebex.project.R

/** The chat settings screen, built in code: the toolbar over the container that holds the settings fragment. */
class ChatSettingsScreen(context: Context) : LinearLayout(context) {

    val toolbar = Toolbar(context)

    init {
        orientation = VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))

        toolbar.id = R.id.toolbar
        toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.color_white))
        toolbar.title = context.getString(R.string.chat_settings)
        val actionBarSize = context.resources.getDimensionPixelSize(androidx.appcompat.R.dimen.abc_action_bar_default_height_material)
        addView(toolbar, LayoutParams(LayoutParams.MATCH_PARENT, actionBarSize))

        val container = FrameLayout(context)
        container.id = R.id.container_view
        // Height 0 with weight 1 makes the container fill whatever height the toolbar leaves.
        addView(container, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }
}
