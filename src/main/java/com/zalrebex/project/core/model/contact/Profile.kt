package com.zalrebex.project.core.model.contact

/** A user's public profile as the server keeps it. */
class Profile {
    var firstName: String? = null
    var lastName: String? = null
}
