package com.zalrebex.project.screens.settings.more.settings

/**
 * A row of the More tab: its title [text] (which also names the row's action), the description under it (shown when
 * [descVisibility] is View.VISIBLE), its [icon], and its [type]: [TYPE_ROW], or [TYPE_SWITCH] for a row with a
 * switch that shows [isChecked].
 */
class ScreenTabItemModel(
    var text: String?,
    var textDesc: String?,
    val icon: Int,
    val descVisibility: Int,
    val type: Int,
) {
    var isChecked = false

    companion object {
        const val TYPE_ROW = 0
        const val TYPE_SWITCH = 1
    }
}
