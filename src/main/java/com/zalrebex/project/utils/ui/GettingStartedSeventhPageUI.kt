package com.zalrebex.project.utils.ui

import android.content.Context
import resources.ResourceStrings

/** The last onboarding page: the sixth page's layout with its own texts. */
class GettingStartedSeventhPageUI(context: Context) : GettingStartedSixthPageUI(
    context,
    ResourceStrings.getting_started_seventh_page_title,
    ResourceStrings.getting_started_seventh_text
)
