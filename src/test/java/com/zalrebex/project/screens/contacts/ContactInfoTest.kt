/*
 * Tests the contact info screen opened from the contacts tab, against phone contacts from a fake
 * contacts provider and an in-process API server that knows some of their numbers. signIn starts
 * the server, signs in and registers the provider. Each test then opens a contact through openInfo
 * from the contacts tests and drives the screen by finding views by their visible text. It checks
 * the calls, intents, dialogs and stored state that follow. Waiting means idling the main looper
 * in a loop, because the server's answers come on other threads and post back to it. stop clears
 * the static state a test leaves behind.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.waitForRequests
import com.zalrebex.project.signInAs
import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ConversationsCache
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.sms.ConversationView
import com.zalrebex.project.server.MessagingServer
import com.zalrebex.project.addcontact.AddContact
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.screens.settings.RatesInfoDialog
import com.zalrebex.project.screens.shared.media.SharedMediaActivity
import com.zalrebex.project.screens.sms.ScreenChooseBackground
import com.zalrebex.project.core.managers.BlockContactManager
import com.zalrebex.project.core.model.block.number.ZangiBlockNumber
import com.zalrebex.project.screens.settings.premium.GiftPremiumSubscriptionFragment
import com.zalrebex.project.screens.settings.premium.PremiumActivity
import com.zalrebex.project.screens.ui.ZangiNumberDialogUI
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.items.InfoAdditionalItem
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.server.ApiServer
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContactInfoTest {

    /** The phone's contacts: Bob (an app user), Carol (not one), Dave (a number and an e-mail address), Erin (two numbers). */
    class PhoneContacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * The uri, selection and sort are ignored, so every query the app makes, on any table,
         * gets the same six rows. Dave and Erin each span two rows under one contact id.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val cursor = MatrixCursor(projection)
            val phone = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
            val email = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
            listOf(arrayOf("1", "Bob", phone, "+12025550123"), arrayOf("2", "Carol", phone, "+12025550124"),
                arrayOf("3", "Dave", phone, "+12025550125"), arrayOf("3", "Dave", email, "dave@example.com"),
                arrayOf("4", "Erin", phone, "+12025550126"), arrayOf("4", "Erin", phone, "+12025550127"))
                .forEach { (id, name, kind, value) -> cursor.addRow(arrayOf(id, kind, name, value, 2, null)) }
            return cursor
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        /**
         * Reports one deleted row only when the first argument is "1", Bob's id. Deleting Bob
         * therefore counts as done, and any other delete removes nothing.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (args?.firstOrNull() == "1") 1 else 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /**
     * Read on each use rather than stored, so it is always the application Robolectric set up for
     * the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        // The started server's address goes into the app.server.url property, as
        // startServerAndSignIn does, before anything signs in.
        System.setProperty("app.server.url", ApiServer.start())
        ApiServer.addUser("15551234567", "secret")
        // Bob's phone number is a server account. Carol's account, 12025550199, is not her phone
        // number +12025550124, so she is no app user by phone and the tests use that account as
        // her ID number.
        ApiServer.addUser("12025550123", "bobpw", firstName = "Bob")
        ApiServer.addUser("12025550199", "carolpw")
        signInAs("15551234567", "secret")
        LoginManager.autoLogin = true
        ZangiConfigurationService.putString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "US", true)
        // The cached user information is reset again after the zip code is stored, since signInAs
        // reset it before this value was written.
        AppUserManager.ressetUserInformation()
        // Granted on the application's shadow for every test; wallpaperAndSharedMediaRows adds
        // image reading for itself.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // Registers PhoneContacts under the contacts authority, so ContactsContract queries
        // through the content resolver reach it.
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
    }

    @After
    fun stop() {
        // Cleared first, so a session a failed test left cannot make the next test's wait for a
        // new session pass at once.
        AVSession.currentAvSession = null
        ApiServer.stop()
        // The chat a test opened and its cached conversation don't outlive it.
        ConversationManager.conversationScreenRef = null
        ConversationsCache.deleteAllConversations()
        // The app's contact list forgets these phone contacts, for the tests that come after.
        for (name in listOf("contacts", "observer")) {
            // ContactList's private contacts and observer fields are nulled by reflection. They
            // are static fields, so the object passed to set is not used.
            ContactList::class.java.getDeclaredField(name).apply { isAccessible = true }.set(ContactList, null)
        }
    }

    /**
     * Runs every task already due on the main looper, where the server's answers post their
     * results.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(condition: () -> Boolean) {
        // Up to 500 passes, idling first and sleeping 5 ms after each miss, so it gives up after
        // at least 2.5 s of sleep. It returns on the first pass where condition holds after
        // idling.
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(5)
        }
        // An AssertionError, so JUnit reports the timeout as a failed test rather than an error.
        throw AssertionError("timed out")
    }

    /**
     * Flattens the view tree depth first, parent before children, hidden views included; a view
     * that is not a ViewGroup gives just itself.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /** Opens the info screen of the phone contact [name] from the contacts tab. */
    private fun open(name: String): BaseFragmentActivity = openInfo(5, name).second

    /**
     * isShown is true only when the view and all its ancestors are visible and it is attached to a
     * window. Views in gone rows or hidden parts are left out.
     */
    private inline fun <reified T : View> View.shown(): List<T> = all().filterIsInstance<T>().filter { it.isShown }

    /**
     * Searches only the activity's window; a dialog has its own window and is not searched here.
     */
    private inline fun <reified T : View> BaseFragmentActivity.shown(): List<T> = window.decorView.shown()

    /** The row of the number list that shows [number]. */
    private fun BaseFragmentActivity.numberRow(number: String): View =
        shown<RecyclerView>().flatMap { list -> (0 until list.childCount).map { list.getChildAt(it) } }.first { row -> row.shown<TextView>().any { it.text == number } }

    /**
     * Clicks the first shown TextView whose text equals the string resource. It throws
     * NoSuchElementException when none does.
     */
    private fun View.tap(text: Int) = shown<TextView>().first { it.text == app.getString(text) }.performClick()

    /**
     * Texts of every TextView in the window, hidden ones too, as plain strings. The tests poll it
     * to see a server answer change the screen.
     */
    private fun BaseFragmentActivity.texts() = window.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Unlike the shown lookups, this matches hidden views too. It returns the first
     * InfoAdditionalItem holding a TextView with the title's text.
     */
    private fun BaseFragmentActivity.row(title: Int): View =
        window.decorView.all().filterIsInstance<InfoAdditionalItem>().first { item -> item.all().any { (it as? TextView)?.text?.toString() == app.getString(title) } }

    /** The row (block, delete, clear chat) whose title is one of [titles]. */
    private fun BaseFragmentActivity.titledRow(vararg titles: Int): View =
        window.decorView.all().filterIsInstance<TextView>().first { view -> titles.any { view.text.toString() == app.getString(it) } }.parent as View

    /**
     * The first Button in the window with that text, shown or not; throws when there is none.
     */
    private fun BaseFragmentActivity.button(text: Int): Button =
        window.decorView.all().filterIsInstance<Button>().first { it.text.toString() == app.getString(text) }

    /**
     * button is one of AlertDialog's BUTTON_ constants. The newest dialog must be an appcompat
     * AlertDialog, and the looper then runs what the click posted.
     */
    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    /**
     * Looked up again on each use by "1", Bob's contact id in PhoneContacts, so it reflects the
     * list after any reread.
     */
    private val bob get() = ContactList.getContactByIdentifire("1")!!

    /** Opens Bob's screen once the server said he is an app user. */
    /** Taps Message on [screen]; the number of the chat it opens (OPEN_CONVERSATION in the home screen, else SHOW_CHAT). */
    private fun messageOpensChatOf(screen: BaseFragmentActivity): String? {
        val chat = tapMessage(screen)
        // The home screen's extra is tried first, then c_jid; the result is null when neither is
        // set.
        return chat.getStringExtra("com.vrmessaging.vrapp.OPEN_CONVERSATION") ?: chat.getStringExtra("com.vrmessaging.vrapp.c_jid")
    }

    /** Taps Message on [screen]; the intent that brings up the chat. */
    private fun tapMessage(screen: BaseFragmentActivity): Intent {
        // Both queues are emptied first, so the intent returned is the one this tap started, not
        // one left by an earlier tap.
        shadowOf(app).clearNextStartedActivities()
        shadowOf(screen).clearNextStartedActivities()
        screen.button(R.string.message_from_message).performClick()
        idle()
        // The chat may be started from the screen or from the application context, so both shadows
        // are read, the screen's first.
        return shadowOf(screen).nextStartedActivity ?: shadowOf(app).nextStartedActivity
    }

    private fun openBob(): BaseFragmentActivity {
        val screen = open("Bob")
        // bob is read again on every pass. The loop ends once his first number's zangi field is 1,
        // after the server's answer has been handled on the main looper.
        waitFor { bob.contactNumbers[0].zangi == 1 }
        return screen
    }

    @Test
    fun showsTheContactAsAnAppUserOnceTheServerSaysSo() {
        // open passes openInfo a count of 5: one row without a contact, plus Bob, Carol, Dave and
        // Erin. ContactsTest passes 3 for its two contacts the same way.
        val screen = open("Bob")
        assertTrue(screen.texts().containsAll(listOf("Bob", "+12025550123", app.getString(R.string.block_contact), app.getString(R.string.shared_media_text))))
        // The server's answer makes him an app user on screen: no ID number field, and his presence (online).
        waitFor { screen.texts().contains(app.getString(R.string.online)) }
        // Only shown views are checked, so an ID field still in the layout but hidden does not
        // fail this.
        assertFalse(screen.shown<TextView>().any { it.text == app.getString(R.string.enter_internal_number_desc) })
    }

    @Test
    fun callVideoChatAndCallOutButtons() {
        val screen = openBob()
        screen.button(R.string.free_call).performClick()
        waitFor { AVSession.currentAvSession != null }
        // The session keeps the number in the plus form the phone contact has.
        assertEquals("+12025550123", AVSession.currentAvSession!!.number)
        assertFalse(AVSession.currentAvSession!!.isVideo)
        // Reset after each call so the next wait sees the new session instead of this one.
        AVSession.currentAvSession = null

        screen.button(R.string.video_call).performClick()
        waitFor { AVSession.currentAvSession != null }
        assertTrue(AVSession.currentAvSession!!.isVideo)
        AVSession.currentAvSession = null

        screen.button(R.string.call_out).performClick()
        waitFor { AVSession.currentAvSession != null }
        assertTrue(AVSession.currentAvSession!!.isCallOut)
        AVSession.currentAvSession = null

        // The chat opens in the home screen: OPEN_CONVERSATION while it is there, else SHOW_CHAT.
        assertEquals("+12025550123", messageOpensChatOf(screen))
    }

    @Test
    fun aMessageSentInTheChatThatMessageOpensReachesTheUser() {
        // The intent from tapping Message starts a fresh MainActivity, which must hold exactly one
        // ConversationView after idling.
        val main = Robolectric.buildActivity(MainActivity::class.java, tapMessage(openBob())).setup().get()
        idle()
        val chat = main.supportFragmentManager.fragments.filterIsInstance<ConversationView>().single()
        chat.bottomSheet!!.messageInput.setText("three")
        chat.bottomSheet!!.sendButton.performClick()
        // The server keeps the message under Bob's number without the plus. The wait rereads it
        // until the list is exactly the one text.
        waitFor { MessagingServer.keptFor("12025550123").map { it.msg } == listOf("three") }
        // It is the chat that the contacts tab's row opens.
        assertEquals(listOf("three"), StorageService.getMessages("12025550123").map { it.msg })
    }

    @Test
    fun theEntryTheServerKnowsIsTheAppUsersAmongAContactsEntries() {
        // Both accounts exist before the screens open, so the status answers mark Dave's
        // +12025550125 and Erin's second number, +12025550127, as app users.
        ApiServer.addUser("12025550125", "davepw")
        ApiServer.addUser("12025550127", "erinpw")
        // Dave's mobile, not his e-mail address, is the app user's: Call and Message go to it, Edit opens the editor.
        val dave = open("Dave")
        waitFor { dave.texts().contains(app.getString(R.string.online)) }
        dave.button(R.string.free_call).performClick()
        waitFor { AVSession.currentAvSession != null }
        assertEquals("+12025550125", AVSession.currentAvSession!!.number)
        assertEquals("+12025550125", messageOpensChatOf(dave))
        shadowOf(dave).clickMenuItem(R.id.edit_contact_button)
        // The edit item starts AddContact through the application, so its intent is read from the
        // application's shadow.
        assertEquals(AddContact::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Erin's second number is the app user's: Report sends it.
        val erin = open("Erin")
        waitFor { erin.texts().contains(app.getString(R.string.online)) }
        erin.titledRow(R.string.report_contact).performClick()
        // ok_btn is looked up in the dialog's own views; tapping it confirms the report.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok_btn).performClick()
        waitFor { ApiServer.reports().isNotEmpty() }
        // A report is kept as a pair of the reporter's number and the reported number, both
        // without the plus.
        assertEquals(listOf("15551234567" to "12025550127"), ApiServer.reports())
    }

    @Test
    fun favouriteBlockAndDelete() {
        val screen = openBob()
        screen.row(R.string.add_to_favorites).performClick()
        idle()
        // Checked right after idling, with no wait, on the contact ContactList gives back now.
        assertTrue(bob.isFavorite)

        screen.titledRow(R.string.block_contact, R.string.unblock_contact).performClick()
        // Confirms the block dialog. The block list is then polled until BlockContactManager holds
        // Bob's number.
        answer(AlertDialog.BUTTON_POSITIVE)
        waitFor { BlockContactManager.getBlockNumber("12025550123") != null }
        // The same row now carries the unblock title, which is why titledRow is given both titles.
        assertTrue(screen.texts().contains(app.getString(R.string.unblock_contact)))

        screen.titledRow(R.string.delete_contact).performClick()
        answer(AlertDialog.BUTTON_POSITIVE)
        // PhoneContacts.delete reports one row for id "1", and deleting Bob ends with the screen
        // finishing.
        waitFor { screen.isFinishing }
    }

    @Test
    fun premiumRowsSendAUserWithoutPremiumToThePremiumScreen() {
        val screen = openBob()
        // Bob has no chat yet, so the hide row offers to unhide.
        screen.row(R.string.un_hide_conversation).performClick()
        answer(AlertDialog.BUTTON_POSITIVE)
        // The premium screen is started from the info screen itself, so its shadow holds the
        // intent.
        assertEquals(PremiumActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        screen.row(R.string.block_screenshots).performClick()
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(PremiumActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // The gift opens its purchase screen, whose store answers unpaid (its own test).
        screen.row(R.string.gift_premium).performClick()
        idle()
        // The gift screen is a fragment hosted by BaseFragmentActivity and named in its
        // FRAGMENT_CLASS extra. It is started through the application.
        assertEquals(GiftPremiumSubscriptionFragment::class.java.name, shadowOf(app).nextStartedActivity.getStringExtra(BaseFragmentActivity.FRAGMENT_CLASS))
    }

    @Test
    fun aContactWithoutAppNumberIsAskedForItsIdNumber() {
        val screen = open("Carol")
        // Waits until the screen shows Carol's name before her rows are used.
        waitFor { screen.texts().contains("Carol") }
        // A tap on her number calls it out, as she is no app user.
        screen.numberRow("+12025550124").performClick()
        waitFor { AVSession.currentAvSession != null }
        assertTrue(AVSession.currentAvSession!!.isCallOut)
        assertEquals("+12025550124", AVSession.currentAvSession!!.number)
        AVSession.currentAvSession = null
        screen.button(R.string.free_call).performClick()
        idle()
        // The dialog's window is searched for its single ZangiNumberDialogUI. No session exists
        // yet, so the free call is held back until an ID number is given.
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView.all().filterIsInstance<ZangiNumberDialogUI>().single()
        assertNull(AVSession.currentAvSession)
        // Carol's ID number in the app: the server checks it, it is kept, and the call goes to it.
        dialog.fillOutEditText.setText("12025550199")
        dialog.callTextView.performClick()
        waitFor { AVSession.currentAvSession != null }
        assertEquals("+12025550199", AVSession.currentAvSession!!.number)
        // Carol is contact "2". Her ID number is kept without the plus, while the call uses the
        // +12025550199 form.
        assertEquals("12025550199", ContactList.getContactByIdentifire("2")!!.idNumbers.single().fullNumber)
    }

    @Test
    fun wallpaperAndSharedMediaRows() {
        // Granted here only, for the two rows this test opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val screen = openBob()
        screen.row(R.string.wallpaper_text).performClick()
        idle()
        val wallpaper = shadowOf(screen).nextStartedActivity
        assertEquals(ScreenChooseBackground::class.java.name, wallpaper.component!!.className)
        // The wallpaper intent carries Bob's number with the plus; the shared media intent below
        // carries a one-element array without it.
        assertEquals("+12025550123", wallpaper.getStringExtra(Constants.USER_INDIVIDUAL_BACKGROUND))

        screen.row(R.string.shared_media_text).performClick()
        idle()
        val media = shadowOf(screen).nextStartedActivity
        assertEquals(SharedMediaActivity::class.java.name, media.component!!.className)
        assertEquals("12025550123", media.getStringArrayExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA)!!.single())
    }

    @Test
    fun aBlockedContactIsOfferedToBeUnblockedInsteadOfCalled() {
        // Blocked locally before the screen opens, so the screen starts with the unblock title.
        BlockContactManager.addNewBlockNumber(ZangiBlockNumber().apply { blockedNumber = "12025550123" })
        val screen = openBob()
        waitFor { screen.texts().contains(app.getString(R.string.unblock_contact)) }
        screen.button(R.string.free_call).performClick()
        idle()
        // The call tap only brought up a dialog; no session was started.
        assertNull(AVSession.currentAvSession)
        answer(AlertDialog.BUTTON_POSITIVE)
        // Confirming the dialog unblocks Bob, which shows once getBlockNumber returns null.
        waitFor { BlockContactManager.getBlockNumber("12025550123") == null }
    }

    /** The address book changes: the app reads its contacts again, their ID numbers from the store. */
    private fun carolReadAgain(): Contact {
        // notifyChange on the contacts URI makes the app's observer read the provider again. idle
        // runs that reread before contact "2" is looked up.
        app.contentResolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null)
        idle()
        return ContactList.getContactByIdentifire("2")!!
    }

    @Test
    fun anIdNumberTheServerRefusesIsNotKept() {
        val screen = open("Carol")
        // The server no longer takes the password this app signs in with.
        ApiServer.addUser("15551234567", "changed")
        // Carol, no app user, shows a single EnterIdNumberView for her ID number.
        val field = screen.shown<EnterIdNumberView>().single()
        field.numberEditText.setText("12025550199")
        field.saveTextView.performClick()
        // The save's progress indicator hides once the refused request has been handled. Only then
        // is the kept list checked.
        waitFor { !field.saveProgress.isShown }
        assertTrue(carolReadAgain().idNumbers.isEmpty())
    }

    @Test
    fun anIdNumberIsChangedAndRemovedOnItsRow() {
        // A second account, 12025550198, for the number Carol's ID number is changed to.
        ApiServer.addUser("12025550198", "danpw")
        val first = open("Carol")
        val field = first.shown<EnterIdNumberView>().single()
        field.numberEditText.setText("12025550199")
        field.saveTextView.performClick()
        waitFor { first.texts().contains("+12025550199") }
        // The server keeps ID numbers per signed-in user, as a map from contact id to numbers:
        // here "2" to Carol's one number.
        assertEquals(mapOf("2" to listOf("12025550199")), ApiServer.idNumbersOf("15551234567"))
        // Read again from the store (the app's next start reads them so too), Carol's screen still shows it, an app user's.
        carolReadAgain()
        // A second info screen, opened after the reread, shows what the stored ID number gives.
        val screen = open("Carol")
        waitFor { screen.texts().contains(app.getString(R.string.online)) }
        // The number check's answer redraws the numbers after the first status answer: tap once it has come.
        waitForRequests()
        assertTrue(screen.texts().contains("+12025550199"))
        // Fetched after the reread, so carol is the contact object the edits below change.
        val carol = ContactList.getContactByIdentifire("2")!!

        // Edit turns the row into an ID field: a number that is nobody's in the app is refused, another user's is kept.
        screen.numberRow("+12025550199").tap(R.string.edit)
        idle()
        val edit = screen.shown<EnterIdNumberView>().single()
        // 12025550100 is no server account, so the save is refused with the invalid number toast
        // and 12025550199 stays kept.
        edit.numberEditText.setText("12025550100")
        edit.saveTextView.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.invalid_number) }
        assertEquals("12025550199", carol.idNumbers.single().fullNumber)
        edit.numberEditText.setText("12025550198")
        edit.saveTextView.performClick()
        waitFor { screen.texts().contains("+12025550198") }
        // After the reread, the store holds only 12025550198; the server's map below holds the
        // same.
        assertEquals(listOf("12025550198"), carolReadAgain().idNumbers.map { it.fullNumber })
        assertEquals(mapOf("2" to listOf("12025550198")), ApiServer.idNumbersOf("15551234567"))

        // Saved empty, the ID number goes.
        screen.numberRow("+12025550198").tap(R.string.edit)
        idle()
        // Saving blank text removes the ID number from the screen, the store and the server.
        screen.shown<EnterIdNumberView>().single().apply { numberEditText.setText("") }.saveTextView.performClick()
        waitFor { !screen.texts().contains("+12025550198") }
        assertTrue(carolReadAgain().idNumbers.isEmpty())
        assertTrue(ApiServer.idNumbersOf("15551234567").isEmpty())

        // More on a number shows its call rates.
        screen.numberRow("+12025550124").tap(R.string.more)
        // More on Carol's phone number row opens the rates dialog.
        assertTrue(ShadowDialog.getLatestDialog() is RatesInfoDialog)
    }
}
