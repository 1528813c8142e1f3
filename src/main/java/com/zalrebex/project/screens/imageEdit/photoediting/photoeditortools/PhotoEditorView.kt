/*
 * Stacks three views in one RelativeLayout: an image cropping view at the bottom, a filter view
 * above it and a drawing view on top, with the two upper views hidden at first. The upper views
 * are placed by alignment rules that point at the fixed id of the source view. When the source
 * view reports a loaded bitmap, the filter is reset to none and that bitmap becomes the filter's
 * input. Choosing a filter makes the filter view visible, and the save methods read a filtered
 * bitmap from it only while it is visible; otherwise they use the source's original bitmap. Two
 * helpers insert a bitmap into the media store and return its content uri.
 */
package com.zalrebex.project.screens.imageEdit.photoediting.photoeditortools

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ColorMatrixColorFilter
import android.net.Uri
import android.provider.MediaStore
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.screens.imageEdit.cropper.CropImageView
import com.zalrebex.project.screens.imageEdit.cropper.OnImageChangedListener
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * With JvmOverloads, the view can be built from code or inflated from layout XML with one, two or
 * three arguments.
 */
class PhotoEditorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * When true, the source view's width wraps its content instead of matching the parent; it is
     * read only by setupImageSource.
     */
    private var clipSourceImage: Boolean = false
    private var mImgSource: CropImageView
    internal val drawingView: DrawingView
    var mImageFilterView: ImageFilterView

    init {
        mImgSource = CropImageView(context)
        val imgSrcParams = setupImageSource()

        mImageFilterView = ImageFilterView(context)
        val filterViewParams = setupFilterView()

        // Views are added in this order, so the filter view is drawn above the source and the
        // drawing view above both.
        addView(mImgSource, imgSrcParams)
        // The drawing view must exist before setupDrawingView runs, because that method sets the
        // view's visibility and id.
        drawingView = DrawingView(context)

        val shapeDrawingParams: RelativeLayout.LayoutParams = setupDrawingView()
        addView(mImageFilterView, filterViewParams)
        addView(drawingView, shapeDrawingParams)

        mImgSource.setOnImageChangedListener(object : OnImageChangedListener {
            override fun onBitmapLoaded(bitmapOut: Bitmap?) {
                mImageFilterView.setFilterEffect(PhotoFilter.NONE)
                mImageFilterView.setSourceBitmap(bitmapOut)
                Log.d(TAG, "onBitmapLoaded() called with: sourceBitmap = [" + bitmapOut + "]")
            }
        })
    }


    companion object {
        private const val TAG = "PhotoEditorView"
        /**
         * These ids are what the ALIGN rules refer to, so the source view must keep imgSrcId for
         * the overlays to line up.
         */
        private const val imgSrcId: Int = 1
        private const val shapeSrcId: Int = 2
        private const val glFilterId: Int = 3
    }

    private fun setupDrawingView(): RelativeLayout.LayoutParams {
        drawingView.visibility = GONE
        drawingView.id = shapeSrcId

        val params = RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        // A value of -1 is RelativeLayout.TRUE, which is what verb rules such as CENTER_IN_PARENT
        // expect.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1)
        // Aligning top, bottom, right and start to the source makes the drawing view cover the
        // same box as the image.
        params.addRule(RelativeLayout.ALIGN_TOP, imgSrcId)
        params.addRule(RelativeLayout.ALIGN_BOTTOM, imgSrcId)
        params.addRule(RelativeLayout.ALIGN_RIGHT, imgSrcId)
        params.addRule(RelativeLayout.ALIGN_START, imgSrcId)
        return params
    }

    private fun setupFilterView(): RelativeLayout.LayoutParams {
        mImageFilterView.visibility = GONE
        mImageFilterView.id = glFilterId
        val params = RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1)
        // Only the vertical edges follow the source; horizontally the view wraps its content and
        // stays centred.
        params.addRule(RelativeLayout.ALIGN_TOP, imgSrcId)
        params.addRule(RelativeLayout.ALIGN_BOTTOM, imgSrcId)
        return params
    }

    @SuppressLint("Recycle")
    private fun setupImageSource(): RelativeLayout.LayoutParams {

        mImgSource.id = imgSrcId;
        val mParamImgSrcFWidth = if (clipSourceImage) LayoutParams.WRAP_CONTENT else LayoutParams.MATCH_PARENT
        val params = RelativeLayout.LayoutParams(mParamImgSrcFWidth, LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1)
        return params
    }

    /**
     * This sets a color filter only on the source's inner image view, so the drawn result changes
     * but the bitmap it holds is not altered.
     */
    fun changeColorFilter(colorFilter: ColorMatrixColorFilter?) {
        source.imageView.colorFilter = colorFilter
    }

    fun clearColorFilter() {
        source.imageView.clearColorFilter()
    }

    internal fun getBitmap() = mImgSource.originalBitmap

    /**
     * Returns null if insertImage yields no uri string or if an IOException is thrown.
     */
    fun getCurrentBitmapUri(context: Context): Uri? {
        try {
            val bytes = ByteArrayOutputStream()
            mImgSource.originalBitmap?.compress(
                Bitmap.CompressFormat.JPEG,
                100,
                bytes
            )

            return MediaStore.Images.Media.insertImage(
                context.contentResolver,
                mImgSource.originalBitmap,
                "Title",
                null
            )?.let { Uri.parse(it) }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    fun getCurrentBitmapUri(bitmap: Bitmap, context: Context): Uri? {
        try {
            val bytes = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            return MediaStore.Images.Media.insertImage(
                context.contentResolver,
                bitmap,
                "Title",
                null
            )?.let { Uri.parse(it) }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }

    }

    val source: CropImageView
        get() {
            return mImgSource
        }

    internal fun hideFil() {
        mImageFilterView.visibility = View.GONE
    }

    fun hideFilterView() {
        mImageFilterView.visibility = View.GONE
    }

    fun isShowFilterView(): Boolean {
        return mImageFilterView.visibility == View.VISIBLE
    }

    internal suspend fun saveFilter() {
        // Filtering is finished only while a filter is on screen; otherwise nothing is done.
        if (mImageFilterView.visibility != View.VISIBLE) {
            return
        }

        var bitmap: Bitmap? = null
        try {
            bitmap = mImageFilterView.saveBitmap()
        } catch (e: Throwable) {
            // A failure is logged and then ignored, so the filter view stays visible and the
            // source keeps its image.
            Log.i(TAG, "Couldn't save bitmap with filter     $e")
        }

        if (bitmap != null) {
            mImgSource.setImageBitmap(bitmap)
            mImageFilterView.visibility = View.GONE
        }
    }

    /**
     * Unlike saveFilter, this leaves the source and the filter view's visibility unchanged and
     * rethrows any failure. The non-null assertion throws if the filter is hidden and the source
     * has no original bitmap.
     */
    internal suspend fun saveFilter1(): Bitmap {
        if (mImageFilterView.visibility != View.VISIBLE) {
            return mImgSource.originalBitmap!!
        }
        var bitmap: Bitmap
        try {
            bitmap = mImageFilterView.saveBitmap()
        } catch (e: Throwable) {
            throw RuntimeException("Couldn't save bitmap with filter", e)
        }
        return bitmap
    }

    /**
     * This is like saveFilter1, but on success it commits the bitmap through
     * setImageBitmapNotComlete and hides the filter view. It returns null when the filter is
     * hidden and the source has no bitmap.
     */
    internal suspend fun saveFilterNotComplete(): Bitmap? {
        if (mImageFilterView.visibility != View.VISIBLE) {
            return mImgSource.originalBitmap
        }

        var bitmap: Bitmap
        try {
            bitmap = mImageFilterView.saveBitmap()
        } catch (e: Throwable) {
            throw RuntimeException("Couldn't save bitmap with filter", e)
        }
        mImgSource.setImageBitmapNotComlete(bitmap)
        mImageFilterView.visibility = View.GONE
        return bitmap
    }

    internal fun setClipSourceImage(clip: Boolean) {
        clipSourceImage = clip
        // The layout params are rebuilt and reassigned because the width is only read when
        // setupImageSource runs.
        val imgSrcParams = setupImageSource()
        mImgSource.layoutParams = imgSrcParams
    }

    internal fun setFilterEffect(filterType: PhotoFilter) {
        // The filter view is made visible here, which is the state the save methods check for.
        mImageFilterView.visibility = View.VISIBLE
        mImageFilterView.setFilterEffect(filterType)
    }

    internal fun setFilterEffect(customEffect: CustomEffect?) {
        mImageFilterView.visibility = View.VISIBLE
        mImageFilterView.setFilterEffect(customEffect)
    }

    internal fun setSourceBitmap(sourceBitmap: Bitmap?) {
        // Only the filter's input changes here; the source view keeps its own bitmap.
        mImageFilterView.setSourceBitmap(sourceBitmap)
    }

}
