package com.zalrebex.project.core.model

/** The message fields a bubble's layout depends on: direction, edit and personal marks, time and delivery status. */
class MessageCalculationStatus {
    var isIncoming = false
    var isEdited = false
    var isPersonal = false
    var time = 0L
    var messageStatus = 0
}
