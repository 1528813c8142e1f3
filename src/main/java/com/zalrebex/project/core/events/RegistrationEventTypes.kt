package com.zalrebex.project.core.events

/** The states of the link to the messaging server that a REGISTRATION_EVENT reports. */
enum class RegistrationEventTypes {
    REGISTRATION_OK,
    REGISTRATION_INPROGRESS,
    REGISTRATION_NOK,
    CONNECTION_NOK,
    UNREGISTRATION_INPROGRESS,
    UNREGISTRATION_NOK,
    UNREGISTRATION_OK,
    CONTACT_REGISTERED
}
