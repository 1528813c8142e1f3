/*
 * Tests how incoming messages and missed calls become system notifications, reading them back from
 * Robolectric's shadow NotificationManager. ZNotification builds the title and text from a
 * ZangiMessage and resolves the sender through ContactList against a fake contacts provider.
 * ZangiRecentService posts missed-call notifications and recounts them.
 * ZangiNotificationService.show applies the per-chat preview setting and skips hidden chats.
 * ContactList keeps its contacts and observer in fields that are nulled by reflection after each
 * test, so one test's provider does not feed the next.
 */
package com.zalrebex.project

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import com.zalrebex.project.core.dataBase.ZNotification
import com.zalrebex.project.core.dataaccess.dao.DatabaseHelper
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ZangiNotificationService
import com.zalrebex.project.core.services.impl.ZangiRecentService
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.managers.ConversationNotificationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    /** The phone's contacts: Bob with the number +1 555 000 1111. */
    class Contacts : ContentProvider() {
        /**
         * Returning true reports the provider as created, which lets it answer queries.
         */
        override fun onCreate() = true

        /**
         * Every query gets the same single row, whatever its selection, so any number lookup finds
         * this contact. addRow needs exactly one value per projection column, so this row assumes
         * a six-column projection in this order.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                addRow(arrayOf("1", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "Bob", "+15550001111", 2, null))
            }

        /**
         * Stubs that ContentProvider requires; no test writes contacts.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @After
    fun forgetContacts() {
        for (name in listOf("contacts", "observer")) {
            // ContactList is passed as the receiver because it is the object that owns these
            // private fields, and isAccessible allows them to be written.
            ContactList::class.java.getDeclaredField(name).apply { isAccessible = true }.set(ContactList, null)
        }
    }

    private fun message(text: String, from: String, chat: String = from, isGroup: Boolean = false) = ZangiMessage().apply {
        // msgId is built from the chat, so two messages in the same chat share an id.
        msgId = "m-$chat"; msg = text; this.from = from; this.chat = chat; this.isGroup = isGroup; isIncoming = true; time = 5000
    }

    private fun posted(): List<Notification> =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun messageTextsAndGroupSenderPrefix() {
        // There is no contacts permission or provider yet, so the name falls back to the raw
        // sender number.
        val text = ZNotification(message("hello", "15550002222"))
        assertEquals("hello", text.msg)
        assertEquals("15550002222", text.name)
        assertFalse(text.isHidden)

        // The permission and the provider are set up only after the first check, so that earlier
        // message was resolved without any contact.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        // In a group chat, the text is prefixed with the resolved sender name and a colon. The
        // sender matches the contact even though the message's number has no plus sign and the
        // contact's has one.
        assertEquals("Bob: hi all", ZNotification(message("hi all", "15550001111", "g1", isGroup = true)).msg)
        assertEquals("Bob", ZNotification(message("hi", "15550001111")).name)
    }

    @Test
    fun aStoredMissedCallIsCountedAndNotified() {
        // The stored number has a plus sign, but the title is expected without it.
        ZangiRecentService.getInstance().addRecent(ZangiRecent().also { it.displayNumber = "+15550002222"; it.status = RecentStatus.MISSED; it.date = 1000 })
        val notification = posted().single()
        assertEquals("15550002222", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.missed_call_title), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A second missed call from the same number, written without a plus, is counted together
        // with the first. The notification stays single, and its text changes to the counted form,
        // 2 here.
        ZangiRecentService.getInstance().addRecent(ZangiRecent().also { it.displayNumber = "15550002222"; it.status = RecentStatus.MISSED; it.date = 2000 })
        assertEquals("Missed calls (2)", posted().single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun theChatsPreviewSettingHidesTheTextAndAHiddenChatIsNotNotified() {
        // The false value stored under this number's NOTIFICATION key is expected to leave the
        // posted notification with no text.
        ConversationNotificationManager.insertNotificationStatus("NOTIFICATION15550002222", false)
        ZangiNotificationService.show(ZNotification(message("secret", "15550002222")))
        val notification = posted().single()
        assertEquals("15550002222", notification.extras.getString(Notification.EXTRA_TITLE))
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_TEXT))

        // A row with status 1 is written straight into conversation_visibility_status, which marks
        // this chat as hidden for the check below.
        DatabaseHelper.writableDb!!.insert("conversation_visibility_status", null, ContentValues().apply { put("cvs_jid", "15550003333"); put("cvs_status", 1) })
        assertFalse(ZangiNotificationService.show(ZNotification(message("hi", "15550003333"))))
        // Still one: show returned false for the hidden chat and posted nothing, so only the
        // preview-less notification from above remains.
        assertEquals(1, posted().size)
    }
}
