/*
 * Tests the two ends of a session kept by LoginManager under Robolectric. afterLogin must write
 * the identity into ZangiConfigurationService and turn auto-login on. afterLogout must clear
 * settings except a kept set, then restart MainActivity as a new task. Each test gets its own
 * local ApiServer, and its address is published in the app.server.url system property only while
 * the test runs.
 */
package com.zalrebex.project

import android.content.Intent
import com.zalrebex.project.core.model.registr.RegistrationInfo
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.register.LoginActivity
import com.zalrebex.project.server.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginManagerTest {

    @Before
    fun startServer() {
        // The server starts first, so the property holds the live server's address for the whole
        // test.
        System.setProperty("app.server.url", ApiServer.start())
    }

    @After
    fun stopServer() {
        ApiServer.stop()
        // System properties are shared by the whole JVM, so clearing this one keeps a stale
        // address from reaching tests that run later in the same process.
        System.clearProperty("app.server.url")
    }

    @Test
    fun afterLoginStoresTheIdentityAndTurnsAutoLoginOn() {
        val info = RegistrationInfo().apply {
            userId = "15551234567"
            setmUserEmail("a@example.com")
            password = "secret1"
        }
        // The arguments after the info are the national number, dial code, country name and ISO
        // code. The stored username is expected to be the info's userId, not the national number,
        // and the ISO code is expected in the country key.
        LoginManager.afterLogin(info, "5551234567", "1", "United States", "US", true, null, null)

        assertTrue(LoginManager.autoLogin)
        assertEquals("15551234567", ZangiConfigurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null))
        assertEquals("secret1", ZangiConfigurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null))
        assertEquals("US", ZangiConfigurationService.getString("IDENTITY_COUNTRY_ISO.com.beint.zangi.core.c.b", null))
        // The default of true means this passes only if afterLogin actually stored false.
        assertFalse(ZangiConfigurationService.getBoolean("IS_FROM_FIRST_LOGIN", true))
    }

    @Test
    fun afterLogoutClearsTheSettingsButTheKeptOnesAndRestartsTheMainScreen() {
        // Seeds one value of each kind. The identity should survive as the last username. The
        // device id and the display preference should be kept. The analytic key should be cleared.
        ZangiConfigurationService.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "15551234567", true)
        ZangiConfigurationService.putString("PHONE_UDID.com.beint.zangi.core.c.b", "udid-1", true)
        ZangiConfigurationService.putBoolean("DARK_MODE_ENABLE", true, true)
        ZangiConfigurationService.putString("REGISTRATION_ANALYTIC_KEY", "x", true)
        LoginManager.autoLogin = true
        val app = RuntimeEnvironment.getApplication()

        LoginManager.afterLogout(app)

        assertFalse(LoginManager.autoLogin)
        assertTrue(LoginManager.firstLogin)
        assertNull(ZangiConfigurationService.getString("REGISTRATION_ANALYTIC_KEY", null))
        // The current username is expected to be copied to the LAST_ key before the wipe, since
        // the plain key would not survive it.
        assertEquals("15551234567", ZangiConfigurationService.getString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", null))
        assertEquals("udid-1", ZangiConfigurationService.getString("PHONE_UDID.com.beint.zangi.core.c.b", null))
        assertTrue(ZangiConfigurationService.getBoolean("DARK_MODE_ENABLE", false))
        // Nothing set this flag beforehand, so afterLogout itself must write it as true.
        assertTrue(ZangiConfigurationService.getBoolean("GETTING_STARTED_IS_ENDED", false))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // CLEAR_TASK is tested as a single bit, so other flags set next to it do not fail the
        // check.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // Back to the sign-in pages of a device that had an account.
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        // MainActivity's shadow records the startActivity call instead of running it, so the
        // forward to LoginActivity is read from there.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
