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
    premium_gift
}
