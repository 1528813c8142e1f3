package com.zalrebex.project

import android.os.Looper
import androidx.fragment.app.Fragment
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.AppUserManager
import org.robolectric.Shadows.shadowOf

/** Signs the app in as [number] with [password], as a finished registration leaves them. */
fun signInAs(number: String, password: String) {
    ZangiConfigurationService.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", number, true)
    ZangiConfigurationService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", password, true)
    AppUserManager.ressetUserInformation()
}

/** Runs the main looper until [condition] holds; fails after ten seconds. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** The home tab on screen (the others stay alive, hidden). */
fun MainActivity.shownTab(): Fragment = supportFragmentManager.fragments.single { it.id == R.id.tab_container && !it.isHidden }
