/*
 * Exercises ConversationDao and ConversationsCache against the Robolectric database. The tests
 * create, reload, update and delete a one-to-one chat, load a group chat joined to stealth and
 * mute rows, filter raw rows on load, and show stored chats in the chats tab. Each test starts
 * with an empty cache. send stores an outgoing message and attaches it to its chat. reloadCache
 * rebuilds the cache from the database, so the assertions read persisted state rather than objects
 * still held in memory.
 */
package com.zalrebex.project

import android.content.ContentValues
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.dataaccess.dao.DatabaseHelper
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.model.sms.Stealth
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ConversationsCache
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.sms.ScreenTabChats
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConversationStoreTest {

    @Before
    fun clearCache() {
        // Runs before each test so conversations cached by an earlier test cannot leak into the
        // lookups or the single() check.
        ConversationsCache.deleteAllConversations()
    }

    /**
     * Builds an unencrypted outgoing message addressed to [chat], stores it, then adds it to the
     * chat. msgId is derived from time (time 1_000 gives msgId1000), so two sends with the same
     * time share an id.
     */
    private fun send(chat: String, text: String, time: Long) {
        val message = ZangiMessage()
        message.chat = chat
        message.to = chat
        message.msg = text
        message.time = time
        message.msgId = "msgId$time"
        ZangiMessagingService.getInstance().storeOutgoingMessage(message, CryptType.DO_NOT_ENCRYPT)
        ZangiMessagingService.getInstance().addToChat(message)
    }

    /**
     * Empties the cache and refills it from the readable database, so lookups made afterwards see
     * only what the tables hold.
     */
    private fun reloadCache() {
        ConversationsCache.deleteAllConversations()
        ConversationsCache.addConversations(ConversationDao.getConversationsFromDb(DatabaseHelper.readableDb))
    }

    @Test
    fun conversationIsCreatedLoadedUpdatedAndDeleted() {
        // The stored jid drops the leading plus: +15550001111 comes back as 15550001111. The row
        // id must also be positive, which shows a real row was inserted.
        val created = ConversationDao.createAndGetConversation("+15550001111", null, false, false)!!
        assertEquals("15550001111", created.conversationJid)
        assertTrue(created.conversationFildId > 0)
        // Sends to the stripped jid so the message lands on the conversation just created.
        send("15550001111", "hello", 1_000)
        ConversationDao.updateConversationPinned(created, true)
        created.incompleteText = "draft"
        ConversationDao.updateIncompleteText(created)

        // Reloading here proves that the pin, the draft and the last message were written to the
        // database, not only set on the cached object.
        reloadCache()
        val loaded = ConversationDao.getConversationByChat("15550001111")!!
        assertEquals(created.conversationFildId, loaded.conversationFildId)
        assertEquals("hello", loaded.lastMessage)
        assertEquals("hello", loaded.zangiMessages.msg)
        // lastUpdateDate follows the message time passed to send, which is 1_000 here.
        assertEquals(1_000L, loaded.lastUpdateDate)
        assertTrue(loaded.isPinned)
        assertEquals("draft", loaded.incompleteText)

        loaded.lastMessage = "edited"
        // updateLastMessage writes the edited field, and the reload that follows confirms the new
        // value reached the database.
        ConversationDao.updateLastMessage(loaded)
        reloadCache()
        assertEquals("edited", ConversationDao.getConversationByChat("15550001111")!!.lastMessage)

        // After deletion, the jid must be absent from both the single lookup and the full jid
        // list.
        ConversationDao.deleteConversation("15550001111")
        assertNull(ConversationDao.getConversationByChat("15550001111"))
        assertFalse(ConversationDao.getAllJids().contains("15550001111"))
    }

    /**
     * A group conversation joined to a stealth row and a mute row must come back as exactly one
     * conversation, not one per joined row. That conversation must carry the group id, the stealth
     * id and the mute string id.
     */
    @Test
    fun groupChatWithStealthAndMuteLoadsOnceThroughTheJoinedTables() {
        // The third argument is true here and false for the one-to-one chat, matching the isGroup
        // check below.
        val group = ConversationDao.createAndGetConversation("group1", null, true, false)!!
        group.stealth = Stealth().apply { conversationJid = "group1" }
        ConversationDao.updateConversationStealthTime(group)
        // The mute row is written straight into mute_items with only its string id, which is set
        // to the chat jid so the load can join it.
        DatabaseHelper.writableDb!!.insert("mute_items", null, ContentValues().apply { put("mute_item_strid", "group1") })
        send("group1", "hi all", 3_000)

        reloadCache()
        // single() fails if the join produced duplicate rows for the group, or if any other
        // conversation is present after the cache reload.
        val loaded = ConversationDao.getConversations().single()!!
        assertTrue(loaded.isGroup)
        assertEquals(group.groupId, loaded.group.filedId)
        assertEquals(group.stealth.stealthId, loaded.stealth.stealthId)
        assertEquals("group1", loaded.currentMute.strId)
    }

    /**
     * Three rows are inserted straight into t_conversation with no message: a plus-prefixed jid
     * with a draft, a bare jid with no draft, and a bare jid with a draft. Only the last one
     * loads. Afterwards getAllJids holds just the two bare jids, so the plus-prefixed row was
     * deleted rather than merely skipped.
     */
    @Test
    fun loadDeletesPlusRowsAndSkipsRowsWithoutMessageOrDraft() {
        val db = DatabaseHelper.writableDb!!
        for ((jid, draft) in listOf("+15550002222" to "x", "15550003333" to null, "15550004444" to "draft")) {
            db.insert("t_conversation", null, ContentValues().apply {
                put("c_conversation_jid", jid)
                put("c_incomplete_text", draft)
            })
        }
        val loaded = ConversationDao.getConversationsFromDb(DatabaseHelper.readableDb)
        assertEquals(listOf("15550004444"), loaded.map { it.conversationJid })
        // Sorted so the assertion does not depend on the order in which getAllJids returns jids.
        assertEquals(listOf("15550003333", "15550004444"), ConversationDao.getAllJids().sorted())
    }

    /**
     * With a stored username and autoLogin, MainActivity opens on the chats tab. Two sends at
     * 1_000 and 2_000 put the newer chat in the top row. Tapping that row starts MainActivity
     * again, with the chat jid in the OPEN_CONVERSATION extra.
     */
    @Test
    fun chatsTabShowsAStoredChatAndATapOpensIt() {
        // Saved before MainActivity is built, so the activity starts with a username already
        // present.
        ZangiConfigurationService.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "15551234567", true)
        LoginManager.autoLogin = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tab 0 must carry the chats title.
        assertEquals(main.getString(R.string.chats), main.tabLayout!!.getTabAt(0)!!.text)
        val chats = main.shownTab() as ScreenTabChats
        send("15550005555", "first", 1_000)
        send("15550006666", "newest", 2_000)
        // Runs the work the two sends posted to the main thread before the list is measured.
        shadowOf(Looper.getMainLooper()).idle()

        val list = chats.requireView() as RecyclerView
        // Measuring and laying out by hand at 1080 by 1920 makes the RecyclerView bind its rows,
        // so getChildAt(0) is the top row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val row = list.getChildAt(0)
        // The first two texts in the top row are the jid and the last message. The send at 2_000
        // is newer than the one at 1_000, so its chat comes first.
        assertEquals(listOf("15550006666", "newest"), texts(row).take(2))
        row.performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // The tap reopens MainActivity rather than starting a separate chat screen, and passes the
        // jid in this extra.
        assertEquals("15550006666", started.getStringExtra("com.vrmessaging.vrapp.OPEN_CONVERSATION"))
    }

    /**
     * Collects texts depth first in child order, so a row's texts come back in layout order.
     * Buttons and edit fields count because they are TextViews, and any other leaf view adds
     * nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
