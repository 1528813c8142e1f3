package com.zalrebex.project

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.services.impl.ConversationsCache
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.managers.ConversationNotificationManager
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.RatesFragmentActivity
import com.zalrebex.project.screens.settings.more.settings.ScreenTabAdapter
import com.zalrebex.project.screens.settings.more.settings.ScreenTabMore
import com.zalrebex.project.screens.settings.transfer.BalanceTransferActivity
import com.zalrebex.project.server.ApiServer
import com.zalrebex.project.server.MessagingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Before
    fun signIn() {
        System.setProperty("app.server.url", ApiServer.start())
        ApiServer.addUser("15551234567", "secret1")
        ApiServer.setBalance("15551234567", 12.5)
        signInAs("15551234567", "secret1")
        LoginManager.autoLogin = true
        ConversationsCache.deleteAllConversations()
    }

    @After
    fun stopServer() {
        ApiServer.stop()
        System.clearProperty("app.server.url")
    }

    @Test
    fun homeShowsTheMoreTabWithItsRowsTheBalanceAndARowsScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = main.tabLayout!!
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == main.getString(R.string.more_tab) }.select()
        shadowOf(Looper.getMainLooper()).idle()
        val more = main.supportFragmentManager.findFragmentById(R.id.tab_container) as ScreenTabMore
        val rows = findRecycler(more.requireView())!!.adapter as ScreenTabAdapter
        val rates = main.getString(R.string.app_our_rates)
        assertTrue(rows.items!!.any { it.text == rates })

        val end = System.currentTimeMillis() + 10_000
        while (ZangiConfigurationService.getString("BALANCE_PRICE", null) != "12.5") {
            check(System.currentTimeMillis() < end) { "no balance" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        more.itemOnClick(rates, null)
        assertEquals(RatesFragmentActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun theHomeScreenRegistersTheMessagingLinkAndBuyCreditHearsIt() {
        ApiServer.setPurchaseLimitReached("15551234567", true)
        val credit = Robolectric.buildActivity(BuyCreditActivity::class.java).setup().get()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // REGISTRATION_OK makes the credit screen check the purchase limit again, which is reached.
        val info = credit.findViewById<TextView>(R.id.iab_info_text)
        waitUntil { info.text.isNotEmpty() && !credit.findViewById<View>(R.id.balance_loader).isShown }
        assertEquals(credit.getString(R.string.credit_limit_text), info.text.toString())
        credit.findViewById<View>(R.id.balance_transfer).performClick()
        assertEquals(BalanceTransferActivity::class.java.name, shadowOf(credit).nextStartedActivity.component!!.className)
    }

    @Test
    fun aMessageFromAnotherNumberShowsInTheChatsTabUnreadAndNotified() {
        ConversationNotificationManager.insertNotificationStatus("NOTIFICATION15550002222", false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        MessagingServer.sendMessage("15550001111", "15551234567", "hello there")
        MessagingServer.sendMessage("15550002222", "15551234567", "secret")
        val list = findRecycler(main.supportFragmentManager.findFragmentById(R.id.tab_container)!!.requireView())!!
        waitUntil { list.adapter!!.itemCount == 2 }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val rows = (0 until 2).map { i -> texts(list.getChildAt(i)) }
        assertEquals(setOf("hello there", "secret"), rows.map { it[1] }.toSet())
        assertTrue(rows.all { it[2].endsWith("\n1") })

        // The notifier shows the text unless the chat's preview is off.
        val manager = main.getSystemService(NotificationManager::class.java)
        val posted = shadowOf(manager).allNotifications.associate { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() }
        assertEquals(mapOf("15550001111" to "hello there", "15550002222" to null), posted)

        // Opening the chat reads it.
        list.getChildAt(rows.indexOfFirst { it[1] == "secret" }).performClick()
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        assertEquals(0, ConversationDao.getUnreadMessagesCount("15550002222"))
    }

    private fun texts(view: View): List<String> =
        if (view is TextView) listOf(view.text.toString()) else (0 until (view as ViewGroup).childCount).flatMap { texts(view.getChildAt(it)) }

    private fun findRecycler(view: android.view.View): RecyclerView? = when (view) {
        is RecyclerView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findRecycler(view.getChildAt(it)) }
        else -> null
    }
}
