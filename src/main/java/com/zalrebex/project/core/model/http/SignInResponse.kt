package com.zalrebex.project.core.model.http

/** The body of a password sign-in: the access token, the user's number and the user's virtual networks. */
class SignInResponse(
    val accessToken: String? = null,
    val number: String? = null,
    val virtualNetworkList: List<VirtualNetwork>? = null
)
