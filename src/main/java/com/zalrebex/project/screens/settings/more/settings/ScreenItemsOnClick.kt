package com.zalrebex.project.screens.settings.more.settings

/** Gets the taps on the More tab's rows: [action] is the row's title, [item] the row's view. */
interface ScreenItemsOnClick {
    fun itemOnClick(action: String?, item: ScreenTabItem?)
}
