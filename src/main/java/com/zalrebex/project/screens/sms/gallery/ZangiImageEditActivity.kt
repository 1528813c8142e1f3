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
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.R
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.screens.imageEdit.photoediting.photoeditortools.PhotoEditorView
import com.zalrebex.project.screens.imageEdit.photoediting.photoeditortools.PhotoFilter
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.runBlocking
import java.util.UUID

/**
 * The image editor: the image on the editor's canvas, drawing on it, cropping it, a filter over it. Opened with an image file
 * ([IMAGE_PATH]), Done returns the edited image's file; opened by the gallery for a chat
 * ([ZangiFileGalleryActivity.DESTINATION_NUMBER_KEY]), it edits the first chosen picture and Done sends the chosen
 * pictures and videos to the chat.
 */
class ZangiImageEditActivity : AppModeNotifierActivity() {
    lateinit var photoEditorView: PhotoEditorView

    private val jid: String?
        get() = intent.getStringExtra(ZangiFileGalleryActivity.DESTINATION_NUMBER_KEY)

    private val chosen
        get() = GallerySelectedManager.gallerySelectedArray.filter { it.conversationId == jid && it.path != null }

    private var imagePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        photoEditorView = PhotoEditorView(this).apply { id = R.id.image_edit_canvas }
        imagePath = intent.getStringExtra(IMAGE_PATH) ?: chosen.firstOrNull { it !is VideoEntry }?.path
        val bitmap = imagePath?.let { BitmapFactory.decodeFile(it) }
        if (bitmap == null && jid == null) {
            finish()
            return
        }
        bitmap?.let { photoEditorView.source.setImageBitmap(it) }
        val draw = Button(this).apply { id = R.id.image_edit_draw; setText(R.string.image_edit_draw) }
        val crop = Button(this).apply { id = R.id.image_edit_crop; setText(R.string.image_edit_crop) }
        val filter = Button(this).apply { id = R.id.image_edit_filter; setText(R.string.image_edit_filter) }
        val done = Button(this).apply { id = R.id.image_edit_done; setText(if (jid == null) R.string.image_edit_done else R.string.forward_send) }
        draw.setOnClickListener { photoEditorView.drawingView.visibility = if (photoEditorView.drawingView.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        crop.setOnClickListener { photoEditorView.source.isCropShown = !photoEditorView.source.isCropShown }
        filter.setOnClickListener { chooseFilter() }
        done.setOnClickListener { done(bitmap != null) }
        val buttons = LinearLayout(this).apply { gravity = Gravity.CENTER }
        listOf(draw, crop, filter, done).forEach { buttons.addView(it) }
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

    /** Lays one of the editor's filters over the image (none takes it off). */
    private fun chooseFilter() {
        AlertDialog.Builder(this).setItems(R.array.image_edit_filters) { _, which ->
            val filter = PhotoFilter.values()[which]
            if (filter == PhotoFilter.NONE) photoEditorView.hideFilterView() else photoEditorView.setFilterEffect(filter)
        }.show()
    }

    /** Saves the edited image (in a chat, only when it was filtered, drawn on or cropped), then sends or returns it. */
    private fun done(hasImage: Boolean) {
        val filtered = photoEditorView.isShowFilterView()
        if (filtered) runBlocking { photoEditorView.saveFilter() }
        val changed = filtered || photoEditorView.drawingView.hasStrokes || photoEditorView.source.isCropShown
        val file = if (hasImage && (jid == null || changed)) File(cacheDir, "edited_" + System.currentTimeMillis() + ".jpg") else null
        file?.let { FileOutputStream(it).use { out -> editedBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out) } }
        if (jid != null) {
            send(file?.absolutePath)
        } else {
            setResult(Activity.RESULT_OK, Intent().putExtra(EDITED_IMAGE_PATH, file?.absolutePath))
        }
        finish()
    }

    /** Each chosen file goes to the chat as a picture or video message over the messaging link; the edited picture in place of its original. */
    private fun send(editedPath: String?) {
        val jid = jid ?: return
        val items = chosen
        val messaging = ZangiMessagingService.getInstance()
        for (item in items) {
            val message = ZangiMessage()
            message.msgId = UUID.randomUUID().toString()
            message.chat = jid
            message.to = jid
            message.from = AppUserManager.getUserNumber()
            message.isGroup = intent.getBooleanExtra(ZangiFileGalleryActivity.IS_FOR_GROUP, false)
            message.messageType = if (item is VideoEntry) MessageType.video else MessageType.image
            message.filePath = if (item.path == imagePath && editedPath != null) editedPath else item.path
            message.msg = File(item.path!!).name
            message.time = System.currentTimeMillis()
            message.createThumbnails()
            messaging.storeOutgoingMessage(message, CryptType.DO_NOT_ENCRYPT)
            messaging.addToChat(message)
            messaging.sendMessagePacket(message)
        }
        GallerySelectedManager.gallerySelectedArray.removeAll(items)
    }

    companion object {
        /** The file of the image to edit. */
        const val IMAGE_PATH = "com.vrmessaging.vrapp.IMAGE_PATH"

        /** The file of the edited image, in the result. */
        const val EDITED_IMAGE_PATH = "com.vrmessaging.vrapp.EDITED_IMAGE_PATH"
    }
}
