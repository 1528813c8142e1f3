// Stand-in for the link to the messaging (signalling) server, which can't be had here: it only
// keeps whether the link is started.
package com.zalrebex.project.core.services.impl

object SignalingService {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }

    fun stop() {
        isStarted = false
    }

    /** Whether the link is up (registered with the messaging server): here, whether it is started. */
    fun isRegistered(): Boolean = isStarted

    /** The packets handed to the link, in order; they go no further. */
    val sentPackets = mutableListOf<Any>()

    /** Hands a packet (such as a chat message) to the link. */
    fun sendPacket(packet: Any) {
        synchronized(sentPackets) { sentPackets.add(packet) }
    }
}
