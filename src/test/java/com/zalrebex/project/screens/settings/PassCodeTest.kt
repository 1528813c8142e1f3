/*
 * Robolectric tests for the app lock code: creating and confirming it, the auto-lock delay,
 * unlocking after time in the background, and the wipe code. Every test reads and writes through
 * the data source held by PassCodeController, and a local ApiServer runs from signIn until
 * stopServer. Screens the app launches are built by hand from the recorded intent in nextScreen,
 * or opened directly by fragment class in open. Codes are tapped on a NumPadView with type, and
 * waitFor drains the main looper until a condition holds.
 */
package com.zalrebex.project.screens.settings

import com.zalrebex.project.shownTab
import com.zalrebex.project.startServerAndSignIn
import com.zalrebex.project.signInAs
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.core.data.passCodeData.AutoLockAppStatus
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.settings.more.settings.ScreenTabMore
import com.zalrebex.project.screens.settings.passCode.EnterPassCodeFragment
import com.zalrebex.project.screens.settings.passCode.EnterPassCodeFragmentView
import com.zalrebex.project.screens.settings.passCode.LockPasswordFragment
import com.zalrebex.project.screens.settings.passCode.UnLockAppView
import com.zalrebex.project.screens.ui.NumPadView
import com.zalrebex.project.server.ApiServer
import com.zalrebex.project.services.PassCodeController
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PassCodeTest {
    /**
     * The test and the screens under test share this one data source, so values written here are
     * what the screens read.
     */
    private val dataSource = PassCodeController.passCodeDataSource

    @Before
    fun signIn() {
        startServerAndSignIn()
    }

    @After
    fun stopServer() {
        ApiServer.stop()
        System.clearProperty("app.server.url")
    }

    @Test
    fun aPassCodeCreatedAndConfirmedFromTheMoreTabIsSaved() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = main.tabLayout!!
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == main.getString(R.string.more_tab) }.select()
        // The More tab is picked by its label; idling lets its fragment become the shown tab.
        shadowOf(Looper.getMainLooper()).idle()
        val more = main.shownTab() as ScreenTabMore
        // itemOnClick is called directly with the privacy settings label instead of tapping a row.
        more.itemOnClick(main.getString(R.string.privacy_settings), null)
        nextScreen().get().findViewById<View>(R.id.privacy_pass_code_row).performClick()
        val settings = nextScreen()
        (settings.get().supportFragmentManager.fragments.first() as LockPasswordFragment).mainLayout!!.enableButton!!.performClick()
        // The enable button on the lock settings screen launches code entry, built here from the
        // recorded intent.
        val enter = nextScreen().get()
        val pad = (enter.supportFragmentManager.fragments.first() as EnterPassCodeFragment).passCodeView!!.numPad!!

        type(pad, "1234")
        // After one entry nothing is saved; only a matching second entry stores 1234 and turns the
        // code on.
        assertNull(dataSource.readPassCode())
        type(pad, "1234")
        assertEquals("1234", dataSource.readPassCode())
        assertTrue(dataSource.passCodeIsEnable())
        assertTrue(enter.isFinishing)
        // The turn-off button is expected once the settings screen has been paused and resumed
        // after the code was saved.
        settings.pause().resume()
        assertTrue((settings.get().supportFragmentManager.fragments.first() as LockPasswordFragment).mainLayout!!.turnOffButton != null)
    }

    @Test
    fun aConfirmationThatDiffersIsRefusedAndStartsOver() {
        val fragment = open(EnterPassCodeFragment::class.java).supportFragmentManager.fragments.first() as EnterPassCodeFragment
        val view = fragment.passCodeView!!
        type(view.numPad!!, "1234")
        type(view.numPad!!, "5678")
        // A mismatched second entry saves nothing, keeps the code off, shows the do-not-match
        // toast and sends the view back to STEP_CREATE.
        assertNull(dataSource.readPassCode())
        assertFalse(dataSource.passCodeIsEnable())
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pass_codes_do_not_match), ShadowToast.getTextOfLatestToast())
        assertEquals(EnterPassCodeFragmentView.ScreenStep.STEP_CREATE, view.screenStep)
    }

    @Test
    fun theAutoLockDelayIsStoredAndThePassCodeTurnsOff() {
        dataSource.writePassCode("1234")
        dataSource.turnOnPassCode()
        val screen = open(LockPasswordFragment::class.java)
        val layout = (screen.supportFragmentManager.fragments.first() as LockPasswordFragment).mainLayout!!
        // With a code set and on, the fingerprint switch is still expected to be disabled.
        assertFalse(layout.fingerprintSwitch!!.isEnabled)
        layout.autoLockButton!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 0)
        // Item 2 of the delay list must store AFTER_ONE_HOUR's ordinal and show the after-one-hour
        // label.
        assertEquals(AutoLockAppStatus.AFTER_ONE_HOUR.ordinal, dataSource.readAutoLockStatus())
        assertEquals(screen.getString(R.string.after_one_hour), layout.autoLockStatusTextView!!.text.toString())

        layout.turnOffButton!!.performClick()
        assertFalse(dataSource.passCodeIsEnable())
        // The fragment's layout is looked up again, and the enable button must be back.
        assertTrue((screen.supportFragmentManager.fragments.first() as LockPasswordFragment).mainLayout!!.enableButton != null)
    }

    @Test
    fun afterTheDelayInTheBackgroundOnlyTheRightCodeOpensTheApp() {
        dataSource.writePassCode("1234")
        dataSource.turnOnPassCode()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A fresh start asks at once.
        assertTrue(UnLockAppView.isVisible())
        // 1234 typed on the lock view dismisses it.
        type(unlockView(main).numPad, "1234")
        assertFalse(UnLockAppView.isVisible())

        // Back 30 s later, within the minute: still open.
        background(main, System.currentTimeMillis() - 30_000)
        // Waits for appLocked to become true after the resume; the lock view must still be hidden.
        waitFor { PassCodeController.passCodeManager.appLocked }
        assertFalse(UnLockAppView.isVisible())

        // Back after the minute: locked.
        background(main, System.currentTimeMillis() - 61_000)
        // 61 s is past the one-minute delay, so the lock view must appear.
        waitFor { UnLockAppView.isVisible() }
        val unlock = unlockView(main)
        type(unlock.numPad, "1111")
        assertTrue(UnLockAppView.isVisible())
        // A wrong code keeps the lock in place and makes the error text visible.
        assertEquals(View.VISIBLE, unlock.errorTextView.visibility)
        type(unlock.numPad, "1234")
        assertFalse(UnLockAppView.isVisible())
    }

    @Test
    fun theWipeCodeOnTheLockScreenDeletesTheUsersData() {
        dataSource.writePassCode("1234")
        dataSource.turnOnPassCode()
        dataSource.writeWipePassCode("9999")
        dataSource.turnOnWipePassCode()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Typing the wipe code instead of the lock code dismisses the lock, turns auto-login off
        // and disables the lock code.
        type(unlockView(main).numPad, "9999")
        assertFalse(UnLockAppView.isVisible())
        assertFalse(LoginManager.autoLogin)
        assertFalse(dataSource.passCodeIsEnable())
    }

    @Test
    fun eachDelayLocksJustAfterItAndNotBefore() {
        val manager = PassCodeController.passCodeManager
        // The checks start from an unlocked manager.
        manager.appLocked = false
        // For each delay, a background time 1 s short of it must not lock and 1 s past it must;
        // for AFTER_ONE_MINUTE that is now − 59 000 ms giving false and now − 61 000 ms giving
        // true.
        for ((status, delay) in listOf(AutoLockAppStatus.AFTER_ONE_MINUTE to 60_000L, AutoLockAppStatus.AFTER_FIVE_MINUTE to 300_000L,
                AutoLockAppStatus.AFTER_ONE_HOUR to 3_600_000L, AutoLockAppStatus.AFTER_FIVE_HOUR to 18_000_000L)) {
            dataSource.setAutoLockStatus(status.ordinal)
            dataSource.fixBackGroundTime(System.currentTimeMillis() - delay + 1_000)
            assertFalse(status.name, manager.checkNeedToWork())
            dataSource.fixBackGroundTime(System.currentTimeMillis() - delay - 1_000)
            assertTrue(status.name, manager.checkNeedToWork())
        }
        // The stored background time is still more than five hours old, yet TURN_OFF must not
        // lock.
        dataSource.setAutoLockStatus(AutoLockAppStatus.TURN_OFF.ordinal)
        assertFalse(manager.checkNeedToWork())
    }

    /** Sends the app to the background, then brings it back as if it had left at [leftAt]. */
    private fun background(main: ActivityController<MainActivity>, leftAt: Long) {
        // Recording the old time first lets the wait below tell when stopping has stored a newer
        // one.
        val before = dataSource.readLastBackGroundTime()
        main.pause().stop()
        // Once stopping has recorded the time and appLocked is false, the time is overwritten with
        // leftAt, so the resume acts as if the app had been away since then.
        waitFor { dataSource.readLastBackGroundTime() > before && !PassCodeController.passCodeManager.appLocked }
        dataSource.fixBackGroundTime(leftAt)
        main.restart().resume()
    }

    /**
     * The lock view is a direct child of the decor view; single fails unless exactly one is there.
     */
    private fun unlockView(main: ActivityController<MainActivity>): UnLockAppView {
        val decor = main.get().window.decorView as android.view.ViewGroup
        return (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<UnLockAppView>().single()
    }

    /**
     * Each digit button is found by a tag equal to that digit's character.
     */
    private fun type(pad: NumPadView, digits: String) = digits.forEach { pad.findViewWithTag<View>(it.toString()).performClick() }

    /**
     * Takes the activity most recently recorded as started from the application, removes it from
     * the recorded list, and runs it through setup.
     */
    private fun nextScreen(): ActivityController<BaseFragmentActivity> =
        Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()

    /**
     * Hosts the given fragment class in a new BaseFragmentActivity and runs it through create,
     * start and resume.
     */
    private fun open(fragment: Class<*>): BaseFragmentActivity = Robolectric.buildActivity(
        BaseFragmentActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity::class.java).putExtra(BaseFragmentActivity.FRAGMENT_CLASS, fragment.name)
    ).setup().get()

    /**
     * Polls every 5 ms, draining the main looper each round, and fails with "timed out" after 10
     * s.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
