package com.zalrebex.project.services

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.zalrebex.project.core.data.passCodeData.ConversationConfRepository
import com.zalrebex.project.core.data.passCodeData.PassCodeDataSource
import com.zalrebex.project.managers.PassCodeManager
import com.zalrebex.project.screens.settings.passCode.UnLockAppView
import java.lang.ref.WeakReference

/** The app lock: its stored state, the manager that decides when to lock, and the unlock screen over the app. */
object PassCodeController {
    val passCodeDataSource = PassCodeDataSource()

    val passCodeManager = PassCodeManager().apply { inject(passCodeDataSource) }

    @get:JvmName("conversationConfRepositoryValue")
    val conversationConfRepository = ConversationConfRepository()

    fun getConversationConfRepository(): ConversationConfRepository = conversationConfRepository

    private var currentActivity: WeakReference<Activity>? = null

    /** Puts the unlock screen over the activity in front; [force] puts a new one over a shown one. */
    fun openUnLockScreen(force: Boolean) {
        val activity = currentActivity?.get() ?: return
        if (activity.isFinishing || (UnLockAppView.isVisible() && !force)) return
        UnLockAppView.show(activity)
    }

    /** The last activity stopping sends the app to the background, the first one starting brings it back. */
    class LockLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        private var startedActivities = 0
        private var coldStart = true

        // A newly created application starts with no unlock screen over it.
        init {
            UnLockAppView.hide()
        }

        override fun onActivityStarted(activity: Activity) {
            currentActivity = WeakReference(activity)
            if (startedActivities++ == 0 && passCodeManager.passCodeEnable) {
                if (coldStart) passCodeManager.checkStatusAndOpenIfNeeded() else passCodeManager.changeBackGround(false)
            }
            coldStart = false
        }

        override fun onActivityResumed(activity: Activity) {
            currentActivity = WeakReference(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            if (--startedActivities == 0 && passCodeManager.passCodeEnable) {
                passCodeManager.changeBackGround(true)
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }
}
