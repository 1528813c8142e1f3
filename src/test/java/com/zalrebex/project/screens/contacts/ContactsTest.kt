/*
 * Tests the contacts tab of the home screen and what it leads to, against two phone contacts from
 * a fake provider and an in-process API and messaging server. The top-level helpers open the tab,
 * lay out its list to reach a contact's row, and start the info screen that row's info button asks
 * for. ContactInfoTest uses them too. Tests cover opening a chat and the info screen, favourites,
 * avatars, blocking, SMS invites and reports. Others create a group from the info screen, then
 * check its chat, notification, members after a reload from the database, and a group call in the
 * recents. signIn and stopServer set up and clear the shared state around each test.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.shownTab
import com.zalrebex.project.startServerAndSignIn
import com.zalrebex.project.signInAs
import com.zalrebex.project.waitUntil
import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.core.dataaccess.dao.FavoriteContactDao
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.managers.BlockContactManager
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.AvatarImageView
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.managers.InviteController
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.server.ApiServer
import com.zalrebex.project.utils.EsyLoader
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.items.InfoAdditionalItem
import com.zalrebex.project.screens.sms.ConversationView
import org.robolectric.shadows.ShadowToast
import android.app.Notification
import android.app.NotificationManager
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import com.zalrebex.project.adapter.RecentAdapter
import com.zalrebex.project.core.dataaccess.dao.DatabaseHelper
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ConversationsCache
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.groupcall.GroupMembersFragment
import com.zalrebex.project.screens.sms.groupchat.GroupInfoFragmentItemsInfoType
import com.zalrebex.project.screens.sms.groupchat.GroupInfoFragmentView
import com.zalrebex.project.server.MessagingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** The home screen with its contacts tab shown. */
internal fun openContactsTab(): Pair<MainActivity, ScreenTabContacts> {
    // Robolectric runs the activity up to resumed. The contacts tab is then found by its label,
    // not by its index.
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val tabs = main.tabLayout!!
    (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == main.getString(R.string.contacts) }.select()
    // Idling lets the tab switch run, so the shown fragment is the contacts tab when it is cast.
    shadowOf(Looper.getMainLooper()).idle()
    return main to main.shownTab() as ScreenTabContacts
}

/** Waits for the list to show [count] rows, then lays it out; the holder of the row of [name]. */
internal fun contactRow(screen: ScreenTabContacts, count: Int, name: String, favorite: Boolean = false): ScreenTabContacts.ContactViewHolder {
    // rows is polled until it has exactly count entries. A count that never comes makes waitUntil
    // fail after ten seconds.
    waitUntil { screen.mAdapter!!.rows.size == count }
    val list = screen.recyclerView!!
    // Measured and laid out at a fixed 1080×1920 so the visible rows get bound holders.
    // findViewHolderForAdapterPosition gives null for a position without one.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    // Two contacts give three rows, the first without a contact. favorite must match the row's
    // flag, so with Bob a favourite the search picks his favourite row and not his ordinary one.
    val position = screen.mAdapter!!.rows.indexOfFirst { it.contact?.getContactName() == name && it.favorite == favorite }
    // indexOfFirst gives -1 when no row matches; then no holder is found and the cast fails.
    return list.findViewHolderForAdapterPosition(position) as ScreenTabContacts.ContactViewHolder
}

/** Taps the info button of [name]'s row in the contacts tab and starts the info screen it asks for. */
internal fun openInfo(count: Int, name: String): Pair<MainActivity, BaseFragmentActivity> {
    val (main, screen) = openContactsTab()
    // The tap only asks for the activity; Robolectric records the intent without starting it.
    contactRow(screen, count, name).info.performClick()
    // The info activity is built from the recorded intent and run to resumed. The looper is then
    // idled so its fragment settles.
    val info = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return main to info
}

@RunWith(RobolectricTestRunner::class)
class ContactsTest {

    /** The phone's contacts: Bob Stone (+1 555 000 1111) and Ann Lee (+1 555 000 2222), as ContactList reads them. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                // Any table but Data gets an empty cursor with the asked-for columns.
                if (uri != ContactsContract.Data.CONTENT_URI) return@apply
                val name = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                val phone = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                // Each contact has a name row and a phone row under one contact id, Ann Lee before
                // Bob Stone. The six values fill the projection by position.
                addRow(arrayOf("2", name, "Ann Lee", "Ann Lee", "Ann", "Lee"))
                addRow(arrayOf("2", phone, "Ann Lee", "+15550002222", 2, null))
                addRow(arrayOf("1", name, "Bob Stone", "Bob Stone", "Bob", "Stone"))
                addRow(arrayOf("1", phone, "Bob Stone", "+15550001111", 2, null))
            }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Before
    fun signIn() {
        // Starts the server with the signed-in user 15551234567 and turns on login at start.
        startServerAndSignIn()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        // Drops conversations an earlier test cached before any screen opens.
        ConversationsCache.deleteAllConversations()
    }

    @After
    fun stopServer() {
        ApiServer.stop()
        // The property startServerAndSignIn set is removed, so no later test reaches the stopped
        // server.
        System.clearProperty("app.server.url")
        // The invite link is static. Clearing it keeps the invite test's check on a non-null link
        // its own.
        InviteController.deepLink = null
        ConversationManager.conversationScreenRef = null
        for (name in listOf("contacts", "observer")) {
            // The same reflective reset as in ContactInfoTest: the static contacts and observer
            // fields of ContactList become null.
            ContactList::class.java.getDeclaredField(name).apply { isAccessible = true }.set(ContactList, null)
        }
    }

    /**
     * Like waitUntil, with what as the failure message once ten seconds have passed.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { what }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun theContactsTabListsThePhoneContactsATapOpensTheChatAndInfoTheContactScreen() {
        val (main, screen) = openContactsTab()
        val bob = contactRow(screen, 3, "Bob Stone")
        // Three rows for two contacts: the first holds no contact, then Ann Lee and Bob Stone.
        assertEquals(listOf(null, "Ann Lee", "Bob Stone"), screen.mAdapter!!.rows.map { it.contact?.getContactName() })
        // Advances the main looper's clock by a second, running the tasks that fall due in it,
        // before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        bob.itemView.performClick()
        // Tapping the row asks the home screen to open the chat under Bob's number, without the
        // plus, in OPEN_CONVERSATION.
        assertEquals("15550001111", shadowOf(main).nextStartedActivity.getStringExtra("com.vrmessaging.vrapp.OPEN_CONVERSATION"))
        bob.info.performClick()
        assertEquals(ScreenTabContacts.CONTACT_INFO_SCREEN, shadowOf(main).nextStartedActivity.getStringExtra(BaseFragmentActivity.FRAGMENT_CLASS))
        // The info tap also sets zangiCurrentContact to Bob, id "1".
        assertEquals("1", ContactsManagerHelper.zangiCurrentContact!!.getIdentifire())
    }

    @Test
    fun removingAFavouriteAsksFirst() {
        // Bob is made a favourite before the tab opens, which takes the list from three rows to
        // five.
        ContactList.updateFavorite(ContactList.getContactByIdentifire("1")!!, true)
        val (_, screen) = openContactsTab()
        contactRow(screen, 5, "Bob Stone", favorite = true).favorite.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Still stored while the dialog is up, since nothing changes until it is confirmed.
        assertEquals(setOf("1"), FavoriteContactDao.getAll())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ContactList.getContactByIdentifire("1")!!.isFavorite())
        assertEquals(emptySet<String>(), FavoriteContactDao.getAll())
        // The list falls back to three rows once the favourite is gone.
        waitFor("favourites gone") { screen.mAdapter!!.rows.size == 3 }
    }

    @Test
    fun theAvatarIsTheSavedPictureElseTheInitials() {
        // With invalid image data refused, decoding bytes that are no image gives no bitmap
        // instead of a placeholder one.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val view = AvatarImageView(RuntimeEnvironment.getApplication())
        view.loadAvatar("15550001111")
        // Bob Stone has no picture: his initials tile, kept in the pictures cache under his contact id and the size.
        assertSame(EsyLoader.getFromCache("1" + AvatarManager.getAvatarSize(AvatarSizeType.SMALL)), (view.drawable as BitmapDrawable).bitmap)

        // The saved picture goes at the path the profile service gives for Bob's number; its
        // folders are created before writing.
        val saved = File(ZangiProfileServiceImpl.getInstance().getProfileAvatarDir("15550001111"))
        saved.parentFile!!.mkdirs()
        // A 20×20 PNG, so a bitmap width of 20 shows the saved file was loaded instead of the
        // initials.
        ImageIO.write(BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", saved)
        view.loadAvatar("15550001111")
        assertEquals(20, (view.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun blockingAndUnblockingANumberGoesThroughTheServerToTheStoredList() {
        BlockContactManager.blockContactNumber(listOf("15550001111"), "1")
        // Polled because the block completes only after the server's answer. The server then lists
        // the number under the signed-in user.
        waitFor("blocked") { BlockContactManager.getBlockNumber("15550001111") != null }
        assertEquals(listOf("15550001111"), ApiServer.blockedNumbers("15551234567"))
        Thread.sleep(2)
        BlockContactManager.unBlockContactNumber(listOf("15550001111"), "1")
        waitFor("unblocked") { BlockContactManager.getBlockNumber("15550001111") == null }
        assertEquals(emptyList<String>(), ApiServer.blockedNumbers("15551234567"))
        // Unblocking empties both the server's list and the stored block list.
        assertTrue(BlockContactManager.getAllBlockNumbers().isEmpty())
    }

    @Test
    fun anInviteBySmsStartsTheSmsAppWithTheServersLink() {
        val (main, screen) = openContactsTab()
        // The contacts tab fragment is the caller; the SMS intent is recorded on the home
        // activity.
        InviteController.showInviteShareMessage("15550001111", null, false, screen, null)
        var sent: Intent? = null
        // nextStartedActivity is read on each pass, so the first intent started ends the wait and
        // is kept in sent.
        waitFor("no SMS") { sent = shadowOf(main).nextStartedActivity; sent != null }
        assertEquals(Intent.ACTION_SENDTO, sent!!.action)
        assertEquals("smsto:15550001111", sent!!.data.toString())
        // The body carries the link the server made, kept in InviteController.deepLink.
        assertTrue(sent!!.getStringExtra("sms_body")!!.contains(InviteController.deepLink!!))
        assertTrue(InviteController.deepLink!!.contains("/invite/"))
    }

    @Test
    fun aReportFromTheInfoScreenReachesTheServer() {
        val (_, info) = openInfo(3, "Bob Stone")
        // findViewsWithText matches contained text without regard to case, and single demands
        // exactly one match. The click goes to that view's parent row.
        val report = ArrayList<View>().also { info.window.decorView.findViewsWithText(it, info.getString(R.string.report_contact), View.FIND_VIEWS_WITH_TEXT) }.single()
        (report.parent as View).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok_btn).performClick()
        waitFor("no report") { ApiServer.reports().isNotEmpty() }
        // One report, the signed-in user's against Bob's number.
        assertEquals(listOf("15551234567" to "15550001111"), ApiServer.reports())
    }

    /** Taps Create group on the info of Bob Stone, an app user: the home screen, and the create screen's name, members and create button. */
    private fun openCreateGroup(): Pair<MainActivity, List<View>> {
        // Bob's number becomes a server account, so the info screen marks him an app user and
        // shows the create group row.
        ApiServer.addUser("15550001111", "bobpw")
        val (main, info) = openInfo(3, "Bob Stone")
        // The row shows once the app has marked Bob an app user on the screen.
        val found = ArrayList<View>()
        // findViewsWithText adds to found on every pass. The loop stops at the first pass that
        // adds any, and single then demands exactly one.
        waitFor("app user") { info.window.decorView.findViewsWithText(found, info.getString(R.string.create_group), View.FIND_VIEWS_WITH_TEXT); found.isNotEmpty() }
        val title = found.single()
        // Walks up from the title to the nearest InfoAdditionalItem, the row that takes the click.
        generateSequence(title) { it.parent as? View }.first { it is InfoAdditionalItem }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The tap finishes the info screen and puts CreateGroupFragment into the home screen.
        assertTrue(info.isFinishing)
        val screen = main.supportFragmentManager.fragments.filterIsInstance<CreateGroupFragment>().single().view as ViewGroup
        // The first three children, by position: name field, member list, create button.
        return main to (0 until 3).map { screen.getChildAt(it) }
    }

    /** Names the group [name] and taps create: the server's answer opens the group's chat. */
    private fun create(main: MainActivity, screen: List<View>, name: String): ConversationView {
        (screen[0] as EditText).setText(name)
        screen[2].performClick()
        // Waits for any ConversationView, then demands there is exactly one.
        waitFor("no chat") { main.supportFragmentManager.fragments.any { it is ConversationView } }
        return main.supportFragmentManager.fragments.filterIsInstance<ConversationView>().single()
    }

    @Test
    fun aGroupIsCreatedFromTheInfoScreenWithTheContactPicked() {
        val (main, screen) = openCreateGroup()
        // Over the home screen's tabs: Bob picked, Ann not; a group without a name is refused.
        val list = screen[1] as ListView
        // Items read as name, two spaces and number. Bob, whose info screen started this, comes
        // checked.
        assertEquals(listOf("Bob Stone  15550001111" to true, "Ann Lee  15550002222" to false), (0 until list.count).map { list.getItemAtPosition(it) to list.isItemChecked(it) })
        // Position 1 is Ann, so this click checks her; she becomes the third member below.
        list.performItemClick(null, 1, 1)
        screen[2].performClick()
        // No name was set yet, so create is refused with the name and members toast.
        assertEquals(main.getString(R.string.create_group_name_and_members), ShadowToast.getTextOfLatestToast())

        // The server's answer stores the group with its members, and its chat opens; a second tap before it makes no second group.
        (screen[0] as EditText).setText("Trip")
        // One tap here, then create taps again with the same name; only one group results.
        screen[2].performClick()
        val group = create(main, screen, "Trip").conversation!!
        assertEquals(listOf(group.conversationJid), ConversationDao.getGroupConversations().map { it!!.conversationJid })
        assertEquals("Trip", group.group!!.name)
        // Owner first, then Bob and Ann, all as numbers without the plus.
        assertEquals(listOf("15551234567", "15550001111", "15550002222"), group.group!!.allMembers.map { it.memberJid })
        // The DAO gives back the very object the chat holds.
        assertSame(group, ConversationDao.getConversationByChat(group.conversationJid))
        assertTrue(main.supportFragmentManager.fragments.none { it is CreateGroupFragment })
        // Back closes the chat, to the tabs.
        main.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.fragments.none { it is ConversationView })
    }

    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private fun texts(view: View) = view.all().filterIsInstance<TextView>().map { it.text.toString() }

    /** The list of the home tab [index], laid out once it shows [count] rows. */
    private fun tabList(main: MainActivity, index: Int, count: Int): RecyclerView {
        main.tabLayout!!.getTabAt(index)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        val list = main.shownTab().requireView().all().filterIsInstance<RecyclerView>().first()
        waitFor("rows") { list.adapter!!.itemCount == count }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }

    @Test
    fun aGroupShowsItsNameInTheChatsTabAndInTheNotificationOfItsMessage() {
        val (main, screen) = openCreateGroup()
        val created = create(main, screen, "Climbers")
        val (view, jid) = created.requireView() to created.conversation!!.conversationJid
        // The chat's title line shows the name; a group has no number under it.
        assertEquals(listOf("Climbers", jid), texts(view.all().filterIsInstance<Toolbar>().first()).take(2))
        // The number line holds the jid but is GONE for a group.
        assertEquals(View.GONE, view.all().filterIsInstance<TextView>().single { it.text == jid }.visibility)
        main.onBackPressedDispatcher.onBackPressed()

        // Bob's app sends the group a message.
        MessagingServer.connect("15550001111", "bobpw") {}
        // A group message from Bob's connection, with the group's jid as its chat. It should reach
        // the chats tab and a notification.
        MessagingServer.receive("15550001111", ZangiMessage().apply { msgId = "m1"; chat = jid; isGroup = true; msg = "hello all"; time = System.currentTimeMillis() })
        // Chats tab 0 has one row, the group's name over the message.
        assertEquals(listOf("Climbers", "hello all"), texts(tabList(main, 0, 1).getChildAt(0)).take(2))
        val posted = shadowOf(main.getSystemService(NotificationManager::class.java)).allNotifications.single().extras
        // The title is the group's name, and the text is the sender's contact name before the
        // message.
        assertEquals("Climbers" to "Bob Stone: hello all", posted.getString(Notification.EXTRA_TITLE) to posted.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun afterARestartTheGroupKeepsItsNameAndMembersAndItsCallShowsInTheRecentsByName() {
        val (main, screen) = openCreateGroup()
        val created = create(main, screen, "Climbers")
        // A message is sent so the group's chat has content before the reload.
        created.bottomSheet!!.messageInput.setText("hi all")
        created.bottomSheet!!.sendButton.performClick()
        val jid = created.conversation!!.conversationJid

        // A restart: the chats are read again from the store, and the group's chat opens.
        ConversationsCache.deleteAllConversations()
        // Conversations read from the database replace the cleared cache.
        ConversationsCache.addConversations(ConversationDao.getConversationsFromDb(DatabaseHelper.readableDb))
        // A new MainActivity with OPEN_CONVERSATION set to the group's jid opens the chat.
        val restarted = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("com.vrmessaging.vrapp.OPEN_CONVERSATION", jid)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val chat = restarted.supportFragmentManager.fragments.filterIsInstance<ConversationView>().single()
        val toolbar = chat.requireView().all().filterIsInstance<Toolbar>().first()
        // Tapping the name in the toolbar asks for the group info screen, which is built next from
        // the recorded intent.
        toolbar.all().filterIsInstance<TextView>().single { it.text == "Climbers" }.performClick()
        val info = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(restarted).nextStartedActivity).setup().get()
        val items = info.supportFragmentManager.fragments.filterIsInstance<GroupInfoFragmentView>().single().groupInfoItemsAdapter!!.items
        // The signed-in user's own number is shown as is, marked owner; Bob shows by his contact
        // name as a member.
        assertEquals(listOf("15551234567" to "owner", "Bob Stone" to "member"), items.filter { it.type == GroupInfoFragmentItemsInfoType.MEMBER }.map { it.title to it.description })

        // Call offers Bob; the ended group call's row in the recents tab shows the group's name.
        (toolbar.menu as MenuBuilder).let { it.performItemAction(it.getItem(0), 0) }
        shadowOf(Looper.getMainLooper()).idle()
        // The members picker is found by its tag. It lists Bob only, not the signed-in user.
        val picker = restarted.supportFragmentManager.findFragmentByTag(GroupMembersFragment.TAG)!!.requireView()
        val members = picker.all().filterIsInstance<ListView>().single()
        assertEquals(listOf("Bob Stone"), (0 until members.count).map { members.adapter.getItem(it) })
        members.performItemClick(null, 0, 0)
        picker.findViewById<View>(R.id.group_call_start).performClick()
        // The call screen is started through the application, so its intent is read from the
        // application's shadow.
        val call = Robolectric.buildActivity(CallingFragmentActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        call.findViewById<View>(R.id.call_end).performClick()
        // Recents is tab 1. Its one row is the ended group call, shown under the group's name.
        val row = tabList(restarted, 1, 1).findViewHolderForAdapterPosition(0) as RecentAdapter.RecentViewHolder
        assertEquals("Climbers", row.recent_display_number.text.toString())
    }
}
