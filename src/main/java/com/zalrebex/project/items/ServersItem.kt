package com.zalrebex.project.items

/** One row of the server list: a server host name. */
class ServersItem {
    var serverName: String? = null
}
