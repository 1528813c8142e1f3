package com.zalrebex.project

import android.os.Looper
import androidx.fragment.app.Fragment
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.server.ApiServer
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ThreadPoolExecutor

/** Signs the app in as [number] with [password], as a finished registration leaves them. */
fun signInAs(number: String, password: String) {
    ZangiConfigurationService.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", number, true)
    ZangiConfigurationService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", password, true)
    AppUserManager.ressetUserInformation()
}

/** Starts the API server replacement with the user 15551234567 and signs the app in as them, logging in on start. */
fun startServerAndSignIn() {
    System.setProperty("app.server.url", ApiServer.start())
    ApiServer.addUser("15551234567", "secret1")
    signInAs("15551234567", "secret1")
    LoginManager.autoLogin = true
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

/** Waits until the app's requests are answered and the main looper has run what their answers posted. */
fun waitForRequests() = waitUntil {
    val requests = MainApplication.requestServiceExecutor as ThreadPoolExecutor
    requests.activeCount == 0 && requests.queue.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle
}

/** The home tab on screen (the others stay alive, hidden). */
fun MainActivity.shownTab(): Fragment = supportFragmentManager.fragments.single { it.id == R.id.tab_container && !it.isHidden }
