/*
 * Lets the user send today's log file by email or by upload to a server bucket, picked from a
 * two-item dialog. The email path attaches the log through a file URI up to Android 6.0 and
 * through FileProvider after that. The server path first copies the log to a fixed file in the app
 * directory and uploads that copy through FileTransferModel. It shows percent progress on the
 * ILogView on the main thread, then deletes the copy when the transfer ends, whether it succeeded
 * or failed.
 */
package com.zalrebex.project.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Html
import android.widget.Toast
import androidx.core.content.FileProvider
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.ZFramework.ZFileManager
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.fileWorker.FileTransferModel
import com.zalrebex.project.core.fileWorker.FileTransferModelParametrs
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.ILogView
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.wrapper.ProjectWrapperHolder
import java.io.File

object LogManager {

    /**
     * Read once when the object first loads: a single recipient taken from the URL configuration.
     */
    private val emailsForSend = arrayOf(ProjectWrapperHolder.getUrlByType(UrlConfigType.DEVELOPER_EMAIL.ordinal))

    fun sendLogs(controller: Context, itemView: ILogView) {
        val alertBuilder = AlertDialogUtils.getAlertDialog(controller)
        alertBuilder.setCancelable(true)

        // Labels and indices must stay in step: index 0 uploads, index 1 emails.
        alertBuilder.setItems(arrayOf("send server log", "send email")) { _, which ->
            when (which) {
                0 -> {
                    sendLogToServer(controller, itemView)
                }

                1 -> {
                    sendLogToEmail(controller)
                }
            }
        }

        val dialog = alertBuilder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        AlertDialogUtils.setCurrentDialog(dialog)
    }

    private fun copyLogToNewDestination(context: Context) {
        ZFileManager.copyFile(getLogFileName(), getNewDestinationPath())
    }

    private fun getFileParametrs(): FileTransferModelParametrs {
        val file = FileTransferModelParametrs()
        // Points at the copy, not today's log, so copyLogToNewDestination must run before the
        // transfer starts, as sendLogToServer does.
        file.fileUrl = getNewDestinationPath()
        file.fileName = "logs"
        file.fileType = ".log"

        return file
    }

    private fun getLogFileName(): String {
        return Log.getTodayLogName()
    }

    private fun getLogUrl(context: Context): Uri {

        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            Uri.parse("file://" + getLogFileName())
        } else FileProvider.getUriForFile(context, MainApplication.sharedInstance.applicationId + ".provider", File(getLogFileName()))
    }

    internal fun getNewDestinationPath(): String {
        // One fixed path serves as the target of the copy, the upload source and the file deleted
        // after the upload.
        return PathManager.ZANGI_DIR + "/log_test.log"
    }

    private fun sendLogToEmail(context: Context) {
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "text/html"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailsForSend)
        // Requires a stored user number; !! throws if there is none, before any intent starts.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Logs from " + AppUserManager.getUserNumber()!!)
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("Get my Logs and fix all the bugs please"))
        val uri = getLogUrl(context)
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri)
        context.startActivity(emailIntent);
    }

    private fun sendLogToServer(context: Context, view: ILogView) {
        copyLogToNewDestination(context)

        val fileTransferItem = FileTransferModel()
        fileTransferItem.fileParametrs = getFileParametrs()
        fileTransferItem.bucket = "vrapp-logs"
        // The millisecond time is followed directly by "Logs", with no separator, under a folder
        // named after the user number.
        fileTransferItem.fileRemotePath = "android/" + AppUserManager.getUserNumber()!! + "/" + System.currentTimeMillis() + "Logs"
        fileTransferItem.isConversationTransfer = false
        fileTransferItem.conversationId = AppUserManager.getUserNumber()!!

        fileTransferItem.progressCompletition = { totalBytesSent, totalBytesExpectedToSend ->
            mainThread {
                // For example, 512 bytes sent of 2048 expected shows "25%".
                view.setProgress(((totalBytesSent * 100) / totalBytesExpectedToSend).toString() + "%")
            }
        }

        // Runs on success or failure alike: it clears the progress text, shows a toast and removes
        // the copied file.
        fileTransferItem.completition = { isSuccess, _ ->
            mainThread {
                view.setProgress("")
                if (isSuccess) {
                    Toast.makeText(context, "File upload success", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "File upload failed", Toast.LENGTH_SHORT).show()
                }
                ZFileManager.removeFile(getNewDestinationPath())
            }
        }
        // Starts the transfer; both callbacks wrap their work in mainThread, so the view and Toast
        // calls run on the main thread.
        fileTransferItem.createMessageToDBAndSendFile()
    }
}
