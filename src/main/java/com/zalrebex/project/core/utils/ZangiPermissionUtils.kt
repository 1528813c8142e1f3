package com.zalrebex.project.core.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** The runtime permissions the app asks for, by the request code of the feature that needs them. */
object ZangiPermissionUtils {

    fun interface PermissionCallback {
        fun onResult(permissions: List<String>, hasPermission: Boolean)
    }

    private val pending = mutableMapOf<Int, PermissionCallback>()

    /** The code of the microphone alone (voice messages). */
    const val MICROPHONE = 1003

    private fun permissionsFor(code: Int): List<String> = when (code) {
        1001 -> listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        MICROPHONE -> listOf(Manifest.permission.RECORD_AUDIO)
        1006 -> listOf(Manifest.permission.READ_CONTACTS)
        1011 -> listOf(Manifest.permission.CAMERA)
        1007 -> if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.READ_MEDIA_IMAGES) else listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        1017 -> if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
        else -> emptyList()
    }

    /**
     * True when every permission of [code] is granted (false without an activity); [callback] is then not called. Otherwise,
     * with [request], the system asks the user and [callback] gets the answer through [onRequestPermissionsResult].
     */
    @JvmStatic
    fun hasPermission(context: Context?, code: Int, request: Boolean, callback: PermissionCallback?): Boolean {
        val activity = context as? Activity ?: return false
        val missing = permissionsFor(code).filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            return true
        }
        if (request) {
            callback?.let { pending[code] = it }
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), code)
        }
        return false
    }

    fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray) {
        pending.remove(code)?.onResult(permissions.toList(), results.isNotEmpty() && results.all { it == PackageManager.PERMISSION_GRANTED })
    }
}
