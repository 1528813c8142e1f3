package com.zalrebex.project.core.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.zalrebex.project.core.model.http.VirtualNetwork

/** The virtual network the user is in, if any. */
object VirtualNetworkManager {
    val virtualNetworkData = MutableLiveData<VirtualNetwork>()

    /** The name calls out of the app go by in the user's virtual network; null outside one. */
    val networkCallName: LiveData<String> = Transformations.map(virtualNetworkData) { it?.callName }
}
