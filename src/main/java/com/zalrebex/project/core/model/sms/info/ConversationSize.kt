package com.zalrebex.project.core.model.sms.info

/** The bytes a chat's saved media take on the device, per media type. */
class ConversationSize {
    var imagesSize: Long = 0
    var videosSize: Long = 0
    var filesSize: Long = 0
    var voiceSize: Long = 0
}
