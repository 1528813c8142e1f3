package com.zalrebex.project.screens.utils

import android.graphics.Bitmap

/** A picture kept in the memory cache for a chat item or thumbnail. */
class ConversationBitmap(val bitmap: Bitmap?)
