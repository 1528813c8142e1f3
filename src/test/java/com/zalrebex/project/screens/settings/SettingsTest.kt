/*
 * Robolectric tests that drive the settings screens through their real views and check what each
 * choice leaves in local storage, in ZangiConfigurationService or on the in-process ApiServer.
 * Before each test, ApiServer is started, its URL is published in the app.server.url system
 * property and a user is signed in. After each test, the server is stopped and the property is
 * cleared. Fragment screens are hosted by BaseFragmentActivity through open, dialog content is
 * reached through ShadowDialog, and effects that reach the server later are polled with waitUntil.
 */
package com.zalrebex.project.screens.settings

import com.zalrebex.project.signInAs
import com.zalrebex.project.waitUntil
import android.content.Intent
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import com.zalrebex.project.ChatSettingsActivity
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.LiveDuration
import com.zalrebex.project.core.services.impl.SignalingService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ILogView
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.settings.more.settings.DataStorageActivity
import com.zalrebex.project.screens.settings.more.settings.HowToUseAppScreen
import com.zalrebex.project.screens.settings.more.settings.HowToUseAppFragment
import com.zalrebex.project.screens.settings.more.settings.NotificationSettingsFragment
import com.zalrebex.project.screens.settings.more.settings.PrivacySettingsRadioItem
import com.zalrebex.project.screens.settings.more.settings.PrivacyStatusFragment
import com.zalrebex.project.screens.settings.more.settings.PrivacyStatusScreen
import com.zalrebex.project.screens.settings.more.settings.ServerFragment
import com.zalrebex.project.screens.settings.more.settings.ZAlertScreen
import com.zalrebex.project.server.ApiServer
import com.zalrebex.project.utils.FastDataTimeUtils
import com.zalrebex.project.utils.LogManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * The property is set first, then the user is added and signed in with the same number and
     * password; the server-side checks below read settings under this number.
     */
    @Before
    fun signIn() {
        System.setProperty("app.server.url", ApiServer.start())
        ApiServer.addUser("15551234567", "secret1")
        signInAs("15551234567", "secret1")
    }

    /**
     * JUnit runs this even when the test failed, so the next test's setup can start the server and
     * set the property again.
     */
    @After
    fun stopServer() {
        ApiServer.stop()
        System.clearProperty("app.server.url")
    }

    /**
     * Starts BaseFragmentActivity with the fragment's class name in the FRAGMENT_CLASS extra and
     * takes it through setup (create, start, resume, visible), returning the live activity.
     */
    private fun open(fragment: Class<*>): FragmentActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity::class.java)
            .putExtra(BaseFragmentActivity.FRAGMENT_CLASS, fragment.name)
        return Robolectric.buildActivity(BaseFragmentActivity::class.java, intent).setup().get()
    }


    /**
     * Depth-first search for the first ZAlertScreen. The ZAlertScreen check comes before the
     * ViewGroup branch, so a match is returned without searching inside it. Children are searched
     * in order and the first non-null result wins; null means there is none in the subtree.
     */
    private fun alertScreen(view: View): ZAlertScreen? = when (view) {
        is ZAlertScreen -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { alertScreen(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Tapping the preview row must turn off the stored SHOW_PREVIEW flag, whose default here is
     * true. Tapping the quick-chat row must reach the user's settings on the server. A second
     * screen must then read the switch back as checked.
     */
    @Test
    fun notificationSwitchesAreSavedReadBackAndSentToTheServer() {
        val screen = open(NotificationSettingsFragment::class.java)
        screen.findViewById<View>(R.id.show_preview_layout).performClick()
        assertFalse(StorageService.getBooleanSetting("com.vrmessaging.vrapp.SHOW_PREVIEW", true))
        screen.findViewById<View>(R.id.show_quick_chat_dialog).performClick()
        // Polled, because the setting reaches the server after the click returns.
        waitUntil { ApiServer.settingsOf("15551234567")!!["quickChat"] == true }

        // A new activity shows the value was read back from storage, not kept in the first
        // screen's views.
        val again = open(NotificationSettingsFragment::class.java)
        assertTrue(again.findViewById<SwitchCompat>(R.id.check_box_quick_dialog).isChecked)
    }

    /**
     * Same save-and-reread pattern for the auto-save row, checked under the key that
     * ZangiConfigurationService holds it by.
     */
    @Test
    fun chatSettingsSwitchIsSavedAndReadBack() {
        val screen = Robolectric.buildActivity(ChatSettingsActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.chat_settings_auto_save_row).performClick()
        assertTrue(ZangiConfigurationService.getBoolean("AUSTOSAVE_SETTINGS", false))
        val again = Robolectric.buildActivity(ChatSettingsActivity::class.java).setup().get()
        assertTrue(again.findViewById<SwitchCompat>(R.id.chat_settings_auto_save_switch).isChecked)
    }

    @Test
    fun keepMediaChoiceIsStored() {
        val screen = Robolectric.buildActivity(DataStorageActivity::class.java).setup().get()
        // The dialog's content holds a ZAlertScreen; the child at index 2 is expected to be the
        // option stored as ONE_WEEK.
        screen.keepMediaDialog()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        alertScreen(dialog.window!!.decorView)!!.getChildAt(2).performClick()
        assertEquals(LiveDuration.KeepMediaEnums.ONE_WEEK.value, ZangiConfigurationService.getLong("LIVE_DURATION_SETTINGS", 0))
    }

    /**
     * Signalling is stopped first, so isStarted can only be true afterwards if picking a server
     * started it again.
     */
    @Test
    fun choosingAServerStoresItsHostAndRestartsSignalling() {
        SignalingService.stop()
        val screen = open(ServerFragment::class.java)
        // Position 0 picks the first listed server; its host is expected to be stored and the
        // screen to finish.
        screen.findViewById<ListView>(R.id.server_list).performItemClick(null, 0, 0)
        assertEquals("127.0.0.1", ZangiConfigurationService.getString(Constants.SERVER_HOST, null))
        assertTrue(SignalingService.isStarted)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun dateTextsFollowTheFormat() {
        // Calendar months are zero-based, so set(2020, 0, 5) is 5 January 2020, which formats as
        // 05.01.2020. The time of day stays at now, which a date-only pattern ignores.
        val day = Calendar.getInstance().apply { set(2020, 0, 5) }
        assertEquals("05.01.2020", FastDataTimeUtils.getFastDate(day.timeInMillis, "dd.MM.yyyy"))
        // Without a pattern, the time of day is expected as hours and minutes; the optional AM/PM
        // lets both 12- and 24-hour locales match.
        assertTrue(FastDataTimeUtils.getFastDate(System.currentTimeMillis()).matches(Regex("\\d{1,2}:\\d{2}( [AP]M)?")))
    }

    /**
     * ILogView stub that appends every progress text it is handed.
     */
    private class Progress : ILogView {
        val seen = ArrayList<String>()
        override fun setProgress(progress: String) {
            seen.add(progress)
        }
    }

    @Test
    fun logsGoToTheServerAndAFailedUploadIsReported() {
        // A line is logged and today's log file is awaited, so the upload has content to send.
        Log.d("settings", "a log line")
        waitUntil { File(Log.getTodayLogName()).exists() }
        val activity = Robolectric.buildActivity(ChatSettingsActivity::class.java).setup().get()
        LogManager.sendLogs(activity, Progress())
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // Both the stored object and a toast are awaited, so the upload has finished before its
        // content is read; single() also requires exactly one object under vrapp-logs.
        waitUntil { ApiServer.storedKeys("vrapp-logs").isNotEmpty() && ShadowToast.getTextOfLatestToast() != null }
        assertTrue(String(ApiServer.storedFile("vrapp-logs", ApiServer.storedKeys("vrapp-logs").single())!!).contains("a log line"))

        // The toast is reset and the server stopped, so the second upload fails and the only toast
        // left to read is the failure message.
        ShadowToast.reset()
        ApiServer.stop()
        LogManager.sendLogs(activity, Progress())
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("File upload failed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun privacyStatusKeepsOneChoice() {
        val screen = open(PrivacyStatusFragment::class.java)
        // The fragment's root view is the PrivacyStatusScreen. Only its PrivacySettingsRadioItem
        // children count as rows, and each row's child at index 1 is its radio button.
        val status = screen.supportFragmentManager.fragments.first().view as PrivacyStatusScreen
        val rows = (0 until status.childCount).map { status.getChildAt(it) }.filterIsInstance<PrivacySettingsRadioItem>()
        // Clicking row 0 and then row 2 must leave only row 2 checked, so picking a row clears the
        // one picked before.
        rows[0].performClick()
        rows[2].performClick()
        assertEquals(listOf(false, false, true), rows.map { (it.getChildAt(1) as AppCompatRadioButton).isChecked })
    }

    @Test
    fun howToUseListsItsRows() {
        val screen = open(HowToUseAppFragment::class.java)
        val howTo = screen.supportFragmentManager.fragments.first().view as HowToUseAppScreen
        // The adapter must hold more than one item, and the RecyclerView must have laid out at
        // least one row.
        assertTrue(howTo.adapter!!.itemCount > 1)
        assertTrue(howTo.recyclerView!!.childCount > 0)
    }
}
