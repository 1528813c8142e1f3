/*
 * Robolectric tests for hiding a group chat behind a code, run against a local ApiServer that
 * startServerAndSignIn starts and stop shuts down. signIn empties the conversation cache and seeds
 * two chats: group gid300, owned by the signed-in number, and a direct chat with 15550001111.
 * Tests reach the chat-visibility row through openGroupInfo and hideRow, call its action directly,
 * and answer PIN dialogs with enterPin. stop also resets the static premium flag, so one test's
 * premium state does not reach the next.
 */
package com.zalrebex.project.screens.settings

import com.zalrebex.project.startServerAndSignIn
import com.zalrebex.project.signInAs
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.MainActivity
import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.services.impl.ConversationsCache
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.settings.passCode.EnterPassCodeFragment
import com.zalrebex.project.screens.settings.premium.PremiumActivity
import com.zalrebex.project.screens.sms.ConversationView
import com.zalrebex.project.screens.sms.ScreenTabChats
import com.zalrebex.project.screens.sms.groupchat.GroupInfoFragmentItemsInfoType
import com.zalrebex.project.screens.sms.groupchat.GroupInfoFragmentView
import com.zalrebex.project.screens.ui.NumPadView
import com.zalrebex.project.server.ApiServer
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

@RunWith(RobolectricTestRunner::class)
class HideConversationTest {

    @Before
    fun signIn() {
        startServerAndSignIn()
        ConversationsCache.deleteAllConversations()
        // The owner entry names the signed-in number, so the group info screen shows this user as
        // the group's owner.
        ConversationDao.createAndGetConversation("gid300", null, true, false)!!.group!!.actualMembers =
            listOf(GroupMember("15551234567", MemberRole.OWNER))
        ConversationDao.createAndGetConversation("15550001111", null, false, false)
    }

    @After
    fun stop() {
        // isPremium is static; left true it would reach later tests, including the non-premium
        // one.
        PremiumManager.isPremium = false
        ApiServer.stop()
        System.clearProperty("app.server.url")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Pre-order list of a view and all its descendants; tests use it to pick the single EditText
     * or Button in a tree.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * Opens group info for gid300 in a new host; single throws unless exactly one
     * GroupInfoFragmentView is attached.
     */
    private fun openGroupInfo(): Pair<BaseFragmentActivity, GroupInfoFragmentView> {
        val intent = Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity::class.java)
            .putExtra(BaseFragmentActivity.FRAGMENT_CLASS, GroupInfoFragmentView::class.java.name)
            .putExtra(ConversationView.CONVERSATION_JID, "gid300")
        val host = Robolectric.buildActivity(BaseFragmentActivity::class.java, intent).setup().get()
        return host to host.supportFragmentManager.fragments.filterIsInstance<GroupInfoFragmentView>().single()
    }

    /**
     * Exactly one adapter item must have type CHAT_VISIBILITY; its title and action follow the
     * chat's hidden state.
     */
    private fun GroupInfoFragmentView.hideRow() = groupInfoItemsAdapter!!.items.single { it.type == GroupInfoFragmentItemsInfoType.CHAT_VISIBILITY }

    /** Types [code] into the PIN dialog in front and presses OK. */
    private fun enterPin(code: String) {
        // The newest dialog must be an AlertDialog with exactly one EditText, or the cast or
        // single fails.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.window!!.decorView.all().filterIsInstance<EditText>().single().setText(code)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Jids of the chats tab's adapter items in their shown order; fails unless exactly one
     * ScreenTabChats fragment is attached.
     */
    private fun chatsTab(main: MainActivity) = main.supportFragmentManager.fragments.filterIsInstance<ScreenTabChats>().single().adapter.items.map { it.conversationJid }

    @Test
    fun aPremiumUserSetsTheCodeHidesTheGroupChatAndOpensItOnlyWithTheCode() {
        // Premium is switched on before MainActivity starts.
        PremiumManager.isPremium = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertEquals(setOf("gid300", "15550001111"), chatsTab(main).toSet())
        val (host, info) = openGroupInfo()

        // No hide code yet: the row asks for a new one, twice, which hides the chat.
        info.hideRow().action!!()
        // Robolectric only records the launch, so the code-entry screen is built here from the
        // captured intent.
        val enter = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        assertEquals(EnterPassCodeFragment::class.java.name, enter.intent.getStringExtra(BaseFragmentActivity.FRAGMENT_CLASS))
        val pad = (enter.supportFragmentManager.fragments.first() as EnterPassCodeFragment).passCodeView!!.numPad!!
        "12341234".forEach { pad.findViewWithTag<View>(it.toString()).performClick() }
        // The eight taps enter 1234 twice, once to create the code and once to confirm it; after
        // idling, the entry screen is finishing, gid300 has left the chats tab and it is the only
        // hidden conversation.
        idle()
        assertTrue(enter.isFinishing)
        assertEquals(listOf("15550001111"), chatsTab(main))
        assertEquals(listOf("gid300"), ConversationsCache.getOnlyHidedConversations().map { it!!.conversationJid })

        // The chat button of a hidden chat asks for the code: a wrong one is refused, the right one opens the chat.
        val chatButton = info.requireView().all().filterIsInstance<Button>().single()
        chatButton.performClick()
        enterPin("0000")
        assertTrue(main.supportFragmentManager.fragments.none { it is ConversationView })
        chatButton.performClick()
        enterPin("1234")
        // The right code opens gid300 as a ConversationView inside main's fragment manager.
        assertEquals("gid300", main.supportFragmentManager.fragments.filterIsInstance<ConversationView>().single().conversation!!.conversationJid)

        // With the code set, the row unhides the chat after the code, and it is back in the chats tab.
        val (_, again) = openGroupInfo()
        // A new group info screen is opened so the row reflects the current hidden state; its
        // titles are compared with literal English strings.
        assertEquals("Unhide chat", again.hideRow().title)
        again.hideRow().action!!()
        enterPin("1234")
        assertEquals("Hide chat", again.hideRow().title)
        assertEquals(setOf("gid300", "15550001111"), chatsTab(main).toSet())
    }

    @Test
    fun aUserWithoutPremiumIsSentToThePremiumScreen() {
        // Without premium the row's action shows a dialog first.
        val (host, info) = openGroupInfo()
        info.hideRow().action!!()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Its positive button leads to PremiumActivity, and no conversation has been hidden.
        assertEquals(PremiumActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        assertEquals(0, ConversationsCache.getOnlyHidedConversations().size)
    }
}
