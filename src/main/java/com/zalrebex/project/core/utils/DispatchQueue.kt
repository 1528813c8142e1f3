package com.zalrebex.project.core.utils

import java.util.concurrent.Executors

/** One background thread named [name] that runs the posted jobs in turn. */
class DispatchQueue(name: String) {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }

    fun postRunnable(runnable: Runnable) {
        executor.execute(runnable)
    }
}
