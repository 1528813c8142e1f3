/*
 * Stores typed app settings in the private "configuration" SharedPreferences file. Each getter
 * returns its default when the key is absent, and each put makes a one-key edit that save either
 * writes at once or applies in the background.
 */
package com.zalrebex.project.core.services.impl

import android.content.Context
import android.content.SharedPreferences
import com.zalrebex.project.MainApplication

/**
 * The app's settings: one SharedPreferences file. A `commit` argument writes at once, otherwise the
 * write is applied in the background.
 */
object ZangiConfigurationService {
    /**
     * Fetched from MainApplication.mainContext on each use, so that context must be set before any
     * call.
     */
    private val preferences: SharedPreferences
        get() = MainApplication.mainContext.getSharedPreferences("configuration", Context.MODE_PRIVATE)

    /**
     * A key stored with another type makes the read throw ClassCastException, not return the
     * default.
     */
    fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    fun getLong(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)

    fun getFloat(key: String, defaultValue: Float): Float = preferences.getFloat(key, defaultValue)

    /**
     * A null value removes the key; Java callers also get a two-argument form that applies in the
     * background.
     */
    @JvmOverloads
    fun putString(key: String, value: String?, commit: Boolean = false) = save(preferences.edit().putString(key, value), commit)

    @JvmOverloads
    fun putBoolean(key: String, value: Boolean, commit: Boolean = false) = save(preferences.edit().putBoolean(key, value), commit)

    @JvmOverloads
    fun putInt(key: String, value: Int, commit: Boolean = false) = save(preferences.edit().putInt(key, value), commit)

    @JvmOverloads
    fun putLong(key: String, value: Long, commit: Boolean = false) = save(preferences.edit().putLong(key, value), commit)

    @JvmOverloads
    fun putFloat(key: String, value: Float, commit: Boolean = false) = save(preferences.edit().putFloat(key, value), commit)

    /**
     * Always commits, so the file is empty when the call returns.
     */
    fun clear() = save(preferences.edit().clear(), true)

    private fun save(editor: SharedPreferences.Editor, commit: Boolean) {
        // The Boolean result of commit is dropped.
        if (commit) editor.commit() else editor.apply()
    }
}
