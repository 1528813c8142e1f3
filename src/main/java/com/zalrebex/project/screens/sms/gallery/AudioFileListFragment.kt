package com.zalrebex.project.screens.sms.gallery

import android.provider.MediaStore

/** The music and other audio files of the device. */
class AudioFileListFragment : FileListFragment() {
    override fun loadFiles() = MediaStoreReader.files(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null)
}
