package com.zalrebex.project.core.wrapper

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.BlockContactManager
import com.zalrebex.project.core.services.impl.HTTPServices
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Log
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.IOException

/** The build's configuration, as the engine gets it. */
object ProjectWrapperHolder {
    /** The address of a UrlConfigType, given by its ordinal. */
    fun getUrlByType(type: Int): String = MainApplication.mainContext.resources.getStringArray(R.array.url_config)[type]

    /**
     * Sends the engine's JSON request [body] to [url] as the signed-in user; the server's answer (a failed one when it
     * can't be reached) comes back by [requestId] to BlockContactManager.onRequestEvent, whose requests these are.
     */
    fun httpRequest(requestId: String, url: String, body: String) {
        val answer = try {
            val request = HTTPServices.api.httpRequest(url,
                AppUserManager.getUserNumber(), AppUserManager.password,
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body))
            request.execute().body()?.string()
        } catch (e: IOException) {
            null
        }
        try {
            BlockContactManager.onRequestEvent(requestId, answer ?: "{\"ok\":false}")
        } catch (e: IOException) {
            Log.e("ProjectWrapperHolder", "answer not read: $e")
        }
    }

    /** Tells the call engine the connection type ([com.zalrebex.project.core.utils.NetUtils.NetworkType] value) to use from now on. */
    fun onNetChange(networkType: Int) {
        com.zalrebex.project.core.services.impl.ZangiConfigurationService.putInt(NET_TYPE, networkType, true)
        com.zalrebex.project.core.utils.Log.i("ProjectWrapperHolder", "network type $networkType")
    }

    /** Setting: the connection type the call engine was last told. */
    const val NET_TYPE = "com.vrmessaging.vrapp.NET_TYPE"
}
