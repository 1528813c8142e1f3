package com.zalrebex.project.core.fileWorker

/** The file a transfer sends: its local path, name and type (extension). */
class FileTransferModelParametrs {
    var fileUrl: String? = null
    var fileName: String? = null
    var fileType: String? = null
}
