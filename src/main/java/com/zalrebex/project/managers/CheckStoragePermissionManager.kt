package com.zalrebex.project.managers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** What the app may read of the device's pictures and videos, and whether the sheet to change it is open. */
object CheckStoragePermissionManager {

    enum class StorageAccess {
        /** Every picture and video. */
        Full,

        /** Only the pictures and videos the user picked (Android 14 and later). */
        Partial,
        Denied
    }

    /** Set by StoragePermissionBottomSheet while it is shown. */
    var storagePermissionBottomSheetShown = false

    fun getStorageAccess(context: Context): StorageAccess {
        fun granted(permission: String) = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        return when {
            Build.VERSION.SDK_INT >= 33 && granted(Manifest.permission.READ_MEDIA_IMAGES) -> StorageAccess.Full
            Build.VERSION.SDK_INT >= 34 && granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) -> StorageAccess.Partial
            Build.VERSION.SDK_INT < 33 && granted(Manifest.permission.READ_EXTERNAL_STORAGE) -> StorageAccess.Full
            else -> StorageAccess.Denied
        }
    }

    fun isStoragePermissionBottomSheetShow(): Boolean = storagePermissionBottomSheetShown
}
