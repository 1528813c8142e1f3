/*
 * Tests the signed-in home screen against a local ApiServer seeded with one user holding a balance
 * of 12.5. The tests cover the More tab's rows and balance, the purchase limit check on the buy
 * credit screen, and the sticker store permission flow. They also cover how buy credit reacts once
 * the home screen is built. Finally, incoming MessagingServer messages must appear in the chats
 * tab with unread counts, notifications and profile names. openMore selects the More tab by its
 * title, and tapMoreRow taps one of its rows by title.
 */
package com.zalrebex.project

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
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
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.RatesFragmentActivity
import com.zalrebex.project.screens.stikers.StickersTabActivity
import com.zalrebex.project.screens.settings.more.settings.ScreenTabAdapter
import com.zalrebex.project.screens.settings.more.settings.ScreenTabMore
import com.zalrebex.project.screens.settings.transfer.BalanceTransferActivity
import com.zalrebex.project.screens.sms.ConversationView
import com.zalrebex.project.server.ApiServer
import com.zalrebex.project.server.MessagingServer
import org.junit.After
import org.junit.Assert.assertEquals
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
class HomeTest {

    @Before
    fun signIn() {
        System.setProperty("app.server.url", ApiServer.start())
        ApiServer.addUser("15551234567", "secret1")
        ApiServer.setBalance("15551234567", 12.5)
        signInAs("15551234567", "secret1")
        // autoLogin is set after signInAs and before any MainActivity is built, and the cache is
        // cleared so chats from earlier tests do not affect the list sizes.
        LoginManager.autoLogin = true
        ConversationsCache.deleteAllConversations()
    }

    @After
    fun stopServer() {
        ApiServer.stop()
        System.clearProperty("app.server.url")
    }

    /**
     * The More list must contain the rates row. Once the balance is stored as 12.5, calling that
     * row's handler starts RatesFragmentActivity.
     */
    @Test
    fun homeShowsTheMoreTabWithItsRowsTheBalanceAndARowsScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rows = openMore(main).adapter as ScreenTabAdapter
        val more = main.shownTab() as ScreenTabMore
        val rates = main.getString(R.string.app_our_rates)
        assertTrue(rows.items!!.any { it.text == rates })

        // Polls for up to 10 seconds, idling the main looper each round, until BALANCE_PRICE reads
        // 12.5. After the deadline, check fails with no balance.
        val end = System.currentTimeMillis() + 10_000
        while (ZangiConfigurationService.getString("BALANCE_PRICE", null) != "12.5") {
            check(System.currentTimeMillis() < end) { "no balance" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Calls the row handler directly with the title and a null view instead of tapping the
        // row.
        more.itemOnClick(rates, null)
        assertEquals(RatesFragmentActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /** Opens the More tab of the home screen; answers its list of rows. */
    private fun openMore(main: MainActivity): RecyclerView {
        val tabs = main.tabLayout!!
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == main.getString(R.string.more_tab) }.select()
        // Idling lets the tab switch take effect before the shown tab's view is searched.
        shadowOf(Looper.getMainLooper()).idle()
        return findRecycler(main.shownTab().requireView())!!
    }

    /** Opens the More tab and taps the row titled [title]. */
    private fun tapMoreRow(main: MainActivity, title: Int) {
        val recycler = openMore(main)
        // indexOfFirst gives -1 for a missing title. findViewHolderForAdapterPosition then returns
        // null, so the !! below fails the test.
        val position = (recycler.adapter as ScreenTabAdapter).items!!.indexOfFirst { it.text == main.getString(title) }
        recycler.scrollToPosition(position)
        // measure(0, 0) passes an UNSPECIFIED spec on both sides, and the layout at 1000 by 2000
        // then binds the row that was scrolled to.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 2000)
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * The balance row opens buy credit showing 12.50 USD. With the limit reached, the buy row
     * shows the credit limit text and starts nothing. Without the limit, the buy row starts a
     * BaseFragmentActivity hosting WebViewFragment.
     */
    @Test
    fun balanceRowOpensBuyCreditWhoseBuyButtonChecksThePurchaseLimit() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tapMoreRow(main, R.string.title_balance_more)
        val buy = Robolectric.buildActivity(BuyCreditActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val balance = buy.findViewById<TextView>(R.id.balance)
        waitUntil { balance.text.isNotEmpty() }
        assertTrue(balance.text.toString(), balance.text.contains("12.50") && balance.text.contains("USD"))

        ApiServer.setPurchaseLimitReached("15551234567", true)
        buy.findViewById<View>(R.id.buy_credit_layout).performClick()
        val info = buy.findViewById<TextView>(R.id.iab_info_text)
        waitUntil { info.isShown }
        assertEquals(buy.getString(R.string.credit_limit_text), info.text.toString())
        // A null here shows the refused purchase started no screen, since the balance row's intent
        // was already consumed above.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

        ApiServer.setPurchaseLimitReached("15551234567", false)
        buy.findViewById<View>(R.id.buy_credit_layout).performClick()
        // peek leaves the intent queued, so the nextStartedActivity call below can still read it.
        waitUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        assertEquals(WebViewFragment::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getStringExtra(BaseFragmentActivity.FRAGMENT_CLASS))
    }

    /**
     * The first tap on the sticker row asks for a permission. Granting every requested permission
     * and passing the result to the activity starts the sticker store without a second tap.
     */
    @Test
    fun stickerStoreOpensOnTheFirstTapOnceThePermissionIsGranted() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tapMoreRow(main, R.string.stickers_store_text)
        val asked = shadowOf(main).lastRequestedPermission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked.requestedPermissions)
        // One PERMISSION_GRANTED per requested permission, in the same order, as the system would
        // answer.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(StickersTabActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /**
     * The limit is reached before either screen exists, and buy credit is built first. It must end
     * by showing the limit text with its loader hidden, and its transfer row must still start
     * BalanceTransferActivity.
     */
    @Test
    fun theHomeScreenRegistersTheMessagingLinkAndBuyCreditHearsIt() {
        ApiServer.setPurchaseLimitReached("15551234567", true)
        val credit = Robolectric.buildActivity(BuyCreditActivity::class.java).setup().get()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // REGISTRATION_OK makes the credit screen check the purchase limit again, which is reached.
        val info = credit.findViewById<TextView>(R.id.iab_info_text)
        // Both conditions are waited on, so the text is read only after the balance loader is no
        // longer shown.
        waitUntil { info.text.isNotEmpty() && !credit.findViewById<View>(R.id.balance_loader).isShown }
        assertEquals(credit.getString(R.string.credit_limit_text), info.text.toString())
        credit.findViewById<View>(R.id.balance_transfer).performClick()
        assertEquals(BalanceTransferActivity::class.java.name, shadowOf(credit).nextStartedActivity.component!!.className)
    }

    /**
     * Two incoming chats arrive from other numbers, and both rows show their message with an
     * unread count of 1. Each gets a notification, with the text left out for the chat whose
     * status was stored as false. Opening that chat drops its unread count to 0.
     */
    @Test
    fun aMessageFromAnotherNumberShowsInTheChatsTabUnreadAndNotified() {
        // Stored before the home screen is built, under NOTIFICATION followed by the sender's
        // number, with the value false.
        ConversationNotificationManager.insertNotificationStatus("NOTIFICATION15550002222", false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        MessagingServer.sendMessage("15550001111", "15551234567", "hello there")
        MessagingServer.sendMessage("15550002222", "15551234567", "secret")
        val list = findRecycler(main.shownTab().requireView())!!
        waitUntil { list.adapter!!.itemCount == 2 }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Texts are read in layout order: index 1 is the message, and index 2 ends with a newline
        // followed by the unread count.
        val rows = (0 until 2).map { i -> texts(list.getChildAt(i)) }
        assertEquals(setOf("hello there", "secret"), rows.map { it[1] }.toSet())
        assertTrue(rows.all { it[2].endsWith("\n1") })

        // The notifier shows the text unless the chat's preview is off.
        val manager = main.getSystemService(NotificationManager::class.java)
        // Maps each notification's title to its text, with null where no text was set, so the
        // hidden preview shows up as null.
        val posted = shadowOf(manager).allNotifications.associate { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() }
        assertEquals(mapOf("15550001111" to "hello there", "15550002222" to null), posted)

        // Opening the chat reads it.
        list.getChildAt(rows.indexOfFirst { it[1] == "secret" }).performClick()
        // Building MainActivity from the intent recorded by the tap is what opens the chat here.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        assertEquals(0, ConversationDao.getUnreadMessagesCount("15550002222"))
    }

    /**
     * The sender is an app user outside the phone book who has a first name set on the server. The
     * chat title, and later the top chats row, must show that name instead of the number.
     */
    @Test
    fun aChatStartedByAMessageFromAnAppUserOutsideThePhoneBookShowsTheirProfileName() {
        ApiServer.addUser("12025550123", "bobpw", firstName = "Bob")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = home.get()
        MessagingServer.sendMessage("12025550123", "15551234567", "hello there")
        val list = findRecycler(main.shownTab().requireView())!!
        waitUntil { list.adapter!!.itemCount == 1 }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.getChildAt(0).performClick()
        // newIntent delivers the tap's intent to the running activity, which then shows the chat
        // as a ConversationView fragment.
        home.newIntent(shadowOf(main).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idle()
        val chat = main.supportFragmentManager.fragments.filterIsInstance<ConversationView>().single()
        // The first text in the chat view is its title.
        waitUntil { texts(chat.requireView())[0] == "Bob" }

        main.onBackPressedDispatcher.onBackPressed()
        // After going back, the list is measured and laid out again on each poll, so the top row's
        // first text is read fresh until it shows the name.
        waitUntil { list.measure(0, 0); list.layout(0, 0, 1080, 1920); texts(list.getChildAt(0))[0] == "Bob" }
    }

    /**
     * Collects texts depth first in child order; a view that is neither a TextView nor a ViewGroup
     * adds nothing.
     */
    private fun texts(view: View): List<String> =
        if (view is TextView) listOf(view.text.toString()) else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()

    /**
     * Returns the first RecyclerView found depth first, or null if the tree holds none.
     */
    private fun findRecycler(view: android.view.View): RecyclerView? = when (view) {
        is RecyclerView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findRecycler(view.getChildAt(it)) }
        else -> null
    }
}
