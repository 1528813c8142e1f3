/*
 * Covers both content and group or call events. Numbers map to positions and ZangiMessage maps
 * text to names, so order and names must stay.
 */
package com.zalrebex.project.core.model.sms

/** The kind of content a chat message carries. */
enum class MessageType {
    text,
    file,
    contact,
    image,
    video,
    voice,
    location,
    premium_gift,
    sticker,
    reaction,
    stealth_message,
    delete,
    leave,
    join,
    group_create,
    group_delete,
    changename,
    change_avatar,
    kick,
    start_group_call,
    join_group_call,
    leave_group_call,
    end_group_call,
    clear_chat
}
