package com.zalrebex.project.core.services.impl

import com.zalrebex.project.MainApplication
import java.io.File

/** Where the app keeps its files: the app folder in the app's private storage, and its temporary folder. */
object PathManager {

    /** The app's own folder for files it keeps (received files, profile pictures). */
    val ZANGI_DIR: String
        get() = File(MainApplication.mainContext.filesDir, "zangi").path

    /** Files kept only while an action runs (picked or cropped pictures, thumbnails); ends with "/". */
    val TEMP_DIR: String
        get() = "$ZANGI_DIR/temp/"

    /** Files received or shared into the app; ends with "/". */
    val INCOMING_DIR: String
        get() = "$ZANGI_DIR/incoming/"

    /** The GIFs fetched from the GIF search, as <id>.gif; ends with "/". */
    val ANIMATIONS_DIR: String
        get() = "$ZANGI_DIR/animations/"

    /** The avatars the app keeps for contacts and profiles; ends with "/". */
    val PROFILE_IMAGE_DIR: String
        get() = "$ZANGI_DIR/profile/"
}
