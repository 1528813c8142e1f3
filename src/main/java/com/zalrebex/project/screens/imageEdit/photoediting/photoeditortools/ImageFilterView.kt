/*
 * Shows a bitmap under a colour filter and can render the same filter into a new bitmap.
 * setSourceBitmap must come before saveBitmap, which otherwise throws. The matrix set by either
 * setFilterEffect is used both on screen and when saving.
 */
package com.zalrebex.project.screens.imageEdit.photoediting.photoeditortools

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import androidx.appcompat.widget.AppCompatImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The image with a filter laid over it, shown above the editor's image while a filter is chosen. */
class ImageFilterView(context: Context) : AppCompatImageView(context) {
    private var sourceBitmap: Bitmap? = null
    private var matrix: ColorMatrix? = null

    fun setSourceBitmap(bitmap: Bitmap?) {
        sourceBitmap = bitmap
        setImageBitmap(bitmap)
    }

    fun setFilterEffect(filter: PhotoFilter) = setMatrix(filter.matrix)

    fun setFilterEffect(effect: CustomEffect?) = setMatrix(effect?.matrix)

    /**
     * A null matrix, as from PhotoFilter.NONE or a null effect, clears the filter.
     */
    private fun setMatrix(matrix: ColorMatrix?) {
        this.matrix = matrix
        colorFilter = matrix?.let { ColorMatrixColorFilter(it) }
    }

    /** The source image with the filter baked in. */
    suspend fun saveBitmap(): Bitmap = withContext(Dispatchers.Default) {
        val source = sourceBitmap ?: throw IllegalStateException("no image")
        // Drawn on the Default dispatcher into a new ARGB_8888 bitmap of the source's size; the
        // source itself is not drawn on.
        val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply { colorFilter = matrix?.let { ColorMatrixColorFilter(it) } }
        Canvas(result).drawBitmap(source, 0f, 0f, paint)
        result
    }
}
