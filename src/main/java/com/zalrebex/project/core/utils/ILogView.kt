package com.zalrebex.project.core.utils

/** A view that shows how far a log upload has come ("25%"; "" when done). */
interface ILogView {
    fun setProgress(progress: String)
}
