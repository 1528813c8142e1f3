/*
 * Sends a text through the HTTP service on a background thread and reports the outcome to the
 * conversation view. A body of exactly "OK" marks the message delivered. A null body whose message
 * is the credit phrase shows a balance alert. Every other result, including null, shows a generic
 * error.
 */
package com.zalrebex.project.screens.sms

import android.os.AsyncTask

import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.services.impl.ZangiMessagingService

import resources.ResourceStrings

class SendMessageGsmTask(
    private val to: String,
    private val message: String,
    private val conversationView: ConversationView,
    private val sms: ZangiMessage
) : AsyncTask<String, String, ServiceResult<String>>() {

    override fun onPreExecute() {
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: String): ServiceResult<String>  {
        // Runs off the main thread, and the third argument to sendSms is always false here.
        return ZangiHTTPServices.getInstance().sendSms(to, message, false)
    }

    override fun onPostExecute(result: ServiceResult<String>?) {
        super.onPostExecute(result)
        // Order matters: any non-null body is handled first, so the credit alert only appears when
        // the body is null.
        when {
            result == null -> {
                conversationView.showInfoMessage(ResourceStrings.error_message);
            }
            result.getBody() != null -> {
                val status = result.getBody()
                if (status == "OK") {
                    ZangiMessagingService.getInstance().onDelivered(sms)
                } else {
                    conversationView.showInfoMessage(ResourceStrings.error_message)
                }
            }
            result.getMessage() == "Not enough credit" -> {
                conversationView.noBalanceAlert(ResourceStrings.not_enough_credit, ResourceStrings.titel_zangi)
            }
            else -> {
                conversationView.showInfoMessage(ResourceStrings.error_message)
            }
        }
    }
}
