package com.zalrebex.project.core.events

/** The data of a REGISTRATION_EVENT notification: which state the messaging link reached. */
class RegistrationEventArgs(val eventType: RegistrationEventTypes)
