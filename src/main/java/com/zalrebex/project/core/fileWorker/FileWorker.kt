package com.zalrebex.project.core.fileWorker

/** One upload of a message's file ([id] is the message's id), in [count] parts, with its [option]s. */
class FileWorker(private val id: String, var count: Int = 1) {

    /** How the file is prepared before it goes out. */
    class Option {
        /** Whether a picture or video is made smaller first. */
        var compress = true
        val isCompress: Boolean
            get() = compress
    }

    private val option = Option()

    fun getOption(): Option = option

    fun getId(): String = id
}
