package com.zalrebex.project.core.ZFramework

import androidx.annotation.DrawableRes

/**
 * An image, given by the id of its drawable resource.
 */
class UIImage(@DrawableRes val resId: Int)
