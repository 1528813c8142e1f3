/*
 * Copies a message's direction, edited and personal flags, time and delivery status into the
 * calculation's existing status object. The object is changed in place, so anything holding the
 * calculation sees the new values, and nothing is returned.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.core.model.MessageCalculation
import com.zalrebex.project.core.model.MessageCalculationStatus
import com.zalrebex.project.core.model.sms.ZangiMessage

object CalculationManager {
    fun getCalculationObject(calculation: MessageCalculation, message: ZangiMessage) {
        val status: MessageCalculationStatus = calculation.status
        status.isIncoming = message.isIncoming()
        status.isEdited = message.isEdited
        status.isPersonal = message.isPersonal
        status.time = message.time
        setMessageStatus(message, status)
    }

    fun setMessageStatus(message: ZangiMessage, statusObj: MessageCalculationStatus) {
        statusObj.messageStatus = message.status
    }
}
