package com.zalrebex.project.core.model.http

import com.zalrebex.project.core.model.contact.Profile

/** The body of a Google sign-in: the access token and the account's profile, number and e-mail. */
class GoogleSignInResponse(
    val accessToken: String? = null,
    val profile: Profile? = null,
    val number: String? = null,
    val email: String? = null
)
