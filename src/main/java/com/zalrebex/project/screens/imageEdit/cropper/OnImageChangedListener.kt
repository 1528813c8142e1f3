package com.zalrebex.project.screens.imageEdit.cropper

import android.graphics.Bitmap

/** Told when the crop view gets a new image. */
interface OnImageChangedListener {
    fun onBitmapLoaded(bitmapOut: Bitmap?)
}
