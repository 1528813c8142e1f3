package com.zalrebex.project.core.services.impl

import android.os.Looper
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.utils.Log
import retrofit2.Call
import java.security.SecureRandom
import java.util.Collections

/**
 * The sign-up requests to the app server. Each one calls back onPreExecute on the main thread, runs on
 * MainApplication.requestServiceExecutor, and posts onPostExecute with the server's answer (null when the server
 * can't be reached) to the main thread.
 */
class HttpRegistrationServiceImpl private constructor() {
    private val TAG = HttpRegistrationServiceImpl::class.java.canonicalName
    private val calls: MutableSet<Call<*>> = Collections.synchronizedSet(HashSet())
    private val random = SecureRandom()

    /** Reads the server setting again before the sign-up requests. */
    fun start() {
        HTTPServices.refresh()
    }

    /** Cancels the requests still running; their callbacks are not called. */
    fun stop() {
        synchronized(calls) {
            calls.forEach { it.cancel() }
            calls.clear()
        }
    }

    fun getLocation(callBack: IRegistrationRequestsCallBack) {
        execute(callBack) { HTTPServices.api.getLocation() }
    }

    /** Body "INVALID" for an invalid number, "NONE" for a number the server doesn't know. */
    fun checkNumber(number: String?, countryCode: String?, callBack: IRegistrationRequestsCallBack) {
        execute(callBack) { HTTPServices.api.checkNumber(number, countryCode) }
    }

    /** Body "INVALID" for an invalid number, "true" when the user signs in with a password of their own. */
    fun checkNumberV3(number: String?, email: String?, countryCode: String?, callBack: IRegistrationRequestsCallBack) {
        execute(callBack) { HTTPServices.api.checkNumberV3(number, email, countryCode) }
    }

    /**
     * A user not yet verified gets an ok answer with message "Please verify user."; a verified one with the right
     * password a LoginResultItem; a wrong password "Invalid ID or password.".
     */
    fun registerLoginUser(userId: String?, password: String?, callBack: IRegistrationRequestsCallBack) {
        execute(callBack) { HTTPServices.api.registerLoginUser(userId, password) }
    }

    /** A SignInResponse, or the messages "User does not exist.", "Invalid ID or password.", "Password is wrong". */
    fun loginUserByPassword(
        userId: String?,
        email: String?,
        password: String?,
        udid: String?,
        deviceName: String?,
        osVersion: String?,
        appVersion: String?,
        engineVersion: String?,
        language: String?,
        platform: String?,
        regId: String?,
        callBack: IRegistrationRequestsCallBack
    ) {
        val fields = HashMap<String, String>()
        listOf(
            "userId" to userId, "email" to email, "password" to password, "udid" to udid, "deviceName" to deviceName,
            "osVersion" to osVersion, "appVersion" to appVersion, "engineVersion" to engineVersion,
            "language" to language, "platform" to platform, "regId" to regId
        ).forEach { (name, value) -> if (value != null) fields[name] = value }
        execute(callBack) { HTTPServices.api.loginUserByPassword(fields) }
    }

    /** Sets the signed-in user's password (the identity stored at sign-in says who that is). */
    fun setPassword(password: String?, callBack: IRegistrationRequestsCallBack) {
        val userId = ZangiConfigurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null)
        val secret = ZangiConfigurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null)
        execute(callBack) { HTTPServices.api.setPassword(userId, secret, password) }
    }

    /** Has the server send a new PIN to the user with this id or e-mail. */
    fun requestPin(userId: String?, email: String?, callBack: IRegistrationRequestsCallBack) {
        execute(callBack) { HTTPServices.api.requestPin(userId, email) }
    }

    /**
     * Ok when the PIN is the one the server sent: the user is then verified, their password becomes [password] and
     * the body is their number. A wrong PIN is refused with message "Invalid PIN".
     */
    fun verifyPin(userId: String?, email: String?, pin: String, password: String?, callBack: IRegistrationRequestsCallBack) {
        execute(callBack) { HTTPServices.api.verifyPin(userId, email, pin, password) }
    }

    /** A random password of letters and digits, with at least one of each. */
    fun generateCharNumericPassword(): String {
        val letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
        val digits = "0123456789"
        val chars = MutableList(PASSWORD_LENGTH) { (letters + digits)[random.nextInt(letters.length + digits.length)] }
        chars[0] = letters[random.nextInt(letters.length)]
        chars[1] = digits[random.nextInt(digits.length)]
        chars.shuffle(random)
        return chars.joinToString("")
    }

    private fun execute(callBack: IRegistrationRequestsCallBack, request: () -> Call<out ServiceResult<*>>) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callBack.onPreExecute()
        } else {
            MainApplication.mainHandler.post { callBack.onPreExecute() }
        }
        MainApplication.requestServiceExecutor.execute {
            var call: Call<out ServiceResult<*>>? = null
            val result: ServiceResult<*>? = try {
                call = request()
                calls.add(call)
                call.execute().body()
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                null
            }
            if (call != null) calls.remove(call)
            if (call == null || !call.isCanceled) {
                MainApplication.mainHandler.post { callBack.onPostExecute(result) }
            }
        }
    }

    companion object {
        private const val PASSWORD_LENGTH = 10
        private val INSTANCE = HttpRegistrationServiceImpl()

        @JvmStatic
        fun getInstance(): HttpRegistrationServiceImpl = INSTANCE
    }
}
