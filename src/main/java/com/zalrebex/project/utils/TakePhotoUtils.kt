/*
 * Launches the system camera so that it writes its picture to a ".png" file in a folder the caller
 * chooses, and stores that file's absolute path in the shared companion field mCurrentPhotoPath.
 * openCamera forwards to dispatchTakePictureIntent, which checks the folders, builds the output
 * Uri and starts the camera through a weakly held Activity, so this helper does not keep the
 * Activity alive. The path is set before the launch and is cleared only when
 * startActivityForResult throws.
 */
package com.zalrebex.project.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.ZangiFileUtils
import java.io.File
import java.lang.ref.WeakReference

class TakePhotoUtils {
    var activity: WeakReference<Activity>? = null

    constructor(activity: WeakReference<Activity>?) {
        this.activity = activity
    }

    private fun dispatchTakePictureIntent(requestCode: Int, dirPath: String, fileName: String) {
        // If the folder check fails, this returns without launching anything, and
        // mCurrentPhotoPath keeps its previous value.
        if (!ZangiFileUtils.checkFoldersExisting()) {
            return
        }
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val destination = File(dirPath)
        if (!destination.exists()) {
            destination.mkdirs()
        }
        val file = File(destination.path + "/" + fileName + ".png")
        // This is set before the launch, so it stays set even when the weak reference is empty and
        // no camera starts.
        mCurrentPhotoPath = file.absolutePath
        val path: Uri
        if (Build.VERSION.SDK_INT <= 23) {
            path = Uri.fromFile(file)
        } else {
            val auth = MainApplication.sharedInstance.applicationId + ".provider"
            path = FileProvider.getUriForFile(MainApplication.mainContext, auth, file)
        }
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, path)
        takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L)
        takePictureIntent.putExtra("return-data", true)
        try {
            val deprecatedActivity = activity
            if (deprecatedActivity != null) {
                val act = deprecatedActivity.get()
                if (act != null) {
                    act.startActivityForResult(takePictureIntent, requestCode)
                }
            }
        } catch (e: Exception) {
            // Cleared so that a failed launch does not leave a path to a file that will not be
            // written.
            mCurrentPhotoPath = null
            e.printStackTrace()
        }

    }

    fun openCamera(requestCode: Int, path: String, name: String) {
        dispatchTakePictureIntent(requestCode, path, name)
    }

    companion object {
        var mCurrentPhotoPath: String? = null
            set

        /**
         * Creates TEMP_DIR when it is missing and returns the "cropped" file inside it. The file
         * itself is not created.
         */
        private val croppedFile: File
            get() {
                val tempDirectory = File(PathManager.TEMP_DIR)
                if (!tempDirectory.exists()) {
                    tempDirectory.mkdirs()
                }
                return File(tempDirectory.path + "/cropped")
            }
    }
}
