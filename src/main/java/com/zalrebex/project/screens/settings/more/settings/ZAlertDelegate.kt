package com.zalrebex.project.screens.settings.more.settings

/** Told which row of a [ZAlertScreen] list the user chose. */
interface ZAlertDelegate {
    fun onRadioButtonClick(which: Int)
}
