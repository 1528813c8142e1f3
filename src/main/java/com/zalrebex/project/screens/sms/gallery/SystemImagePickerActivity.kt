package com.zalrebex.project.screens.sms.gallery

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import java.io.File
import java.io.IOException

/**
 * Stands in for the app's gallery screen (ZangiFileGalleryActivity) while that is not in the build: opens the
 * system's picture chooser, copies the chosen picture to a file of the app and answers its path in the extra
 * [PHOTO_URI], the answer the gallery screen gives.
 */
class SystemImagePickerActivity : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val chooser = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
            try {
                startActivityForResult(chooser, CHOOSE_PICTURE)
            } catch (e: android.content.ActivityNotFoundException) {
                Log.e(TAG, "no picture chooser: " + e.message)
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != CHOOSE_PICTURE || resultCode != Activity.RESULT_OK || uri == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        MainApplication.requestServiceExecutor.execute {
            val path = copyToFile(uri)
            mainThread {
                if (path == null) {
                    setResult(Activity.RESULT_CANCELED)
                } else {
                    setResult(Activity.RESULT_OK, Intent().putExtra(PHOTO_URI, path))
                }
                finish()
            }
        }
    }

    private fun copyToFile(uri: Uri): String? {
        val dir = File(PathManager.TEMP_DIR)
        if (!dir.isDirectory && !dir.mkdirs()) return null
        val file = File(dir, "picked_" + System.currentTimeMillis())
        return try {
            val input = contentResolver.openInputStream(uri) ?: return null
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            file.path
        } catch (e: IOException) {
            Log.e(TAG, "can't copy the chosen picture: " + e.message)
            null
        } catch (e: SecurityException) {
            Log.e(TAG, "can't read the chosen picture: " + e.message)
            null
        }
    }

    companion object {
        private const val TAG = "SystemImagePicker"
        private const val CHOOSE_PICTURE = 1

        /** Extra of the answer: the path of the chosen picture's copy. */
        const val PHOTO_URI = "com.vrmessaging.vrapp.PHOTO_URI"

        /** Extra: what the picture is for (a DestinationType). */
        const val DESTINATION_TYPE = "com.vrmessaging.vrapp.DESTINATION_TYPE"
    }
}
