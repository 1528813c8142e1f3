package com.zalrebex.project.screens

/** Told when the battery white-list question is answered, so the call can go on. */
fun interface WhiteListRequestCallBack {
    fun requestDone()
}
