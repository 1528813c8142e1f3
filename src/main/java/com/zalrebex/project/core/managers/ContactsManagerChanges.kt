package com.zalrebex.project.core.managers

import android.database.ContentObserver
import com.zalrebex.project.MainApplication

/** Watches the phone's contacts for changes while a user is signed in. */
object ContactsManagerChanges {
    private var observer: ContentObserver? = null

    fun stop() {
        observer?.let { MainApplication.mainContext.contentResolver.unregisterContentObserver(it) }
        observer = null
    }
}
