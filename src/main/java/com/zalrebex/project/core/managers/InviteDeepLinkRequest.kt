package com.zalrebex.project.core.managers

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.services.impl.ZangiHTTPServices

/** Asks the app server for the invitation link of the user with [userNumber]. */
class InviteDeepLinkRequest(private val userNumber: String) {

    /**
     * Sends the request off the main thread. [callback] runs on that thread with the link (a String) as
     * response when the server gave one; otherwise with the server's answer, or null when it can't be reached,
     * as response. The second value is the link or null, the third whether the request succeeded.
     */
    fun sendRequestAsync(callback: (response: Any?, urlResponse: String?, success: Boolean) -> Unit) {
        MainApplication.requestServiceExecutor.execute {
            val result = ZangiHTTPServices.getInstance().getInviteDeepLink(userNumber)
            val link = result?.body?.takeIf { result.isOk && it.isNotEmpty() }
            callback(link ?: result, link, link != null)
        }
    }
}
