/*
 * Lists the filters ImageFilterView can apply; each matrix goes into a ColorMatrixColorFilter.
 */
package com.zalrebex.project.screens.imageEdit.photoediting.photoeditortools

import android.graphics.ColorMatrix

/** The editor's filters, each as a colour matrix. */
enum class PhotoFilter(val matrix: ColorMatrix?) {
    /**
     * Null means no filter: ImageFilterView clears its colour filter.
     */
    NONE(null),
    GRAY_SCALE(ColorMatrix().apply { setSaturation(0f) }),
    SEPIA(ColorMatrix(floatArrayOf(0.393f, 0.769f, 0.189f, 0f, 0f, 0.349f, 0.686f, 0.168f, 0f, 0f, 0.272f, 0.534f, 0.131f, 0f, 0f, 0f, 0f, 0f, 1f, 0f))),
    NEGATIVE(ColorMatrix(floatArrayOf(-1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f)))
}
