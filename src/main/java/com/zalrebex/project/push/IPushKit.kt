package com.zalrebex.project.push

/** A push-messaging implementation, as the application's push factory returns it. */
interface IPushKit
