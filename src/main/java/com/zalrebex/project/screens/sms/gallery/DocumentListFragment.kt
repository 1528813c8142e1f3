package com.zalrebex.project.screens.sms.gallery

import android.provider.MediaStore

/** The documents of the device (files of an application type: PDF, office files, archives...). */
class DocumentListFragment : FileListFragment() {
    override fun loadFiles() = MediaStoreReader.files(MediaStore.Files.getContentUri("external"), "application/")
}
