/*
 * Keeps one list of observers behind a lock, shared by adding, removing and posting. Posting
 * copies the matching entries under the lock, then runs their blocks on the main thread. Removal
 * works by owner, so one call drops every type that owner registered. Registering the same owner
 * and type twice makes that block run twice per post.
 */
package com.zalrebex.project.core.utils

/** App-wide events: observers register per owner and are called on the main thread. */
object NotificationCenter {

    enum class NotificationType {
        INTERNET_CONECTED,
        INTERNET_CONECTION_FAILED,
        PROFILE_CHANGED,
        PROFILE_PICTURE_INTENT,
        UPDATE_CONTACT_AFTER_NATIVE_CHANGE,
        REMOVE_SINGLE_PROFILE_AVATAR_FROM_CACHE,
        REMOVE_BITMAP_FROM_CACHE,
        UPDATE_SINGLE_CONTACT_AVATAR,
        PROFILE_IMAGE_CHANGE,
        PRIVATE_NUMBER,
        REGISTRATION_EVENT,
        UPDATE_PREMIUM,
        GIFT_PREMIUM_TO_ME_SUCCESS,
        HOST_CHANGED,
        CONVERSATION_CHANGED,
        UPDATE_GALLERY,
        UPDATE_IMAGE_AND_VIDEO_LIST_BY_PERMISSION,
        BLOCK_AND_UNBLOCK_CONTACT,
        CLEAR_CHAT,
        CONTACT_CHANGED,
        CONTACT_LIST_CHANGED,
        CONVERSATION_VISIBILITY_CHANGE,
        INCOMING_SHARED_MEDIA_MESSAGE,
        MUTE_CHANGED,
        PREVENT_CAPTURE_CHANGED,
        STEALTH_MODE_CHANGED,
        UPDATE_RECENT_ITEM
    }

    private class Observer(val owner: Any, val type: NotificationType, val block: (Any?) -> Unit)

    private val observers = mutableListOf<Observer>()

    fun addObserver(owner: Any, type: NotificationType, block: (Any?) -> Unit) {
        synchronized(observers) { observers.add(Observer(owner, type, block)) }
    }

    /** Registers [block] of [owner] for each of [types]. */
    fun addObserver(owner: Any, block: (Any?) -> Unit, vararg types: NotificationType) {
        types.forEach { addObserver(owner, it, block) }
    }

    fun removeObserver(owner: Any) {
        // Owners are compared by identity, so another object that is merely equal to this one
        // keeps its observers.
        synchronized(observers) { observers.removeAll { it.owner === owner } }
    }

    fun postNotificationName(type: NotificationType, data: Any?) {
        // The copy lets the blocks run outside the lock, so they may add or remove observers. An
        // observer removed after this copy still gets this post.
        val targets = synchronized(observers) { observers.filter { it.type == type } }
        mainThread { targets.forEach { it.block(data) } }
    }
}
