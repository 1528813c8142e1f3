package com.zalrebex.project.screens.utils

import android.graphics.Bitmap

/** A picture kept in the app's memory cache. */
class ConversationBitmap(val bitmap: Bitmap)
