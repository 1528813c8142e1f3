package com.zalrebex.project.core.model.sms

/** Name and extension of a message's file, stored as JSON in the message's msgInfo. */
class ZangiFileInfo {
    var fileName: String = ""
    var fileType: String = ""
    /** The file's size in bytes. */
    var fileSize: Int = 0
}
