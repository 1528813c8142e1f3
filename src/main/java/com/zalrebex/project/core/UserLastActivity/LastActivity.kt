package com.zalrebex.project.core.UserLastActivity

/** Whether the server knows a user's last activity. */
enum class LastActivityState { available, unavalabile }

/** A user's presence: [lastActivity] seconds since they were last active (0 = online). */
class LastActivity(val fullNumber: String?, val status: LastActivityState, val lastActivity: Long) {
    val isOnline: Boolean get() = status == LastActivityState.available && lastActivity == 0L
    val onlineStatus: String? get() = if (isOnline) "online" else null

    fun getId(): String? = fullNumber
}

/** A screen that shows presence. */
interface LastActivityModel {
    fun onReciveStatus(activities: ArrayList<LastActivity>)

    fun onReceiveContactsOnlineStatuses(activities: ArrayList<LastActivity>)
}

/** Hands the presence answers of the server to the screens that show them. */
object LastActivityManager {
    private val models = ArrayList<LastActivityModel>()

    fun addModel(model: LastActivityModel) {
        synchronized(models) { if (!models.contains(model)) models.add(model) }
    }

    fun removeModel(model: LastActivityModel) {
        synchronized(models) { models.remove(model) }
    }

    /** Sends [activities] to every screen on the main thread. */
    fun onStatusesReceived(activities: ArrayList<LastActivity>) {
        val current = synchronized(models) { ArrayList(models) }
        com.zalrebex.project.core.utils.mainThread { current.forEach { it.onReciveStatus(activities) } }
    }
}
