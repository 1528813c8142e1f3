/*
 * Decides when the unlock screen must open, from an auto-lock delay, a manual-lock flag and the
 * time the app last went to the background, all read from the PassCodeDataSource given to inject.
 * changeBackGround is the lifecycle entry: going to the background stamps the time and clears both
 * flags, and coming back runs checkLastBackGroundTime on a one-thread scope, which either sets
 * appLocked or opens the unlock screen on the main thread. The synchronous check methods apply the
 * same timing rule for the call and picture-in-picture paths. Until inject is called, each check
 * returns early with a fixed default.
 */
package com.zalrebex.project.managers

import com.zalrebex.project.core.data.passCodeData.AutoLockAppStatus
import com.zalrebex.project.core.data.passCodeData.PassCodeDataSource
import com.zalrebex.project.core.signal.CallViewManager
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.settings.passCode.UnLockAppView
import com.zalrebex.project.services.PassCodeController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class PassCodeManager {
    /**
     * limitedParallelism(1) keeps any two launched blocks from running in parallel, though one may
     * suspend and let the next start.
     */
    private val scope = CoroutineScope(Dispatchers.Default.limitedParallelism(1))
    /**
     * Written on the scope's thread and read from callers' threads. It is set when the foreground
     * check finds that no unlock screen is due, and cleared on each move to the background.
     */
    @Volatile
    var appLocked = false
    /**
     * Lets the picture-in-picture check run once per background cycle. changeBackGround resets it.
     */
    @Volatile
    var openAppFromPipMode = false
    internal var dataSource: PassCodeDataSource? = null

    private suspend fun checkLastBackGroundTime() {

        // A missing timestamp or status ends the check with both flags unchanged.
        val backGroundTime = dataSource?.readLastBackGroundTimeAsync() ?: return

        val enableTime = dataSource?.readAutoLockStatusAsync() ?: return

        val appLockedManually = dataSource?.readAppLockedManual() ?: false

        // A manual lock wins over every auto-lock setting.
        if (appLockedManually) {
            withContext(Dispatchers.Main) {
                PassCodeController.openUnLockScreen(false)
            }
            return
        }

        if (enableTime == AutoLockAppStatus.TURN_OFF.ordinal) {
            if (appLockedManually) {
                withContext(Dispatchers.Main) {
                    PassCodeController.openUnLockScreen(false)
                }
            } else {
                appLocked = true
            }
            return
        }

        // The !! throws if the stored number maps to no status.
        val status = AutoLockAppStatus.getType(enableTime)!!

        val timeInMills = getTimeMils(status)

        // Example: backgrounded at 1,000,000 ms with AFTER_ONE_MINUTE (60,000). Before 1,060,000
        // the app is only marked appLocked. From 1,060,000 on, including that exact instant, the
        // unlock screen opens.
        if (backGroundTime + timeInMills > System.currentTimeMillis()) {
            appLocked = true
        } else {
            withContext(Dispatchers.Main) {
                PassCodeController.openUnLockScreen(false)
            }
        }
    }

    /**
     * The TURN_OFF value is never used for timing, because every caller returns before this call
     * on that status.
     */
    private fun getTimeMils(status: AutoLockAppStatus) = when (status) {
        AutoLockAppStatus.AFTER_ONE_MINUTE -> (60 * 1000).toLong()
        AutoLockAppStatus.AFTER_FIVE_MINUTE -> (5 * 60 * 1000).toLong()
        AutoLockAppStatus.AFTER_ONE_HOUR -> (60 * 60 * 1000).toLong()
        AutoLockAppStatus.AFTER_FIVE_HOUR -> (5 * 60 * 60 * 1000).toLong()
        AutoLockAppStatus.TURN_OFF -> -1
    }

    fun changeBackGround(backGroundMode: Boolean) {
        scope.launch {
            // Skipping while the unlock view shows keeps its own show and hide from restamping the
            // time or rerunning the check.
            if (UnLockAppView.isVisible()) {
                return@launch
            }
            if (backGroundMode) {
                openAppFromPipMode = false
                appLocked = false
                dataSource?.fixBackGroundTime(System.currentTimeMillis())
            } else {
                checkLastBackGroundTime()
            }
        }
    }


    /**
     * Reports whether the unlock screen is due now without opening it, using the synchronous
     * reads.
     */
    fun checkNeedToWork(): Boolean {
        val appLockedManually = dataSource?.readAppLockedManual() ?: false
        if (appLockedManually) {
            return true
        }

        val autoLockEnableTiming = dataSource?.readAutoLockStatus() ?: return false
        if (autoLockEnableTiming == AutoLockAppStatus.TURN_OFF.ordinal) {
            return false
        }
        if (appLocked) {
            return false
        }
        // With no stored time, 0 is used, so any delay counts as elapsed and the result is true.
        val backGroundTime = dataSource?.readLastBackGroundTime() ?: 0L
        val autoLockAppStatus = AutoLockAppStatus.getType(autoLockEnableTiming)!!

        return if (backGroundTime + getTimeMils(autoLockAppStatus) > System.currentTimeMillis()) {
            return false
        } else {
            return true
        }
    }

    /**
     * Opens the unlock screen on the caller's thread. It does nothing while a calling activity
     * exists and the call view is in picture-in-picture.
     */
    fun checkStatusAndOpenIfNeeded() {
        dataSource?.let { data ->
            val enableTime = data.readAutoLockStatus()
            val appLockedManually = dataSource?.readAppLockedManual() ?: false
            if (appLockedManually) {
                PassCodeController.openUnLockScreen(false)
                return
            }
            if (enableTime == AutoLockAppStatus.TURN_OFF.ordinal) {
                if (appLockedManually) {
                    PassCodeController.openUnLockScreen(false)
                }
                return
            }
            if (CallingFragmentActivity.getInstance() != null && CallViewManager.inPipMode) {
                return
            }
            dataSource?.let {
                val backGroundTime = it.readLastBackGroundTime()
                val status = AutoLockAppStatus.getType(enableTime)!!
                if (backGroundTime + getTimeMils(status) > System.currentTimeMillis()) {
                    return
                } else {
                    PassCodeController.openUnLockScreen(false)
                }
            }
        }
    }

    fun checkStatusAndOpenIfNeededInCallCase() {
        if (!appLocked) {
            checkStatusAndOpenIfNeeded()
        }
    }

    fun checkStatusAndOpenIfNeededInPipModeCase() {
        // The flag is set before the check, so repeated calls in one foreground period check only
        // once.
        if (!openAppFromPipMode) {
            openAppFromPipMode = true
            checkStatusAndOpenIfNeeded()
        }
    }

    fun getAllSavedData(): Map<String, Any?> {
        val data = hashMapOf<String, Any?>()
        // runBlocking holds the caller until the suspending reads finish. These keys must match
        // the ones read by reSetAllData.
        runBlocking {
            data["PASSWORD_LOCK_ENABLE"] = dataSource?.passCodeIsEnable()
            data["DELETE_APP_DATA_ENABLE"] = dataSource?.wipePassCodeIsEnable()
            data["PASSWORD_LOCK"] = dataSource?.readPassCode()
            data["DELETE_APP_DATA_CODE"] = dataSource?.readWipePassCode()
            data["AUTO_LOCK_PASS_CODE_STATUS"] = dataSource?.readAutoLockStatusAsync()
            data["BACKGROUND_TIME"] = dataSource?.readLastBackGroundTime()
        }
        return data
    }

    fun inject(dataSource: PassCodeDataSource) {
        this.dataSource = dataSource
    }

    fun reSetAllData(map: Map<String, Any?>) {
        // Returns before the writes finish.
        GlobalScope.launch {
            // Only an actual true turns a feature on. A missing or non-Boolean value turns it off.
            if (map["PASSWORD_LOCK_ENABLE"] == true) {
                dataSource?.turnOnPassCode()
            } else {
                dataSource?.turnOffPassCode()
            }
            if (map["DELETE_APP_DATA_ENABLE"] == true) {
                dataSource?.turnOnWipePassCode()
            } else {
                dataSource?.turnOffWipePassCode()
            }
            dataSource?.writePassCode(map["PASSWORD_LOCK"] as String?)
            dataSource?.writeWipePassCode(map["DELETE_APP_DATA_CODE"] as String?)
            // A null status is skipped; the Long cast throws unless the map holds a non-null Long.
            (map["AUTO_LOCK_PASS_CODE_STATUS"] as Int?)?.let { dataSource?.setAutoLockStatus(it) }
            dataSource?.fixBackGroundTime(map["BACKGROUND_TIME"] as Long)
        }
    }

    fun resetPassCodeLockDataByOldUsers() {
        GlobalScope.launch {
            dataSource?.resetPassCodeLockDataByOldUsers()
        }
    }

    /**
     * True only when the passcode is enabled and LoginManager.autoLogin is also on. Without a data
     * source it is false.
     */
    val passCodeEnable: Boolean
        get() {
            dataSource?.let { it ->
                val isEnablePassCode = it.passCodeIsEnable()
                val isEnableAutoLogIn = LoginManager.autoLogin
                if (isEnablePassCode && isEnableAutoLogIn) {
                    return true
                }
            }
            return false
        }

    fun setManualLock(locked: Boolean) {
        dataSource?.setAppLockedManual(locked)
    }

    val wipePassCodeIsEnable: Boolean
        get() = dataSource?.wipePassCodeIsEnable() ?: false

    /**
     * Checks in this order: appLocked gives true, a manual lock gives false, auto-lock off gives
     * true, a disabled passcode gives true, and otherwise the result is whether the auto-lock
     * window is still open. With no data source it is true.
     */
    fun showNotification(): Boolean {
        if (appLocked) {
            return true
        }

        dataSource?.let { it ->
            val enableTime = it.readAutoLockStatus()
            val appLockedManually = dataSource?.readAppLockedManual() ?: false
            if (appLockedManually) {
                return false
            }
            if (enableTime == AutoLockAppStatus.TURN_OFF.ordinal) {
                return true
            }

            if (!passCodeEnable) {
                return true
            }

            dataSource?.let {
                val backGroundTime = it.readLastBackGroundTime()
                val status = AutoLockAppStatus.getType(enableTime)!!
                // Example: backgrounded at 0 with AFTER_FIVE_MINUTE (300,000 ms). The result is
                // true until 300,000 and false from then on.
                return backGroundTime + getTimeMils(status) > System.currentTimeMillis()
            }
        }
        return true
    }
}
