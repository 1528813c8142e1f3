package com.zalrebex.project.core.utils

import androidx.lifecycle.MutableLiveData
import com.zalrebex.project.core.model.http.VirtualNetwork

/** The virtual network the user is in, if any. */
object VirtualNetworkManager {
    val virtualNetworkData = MutableLiveData<VirtualNetwork>()
}
