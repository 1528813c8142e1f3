package com.zalrebex.project.screens.settings

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.register.RegistrationActivity
import com.zalrebex.project.screens.settings.more.settings.ScreenMyAccount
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
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun signIn() {
        System.setProperty("app.server.url", ApiServer.start())
        ApiServer.addUser("15551234567", "secret1", email = "a@example.com", firstName = "Ann")
        ZangiConfigurationService.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "15551234567", true)
        ZangiConfigurationService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "secret1", true)
        ZangiConfigurationService.putString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", "a@example.com", true)
        AppUserManager.ressetUserInformation()
        LoginManager.autoLogin = true
    }

    @After
    fun stopServer() {
        ApiServer.stop()
        System.clearProperty("app.server.url")
    }

    private fun serverFirstName() = ZangiHTTPServices.getInstance().getProfile("15551234567")?.body?.firstName

    @Test
    fun accountNameIsSavedOnTheServerButAnEmptyNameIsNot() {
        val screen = openAccount()
        val firstName = screen.findViewById<EditText>(R.id.edit_first_name)

        firstName.setText("")
        shadowOf(screen).clickMenuItem(R.id.edit_profile)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Ann", serverFirstName())

        // Edit, then done.
        firstName.setText("Anna")
        shadowOf(screen).clickMenuItem(R.id.edit_profile)
        shadowOf(screen).clickMenuItem(R.id.edit_profile)
        val end = System.currentTimeMillis() + 10_000
        while (serverFirstName() != "Anna") {
            check(System.currentTimeMillis() < end) { "name not saved" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun openAccount(): BaseFragmentActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity::class.java)
            .putExtra(BaseFragmentActivity.FRAGMENT_CLASS, ScreenMyAccount::class.java.name)
        return Robolectric.buildActivity(BaseFragmentActivity::class.java, intent).setup().get()
    }

    private fun withText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { withText(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun passwordRowOpensRegistrationAndSignOutLogsOut() {
        val screen = openAccount()
        screen.findViewById<View>(R.id.pass_code_container).performClick()
        val reset = shadowOf(screen).nextStartedActivityForResult
        assertEquals(RegistrationActivity::class.java.name, reset.intent.component!!.className)
        assertEquals(RegistrationActivity.StackEnum.RESET_PASSWORD.ordinal, reset.intent.getIntExtra(RegistrationActivity.BUNDLE_REGISTRATION_ENUM_KEY, -1))
        assertTrue(reset.intent.getBooleanExtra(RegistrationActivity.BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE, false))

        screen.findViewById<View>(R.id.sign_out_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val keep = screen.getString(R.string.keep_history).uppercase(Locale.getDefault())
        withText(dialog.window!!.decorView, keep)!!.performClick()
        assertFalse(LoginManager.autoLogin)
    }

    @Test
    fun offlineHomeAsksNoBalance() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ZangiConfigurationService.getString("BALANCE_PRICE", null))
    }
}
