package com.zalrebex.project.items.conversationAdapterItems

/** A voice message row; its play button's tag says whether it plays. */
class VoiceItem private constructor() {
    companion object {
        const val PLAY_TAG = "play"
        const val PAUSE_TAG = "pause"
    }
}
