package com.zalrebex.project.screens.sms

// Coroutine body is intentionally empty.
internal suspend fun ConversationView.closeSerchViewAndBottomSheetBackToFirstStateJob() {
}
