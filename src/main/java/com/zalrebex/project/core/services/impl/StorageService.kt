package com.zalrebex.project.core.services.impl

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalrebex.project.core.model.http.VirtualNetwork

/** The signed-in user's stored data. */
object StorageService {
    private const val VIRTUAL_NETWORKS = "VIRTUAL_NETWORKS"

    fun multiInsertVirtualNetwork(networks: List<VirtualNetwork>) {
        val stored = getVirtualNetworks().filter { old -> networks.none { it.getNetworkId() == old.getNetworkId() } }
        ZangiConfigurationService.putString(VIRTUAL_NETWORKS, Gson().toJson(stored + networks), true)
    }

    fun getVirtualNetworks(): List<VirtualNetwork> =
        ZangiConfigurationService.getString(VIRTUAL_NETWORKS, null)?.let {
            Gson().fromJson<List<VirtualNetwork>>(it, object : TypeToken<List<VirtualNetwork>>() {}.type)
        } ?: emptyList()

    /** Recent calls made through a network are named after it; no recents are stored yet. */
    fun updateRecentCallNameByNetworkId(networkId: Any?, callName: String?) {}
}
