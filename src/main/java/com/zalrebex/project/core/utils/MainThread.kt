package com.zalrebex.project.core.utils

import android.os.Looper
import com.zalrebex.project.MainApplication

/** Runs [block] on the main thread: now when already there, else posted. */
fun mainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else MainApplication.mainHandler.post(block)
}

/** Runs [block] on a background thread of the app's request executor. */
fun onGlobalThread(block: () -> Unit) {
    MainApplication.requestServiceExecutor.execute(block)
}

/** Runs [block] on a background thread of the app's request executor. */
fun asyncThread(block: () -> Unit) {
    MainApplication.requestServiceExecutor.execute(block)
}
