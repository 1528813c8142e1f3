/*
 * Shows a stored profile picture full screen. For the user's own picture, it also acts as a picker
 * that returns a choice to its caller. The options menu starts the camera or the gallery.
 * onActivityResult turns their answers into this activity's own RESULT_OK result through answer,
 * which also finishes the screen. The camera writes to a file chosen before launch, so photoPath
 * is saved with the instance state to survive recreation while the camera is in front.
 */
package com.zalrebex.project.screens

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.FileProvider
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import com.zalrebex.project.screens.sms.gallery.ZangiFileGalleryActivity
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType
import res.DrawableResources
import res.ResourceStrings
import java.io.File

/**
 * A user's profile picture over the whole screen (extra PROFILE_IMAGE_KEY: the user's number). For the user's own
 * picture (extra "profile_image") the menu offers a new photo, a chosen picture or deleting it; the answer carries the
 * new picture's path in "take_photo" (camera) or PHOTO_URI (chosen), or "delete" = "delete".
 */
class ProfileImageActivity : AppModeNotifierActivity() {

    /**
     * When the number is null, the default avatar icon is shown.
     */
    private var number: String? = null
    /**
     * The extra only has to be present; its value is ignored.
     */
    private var isOwnPicture = false
    private var photoPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        number = intent.getStringExtra(PROFILE_IMAGE_KEY)
        isOwnPicture = intent.getStringExtra("profile_image") != null
        // Restores the camera target, so a TAKE_PHOTO result after recreation can still find its
        // file.
        photoPath = savedInstanceState?.getString(PHOTO_PATH)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(ResourceStrings.your_profile)

        val image = ImageView(this)
        image.transitionName = getString(ResourceStrings.profile_image_transition_name)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        val profiles = ZangiProfileServiceImpl.getInstance()
        // Tries the avatar image path first, rotated by its EXIF orientation. If that file does
        // not decode, it falls back to the other avatar path without rotation. When neither
        // decodes, the default icon is used.
        val bitmap = number?.let { n ->
            val full = profiles.getProfileAvatarImageDir(n)
            BitmapFactory.decodeFile(full)?.let { ZangiFileUtils.rotateBitmap(it, ZangiFileUtils.getExifOrientation(full)) }
                ?: BitmapFactory.decodeFile(profiles.getProfileAvatarDir(n))
        }
        if (bitmap != null) image.setImageBitmap(bitmap) else image.setImageResource(DrawableResources.ic_default_contact_avatar)
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        root.addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(PHOTO_PATH, photoPath)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (isOwnPicture) {
            menu.add(Menu.NONE, TAKE_PHOTO, Menu.NONE, ResourceStrings.take_photo)
            menu.add(Menu.NONE, CHOOSE_PHOTO, Menu.NONE, ResourceStrings.choose_photo)
            menu.add(Menu.NONE, DELETE_PHOTO, Menu.NONE, ResourceStrings.delete_photo)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> supportFinishAfterTransition()
            // takePhoto runs either at once, when hasPermission returns true, or later from the
            // callback, when it reports the permission granted.
            TAKE_PHOTO -> if (ZangiPermissionUtils.hasPermission(this, 1011, true) { _, granted -> if (granted) takePhoto() }) takePhoto()
            CHOOSE_PHOTO -> startActivityForResult(Intent(this, ZangiFileGalleryActivity::class.java).putExtra(ZangiFileGalleryActivity.DESTINATION_ENUM_KEY, DestinationType.SELECT_IMAGE_FOR_PROFILE), CHOOSE_PHOTO)
            DELETE_PHOTO -> answer(Intent().putExtra("delete", "delete"))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun takePhoto() {
        // If the folder is missing and cannot be created, no camera is started and nothing is
        // reported.
        val dir = File(ZangiProfileServiceImpl.getInstance().getProfileTempDir())
        if (!dir.isDirectory && !dir.mkdirs()) return
        // The file name is fixed, so each new photo replaces the previous one in the temporary
        // folder.
        val photo = File(dir, "avatar.png")
        photoPath = photo.path
        // API 23 and below take a file Uri. Newer systems get a content Uri from the FileProvider,
        // because exposing file Uris to other apps throws from API 24.
        val uri: Uri = if (Build.VERSION.SDK_INT <= 23) {
            Uri.fromFile(photo)
        } else {
            FileProvider.getUriForFile(this, MainApplication.sharedInstance.applicationId + ".provider", photo)
        }
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // Lets the camera app write the picture into the given Uri.
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // When no app handles the capture intent, the failure is only logged and the screen stays
        // as it is.
        if (camera.resolveActivity(packageManager) != null) {
            startActivityForResult(camera, TAKE_PHOTO)
        } else {
            Log.e(TAG, "no camera app")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled camera or gallery leaves this screen open and sends no answer.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // Answers only if the file now exists at the remembered path.
            TAKE_PHOTO -> photoPath?.takeIf { File(it).exists() }?.let { answer(Intent().putExtra("take_photo", it)) }
            CHOOSE_PHOTO -> data?.getStringExtra(PHOTO_URI)?.let { answer(Intent().putExtra(PHOTO_URI, it)) }
        }
    }

    /**
     * Sets the result before finishing, so the caller receives it.
     */
    private fun answer(result: Intent) {
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    companion object {
        private const val TAG = "ProfileImageActivity"
        private const val PHOTO_PATH = "photo_path"
        /**
         * These values serve as both menu item ids and request codes, which lets onActivityResult
         * match each answer to its menu action.
         */
        private const val TAKE_PHOTO = 1
        private const val CHOOSE_PHOTO = 2
        private const val DELETE_PHOTO = 3

        /** Extra of the gallery's answer: the path of the chosen picture. */
        private const val PHOTO_URI = "com.vrmessaging.vrapp.PHOTO_URI"

        /** Extra: the number of the user whose picture is shown. */
        const val PROFILE_IMAGE_KEY = "com.vrmessaging.vrapp.PROFILE_IMAGE_KEY"
    }
}
