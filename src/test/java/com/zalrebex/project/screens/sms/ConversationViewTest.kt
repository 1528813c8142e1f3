/*
 * Robolectric tests of the chat screen, ConversationView, opened inside MainActivity. Messages are
 * stored through ZangiMessagingService, the chat is opened by intent, and rows, long-press menus,
 * dialogs and the action-menu delegate are driven as a user would. Effects on the other side, such
 * as messages MessagingServer keeps for the partner, pins and balances, are polled with waitFor,
 * which idles the main looper between checks. Each test signs in, wipes the cached conversations
 * and turns premium off. Afterwards the server is stopped and the open-chat reference is cleared,
 * so no screen carries over into the next test. Helpers find the message list, lay it out at a
 * fixed size so rows exist, and read or click those rows.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.startServerAndSignIn
import com.zalrebex.project.signInAs
import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.utils.link.LinkWebView
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.screens.sms.gallery.ZangiFileGalleryActivity
import com.zalrebex.project.screens.sms.gallery.ZangiImageEditActivity
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry
import java.io.File
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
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
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.server.ApiServer
import com.zalrebex.project.server.MessagingServer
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import com.zalrebex.project.voice.managers.MediaAutoPlayNextManager
import com.zalrebex.project.voice.managers.VoiceManager

@RunWith(RobolectricTestRunner::class)
class ConversationViewTest {
    /**
     * The chat partner used by every test unless a test opens another chat; the stored messages,
     * the server checks and the default open intent all use this number.
     */
    private val jid = "15550001111"

    /**
     * Conversations and the premium flag are reset here because tests change both and they would
     * otherwise carry over into the next test.
     */
    @Before
    fun signIn() {
        startServerAndSignIn()
        ConversationsCache.deleteAllConversations()
        PremiumManager.isPremium = false
    }

    @After
    fun stopServer() {
        ApiServer.stop()
        System.clearProperty("app.server.url")
        // The chat left open must not outlive the test (ContactInfoTest closes "the" open chat).
        ConversationManager.conversationScreenRef = null
    }

    /**
     * Builds an outgoing message to jid and stores it unencrypted. msgId is derived from time, so
     * store("first", 1_000) gets msgId1000, which the pin checks rely on; callers need distinct
     * times to get distinct ids.
     */
    private fun store(text: String, time: Long, type: MessageType = MessageType.text, info: String? = null) {
        val message = ZangiMessage()
        message.chat = jid
        message.to = jid
        message.msg = text
        message.time = time
        message.msgId = "msgId$time"
        message.messageType = type
        message.msgInfo = info
        ZangiMessagingService.getInstance().storeOutgoingMessage(message, CryptType.DO_NOT_ENCRYPT)
    }

    /**
     * By default the jid chat is opened through the OPEN_CONVERSATION extra. The looper is idled
     * after setup so the fragment has been added; single() fails if there is no ConversationView
     * or more than one.
     */
    private fun open(intent: Intent = Intent().putExtra("com.vrmessaging.vrapp.OPEN_CONVERSATION", jid)): Pair<MainActivity, ConversationView> {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return main to main.supportFragmentManager.fragments.filterIsInstance<ConversationView>().single()
    }

    /**
     * Message texts in adapter order; the !! fails the test if the adapter or its items are not
     * set yet.
     */
    private fun texts(view: ConversationView) = view.conversationAdapter!!.items!!.map { it.msg }

    /**
     * Builds the action-menu delegate directly for the message and fires one entry, skipping the
     * long-press dialog. The pin tests pass pinEverywhere = true and then expect the pin on the
     * server.
     */
    private fun click(view: ConversationView, message: ZangiMessage, type: ZOptionsMenuModelType, pinEverywhere: Boolean = false) =
        ConversationViewActionMenuDelegate(true, view, message, false, null, null, message, pinEverywhere)
            .onItemClick(ZConversationOptionsMenuModel(type, ""))

    /**
     * Polls for up to 10 seconds, idling the main looper and sleeping 5 ms between checks so
     * posted callbacks and background results can arrive. The final assertTrue checks once more,
     * so a timeout fails the test.
     */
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
        // The partner is added as a server user, so this is a chat between app users.
        ApiServer.addUser(jid, "secret2")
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
        // Row 1 is the message just sent; a trailing " ✓" in its info text means delivered. The
        // stored row 0 was never sent, so it must not show the mark.
        waitFor { rowInfo(view, 1).endsWith(" ✓") }
        assertTrue(!rowInfo(view, 0).endsWith(" ✓"))
        // menu leaves the long-press dialog open, so it is dismissed before pressing back.
        assertTrue("Edit" in menu(view, 1))
        ShadowDialog.getLatestDialog().dismiss()

        // Back must remove the ConversationView fragment from MainActivity.
        main.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.fragments.none { it is ConversationView })
    }

    @Test
    fun aGiftReceivedInTheChatShowsItsRowOpensItsInfoAndTurnsPremiumOnForStealthMode() {
        val (main, view) = open()
        // The gift arrives from the server with extra "3". The test waits for the row text and for
        // PremiumManager to turn premium on.
        MessagingServer.sendMessage(jid, "15551234567", jid, MessageType.premium_gift, "3")
        waitFor { rowText(view, 0) == "You received a premium gift from $jid\nfor 3 months" }
        waitFor { PremiumManager.isPremium }
        row(view, 0).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<TextView>(R.id.title_id).text.startsWith("You received 3 months of premium from $jid"))

        // Stealth mode is found in the toolbar menu by its title. With premium on, confirming the
        // dialog sets a one-day stealth and starts no other activity, such as the premium screen.
        val menu = view.requireView().all().filterIsInstance<androidx.appcompat.widget.Toolbar>().single().menu as MenuBuilder
        menu.performItemAction((0 until menu.size()).map { menu.getItem(it) }.single { it.title == view.getString(R.string.stealth_mode) }, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(StealthTimeEnum.DAY_1, view.conversation!!.stealth!!.stealthDuration)
        assertTrue(shadowOf(main).nextStartedActivity == null)
    }

    @Test
    fun twoMessagesHandedOverAtOnceBothShow() {
        val (_, view) = open()
        // Two messages sent back to back must both show, in the order sent.
        MessagingServer.sendMessage(jid, "15551234567", "one")
        MessagingServer.sendMessage(jid, "15551234567", "two")
        waitFor { texts(view) == listOf("one", "two") }
    }

    @Test
    fun showChatNavigationOpensTheChat() {
        store("hello", 1_000)
        // The SHOW_CHAT navigation type with the c_jid extra is another route into the same chat.
        val (_, view) = open(Intent().putExtra("com.vrmessaging.vrapp.NAVIGATION_TYPE", ActivityNavigation.SHOW_CHAT)
            .putExtra("com.vrmessaging.vrapp.c_jid", jid))
        assertEquals(listOf("hello"), texts(view))
    }

    @Test
    fun longPressMenuCopiesAndTheDelegateDeletesForwardsPinsAndUnpins() {
        store("first", 1_000)
        store("second", 2_000)
        val (main, view) = open()
        // Copy goes through the real long-press menu; the later actions go straight through the
        // delegate.
        pick(view, 0, "Copy")
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("first", clipboard.primaryClip!!.getItemAt(0).text.toString())

        val (first, second) = view.conversationAdapter!!.items!!.toList()
        // Pinning shows a dialog whose neutral button is pressed. The stored message then becomes
        // PIN_RECEIVED, and the server must hold msgId1000 as pinned.
        click(view, first, ZOptionsMenuModelType.PIN_MESSAGE, pinEverywhere = true)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ZPinnedMessageType.PIN_RECEIVED, StorageService.getMessages(jid).first().pinnedType)
        waitFor { MessagingServer.pinned(jid) == setOf("msgId1000") }
        click(view, first, ZOptionsMenuModelType.UNPIN_MESSAGE, pinEverywhere = true)
        assertEquals(ZPinnedMessageType.UNPIN, StorageService.getMessages(jid).first().pinnedType)
        waitFor { MessagingServer.pinned(jid).isEmpty() }

        click(view, second, ZOptionsMenuModelType.FORWARD)
        // Forward starts ForwardMessageActivity and hands the message over through the static
        // messageList.
        assertEquals(ForwardMessageActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(listOf("second"), ForwardMessageAndBalanceTransferFragment.messageList.map { it.msg })

        // Delete removes the message both from the adapter and from storage.
        click(view, second, ZOptionsMenuModelType.DELETE)
        assertEquals(listOf("first"), texts(view))
        assertEquals(listOf("first"), StorageService.getMessages(jid).map { it.msg })
    }

    @Test
    fun thePinnedBarUnpinsAllAndTellsTheOtherSide() {
        store("first", 1_000)
        store("second", 2_000)
        val (_, view) = open()
        // Both rows are pinned one after the other, each through its Pin item and the neutral
        // button of the dialog that follows.
        for (position in 0..1) {
            pick(view, position, "Pin")
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The bar shows how many messages are pinned.
        assertEquals("📌 2 pinned", view.pinnedBar!!.text.toString())
        waitFor { MessagingServer.pinned(jid) == setOf("msgId1000", "msgId2000") }
        // Tapping the bar and confirming unpins every message: the bar hides, each stored and
        // shown message becomes UNPIN, and the server's pin set empties.
        view.pinnedBar!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, view.pinnedBar!!.visibility)
        assertTrue(StorageService.getMessages(jid).all { it.pinnedType == ZPinnedMessageType.UNPIN })
        assertTrue(view.conversationAdapter!!.items!!.all { it.pinnedType == ZPinnedMessageType.UNPIN })
        waitFor { MessagingServer.pinned(jid).isEmpty() }
    }

    @Test
    fun aUserWithoutPremiumGoesToThePremiumScreenInsteadOfForwardingFromAStealthChat() {
        store("secret", 1_000)
        val (main, view) = open()
        // A one-day stealth is set on the open conversation directly.
        view.conversation!!.stealth = Stealth(jid, StealthTimeEnum.DAY_1)
        click(view, view.conversationAdapter!!.getItem(0)!!, ZOptionsMenuModelType.FORWARD)
        // With premium off, Forward starts PremiumActivity. Robolectric's nextStartedActivity
        // removes what it returns, so the following null shows nothing else was started.
        assertEquals(PremiumActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(shadowOf(main).nextStartedActivity == null)
    }

    @Test
    fun aChatWithANumberThatIsNoAppUserSendsSmsAndAnswersNoCreditAndErrors() {
        // The partner is not added to ApiServer, so the chat is expected to switch to outgoing
        // SMS. The balance starts at 0.06 and is expected to be 0.01 after one SMS, so one send
        // costs 0.05 here and a second send finds too little credit.
        ApiServer.setBalance("15551234567", 0.06)
        val (_, view) = open()
        waitFor { view.conversation!!.isOutgoingSMS }
        view.bottomSheet!!.messageInput.setText("by sms")
        view.bottomSheet!!.sendButton.performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Delivery shows both as a broadcast with this action and as the tick on the row.
        waitFor { app.broadcastIntents.any { it.action == "com.vrmessaging.vrapp.XMPP_MESSAGE_IS_DELIVERED" } }
        waitFor { rowInfo(view, 0).endsWith(" ✓") }
        assertEquals(0.01, ApiServer.balanceOf("15551234567")!!, 1e-9)
        assertTrue(StorageService.getConversationItemByChat(jid)!!.isOutgoingSMS)

        view.bottomSheet!!.messageInput.setText("again")
        view.bottomSheet!!.sendButton.performClick()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val alert = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals(view.getString(R.string.not_enough_credit), alert.text.toString())

        // A GSM send task given a number that is not a number must end in the generic error toast.
        SendMessageGsmTask("not a number", "x", view, ZangiMessage()).execute()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(view.getString(R.string.error_message), ShadowToast.getTextOfLatestToast())
        // An SMS that went out can't be changed at the other end.
        assertFalse("Edit" in menu(view, 0))
    }

    @Test
    fun aContactMessageOffersToMessageAnAppUserAndToInviteAnyoneElse() {
        // Contact messages carry their numbers as JSON in msgInfo. The zangi flag decides whether
        // the row offers Message (true) or Invite (false).
        store("Bob", 1_000, MessageType.contact, """[{"fullNumber":"12025550123","zangi":true}]""")
        store("Carol", 2_000, MessageType.contact, """[{"fullNumber":"12025550199","zangi":false}]""")
        val (main, view) = open()
        pick(view, 0, "Message")
        // Message opens a chat with the contact's fullNumber; Invite starts an smsto: intent for
        // the other number.
        assertEquals("12025550123", shadowOf(main).nextStartedActivity.getStringExtra("com.vrmessaging.vrapp.OPEN_CONVERSATION"))
        assertFalse("Message" in menu(view, 1))
        pick(view, 1, "Invite")
        assertEquals("smsto:12025550199", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun theRecordButtonSendsAVoiceMessageThatPlaysOnTapAndShowsInThePanelWhenTheChatOpensAgain() {
        // RECORD_AUDIO is granted so the first tap starts recording; the second tap stops it and
        // sends exactly one voice message.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (main, view) = open()
        view.bottomSheet!!.recordButton.performClick()
        assertTrue(VoiceManager.isRecording())
        view.bottomSheet!!.recordButton.performClick()
        val voice = view.conversationAdapter!!.items!!.single()
        assertEquals(MessageType.voice, voice.messageType)
        waitFor { MessagingServer.keptFor(jid).any { it.msgId == voice.msgId } }

        row(view, 0).performClick()
        // The first tap shows the error toast because the shadow player has no media info for the
        // file. Registering a 60 000 ms duration with no preparation delay lets the second tap
        // play.
        assertEquals(view.getString(R.string.error_message), ShadowToast.getTextOfLatestToast())
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.filePath), ShadowMediaPlayer.MediaInfo(60_000, 0))
        row(view, 0).performClick()
        assertEquals(voice.msgId, MediaAutoPlayNextManager.getMessage()!!.msgId)
        // Playback must also mark the message as seen.
        assertTrue(MediaAutoPlayNextManager.isPlaying && view.conversationAdapter!!.items!!.single().mediaSeen)

        // Left and opened again while it plays, below newer messages: the panel shows it.
        main.onBackPressedDispatcher.onBackPressed()
        // Thirty newer messages, each with a distinct time and therefore a distinct msgId, push
        // the voice message down before the chat opens again.
        repeat(30) { store("later $it", System.currentTimeMillis() + it) }
        val (_, again) = open()
        assertEquals(View.VISIBLE, again.voiceItemTopPanel!!.visibility)
        assertEquals(voice.msgId, again.voiceItemTopPanel!!.message!!.msgId)
        MediaAutoPlayNextManager.stop()
    }

    @Test
    fun aSentPictureShowsItsThumbnailInTheChat() {
        val (main, view) = open()
        // Done on the editor sends the picture; the row's first child must then be an ImageView
        // with a drawable.
        editor(main, view).findViewById<View>(R.id.image_edit_done).performClick()
        waitFor { ((row(view, 0) as ViewGroup).getChildAt(0) as ImageView).drawable != null }
    }

    @Test
    fun theSendPageOffersFiltersAndSendsTheFilteredPicture() {
        val (main, view) = open()
        val editor = editor(main, view)
        // Each filter is picked from the filter dialog by its title. After the last one, Gray, the
        // filter view must show until Done sends the picture, whose file name must start with
        // edited_.
        for (filter in listOf("Sepia", "None", "Gray")) {
            editor.findViewById<View>(R.id.image_edit_filter).performClick()
            val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            menu.performItemClick(null, (0 until menu.adapter.count).first { menu.adapter.getItem(it) == filter }, 0)
        }
        assertTrue(editor.photoEditorView.isShowFilterView())
        editor.findViewById<View>(R.id.image_edit_done).performClick()
        assertFalse(editor.photoEditorView.isShowFilterView())
        assertTrue(File(view.conversationAdapter!!.items!!.single().filePath!!).name.startsWith("edited_"))
    }

    /** Picks a picture in the chat's gallery: the send page opens with it. */
    private fun editor(main: MainActivity, view: ConversationView): ZangiImageEditActivity {
        // A 40×30 JPEG is written to the cache dir as the picture to pick.
        val picture = File(RuntimeEnvironment.getApplication().cacheDir, "beach.jpg")
        picture.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        view.bottomSheet!!.attachButton.performClick()
        // The attach button starts the gallery, which is built from that started intent. Done in
        // the gallery starts the editor, which is built from the gallery's started intent.
        val gallery = Robolectric.buildActivity(ZangiFileGalleryActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        gallery.addSelectedImage(PhotoEntry().apply { path = picture.path })
        gallery.findViewById<View>(R.id.done_btn).performClick()
        return Robolectric.buildActivity(ZangiImageEditActivity::class.java, shadowOf(gallery).nextStartedActivity).setup().get()
    }

    @Test
    fun gifSearchListsWhatTheServiceFindsSavesFromTheLongPressMenuAndSendsATappedOne() {
        val (_, view) = open()
        view.bottomSheet!!.gifButton.performClick()
        val search = ShadowDialog.getLatestDialog()
        val input = search.window!!.decorView.all().filterIsInstance<EditText>().single()
        val list = search.window!!.decorView.all().filterIsInstance<ListView>().single()
        // The search follows text changes. Each query must list exactly the titles checked: three
        // for "d", none for an unknown text, one for "cat".
        input.setText("d")
        waitFor { list.adapter.count == 3 }
        assertEquals(listOf("happy birthday", "dog", "dance"), (0 until 3).map { list.adapter.getItem(it) })
        input.setText("no such gif")
        waitFor { list.adapter.count == 0 }
        input.setText("cat")
        waitFor { list.adapter.count == 1 }

        // Long-pressing the first result opens a menu whose Save GIF entry stores that GIF's id,
        // gif4, under SAVED_GIFS.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        menu.performItemClick(null, (0 until menu.adapter.count).first { menu.adapter.getItem(it) == "Save GIF" }, 0)
        assertEquals("gif4", ZangiConfigurationService.getString("SAVED_GIFS", null))

        // Tapping the result sends it: the chat must show a message reading "cat", and the server
        // must keep one whose extra is gif4.
        list.performItemClick(null, 0, 0)
        waitFor { view.conversationAdapter!!.items!!.any { it.msg == "cat" } }
        waitFor { MessagingServer.keptFor(jid).any { it.extra == "gif4" } }
    }

    @Test
    fun aLinkOpensOnTheLinkScreenWhoseCopyItemCopiesItAndClosesWithTheBrowserTab() {
        store("see www.example.com/a", 1_000)
        val (main, view) = open()
        row(view, 0).performClick()
        val host = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(listOf("http://www.example.com/a", "see www.example.com/a"), listOf(LinkWebView.url, LinkWebView.message!!.msg))
        assertEquals("http://www.example.com/a", shadowOf(host.findViewById<View>(android.R.id.content).all().filterIsInstance<WebView>().single()).lastLoadedUrl)

        // The link screen starts a Custom Tab for a result. The tab's single menu item is a
        // PendingIntent that copies the URL given as its data.
        val tab = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(Uri.parse("http://www.example.com/a"), tab.data)
        val copy = tab.getParcelableArrayListExtra<Bundle>(CustomTabsIntent.EXTRA_MENU_ITEMS)!!.single().getParcelable<PendingIntent>(CustomTabsIntent.KEY_PENDING_INTENT)!!
        copy.send(host, 0, Intent().setData(tab.data))
        shadowOf(Looper.getMainLooper()).idle()
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("http://www.example.com/a", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // A cancelled result from the tab must finish the link screen.
        shadowOf(host).receiveResult(tab, Activity.RESULT_CANCELED, null)
        assertTrue(host.isFinishing)
    }

    @Test
    fun theTitleShowsTheGroupNameOrTheUsersProfileName() {
        // The title comes from the group name for a group created here, from the first name of the
        // server user Bob, and falls back to the bare number for jid, which has no server profile.
        ConversationDao.createAndGetConversation("gid200", null, true, false)!!.group!!.name = "Hikers"
        assertTitle(open(Intent().putExtra("com.vrmessaging.vrapp.OPEN_CONVERSATION", "gid200")).second, "Hikers")
        ApiServer.addUser("12025550123", "bobpw", firstName = "Bob")
        assertTitle(open(Intent().putExtra("com.vrmessaging.vrapp.OPEN_CONVERSATION", "12025550123")).second, "Bob")
        assertTitle(open().second, jid)
    }

    /** The chat's title comes to read [text]. */
    private fun assertTitle(view: ConversationView, text: String) {
        // The first TextView inside the toolbar is taken as the title; waitFor covers names that
        // are filled in later.
        val title = view.requireView().all().filterIsInstance<androidx.appcompat.widget.Toolbar>().single().all().filterIsInstance<TextView>().first()
        waitFor { title.text == text }
    }

    /**
     * Flattens a view tree in pre-order: the view itself, then each child's subtree in order.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * Measures and lays out the list at 1080×1920 so it binds rows. Child indices then count
     * laid-out rows, not adapter positions.
     */
    private fun list(view: ConversationView): RecyclerView {
        val list = findList(view.requireView())!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }

    private fun row(view: ConversationView, position: Int): View = list(view).getChildAt(position)

    /**
     * A row's child at index 2 is read as its info line, where delivered messages end in " ✓".
     */
    private fun rowInfo(view: ConversationView, row: Int) = ((row(view, row) as ViewGroup).getChildAt(2) as TextView).text.toString()

    /**
     * The as? casts and ?. make this return the string "null" instead of throwing while the row is
     * not there, so waitFor can keep polling.
     */
    private fun rowText(view: ConversationView, row: Int) = ((list(view).getChildAt(row) as? ViewGroup)?.getChildAt(1) as? TextView)?.text.toString()

    /** The titles of the long-press menu of the row at [position]. */
    private fun menu(view: ConversationView, position: Int): List<String> {
        // Opens the row's long-press dialog and leaves it showing; its list items are read as
        // strings.
        row(view, position).performLongClick()
        val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        return (0 until menu.adapter.count).map { menu.adapter.getItem(it) as String }
    }

    /** Long-presses the row at [position] and picks [title] from its menu. */
    private fun pick(view: ConversationView, position: Int, title: String) {
        // The titles are read first, then the same dialog's list is clicked at that title's
        // position.
        val index = menu(view, position).indexOf(title)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, 0)
    }

    /**
     * Depth-first search for the first RecyclerView; children are searched in order, and null
     * means there is none.
     */
    private fun findList(view: View): RecyclerView? = when (view) {
        is RecyclerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }
}
