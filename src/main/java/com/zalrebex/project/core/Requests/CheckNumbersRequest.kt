package com.zalrebex.project.core.Requests

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.services.impl.ZangiHTTPServices

/** Asks the app server which of [numbers] and [emails] belong to app users. */
class CheckNumbersRequest(private val numbers: List<String>, private val emails: List<String>) {

    /** Sends the request off the main thread; [callback] gets the answer list (null when the server can't be reached). */
    fun sendRequestAsync(callback: (response: Any?, exception: Exception?, code: Int) -> Unit) {
        MainApplication.requestServiceExecutor.execute {
            try {
                val result = ZangiHTTPServices.getInstance().checkNumbers(numbers.joinToString(","), emails.joinToString(","))
                callback(result?.body.takeIf { result?.isOk == true }, null, if (result == null) -1 else 0)
            } catch (e: Exception) {
                callback(null, e, -1)
            }
        }
    }
}
