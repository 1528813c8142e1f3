/*
 * A mutable holder for a link preview's fetched data and state, with every field defaulted.
 * isInProgress is an AtomicBoolean, so threads can claim the item with compareAndSet.
 */
package com.zalrebex.project.utils

import android.graphics.Bitmap
import java.util.concurrent.atomic.AtomicBoolean

class UrlDetectItem(
    var image: Bitmap? = null,
    var url: String? = null,
    var desctiprion: String? = null,
    var title: String? = null,
    var cannonicalUrl: String? = null,
    var isVideoUrl: Boolean = false,
    var isYoutubeVideoUrl: Boolean = false,
    var spans: Any? = null,
    var error: String? = null,
    var isLink: Boolean = true,
    var isInProgress: AtomicBoolean = AtomicBoolean(false),
    var key: String? = null,
    var completition: ((Bitmap?) -> Unit)? = null
)
