package com.zalrebex.project.core.model.http

/** The body of a successful registration login: whether the account is a dummy one that still needs a PIN. */
class LoginResultItem(val isDummy: Boolean = false)
