package com.zalrebex.project.core.utils

/** App-wide events: observers register per owner and are called on the main thread. */
object NotificationCenter {

    enum class NotificationType {
        INTERNET_CONECTED,
        INTERNET_CONECTION_FAILED
    }

    private class Observer(val owner: Any, val type: NotificationType, val block: (Any?) -> Unit)

    private val observers = mutableListOf<Observer>()

    fun addObserver(owner: Any, type: NotificationType, block: (Any?) -> Unit) {
        synchronized(observers) { observers.add(Observer(owner, type, block)) }
    }

    fun removeObserver(owner: Any) {
        synchronized(observers) { observers.removeAll { it.owner === owner } }
    }

    fun postNotificationName(type: NotificationType, data: Any?) {
        val targets = synchronized(observers) { observers.filter { it.type == type } }
        mainThread { targets.forEach { it.block(data) } }
    }
}
