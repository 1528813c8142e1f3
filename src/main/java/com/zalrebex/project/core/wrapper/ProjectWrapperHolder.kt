package com.zalrebex.project.core.wrapper

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R

/** The build's configuration, as the engine gets it. */
object ProjectWrapperHolder {
    /** The address of a UrlConfigType, given by its ordinal. */
    fun getUrlByType(type: Int): String = MainApplication.mainContext.resources.getStringArray(R.array.url_config)[type]

    /** Tells the call engine the connection type ([com.zalrebex.project.core.utils.NetUtils.NetworkType] value) to use from now on. */
    fun onNetChange(networkType: Int) {
        com.zalrebex.project.core.services.impl.ZangiConfigurationService.putInt(NET_TYPE, networkType, true)
        com.zalrebex.project.core.utils.Log.i("ProjectWrapperHolder", "network type $networkType")
    }

    /** Setting: the connection type the call engine was last told. */
    const val NET_TYPE = "com.vrmessaging.vrapp.NET_TYPE"
}
