package com.zalrebex.project.core.data.passCodeData

import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The app lock's stored state, in the app's settings (ZangiConfigurationService). */
class PassCodeDataSource {
    private val settings = ZangiConfigurationService

    fun passCodeIsEnable(): Boolean = settings.getBoolean(PASSWORD_LOCK_ENABLE, false)

    fun turnOnPassCode() = settings.putBoolean(PASSWORD_LOCK_ENABLE, true, true)

    fun turnOffPassCode() = settings.putBoolean(PASSWORD_LOCK_ENABLE, false, true)

    fun readPassCode(): String? = settings.getString(PASSWORD_LOCK, null)

    fun writePassCode(passCode: String?) = settings.putString(PASSWORD_LOCK, passCode, true)

    fun wipePassCodeIsEnable(): Boolean = settings.getBoolean(DELETE_APP_DATA_ENABLE, false)

    fun turnOnWipePassCode() = settings.putBoolean(DELETE_APP_DATA_ENABLE, true, true)

    fun turnOffWipePassCode() = settings.putBoolean(DELETE_APP_DATA_ENABLE, false, true)

    fun readWipePassCode(): String? = settings.getString(DELETE_APP_DATA_CODE, null)

    fun writeWipePassCode(passCode: String?) = settings.putString(DELETE_APP_DATA_CODE, passCode, true)

    /** The AutoLockAppStatus ordinal; one minute until the user picks another. */
    fun readAutoLockStatus(): Int = settings.getInt(AUTO_LOCK_PASS_CODE_STATUS, AutoLockAppStatus.AFTER_ONE_MINUTE.ordinal)

    suspend fun readAutoLockStatusAsync(): Int? = withContext(Dispatchers.IO) { readAutoLockStatus() }

    fun setAutoLockStatus(status: Int) = settings.putInt(AUTO_LOCK_PASS_CODE_STATUS, status, true)

    /** When the app last went to the background (ms); 0 when it never did. */
    fun readLastBackGroundTime(): Long = settings.getLong(BACKGROUND_TIME, 0L)

    /** As readLastBackGroundTime, but null when the app never went to the background. */
    suspend fun readLastBackGroundTimeAsync(): Long? = withContext(Dispatchers.IO) {
        readLastBackGroundTime().takeIf { it != 0L }
    }

    fun fixBackGroundTime(time: Long) = settings.putLong(BACKGROUND_TIME, time, true)

    fun readAppLockedManual(): Boolean? = settings.getBoolean(APP_LOCKED_MANUAL, false)

    fun setAppLockedManual(locked: Boolean) = settings.putBoolean(APP_LOCKED_MANUAL, locked, true)

    /** Drops the lock state an older install left: lock and wipe code off, codes, delay and times removed. */
    fun resetPassCodeLockDataByOldUsers() {
        turnOffPassCode()
        turnOffWipePassCode()
        writePassCode(null)
        writeWipePassCode(null)
        setAutoLockStatus(AutoLockAppStatus.AFTER_ONE_MINUTE.ordinal)
        fixBackGroundTime(0L)
        setAppLockedManual(false)
    }

    companion object {
        private const val PASSWORD_LOCK_ENABLE = "PASSWORD_LOCK_ENABLE"
        private const val DELETE_APP_DATA_ENABLE = "DELETE_APP_DATA_ENABLE"
        private const val PASSWORD_LOCK = "PASSWORD_LOCK"
        private const val DELETE_APP_DATA_CODE = "DELETE_APP_DATA_CODE"
        private const val AUTO_LOCK_PASS_CODE_STATUS = "AUTO_LOCK_PASS_CODE_STATUS"
        private const val BACKGROUND_TIME = "BACKGROUND_TIME"
        private const val APP_LOCKED_MANUAL = "APP_LOCKED_MANUAL"
    }
}
