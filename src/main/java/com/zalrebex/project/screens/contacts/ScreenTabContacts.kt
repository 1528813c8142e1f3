package com.zalrebex.project.screens.contacts

import com.zalrebex.project.screens.BaseScreen

/** The contacts tab of the main screen. */
open class ScreenTabContacts : BaseScreen()
