package com.zalrebex.project.core.services.impl

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.events.RegistrationEventArgs
import com.zalrebex.project.core.events.RegistrationEventTypes
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.server.MessagingServer
import java.util.concurrent.Executors

/**
 * The link to the messaging (signalling) server: it registers the signed-in user, hands the server the packets the app
 * sends (in order, on its own thread; one sent while it is not registered is answered "Not connected.") and passes the
 * server's answers and other users' messages to the app's handlers on the main thread.
 */
object SignalingService {
    /** The server's answer to [packet], which the link sent: [error] is null when the server took it, else its refusal. */
    data class Answer(val packet: Any, val error: String?)

    var isStarted = false
        private set

    @Volatile
    private var registeredAs: String? = null
    private val thread = Executors.newSingleThreadExecutor()

    /** Registers the signed-in user with the server; a REGISTRATION_EVENT tells whether it did (REGISTRATION_OK). */
    fun start() {
        isStarted = true
        val number = AppUserManager.getUserNumber()
        val secret = AppUserManager.password
        thread.execute {
            registeredAs?.let { MessagingServer.disconnect(it) }
            registeredAs = number?.takeIf { MessagingServer.connect(it, secret, ::receive) }
            post(if (registeredAs == null) RegistrationEventTypes.REGISTRATION_NOK else RegistrationEventTypes.REGISTRATION_OK)
        }
    }

    fun stop() {
        isStarted = false
        thread.execute {
            registeredAs?.let { MessagingServer.disconnect(it) }
            registeredAs = null
            post(RegistrationEventTypes.UNREGISTRATION_OK)
        }
    }

    /** Whether the link is up: registered with the messaging server. */
    fun isRegistered(): Boolean = registeredAs != null

    /** Hands a packet (a chat message, a group request, a pin) to the server. */
    fun sendPacket(packet: Any) {
        thread.execute {
            if (registeredAs?.let { MessagingServer.receive(it, packet) } != true) {
                registeredAs = null
                receive(Answer(packet, "Not connected."))
            }
        }
    }

    private fun post(type: RegistrationEventTypes) =
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.REGISTRATION_EVENT, RegistrationEventArgs(type))

    /** What the server hands the link: the answer to a packet it sent, or a message from another user. */
    private fun receive(packet: Any) {
        MainApplication.mainHandler.post {
            val answered = (packet as? Answer)?.packet
            when {
                answered is ZangiMessage -> if ((packet as Answer).error == null) ZangiMessagingService.getInstance().onDelivered(answered)
                answered is RoomManager.RoomRequest -> RoomManager.onRequestAnswer(answered.conversationJid, answered.command, (packet as Answer).error)
                packet is ZangiMessage -> ZangiMessagingService.getInstance().onIncomingMessage(packet)
            }
        }
    }
}
