package com.zalrebex.project.screens.sms

import com.zalrebex.project.AbstractZangiActivity

/** Base of the screens that follow the app's mode. */
abstract class AppModeNotifierActivity : AbstractZangiActivity()
