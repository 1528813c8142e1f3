package com.zalrebex.project.screens.settings.premium

import com.zalrebex.project.screens.sms.AppModeNotifierActivity

/** The premium screen, opened from the tour's last page. */
class PremiumActivity : AppModeNotifierActivity()
