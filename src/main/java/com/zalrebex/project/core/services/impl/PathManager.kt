package com.zalrebex.project.core.services.impl

import com.zalrebex.project.MainApplication
import java.io.File

/** Where the app keeps its files: the app folder in the app's private storage, and its temporary folder. */
object PathManager {

    /** The app's own folder for files it keeps (received files, profile pictures). */
    val ZANGI_DIR: String
        get() = File(MainApplication.mainContext.filesDir, "zangi").path

    /** Files kept only while an action runs (picked or cropped pictures). */
    val TEMP_DIR: String
        get() = "$ZANGI_DIR/temp"

    /** The folder of the pictures kept for the lists (contacts' avatars), with a separator at its end. */
    val PROFILE_IMAGE_DIR: String
        get() = "$ZANGI_DIR/profile/"
}
