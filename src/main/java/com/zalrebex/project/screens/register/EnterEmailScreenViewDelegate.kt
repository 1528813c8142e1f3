package com.zalrebex.project.screens.register

/** The taps of the number / e-mail entry page. */
interface EnterEmailScreenViewDelegate {
    fun clickCountryName()
    fun clickUseEmail()
}
