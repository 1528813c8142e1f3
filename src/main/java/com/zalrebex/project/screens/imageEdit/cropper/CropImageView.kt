package com.zalrebex.project.screens.imageEdit.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.widget.FrameLayout
import android.widget.ImageView

/** The editor's image with its crop window (the cropper library's view); the image it was last given stays whole as [originalBitmap]. */
class CropImageView(context: Context) : FrameLayout(context) {
    private val cropper = com.canhub.cropper.CropImageView(context, null)
    val imageView: ImageView
    var originalBitmap: Bitmap? = null
        private set
    private var listener: OnImageChangedListener? = null

    init {
        cropper.isShowCropOverlay = false
        cropper.isShowProgressBar = false
        addView(cropper, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        imageView = cropper.findViewById(resourceids.IdRes.ImageView_image)
    }

    fun setOnImageChangedListener(listener: OnImageChangedListener?) {
        this.listener = listener
    }

    fun setImageBitmap(bitmap: Bitmap) {
        originalBitmap = bitmap
        cropper.setImageBitmap(bitmap)
        listener?.onBitmapLoaded(bitmap)
    }

    /** Shows [bitmap] in place of the image (a step not yet kept): the original stays. */
    fun setImageBitmapNotComlete(bitmap: Bitmap) {
        cropper.setImageBitmap(bitmap)
    }

    /** Whether the crop window is shown. */
    var isCropShown: Boolean
        get() = cropper.isShowCropOverlay
        set(show) {
            cropper.isShowCropOverlay = show
        }

    /** The crop window on the image, in the image's pixels. */
    var cropRect: Rect?
        get() = cropper.cropRect
        set(rect) {
            cropper.cropRect = rect
        }
}
