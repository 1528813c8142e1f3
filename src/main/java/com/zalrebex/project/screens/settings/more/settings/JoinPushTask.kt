package com.zalrebex.project.screens.settings.more.settings

import android.os.AsyncTask
import com.zalrebex.project.R
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import java.lang.ref.WeakReference

/**
 * Tells the server whether to notify the user when a contact joins. When the server can't be reached or refuses,
 * the screen, if still shown, says so.
 */
@Suppress("DEPRECATION")
class JoinPushTask(private val show: Boolean, fragment: NotificationSettingsFragment) : AsyncTask<Void, Void, ServiceResult<String>?>() {

    private val fragment = WeakReference(fragment)

    override fun doInBackground(vararg params: Void?): ServiceResult<String>? =
        ZangiHTTPServices.getInstance().setJoinPush(show)

    override fun onPostExecute(result: ServiceResult<String>?) {
        val screen = fragment.get()?.takeIf { it.isAdded } ?: return
        when {
            result == null -> screen.showInfoMessage(R.string.not_connected)
            !result.isOk -> screen.showInfoMessage(R.string.not_connected_server_error)
        }
    }
}
