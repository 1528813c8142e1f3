/*
 * Shows or hides the conversation screen's voice playback panel, based on the current item and the
 * auto-play manager's state.
 */
package com.zalrebex.project.screens.sms

import android.view.View

import com.zalrebex.project.core.isShow
import com.zalrebex.project.items.conversationAdapterItems.VoiceItem
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.voice.managers.MediaAutoPlayNextManager

internal fun showVoicePanelIfNeeded(
    currentItem: View?,
    conversationView: ConversationView
) {
    // With no current item while audio is playing, the panel is shown in play mode for the
    // manager's current message.
    if (currentItem == null && MediaAutoPlayNextManager.isPlaying) {
        ConversationManager.conversationScreenRef?.get()?.showVoicePanelOrChangePlayOrPauseMode(
            MediaAutoPlayNextManager.getMessage(),
            VoiceItem.PLAY_TAG
        )
    } else if (
        currentItem != null && currentItem.isShow() ||
        MediaAutoPlayNextManager.isPause &&
        (conversationView.voiceItemTopPanel == null ||
                conversationView.voiceItemTopPanel?.mPlayMediaButton == null ||
                conversationView.voiceItemTopPanel?.mPlayMediaButton?.tag != VoiceItem.PLAY_TAG)
    ) {
        // Reached when the item is shown, or when playback is paused and the top panel or its
        // button is missing or not tagged PLAY_TAG.
        ConversationManager.conversationScreenRef?.get()?.hideVoicePanel(
            MediaAutoPlayNextManager.getMessage()
        )
    }
}
