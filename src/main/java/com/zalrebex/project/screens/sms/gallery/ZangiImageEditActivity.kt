package com.zalrebex.project.screens.sms.gallery

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zalrebex.project.R
import com.zalrebex.project.screens.imageEdit.photoediting.photoeditortools.PhotoEditorView
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import java.io.File
import java.io.FileOutputStream

/** The image editor the gallery opens: the image on the editor's canvas, drawing on it, cropping it; Done returns the edited image's file. */
class ZangiImageEditActivity : AppModeNotifierActivity() {
    lateinit var photoEditorView: PhotoEditorView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        photoEditorView = PhotoEditorView(this).apply { id = R.id.image_edit_canvas }
        val bitmap = intent.getStringExtra(IMAGE_PATH)?.let { BitmapFactory.decodeFile(it) }
        if (bitmap == null) {
            finish()
            return
        }
        photoEditorView.source.setImageBitmap(bitmap)
        val draw = Button(this).apply { id = R.id.image_edit_draw; setText(R.string.image_edit_draw) }
        val crop = Button(this).apply { id = R.id.image_edit_crop; setText(R.string.image_edit_crop) }
        val done = Button(this).apply { id = R.id.image_edit_done; setText(R.string.image_edit_done) }
        draw.setOnClickListener { photoEditorView.drawingView.visibility = if (photoEditorView.drawingView.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        crop.setOnClickListener { photoEditorView.source.isCropShown = !photoEditorView.source.isCropShown }
        done.setOnClickListener { done() }
        val buttons = LinearLayout(this).apply { gravity = Gravity.CENTER }
        listOf(draw, crop, done).forEach { buttons.addView(it) }
        val root = FrameLayout(this)
        root.addView(photoEditorView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(buttons, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        setContentView(root)
    }

    /** The image as edited: cut to the crop window when it is shown, with the strokes drawn on it, at the image's own size. */
    fun editedBitmap(): Bitmap {
        val source = photoEditorView.source
        val original = photoEditorView.getBitmap()!!
        val crop = (if (source.isCropShown) source.cropRect else null) ?: Rect(0, 0, original.width, original.height)
        val edited = Bitmap.createBitmap(original, crop.left, crop.top, crop.width(), crop.height()).copy(Bitmap.Config.ARGB_8888, true)
        if (photoEditorView.drawingView.hasStrokes) {
            val toImage = Matrix()
            source.imageView.imageMatrix.invert(toImage)
            toImage.postTranslate(-crop.left.toFloat(), -crop.top.toFloat())
            photoEditorView.drawingView.drawOn(Canvas(edited), toImage)
        }
        return edited
    }

    private fun done() {
        val file = File(cacheDir, "edited_" + System.currentTimeMillis() + ".jpg")
        FileOutputStream(file).use { editedBitmap().compress(Bitmap.CompressFormat.JPEG, 90, it) }
        setResult(Activity.RESULT_OK, Intent().putExtra(EDITED_IMAGE_PATH, file.absolutePath))
        finish()
    }

    companion object {
        /** The file of the image to edit. */
        const val IMAGE_PATH = "com.vrmessaging.vrapp.IMAGE_PATH"

        /** The file of the edited image, in the result. */
        const val EDITED_IMAGE_PATH = "com.vrmessaging.vrapp.EDITED_IMAGE_PATH"
    }
}
