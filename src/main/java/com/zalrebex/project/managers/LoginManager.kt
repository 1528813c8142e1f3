/*
 * Handles moving into and out of a signed-in session, and keeps a set of every phone number that
 * has signed in. afterLogin writes the new identity into the configuration service and turns auto
 * login on. It then loads virtual networks, starts contact syncing and key checks, and rebuilds
 * the main screen on the main thread. afterLogout saves the settings that must outlive the
 * account, wipes the configuration store, and writes those settings back. It then stops network
 * services on a worker thread, ends any call and relaunches the main activity in a fresh task. The
 * registered-number set is kept in its own shared preferences file, which only the last three
 * members read and write.
 */
package com.zalrebex.project.managers

import android.content.Context
import android.content.Intent
import com.zalrebex.project.Engine
import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.core.fileWorker.FileTransferManager
import com.zalrebex.project.core.managers.ContactsManagerChanges
import com.zalrebex.project.core.managers.LoginManagerNative
import com.zalrebex.project.core.model.http.VirtualNetwork
import com.zalrebex.project.core.model.registr.RegistrationInfo
import com.zalrebex.project.core.services.BadgeManager
import com.zalrebex.project.core.services.impl.CommonStorageServiceImpl
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.HTTPServices
import com.zalrebex.project.core.services.impl.HttpRegistrationServiceImpl
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.VirtualNetworkManager
import com.zalrebex.project.core.utils.ZangiConfigurationEntry
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.screens.SignInToAnotherAccountActivity

object LoginManager {

    /** The answer to a request for the user's private number to share: the text to share, or a failure. */
    interface GetPrivateNumberResult {
        fun onError()
        fun onResult(result: String)
    }

    /**
     * Set to true at the end of afterLogout; nothing in this object sets it back to false.
     */
    var firstLogin = false
    private val TAG = LoginManager::class.java.canonicalName

    /**
     * Has no backing field: every read and write goes straight to the native login layer.
     * afterLogin sets it to true and afterLogout sets it to false.
     */
    var autoLogin: Boolean
        get() = LoginManagerNative.getAutoLogin()
        set(isAuto) {
            LoginManagerNative.setAutoLogin(isAuto)
        }

    /**
     * Stores the identity strings with the third putString argument set to true. A null
     * registrationInfo writes null for the user id, email, password (when the new server flag is
     * off) and display name. A null or empty virtualNetworks list skips the network step.
     */
    fun afterLogin(
        registrationInfo: RegistrationInfo?,
        phoneNumber: String?,
        zipCode: String?,
        countryName: String?,
        countryIsoCode: String?,
        isRegister: Boolean,
        password: String?,
        virtualNetworks: List<VirtualNetwork>?
    ) {
        Log.i(TAG, "Log in $phoneNumber")
        val zangiConfigurationService = ZangiConfigurationService
        zangiConfigurationService.putString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", phoneNumber, true)
        zangiConfigurationService.putString(
            "IDENTITY_USERNAME.com.beint.zangi.core.c.b",
            registrationInfo?.getUserId(),
            true
        )
        zangiConfigurationService.putString(
            "IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b",
            registrationInfo?.getmUserEmail(),
            true
        )
        // With the new server flag on, the password passed in is stored; otherwise the one carried
        // in registrationInfo is stored.
        zangiConfigurationService.putString(
            "IDENTITY_PASSWORD.com.beint.zangi.core.c.b",
            if (Constants.IS_NEW_SERVER_ENABLED) password else registrationInfo?.getPassword(),
            true
        )
        // The display name key receives the same user id as the username key.
        zangiConfigurationService.putString(
            "IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b",
            registrationInfo?.getUserId(),
            true
        )
        zangiConfigurationService.putString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", zipCode, true)
        zangiConfigurationService.putString("IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b", countryName, true)
        zangiConfigurationService.putString("IDENTITY_COUNTRY_ISO.com.beint.zangi.core.c.b", countryIsoCode, true)
        // Every login marks the account as not a dummy user.
        zangiConfigurationService.putBoolean("IS_DUMMY_USER.com.beint.zangi.core.c.b", false)
        // Only a registration writes the first-login flag as false; a plain login leaves it as it
        // was.
        if (isRegister) {
            zangiConfigurationService.putBoolean("IS_FROM_FIRST_LOGIN", false, true)
        }
        // The screen is held through a reference that can itself be null or point to nothing, so
        // both are checked before finish.
        if (SignInToAnotherAccountActivity.instance != null) {
            val signInActivity = SignInToAnotherAccountActivity.instance?.get()
            if (signInActivity != null) {
                signInActivity.finish()
            }
        }
        // Cached user information is reset before auto login is set and HTTP services are
        // refreshed.
        AppUserManager.ressetUserInformation()
        autoLogin = true
        HTTPServices.refresh()
        // The whole list is stored, but only the first network is published as current and used to
        // rename recent calls. For example, with networks A and B both are inserted, but only A's
        // call name is written to recent calls for A's network id.
        if (virtualNetworks != null && !virtualNetworks.isEmpty()) {
            VirtualNetworkManager.virtualNetworkData.postValue(virtualNetworks[0])
            val storageService = StorageService
            storageService.multiInsertVirtualNetwork(virtualNetworks)
            val virtualNetwork = virtualNetworks[0]
            storageService.updateRecentCallNameByNetworkId(
                virtualNetwork.getNetworkId(),
                virtualNetwork.getCallName()
            )
        }
        // The registration service is stopped once login has finished; contact syncing starts
        // right after.
        HttpRegistrationServiceImpl.getInstance().stop()
        ContactsManager.start()
        CommonStorageServiceImpl.setRegistrationInfo(registrationInfo)
        // The analytic key is overwritten with an empty value rather than removed.
        zangiConfigurationService.putString("REGISTRATION_ANALYTIC_KEY", "", true)
        addNumberToNumbersSet(phoneNumber)
        CryptManager.checkKeys()
        // mainThread runs the UI rebuild on the main thread, as view work requires. If the
        // activity reference is null or cleared, nothing is rebuilt.
        mainThread {
            val mainActivity = MainActivity.Companion.instance?.get()
            if (mainActivity != null) {
                mainActivity.createUI()
            }
        }
    }

    /**
     * Order matters: every value to keep is read before clear() and written back after it, so
     * moving a read below clear() would return the default instead. isDelete true also resets the
     * keys-created flag before the keys are deleted.
     */
    fun afterLogout(context: Context, isDelete: Boolean = false) {
        Log.i(TAG, "Log out")
        FileTransferManager.stopFileTransfer()
        ContactsManager.resetSettings()
        FacebookManager.callFacebookLogout(context)
        if (isDelete) {
            CryptManager.resetIsKeysCreatedAtomicBoolean()
        }
        CryptManager.deleteMyKeys()
        // From here down to clear(), values are captured so they survive the wipe.
        val userId = ZangiEngineUtils.getCurrentRegisteredUserId("")
        val appUserManager = AppUserManager
        val lastUserNumber = appUserManager.getUserNumber()
        val lastUserPassword = appUserManager.password
        val zangiConfigurationService = ZangiConfigurationService
        val lastLanguage =
            zangiConfigurationService.getString(Constants.LANGUAGE_CODE, "default")
        // Reads the same key as lastRegIdKey but with a different default. This copy is the token
        // later passed to push unregistration.
        val lastPushTokenKey =
            zangiConfigurationService.getString(ZangiConfigurationEntry.PROPERTY_REG_ID, "")
        val lastPhoneDetailKey =
            zangiConfigurationService.getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        val saveSettingstKey =
            zangiConfigurationService.getBoolean("AUSTOSAVE_SETTINGS", false)
        // Null only when no push registration id was stored; it decides below whether the
        // localization language is written.
        val lastRegIdKey =
            zangiConfigurationService.getString(ZangiConfigurationEntry.PROPERTY_REG_ID, null)
        // The default is the device's current font scale, so a scale that was never saved carries
        // the system value over.
        val lastFontScale = zangiConfigurationService.getFloat(
            "FONT_SCALE_SIZE",
            MainApplication.Companion.getMainContext()!!.applicationContext.getResources().getConfiguration().fontScale
        )
        val registrationPushToken = lastPushTokenKey
        val userMissedCalls = BadgeManager.getMissedCallsCount()
        val saveDarkModeSettings =
            zangiConfigurationService.getBoolean("DARK_MODE_ENABLE", false)
        val systemColorEnable =
            zangiConfigurationService.getBoolean("SYSTEM_COLOR_ENABLE", true)
        val lastColorMode =
            zangiConfigurationService.getInt("SYSTEM_COLOR_MODE", -1)
        val lastFileLocationKey =
            zangiConfigurationService.getBoolean("all_files_package_location_5.1.7", false)
        // This fixed value is written back only when a push registration id existed before the
        // wipe.
        val lastLocalizationLanguage = "en"
        Engine.getInstance().getScreenService().getArguments().clear()
        // Wipes all configuration entries; the puts that follow restore the captured snapshot.
        zangiConfigurationService.clear()
        zangiConfigurationService.putFloat("FONT_SCALE_SIZE", lastFontScale)
        zangiConfigurationService.putString(
            "LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b",
            userId,
            true
        )
        zangiConfigurationService.putString(
            "LAST_USERNAME.com.beint.zangi.core.c.b",
            lastUserNumber,
            true
        )
        zangiConfigurationService.putString(
            "LAST_PASSWORD.com.beint.zangi.core.c.b",
            lastUserPassword,
            true
        )
        BadgeManager.setMissedCallsCount(userMissedCalls)
        zangiConfigurationService.putString(Constants.LANGUAGE_CODE, lastLanguage)
        zangiConfigurationService.putBoolean("AUSTOSAVE_SETTINGS", saveSettingstKey)
        zangiConfigurationService.putString(
            "PHONE_UDID.com.beint.zangi.core.c.b",
            lastPhoneDetailKey,
            true
        )
        zangiConfigurationService.putBoolean(
            "DARK_MODE_ENABLE",
            saveDarkModeSettings,
            true
        )
        zangiConfigurationService.putBoolean(
            "SYSTEM_COLOR_ENABLE",
            systemColorEnable,
            true
        )
        zangiConfigurationService.putInt(
            "SYSTEM_COLOR_MODE",
            lastColorMode,
            true
        )
        // With no stored registration id, LOCALIZATION_LANGUAGE stays unset after the wipe.
        if (lastRegIdKey != null) {
            zangiConfigurationService.putString(
                "LOCALIZATION_LANGUAGE",
                lastLocalizationLanguage
            )
        }
        Log.e(TAG, "AsyncTaskAsyncTask start")
        // Written as true whatever its value was before logout.
        zangiConfigurationService.putBoolean("GETTING_STARTED_IS_ENDED", true, true)
        zangiConfigurationService.putBoolean(
            "all_files_package_location_5.1.7",
            lastFileLocationKey,
            true
        )
        autoLogin = false
        firstLogin = true
        Engine.getInstance().getScreenService().setActionHandled(false)
        Engine.getInstance().getScreenService().getArguments().putBoolean("com.vrmessaging.vrapp.fromLogin", false)
        // The old main activity is finished before a new one is launched. NEW_TASK is needed
        // because the start call uses the application context, not an activity, and CLEAR_TASK
        // drops anything left in that task.
        val mainActivity = MainActivity.Companion.instance?.get()
        if (mainActivity != null) {
            mainActivity.finish()
        }
        Engine.getInstance().clearAllNotif()
        val startActivity =
            Intent(MainApplication.Companion.getMainContext(), MainActivity::class.java)
        startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Push unregistration, then the engine stop, then the HTTP service stop run in that order
        // on a new thread. They use the token captured before the wipe, and may still be running
        // after the new activity starts.
        Thread {
            ZangiHTTPServices.getInstance().unRegisterPushNotification(registrationPushToken, false)
            Engine.getInstance().stop()
            ZangiHTTPServices.getInstance().stop()
        }.start()
        hangUpCallWhenSignOut()
        if (SignInToAnotherAccountActivity.instance != null) {
            val signInActivity = SignInToAnotherAccountActivity.instance?.get()
            if (signInActivity != null) {
                signInActivity.finish()
            }
        }
        // The relaunch happens after the sign-in screen is finished, so it does not remain above
        // the new main activity.
        MainApplication.Companion.getMainContext()!!.startActivity(startActivity)
        ContactsManagerChanges.stop()
        appUserManager.ressetUserInformation()
    }

    /**
     * Ends the current audio or video session if one exists; with no session it only logs.
     */
    private fun hangUpCallWhenSignOut() {
        Log.i(TAG, "!!!!!hangup call when sign ou")
        val session = AVSession.currentAvSession
        if (session != null) {
            val time = System.currentTimeMillis()
            Log.i(
                TAG,
                "hangUpCall Session Id = " + session.id + "getActivityArgs()=" + Engine.getInstance()
                    .getScreenService().getArguments()
            )
            Log.i(TAG, "!!!!!HangUp time" + (System.currentTimeMillis() - time))
            session.hangUpCall()
        }
    }

    /**
     * Copies the stored set into a new HashSet before adding, because the set returned by
     * getStringSet must not be modified. A null number is added as null. Example: stored {A} with
     * n=B gives {A, B}, while n=A leaves {A}.
     */
    private fun addNumberToNumbersSet(n: String?) {
        val pref = MainApplication.Companion.getMainContext()!!
            .getSharedPreferences("REGISTERED_NUMBERS_SHARED", Context.MODE_PRIVATE)
        var set: MutableSet<String?>? = pref.getStringSet("REGISTERED_NUMBERS_SET", null)?.let { HashSet<String?>(it) }
        if (set == null) {
            set = HashSet()
        }
        set.add(n)
        val editor = pref.edit()
        // clear() empties the whole preferences file first, so after apply the set key is its only
        // entry.
        editor.clear()
        editor.putStringSet("REGISTERED_NUMBERS_SET", set).apply()
    }

    /**
     * Removes the number now stored as the identity phone number. When no set was ever saved
     * nothing is written; removing a number not in the set rewrites it unchanged.
     */
    fun clearCurrentRegistrationNumber() {
        val pref = MainApplication.Companion.getMainContext()!!
            .getSharedPreferences("REGISTERED_NUMBERS_SHARED", Context.MODE_PRIVATE)
        val set = pref.getStringSet("REGISTERED_NUMBERS_SET", null)?.let { HashSet<String>(it) }
        if (set != null) {
            set.remove(ZangiConfigurationService.getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", ""))
            val editor = pref.edit()
            editor.clear()
            editor.putStringSet("REGISTERED_NUMBERS_SET", set).apply()
        }
    }

    /**
     * Read fresh from preferences on every access, and an empty array is returned when no set has
     * been saved. Element order follows the set's iteration, not the order of login.
     */
    val registeredNumbers: Array<String?>
        get() {
            val pref = MainApplication.Companion.getMainContext()!!
                .getSharedPreferences("REGISTERED_NUMBERS_SHARED", Context.MODE_PRIVATE)
            val set = pref.getStringSet("REGISTERED_NUMBERS_SET", null)
            return set?.toTypedArray<String?>() ?: Array<String?>(0) { null }
        }
}
