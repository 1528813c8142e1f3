/*
 * Sizes and places the small local-video preview on the call screen. The screen size comes from
 * the display's real metrics through a weak reference to the UI. updateSmallVideoFrame picks a
 * source shape in this order: the layout's current size, then the camera preview size, then the
 * screen. It fits that shape into a box, which is a quarter of the screen when both previews
 * exist. It then applies the result as FrameLayout params with left and top margins, at half size
 * in picture-in-picture mode.
 */
package com.zalrebex.project.screens.phone

import android.app.Activity
import android.util.DisplayMetrics
import android.widget.FrameLayout
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.signal.CallViewManager
import java.lang.ref.WeakReference

class ScreenVideoCallFrame(ui: ScreenVideoCallUI) {
    /**
     * The weak reference lets the UI be collected; once it is gone, sizes read 0 and the UI calls
     * do nothing.
     */
    private var ui: WeakReference<ScreenVideoCallUI>? = WeakReference<ScreenVideoCallUI>(ui)

    /**
     * Real metrics include the system bars; the result is 0 when the UI is gone or its context is
     * not an Activity.
     */
    val height: Int
        get() {
            val ui = ui?.get()
            val context = ui?.getContext()
            if (context is Activity) {
                val display = context.getWindowManager().getDefaultDisplay()
                val metrics = DisplayMetrics()
                display.getRealMetrics(metrics)
                return metrics.heightPixels
            }
            return 0
        }

    val width: Int
        get() {
            val ui = ui?.get()
            val context = ui?.getContext()
            if (context is Activity) {
                val display = context.getWindowManager().getDefaultDisplay()
                val metrics = DisplayMetrics()
                display.getRealMetrics(metrics)
                return metrics.widthPixels
            }
            return 0
        }

    fun updateSmallVideoFrame() {
        val avSession = AVSession.currentAvSession ?: return
        // With local video off, only the corner radius changes and the layout keeps its size.
        if (!avSession.isLocalVideoOn) {
            ui?.get()?.smallVideoLayoutSetCornerRadius(false)
            return
        }
        var screenWidth = this.width
        var screenHeight = this.height
        var x = ui?.get()?.smallVideoLayout?.left ?: 0
        var y = ui?.get()?.smallVideoLayout?.top ?: 0
        if (ui?.get()?.remoteVideoPreview != null && ui?.get()?.localVideoPreview != null) {
            // Fits the preview into a quarter-size box: a 1080x2400 screen gives 270x600.
            screenWidth /= 4
            screenHeight /= 4
        } else if (ui?.get()?.remoteVideoPreview == null) {
            // Without a remote preview, the origin is used, which the check below turns into the
            // border margin.
            x = 0
            y = 0
        }

        var divWidth = ui?.get()?.smallVideoLayout?.width ?: 0
        var divHeight = ui?.get()?.smallVideoLayout?.height ?: 0
        if (divWidth == 0 || divHeight == 0) {
            divWidth = avSession.cameraPreviewWidth
            divHeight = avSession.cameraPreviewHeight
        }

        if (divWidth == 0 || divHeight == 0) {
            divWidth = screenWidth
            divHeight = screenHeight
        }

        // Use portrait proportions for the preview when the screen is portrait
        if (divWidth > divHeight && screenWidth < screenHeight) {
            val temp = divWidth
            divWidth = divHeight
            divHeight = temp
        }

        val simpleScale = 1f * screenWidth
        val scaleW = simpleScale / divWidth
        val scaleH = (1f * screenHeight) / divHeight
        // Worked example: a 640x480 camera shape swapped to 480x640 in a 270x600 box gives scaleW
        // 0.5625 and scaleH 0.9375, so the scale is 0.5625 and the result is 270x360.
        val scale = minOf(scaleW, scaleH)

        val width = (divWidth * scale).toInt()
        val height = (divHeight * scale).toInt()
        // && binds tighter than ||, so the margin is used at the origin or in any
        // picture-in-picture case.
        if (x == 0 && y == 0 || CallViewManager.inPipMode) {
            x = ScreenVideoCall.marginOfBorders.toInt()
            y = ScreenVideoCall.marginOfBorders.toInt()
        }
        val scaleParams = FrameLayout.LayoutParams(if (!CallViewManager.inPipMode) width else width / 2, if (!CallViewManager.inPipMode) height else height / 2)
        scaleParams.setMargins(x, y, 0, 0)
        ui?.get()?.smallVideoLayout?.setLayoutParams(scaleParams)
        ui?.get()?.smallVideoLayout?.invalidate()
    }
}
