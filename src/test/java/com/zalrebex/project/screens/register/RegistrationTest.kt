/*
 * Walks the sign-up and sign-in flows of RegistrationActivity and LoginActivity under Robolectric
 * against ApiServer, whose address is set in the app.server.url system property before each test.
 * The flows move forward asynchronously, so waitUntil idles the main looper until a condition
 * holds. shown builds on it to wait for a given fragment type in the registration container.
 * confirmDialog and grant answer dialogs and permission requests in place of the user and the
 * system. The tests cover the first-run handoff from MainActivity, the getting-started pager,
 * number entry with PIN and permission pages, refused input, and email and account sign-in.
 */
package com.zalrebex.project.screens.register

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.enums.ActivityNavigation
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.settings.more.settings.ScreenMyAccount
import com.zalrebex.project.screens.ui.EnterUserIdUI
import com.zalrebex.project.server.ApiServer
import com.zalrebex.project.utils.AlertDialogUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    @Before
    fun startServer() {
        System.setProperty("app.server.url", ApiServer.start())
        // Dismisses the current dialog so one left by an earlier test cannot satisfy
        // confirmDialog.
        AlertDialogUtils.dismissCurrentDialog()
    }

    @After
    fun stopServer() {
        ApiServer.stop()
        System.clearProperty("app.server.url")
    }

    /**
     * Uses wall-clock time with a 10 s limit and fails through check. The failure message includes
     * state(), which is null by default, to show where the flow stopped.
     */
    private fun waitUntil(state: () -> Any? = { null }, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out at ${state()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private inline fun <reified T : Fragment> shown(activity: FragmentActivity): T {
        // Reads the container's fragment on every poll, because the fragment is replaced as the
        // flow moves on. On timeout the message names the fragment shown at that moment.
        val current = { activity.supportFragmentManager.findFragmentById(R.id.registration_fragment_container) }
        waitUntil({ current() }) { current() is T }
        return activity.supportFragmentManager.findFragmentById(R.id.registration_fragment_container) as T
    }

    private fun confirmDialog() {
        // Waits until a dialog is showing, then presses its positive button.
        waitUntil { AlertDialogUtils.getCurrentDialog()?.isShowing == true }
        AlertDialogUtils.getCurrentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun grant(activity: Activity, code: Int, permission: String) {
        // Grants the permission to the application, then hands the result to the activity
        // directly. The code must match the one the activity asked with.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission)
        activity.onRequestPermissionsResult(code, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    private fun numberScreen(): Pair<RegistrationActivity, EnterUserIdUI> {
        // Marks getting-started as done, so the activity opens straight at number entry, as the
        // getting-started test confirms. It then waits until the country code reads 1.
        ZangiConfigurationService.putBoolean("GETTING_STARTED_IS_ENDED", true, true)
        val activity = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        val ui = shown<EnterUserIDFragment>(activity).view as EnterUserIdUI
        waitUntil { ui.countryCode!!.text.toString() == "1" }
        return activity to ui
    }

    @Test
    fun mainScreenSendsANewUserToRegistrationAndShowsHomeOnItsResult() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A new user is sent from MainActivity to RegistrationActivity for a result, and no tab
        // layout exists yet.
        val started = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(RegistrationActivity::class.java.name, started.intent.component!!.className)
        assertEquals(RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE, started.requestCode)
        assertNull(controller.get().tabLayout)

        // Delivering RESULT_OK with SHOW_HOME_SCREEN makes MainActivity build its tabs.
        shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra(RegistrationActivity.BUNDLE_REGISTRATION_FINISH_RESULT_KEY, ActivityNavigation.SHOW_HOME_SCREEN))
        assertNotNull(controller.get().tabLayout)
    }

    @Test
    fun gettingStartedShowsFivePagesOnceAndEndsInNumberEntry() {
        val activity = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        val screen = shown<GettingStartedScreen>(activity)
        val pager = screen.requireView().findViewById<ViewPager>(R.id.view_pager)
        val next = screen.requireView().findViewById<TextView>(R.id.next_button_id)
        // Five pages, with the back button hidden on the first. Four Next taps reach the last
        // page, whose button shows the start label, and a fifth tap leaves the pager.
        assertEquals(5, pager.adapter!!.count)
        assertEquals(View.INVISIBLE, screen.requireView().findViewById<View>(R.id.preview_button_id).visibility)
        repeat(4) { next.performClick(); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(activity.getString(R.string.getting_starting_start_btn), next.text.toString())
        next.performClick()

        shown<EnterUserIDFragment>(activity)
        // The flag is saved, so a fresh activity also opens at number entry.
        assertTrue(ZangiConfigurationService.getBoolean("GETTING_STARTED_IS_ENDED", false))
        shown<EnterUserIDFragment>(Robolectric.buildActivity(RegistrationActivity::class.java).setup().get())
    }

    @Test
    fun newUserSignsUpWithNumberPinPermissionsAndProfileToTheHomeScreen() {
        val (activity, ui) = numberScreen()
        // National number 2025550123 with country code 1 gives 12025550123, the number the server
        // stores the PIN under. The dialog shown after submitting must be confirmed before the PIN
        // page appears.
        ui.userId!!.setText("2025550123")
        ui.privacyPolicyCheckBox!!.isChecked = true
        ui.floatingActionButton!!.performClick()
        confirmDialog()

        val pinView = shown<EnterPinFragment>(activity).view as EnterPinScreenView
        waitUntil { ApiServer.pinFor("12025550123") != null }
        val pin = ApiServer.pinFor("12025550123")!!
        // Enters a wrong PIN first, 1111 if the real one is 0000 and 0000 otherwise, to trigger
        // the invalid-PIN toast.
        pinView.enterPinCode.setText(if (pin == "0000") "1111" else "0000")
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.invalid_pin) }
        // Setting the text alone submits the PIN; no button is pressed.
        pinView.enterPinCode.setText(pin)

        val push = shown<RegistrationPermissionsFragment>(activity)
        // A correct PIN stores the sign-in: autoLogin is on and the saved username is the full
        // number.
        assertTrue(LoginManager.autoLogin)
        assertEquals("12025550123", ZangiConfigurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null))
        // The permission pages come in a fixed order: notifications first, then storage, found by
        // its tag. Each continue tap is followed by a granted result carrying the request code the
        // activity is expected to use.
        push.requireView().findViewById<View>(R.id.continue_btn).performClick()
        grant(activity, 1017, Manifest.permission.POST_NOTIFICATIONS)
        waitUntil { activity.supportFragmentManager.findFragmentByTag("STORAGE_PERMISSION_SCREEN") != null }
        shown<RegistrationPermissionsFragment>(activity).requireView().findViewById<View>(R.id.continue_btn).performClick()
        grant(activity, 1007, Manifest.permission.READ_MEDIA_IMAGES)
        // Submitting the profile finishes the activity; the first name must then appear on the
        // server profile.
        val profile = shown<ScreenMyAccount>(activity)
        profile.requireView().findViewById<EditText>(R.id.edit_first_name).setText("Ann")
        profile.requireView().findViewById<View>(R.id.continue_btn).performClick()
        waitUntil { activity.isFinishing }
        waitUntil { ZangiHTTPServices.getInstance().getProfile("12025550123")?.body?.firstName == "Ann" }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(ActivityNavigation.SHOW_HOME_SCREEN, shadowOf(activity).resultIntent.getSerializableExtra(RegistrationActivity.BUNDLE_REGISTRATION_FINISH_RESULT_KEY))
    }

    @Test
    fun numberEntryRefusesAnUntickedPrivacyBoxAndANumberTheServerCallsInvalid() {
        val (activity, ui) = numberScreen()
        ui.userId!!.setText("2025550123")
        // With the privacy box unticked, submitting only shows a toast.
        ui.floatingActionButton!!.performClick()
        assertEquals(activity.getString(R.string.please_accept_the_privacy_policy_to_sign_in_text), ShadowToast.getTextOfLatestToast())

        ui.privacyPolicyCheckBox!!.isChecked = true
        // A dial code that several countries share shows its main region.
        ui.countryCode!!.setText("44")
        waitUntil { ui.countryName!!.text.toString() == "United Kingdom" }
        ui.countryCode!!.setText("1")
        waitUntil { ui.countryName!!.text.toString() == "United States" }
        // The unknown code 999 with a two-digit number is refused with invalid_number_new, and
        // number entry stays on screen.
        ui.countryCode!!.setText("999")
        ui.userId!!.setText("12")
        ui.floatingActionButton!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.invalid_number_new) }
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.registration_fragment_container) is EnterUserIDFragment)
    }

    @Test
    fun existingUserSignsInByEmailAndPasswordThroughTheSignInPages() {
        ApiServer.addUser("12025550100", "secret1", email = "a@example.com", firstName = "Ann")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The login screen's last visible text field takes the email and its first button
        // continues. findEditTexts skips hidden fields, so the order of the visible fields
        // matters.
        val field = login.findViewById<View>(android.R.id.content).let { findEditTexts(it) }.last()
        field.setText("a@example.com")
        findButtons(login.findViewById(android.R.id.content)).first().performClick()
        waitUntil { shadowOf(login).peekNextStartedActivityForResult() != null }
        val started = shadowOf(login).nextStartedActivityForResult.intent
        // A known email leads to RegistrationActivity, with the enum ordinal extra selecting the
        // password page.
        assertEquals(RegistrationActivity.StackEnum.ENTER_PASSWORD_SCREEN.ordinal, started.getIntExtra(RegistrationActivity.BUNDLE_REGISTRATION_ENUM_KEY, -1))

        // Builds RegistrationActivity from the started intent, just as the system would launch it.
        val registration = Robolectric.buildActivity(RegistrationActivity::class.java, started).setup().get()
        val screen = shown<EnterPasswordScreen>(registration)
        findEditTexts(screen.requireView()).first().setText("secret1")
        findButtons(screen.requireView()).first().performClick()
        // The right password stores the sign-in under the account's number.
        waitUntil { LoginManager.autoLogin }
        assertEquals("12025550100", ZangiConfigurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null))
        // The saved sign-in goes on to the permission pages (and leaves no task for the next test).
        shown<RegistrationPermissionsFragment>(registration)
    }

    @Test
    fun googleAccountSignsInAndFinishesWithTheHomeScreen() {
        ApiServer.addUser("12025550101", "secret2", email = "g@example.com")
        // Adds a matching account to AccountManager. The login screen's second button starts the
        // chooser, which is built from its intent so it can set its result.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(Account("g@example.com", "com.google"))
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = controller.get()
        findButtons(login.findViewById(android.R.id.content))[1].performClick()
        val started = shadowOf(login).nextStartedActivityForResult
        val chooser = Robolectric.buildActivity(Class.forName(started.intent.component!!.className).asSubclass(Activity::class.java), started.intent).setup().get()
        // The sign-in screen's answer, handed to the activity as the system would.
        ReflectionHelpers.callInstanceMethod<Unit>(login, "onActivityResult", ClassParameter.from(Int::class.javaPrimitiveType, started.requestCode),
            ClassParameter.from(Int::class.javaPrimitiveType, shadowOf(chooser).resultCode), ClassParameter.from(Intent::class.java, shadowOf(chooser).resultIntent))

        // The login activity finishes with RESULT_OK and the sign-in saved under that account's
        // number.
        waitUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(LoginManager.autoLogin)
        assertEquals("12025550101", ZangiConfigurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null))
    }

    /**
     * Collects visible EditTexts depth-first. A hidden EditText is left out, but the children of a
     * hidden ViewGroup are still searched.
     */
    private fun findEditTexts(view: View): List<EditText> = when (view) {
        is EditText -> if (view.visibility == View.VISIBLE) listOf(view) else emptyList()
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { findEditTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Collects Buttons, including subclasses and hidden ones, depth-first in child order, so tests
     * that index this list depend on the layout's order.
     */
    private fun findButtons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { findButtons(view.getChildAt(it)) }
        else -> emptyList()
    }
}
