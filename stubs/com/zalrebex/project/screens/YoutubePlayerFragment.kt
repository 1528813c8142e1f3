// Stand-in for the in-app YouTube player (its player library can't be had here): it plays nothing and tells its
// listener at once that the video can't be played, so the chat opens the link instead.
package com.zalrebex.project.screens

import androidx.fragment.app.Fragment

class YoutubePlayerFragment : Fragment() {

    /** Told when the player closes and when it can't play the video. */
    interface YoutubePlayerDismissListener {
        fun disMiss()
        fun error()
    }

    companion object {
        /** Plays the video of [link]: here it can't, so [listener] gets error() and then disMiss(). */
        fun play(link: String, listener: YoutubePlayerDismissListener) {
            listener.error()
            listener.disMiss()
        }
    }
}
