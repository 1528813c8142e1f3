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
}
