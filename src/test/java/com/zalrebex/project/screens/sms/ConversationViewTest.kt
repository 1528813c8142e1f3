package com.zalrebex.project.screens.sms

import com.zalrebex.project.signInAs
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.Stealth
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ConversationsCache
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.StealthTimeEnum
import com.zalrebex.project.enums.ActivityNavigation
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.settings.premium.PremiumActivity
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConversationViewTest {
    private val jid = "15550001111"

    @Before
    fun signIn() {
        System.setProperty("app.server.url", ApiServer.start())
        ApiServer.addUser("15551234567", "secret1")
        signInAs("15551234567", "secret1")
        LoginManager.autoLogin = true
        ConversationsCache.deleteAllConversations()
        PremiumManager.isPremium = false
    }

    @After
    fun stopServer() {
        ApiServer.stop()
        System.clearProperty("app.server.url")
    }

    private fun store(text: String, time: Long) {
        val message = ZangiMessage()
        message.chat = jid
        message.to = jid
        message.msg = text
        message.time = time
        message.msgId = "msgId$time"
        ZangiMessagingService.getInstance().storeOutgoingMessage(message, CryptType.DO_NOT_ENCRYPT)
    }

    private fun open(intent: Intent = Intent().putExtra("com.vrmessaging.vrapp.OPEN_CONVERSATION", jid)): Pair<MainActivity, ConversationView> {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return main to main.supportFragmentManager.fragments.filterIsInstance<ConversationView>().single()
    }

    private fun texts(view: ConversationView) = view.conversationAdapter!!.items!!.map { it.msg }

    private fun click(view: ConversationView, message: ZangiMessage, type: ZOptionsMenuModelType, pinEverywhere: Boolean = false) =
        ConversationViewActionMenuDelegate(true, view, message, false, null, null, message, pinEverywhere)
            .onItemClick(ZConversationOptionsMenuModel(type, ""))

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(condition())
    }

    @Test
    fun chatOpenedFromTheChatsTabShowsItsMessagesSendsATypedOneAndBackClosesIt() {
        store("hello", 1_000)
        val (main, view) = open()
        assertEquals(listOf("hello"), texts(view))

        view.bottomSheet!!.messageInput.setText("hi there")
        view.bottomSheet!!.sendButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("hello", "hi there"), texts(view))
        assertEquals(listOf("hello", "hi there"), StorageService.getMessages(jid).map { it.msg })
        // The server keeps it for the other side and answers: the row shows it delivered.
        waitFor { MessagingServer.keptFor(jid).map { it.msg } == listOf("hi there") }
        waitFor { rowInfo(view, 1).endsWith(" ✓") }
        assertTrue(!rowInfo(view, 0).endsWith(" ✓"))

        main.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.fragments.none { it is ConversationView })
    }

    @Test
    fun aReceivedGiftShowsItsRowOpensItsInfoAndMakesTheMoreTabPremium() {
        val (main, view) = open()
        main.tabLayout!!.getTabAt(3)!!.select()
        MessagingServer.sendMessage(jid, "15551234567", jid, MessageType.premium_gift, "3")
        waitFor { rowText(view, 0) == "You received a premium gift from $jid\nfor 3 months" }
        waitFor { PremiumManager.isPremium }
        list(view).getChildAt(0).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<TextView>(R.id.title_id).text.startsWith("You received 3 months of premium from $jid"))
    }

    @Test
    fun showChatNavigationOpensTheChat() {
        store("hello", 1_000)
        val (_, view) = open(Intent().putExtra("com.vrmessaging.vrapp.NAVIGATION_TYPE", ActivityNavigation.SHOW_CHAT)
            .putExtra("com.vrmessaging.vrapp.c_jid", jid))
        assertEquals(listOf("hello"), texts(view))
    }

    @Test
    fun longPressMenuCopiesAndTheDelegateDeletesForwardsPinsAndUnpins() {
        store("first", 1_000)
        store("second", 2_000)
        val (main, view) = open()
        list(view).getChildAt(0).performLongClick()
        val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        menu.performItemClick(null, (0 until menu.adapter.count).first { menu.adapter.getItem(it) == "Copy" }, 0)
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("first", clipboard.primaryClip!!.getItemAt(0).text.toString())

        val (first, second) = view.conversationAdapter!!.items!!.toList()
        click(view, first, ZOptionsMenuModelType.PIN_MESSAGE, pinEverywhere = true)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ZPinnedMessageType.PIN_RECEIVED, StorageService.getMessages(jid).first().pinnedType)
        waitFor { MessagingServer.pinned(jid) == setOf("msgId1000") }
        click(view, first, ZOptionsMenuModelType.UNPIN_MESSAGE, pinEverywhere = true)
        assertEquals(ZPinnedMessageType.UNPIN, StorageService.getMessages(jid).first().pinnedType)
        waitFor { MessagingServer.pinned(jid).isEmpty() }

        click(view, second, ZOptionsMenuModelType.FORWARD)
        assertEquals(ForwardMessageActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(listOf("second"), ForwardMessageAndBalanceTransferFragment.messageList.map { it.msg })

        click(view, second, ZOptionsMenuModelType.DELETE)
        assertEquals(listOf("first"), texts(view))
        assertEquals(listOf("first"), StorageService.getMessages(jid).map { it.msg })
    }

    @Test
    fun unpinAllTakesOffEveryPin() {
        store("first", 1_000)
        store("second", 2_000)
        val (_, view) = open()
        view.conversationAdapter!!.items!!.forEach {
            it.pinnedType = ZPinnedMessageType.PIN
            StorageService.pinMessage(it)
        }
        unpinAllPinnedMessages(true, view)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(StorageService.getMessages(jid).all { it.pinnedType == ZPinnedMessageType.UNPIN })
        assertTrue(view.conversationAdapter!!.items!!.all { it.pinnedType == ZPinnedMessageType.UNPIN })
    }

    @Test
    fun aUserWithoutPremiumGoesToThePremiumScreenInsteadOfForwardingFromAStealthChat() {
        store("secret", 1_000)
        val (main, view) = open()
        view.conversation!!.stealth = Stealth(jid, StealthTimeEnum.DAY_1)
        click(view, view.conversationAdapter!!.getItem(0)!!, ZOptionsMenuModelType.FORWARD)
        assertEquals(PremiumActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(shadowOf(main).nextStartedActivity == null)
    }

    @Test
    fun smsChatSendsThroughTheServerAndAnswersNoCreditAndErrors() {
        ApiServer.setBalance("15551234567", 0.06)
        ConversationDao.createAndGetConversation(jid, null, false, false)!!.isOutgoingSMS = true
        val (_, view) = open()
        view.bottomSheet!!.messageInput.setText("by sms")
        view.bottomSheet!!.sendButton.performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitFor { app.broadcastIntents.any { it.action == "com.vrmessaging.vrapp.XMPP_MESSAGE_IS_DELIVERED" } }
        assertEquals(0.01, ApiServer.balanceOf("15551234567")!!, 1e-9)

        SendMessageGsmTask(jid, "again", view).execute()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val alert = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals(view.getString(R.string.not_enough_credit), alert.text.toString())

        SendMessageGsmTask("not a number", "x", view).execute()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(view.getString(R.string.error_message), ShadowToast.getTextOfLatestToast())
    }

    private fun list(view: ConversationView): RecyclerView {
        val list = findList(view.requireView())!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }

    private fun rowInfo(view: ConversationView, row: Int) = ((list(view).getChildAt(row) as android.view.ViewGroup).getChildAt(1) as TextView).text.toString()

    private fun rowText(view: ConversationView, row: Int) = ((list(view).getChildAt(row) as? android.view.ViewGroup)?.getChildAt(0) as? TextView)?.text.toString()

    private fun findList(view: View): RecyclerView? = when (view) {
        is RecyclerView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }
}
