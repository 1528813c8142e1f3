/*
 * Masks the screen-size class out of the current resource configuration's screenLayout; small,
 * normal and undefined sizes return false.
 */
package com.zalrebex.project.screens.register

import android.content.Context
import android.content.res.Configuration

/** Large and extra-large screens count as tablets. */
fun Context.isTablet(): Boolean {
    val size = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
    return size == Configuration.SCREENLAYOUT_SIZE_LARGE || size == Configuration.SCREENLAYOUT_SIZE_XLARGE
}
