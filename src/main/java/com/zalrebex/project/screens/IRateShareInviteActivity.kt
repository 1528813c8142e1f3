package com.zalrebex.project.screens

/** The host of the rate / share / invite prompt: keeps what the user answered ([state]) and when. */
interface IRateShareInviteActivity {
    fun saveState(state: Short, time: Long, showAgain: Boolean)
}
