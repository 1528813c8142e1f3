package com.zalrebex.project.core.endtoend.services

import android.util.Base64
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import java.security.KeyPairGenerator
import java.util.concurrent.atomic.AtomicBoolean

/** The user's end-to-end key pair, kept in the settings. */
object CryptManager {
    private const val PUBLIC_KEY = "MY_PUBLIC_KEY"
    private const val PRIVATE_KEY = "MY_PRIVATE_KEY"
    private val isKeysCreated = AtomicBoolean(false)

    /** Makes the key pair once, when none is stored. */
    fun checkKeys() {
        if (ZangiConfigurationService.getString(PRIVATE_KEY, null) == null) {
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            ZangiConfigurationService.putString(PUBLIC_KEY, Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP), true)
            ZangiConfigurationService.putString(PRIVATE_KEY, Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP), true)
        }
        isKeysCreated.set(true)
    }

    fun addKeysToServer() {
        if (!isKeysCreated.get()) checkKeys()
    }

    fun deleteMyKeys() {
        ZangiConfigurationService.putString(PUBLIC_KEY, null, true)
        ZangiConfigurationService.putString(PRIVATE_KEY, null, true)
    }

    /** Setting: incoming messages are shown without decrypting them (a debug switch of the More tab). */
    private const val TURN_OFF_DECRYPTION = "TURN_OFF_DECRYPTION"

    fun setTurnOffDecryption(turnOff: Boolean) {
        ZangiConfigurationService.putBoolean(TURN_OFF_DECRYPTION, turnOff, true)
    }

    fun resetIsKeysCreatedAtomicBoolean() {
        isKeysCreated.set(false)
    }
}
