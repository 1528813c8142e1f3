package com.zalrebex.project.screens.sms

import com.zalrebex.project.startServerAndSignIn
import com.zalrebex.project.signInAs
import android.Manifest
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.ShareTest
import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.services.impl.ConversationsCache
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.RateShareInviteActivity
import com.zalrebex.project.screens.sms.gallery.ZangiFileGalleryActivity
import com.zalrebex.project.screens.sms.gallery.ZangiImageEditActivity
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.project.screens.sms.groupchat.GroupInfoFragmentItemsInfoType
import com.zalrebex.project.screens.sms.groupchat.GroupInfoFragmentView
import com.zalrebex.project.screens.sms.groupchat.RoomSettingsAdapter
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.server.ApiServer
import com.zalrebex.project.server.MessagingServer
import com.zalrebex.project.waitUntil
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GroupInfoTest {

    @Before
    fun signIn() {
        startServerAndSignIn()
        ConversationsCache.deleteAllConversations()
    }

    @After
    fun stopServer() {
        ApiServer.stop()
        System.clearProperty("app.server.url")
        // The chat left open must not outlive the test (ContactInfoTest closes "the" open chat).
        ConversationManager.conversationScreenRef = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private lateinit var mainController: ActivityController<MainActivity>

    private fun group(myRole: MemberRole, jid: String = "gid200") {
        val conversation = ConversationDao.createAndGetConversation(jid, null, true, false)!!
        conversation.group!!.name = "Hikers"
        conversation.group!!.actualMembers = listOf(GroupMember("15551234567", myRole), GroupMember("15550000001", MemberRole.OWNER))
    }

    private fun openChat(jid: String): Pair<MainActivity, ConversationView> {
        mainController = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("com.vrmessaging.vrapp.OPEN_CONVERSATION", jid)).setup()
        val main = mainController.get()
        idle()
        return main to main.supportFragmentManager.fragments.filterIsInstance<ConversationView>().single()
    }

    private fun rows(info: GroupInfoFragmentView): RecyclerView {
        val list = (((info.requireView() as ViewGroup).getChildAt(0)) as ViewGroup).getChildAt(1) as RecyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }

    @Test
    fun groupInfoFromTheChatShowsMembersAndSettingsAndAddsAContact() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(ShareTest.PhoneContacts::class.java, ContactsContract.AUTHORITY)
        val (main, chat) = openChat("gid200")
        // The group the create-group screen asks the server for: the server answers, and the app stores it.
        RoomManager.createGroup("gid200", "Hikers", listOf("15550000001"))
        waitUntil { chat.conversation?.isGroup == true }
        val (host, info) = openInfo(main, chat)
        val items = info.groupInfoItemsAdapter!!.items
        assertEquals(listOf("Add member", "15551234567", "15550000001", "Hide chat"), items.map { it.title })
        assertEquals(listOf(null, "owner", "member", null), items.map { it.description })
        val settings = (rows(info).adapter as ConcatAdapter).adapters[1] as RoomSettingsAdapter
        assertEquals(listOf("Admins", "Edit group name", "Edit group photo", "Add members", "Delete group"), settings.items.map { it.text })

        // Add member: a contact picked from the phone's contacts goes to the server, then shows among the members.
        rows(info).getChildAt(0).performClick()
        val picked = (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(null, 0, 0); it.adapter.getItem(0) as String }
        waitUntil { info.groupInfoItemsAdapter!!.items.dropLast(1).last().title == picked.substringBefore("  ") }

        // "All members" may edit the name: the row waits for the server's answer, then shows the new rule.
        rows(info).getChildAt(info.groupInfoItemsAdapter!!.items.size + 1).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        assertTrue(settings.items[1].isLoading)
        waitUntil { !settings.items[1].isLoading }
        assertEquals("All members", settings.items[1].description)

        host.onBackPressedDispatcher.onBackPressed()
        assertTrue(host.isFinishing)
    }

    /** Taps the chat's title: the group info opens in its own activity. */
    private fun openInfo(main: MainActivity, chat: ConversationView): Pair<BaseFragmentActivity, GroupInfoFragmentView> {
        ToolBarClickCallback(chat).invoke()
        val host = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        return host to host.supportFragmentManager.fragments.filterIsInstance<GroupInfoFragmentView>().single()
    }

    @Test
    fun deletingTheGroupClosesItsInfoAndItsChatButNotTheHomeScreen() {
        val (main, chat) = openChat("gid200")
        RoomManager.createGroup("gid200", "Hikers", listOf("15550000001"))
        waitUntil { chat.conversation?.isGroup == true }
        val (host, info) = openInfo(main, chat)
        rows(info).let { it.getChildAt(it.childCount - 1) }.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { host.isFinishing }
        mainController.pause().stop().restart().start().resume()
        idle()
        assertFalse(main.isFinishing)
        assertTrue(main.supportFragmentManager.fragments.none { it is ConversationView })
    }

    @Test
    fun aChangeTheServerRefusesGoesBackWithANotice() {
        group(MemberRole.OWNER, "gid300")
        val (main, chat) = openChat("gid300")
        val (_, info) = openInfo(main, chat)
        val settings = (rows(info).adapter as ConcatAdapter).adapters[1] as RoomSettingsAdapter
        rows(info).getChildAt(info.groupInfoItemsAdapter!!.items.size + 1).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        waitUntil { !settings.items[1].isLoading }
        assertEquals("Only admins", settings.items[1].description)
        assertEquals(main.getString(R.string.not_connected), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aMemberWithoutRightsSeesNoEditRows() {
        group(MemberRole.MEMBER)
        val intent = Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity::class.java)
            .putExtra(BaseFragmentActivity.FRAGMENT_CLASS, GroupInfoFragmentView::class.java.name)
            .putExtra(ConversationView.CONVERSATION_JID, "gid200")
        val host = Robolectric.buildActivity(BaseFragmentActivity::class.java, intent).setup().get()
        val info = host.supportFragmentManager.fragments.filterIsInstance<GroupInfoFragmentView>().single()
        assertEquals(listOf(GroupInfoFragmentItemsInfoType.MEMBER, GroupInfoFragmentItemsInfoType.MEMBER, GroupInfoFragmentItemsInfoType.CHAT_VISIBILITY), info.groupInfoItemsAdapter!!.items.map { it.type })
        assertEquals(1, (rows(info).adapter as ConcatAdapter).adapters.size)
    }

    @Test
    fun attachOpensTheGalleryAndTheChosenPictureIsSentInTheChat() {
        val (main, chat) = openChat("15550001111")
        chat.bottomSheet!!.attachButton.performClick()
        val galleryIntent = shadowOf(main).nextStartedActivity
        assertEquals(DestinationType.SELECT_IMAGE_AND_VIDEO, galleryIntent.getSerializableExtra(ZangiFileGalleryActivity.DESTINATION_ENUM_KEY))
        val gallery = Robolectric.buildActivity(ZangiFileGalleryActivity::class.java, galleryIntent).setup().get()
        assertTrue(gallery.addSelectedImage(PhotoEntry().apply { path = "/sdcard/DCIM/beach.jpg" }))
        gallery.findViewById<View>(R.id.done_btn).performClick()

        val sendIntent = shadowOf(gallery).nextStartedActivity
        assertEquals(ZangiImageEditActivity::class.java.name, sendIntent.component!!.className)
        val sendPage = Robolectric.buildActivity(ZangiImageEditActivity::class.java, sendIntent).setup().get()
        sendPage.findViewById<View>(R.id.image_edit_done).performClick()
        idle()
        waitUntil { MessagingServer.keptFor("15550001111").isNotEmpty() }
        val sent = MessagingServer.keptFor("15550001111").last()
        assertEquals(listOf(MessageType.image, "beach.jpg", "15551234567"), listOf(sent.messageType, sent.msg, sent.from))
        assertEquals("beach.jpg", chat.conversationAdapter!!.items!!.last().msg)
        assertTrue(sendPage.isFinishing)
    }

    @Test
    fun sharePagePromptOpensAfterThreeDaysAndNoThanksEndsIt() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(first).nextStartedActivity)
        ZangiConfigurationService.putLong(RateShareInviteActivity.TIME, System.currentTimeMillis() - RateShareInviteActivity.INTERVAL - 1, true)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val prompt = shadowOf(main).nextStartedActivity
        assertEquals(RateShareInviteActivity::class.java.name, prompt.component!!.className)
        val host = Robolectric.buildActivity(RateShareInviteActivity::class.java, prompt).setup().get()
        host.findViewById<View>(R.id.no_tanks).performClick()
        assertTrue(host.isFinishing)
        assertFalse(ZangiConfigurationService.getBoolean(RateShareInviteActivity.SHOW_AGAIN, true))
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()).nextStartedActivity)
    }
}
