package com.zalrebex.project.core.ZFramework

import com.zalrebex.project.core.utils.Log
import java.io.File

/** File operations by path. */
object ZFileManager {
    private const val TAG = "ZFileManager"

    /** Copies the file at [src] to [dst], making the folders and replacing a file there; false when it fails. */
    fun copyFile(src: String, dst: String): Boolean {
        return try {
            val target = File(dst)
            target.parentFile?.mkdirs()
            File(src).copyTo(target, overwrite = true)
            true
        } catch (e: Exception) {
            Log.e(TAG, "copy $src to $dst failed: ${e.message}")
            false
        }
    }

    /** Deletes the file (or folder with its content) at [path]; false when something is left. */
    fun removeFile(path: String): Boolean {
        val file = File(path)
        return !file.exists() || file.deleteRecursively()
    }
}
