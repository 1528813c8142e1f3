package com.zalrebex.project.screens.sms.gallery

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File

/** A list of the device's files of one kind; a tap answers the chosen file to the screen that opened the gallery. */
abstract class FileListFragment : GalleryPageFragment() {
    private var files: List<Pair<String, String>> = emptyList()

    override val columns = 1

    /** The paths and names of the files to list. */
    protected abstract fun loadFiles(): List<Pair<String, String>>

    override fun loadRows(): List<Row> {
        files = loadFiles()
        return files.map { Row(it.second, null) }
    }

    override fun onRowClick(position: Int) {
        val path = files.getOrNull(position)?.first ?: return
        val activity = activity ?: return
        activity.setResult(Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(path))))
        activity.finish()
    }
}
