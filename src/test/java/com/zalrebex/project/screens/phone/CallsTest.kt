/*
 * Drives the calling screens under Robolectric against ApiServer. It covers one-to-one video,
 * audio and call-out calls, incoming and missed calls with the recents tab, group calls started
 * from a chat or opened directly, and the image editor's drawing, cropping and scaling. Before
 * each test it calls startServerAndSignIn. Afterwards endCalls stops the server and resets the
 * process-wide state the calls change, so the next test starts from the same defaults. Helpers
 * build the call activity from the intent the app last started, idle the main looper until a
 * condition holds, and walk view trees to find toolbars and lists.
 */
package com.zalrebex.project.screens.phone

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.zalrebex.project.MainActivity
import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.services.impl.ZangiRecentService
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.groupcall.GroupMembersFragment
import com.zalrebex.project.screens.recent.ScreenTabRecents
import com.zalrebex.project.screens.sms.ConversationView
import com.zalrebex.project.server.ApiServer
import com.zalrebex.project.shownTab
import com.zalrebex.project.startServerAndSignIn
import com.zalrebex.project.signInAs
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.R
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.services.impl.MediaRoutingService
import com.zalrebex.project.core.services.impl.MediaRoutingService.AudioRoute
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.signal.CallMedia
import com.zalrebex.project.core.signal.CallViewManager
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.groupcall.ScreenConferenceCall
import com.zalrebex.project.screens.sms.gallery.ZangiImageEditActivity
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
import resources.DrawableResources
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class CallsTest {

    /** The phone's contacts: Bob with the number +1 555 000 1111. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the uri, selection and sort and answers every query with the same single row.
         * Values are matched to the caller's projection by position alone, so the projection must
         * name six columns in that order.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply { addRow(arrayOf("1", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "Bob", "+15550001111", 2, null)) }
        /**
         * Type lookups and writes return null or 0 and store nothing, so every query sees the same
         * row.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /**
     * A getter rather than a stored value, so each use returns the application Robolectric set up
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        startServerAndSignIn()
    }

    @After
    fun endCalls() {
        ApiServer.stop()
        // Removes the server address property so it does not carry over into the next test.
        System.clearProperty("app.server.url")
        AVSession.currentAvSession = null
        CallViewManager.inPipMode = false
        // Restores the earpiece route and enabled audio, because tests switch to speaker or
        // headset and hold a call during a phone call, which turns audio off.
        MediaRoutingService.setRoute(AudioRoute.EARPIECE)
        MediaRoutingService.isAudioEnabled = true
        // ContactList keeps its contacts and observer in fields on the object itself; reflection
        // sets both to null so no test starts with another test's contacts. getDeclaredField
        // throws if either field is renamed.
        for (name in listOf("contacts", "observer")) {
            ContactList::class.java.getDeclaredField(name).apply { isAccessible = true }.set(ContactList, null)
        }
    }

    /**
     * Runs the tasks that are due on the paused main looper, including UI updates posted from
     * other threads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Loops while the condition is false and the uptime clock is below the deadline, idling the
     * looper between 5 ms sleeps. The final assertTrue checks the condition once more, so a loop
     * that ends at the deadline fails the test instead of returning.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = SystemClock.uptimeMillis() + 5000
        while (!what() && SystemClock.uptimeMillis() < end) { idle(); Thread.sleep(5) }
        assertTrue(what())
    }

    /** The call screen that was just opened. */
    private inline fun <reified T : Fragment> callScreen(): T {
        // Robolectric records started activities instead of launching them, so this takes the
        // intent from the queue and builds the call activity from it. single() fails unless
        // exactly one fragment is shown, and the cast fails if that fragment is not T.
        val call = Robolectric.buildActivity(CallingFragmentActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        idle()
        return call.supportFragmentManager.fragments.single() as T
    }

    private fun startVideoCall(): ScreenVideoCall {
        // Builds an activity hosting ScreenConferenceCall through FRAGMENT_CLASS, so that
        // _makeCall has an activity to start the call from.
        val from = Robolectric.buildActivity(BaseFragmentActivity::class.java, Intent().putExtra(BaseFragmentActivity.FRAGMENT_CLASS, ScreenConferenceCall::class.java.name)).setup().get()
        // The first test expects this same call to return false once a call is up, so this helper
        // works only while no call is running.
        assertTrue(CallHelper.callVideo(true))
        CallHelper._makeCall(from, "15550002222", null)
        return callScreen()
    }

    private fun openChat(jid: String): Pair<MainActivity, ConversationView> {
        // The extra names the conversation to open, and single() requires MainActivity to show
        // exactly one ConversationView for it.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("com.vrmessaging.vrapp.OPEN_CONVERSATION", jid)).setup().get()
        idle()
        return main to main.supportFragmentManager.fragments.filterIsInstance<ConversationView>().single()
    }

    /**
     * Lists the view and all of its descendants depth-first, each parent before its children; a
     * view that is not a group yields only itself.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /** Taps the chat toolbar's Call. */
    private fun tapCall(chat: ConversationView) {
        // Uses the first Toolbar in the chat's view tree and runs its first menu item, so Call
        // must stay at index 0 of that menu.
        val menu = chat.requireView().all().filterIsInstance<Toolbar>().first().menu as MenuBuilder
        menu.performItemAction(menu.getItem(0), 0)
        idle()
    }

    /**
     * Returns an empty string while the UI, toolbar or title is missing, so waitFor can poll it
     * without a null check throwing.
     */
    private fun title(call: ScreenVideoCall) = call.ui?.toolbar?.title?.toString().orEmpty()

    @Test
    fun videoCallFromCallHelperChoosesTheOutputLaysOutThePreviewAndCountsTime() {
        val call = startVideoCall()
        // The title counts elapsed time as mm:ss. The pattern matches 00:00 through 00:09, so the
        // timer must have started and still be in its first ten seconds.
        waitFor { title(call).matches(Regex("00:0\\d")) }
        // A second video call is refused while this one runs.
        assertFalse(CallHelper.callVideo(true))

        call.ui!!.speakerButton.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicks position 1 of the route dialog; the assertions below tie that position to the
        // headset route, so reordering the dialog's items breaks this test.
        dialog.listView.performItemClick(null, 1, 1)
        assertEquals(DrawableResources.headset, call.speakerIcon)
        assertEquals(AudioRoute.HEADSET, MediaRoutingService.route)
        assertFalse(dialog.isShowing)

        val preview = call.ui!!.smallVideoLayout!!.layoutParams
        val screen = call.requireActivity().resources.displayMetrics
        // The preview must be at most a quarter of the screen width and 3:4 portrait: a width of
        // 240 needs a height of 320 within 2 pixels.
        assertTrue(preview.width in 1..screen.widthPixels / 4)
        assertEquals(4f * preview.width / 3, preview.height.toFloat(), 2f)

        call.ui!!.pipButton.performClick()
        assertTrue(CallViewManager.inPipMode)
        // Picture-in-picture halves the preview width, with integer division: 240 gives 120, and
        // 241 also gives 120.
        assertEquals(preview.width / 2, call.ui!!.smallVideoLayout!!.layoutParams.width)

        // Ending clears the process-wide session and finishes the call activity.
        call.ui!!.endButton.performClick()
        assertNull(AVSession.currentAvSession)
        assertTrue(call.requireActivity().isFinishing)
    }

    @Test
    fun callInAChatWithANumberThatIsNoAppUserStartsACallOut() {
        val (_, chat) = openChat("15550003333")
        // Waits until the conversation is marked as outgoing SMS before Call is tapped, so the tap
        // starts a call-out rather than an app call.
        waitFor { chat.conversation!!.isOutgoingSMS }
        tapCall(chat)
        callScreen<ScreenVideoCall>()
        assertTrue(AVSession.currentAvSession!!.isCallOut)
        assertEquals("15550003333", AVSession.currentAvSession!!.number)
    }

    @Test
    fun anAudioCallAndACallOutShowTheirScreenHoldAndEndAndAVideoCallFollows() {
        // The first video call is ended before 15550002222 is added to the server.
        startVideoCall().ui!!.endButton.performClick()
        // From here on the number has an account on the server, so Call in its chat places an
        // audio call rather than a call-out.
        ApiServer.addUser("15550002222", "secret2")
        val (_, chat) = openChat("15550002222")
        tapCall(chat)
        val audio = callScreen<ScreenVideoCall>()
        // An audio call has no remote video preview.
        assertNull(audio.ui!!.remoteVideoPreview)
        audio.ui!!.holdButton.performClick()
        waitFor { title(audio) == "Call on hold" }
        audio.ui!!.endButton.performClick()
        assertTrue(audio.requireActivity().isFinishing)

        // The dialer opened with premium_call places a call-out to the number typed in.
        val dialer = Robolectric.buildActivity(ScreenDialerActivity::class.java, Intent().putExtra("premium_call", true)).setup().get()
        dialer.findViewById<EditText>(R.id.dialer_number).setText("37491000000")
        dialer.findViewById<View>(R.id.dialer_call).performClick()
        val callOut = callScreen<ScreenVideoCall>()
        assertTrue(AVSession.currentAvSession!!.isCallOut)
        callOut.ui!!.endButton.performClick()
        assertTrue(callOut.requireActivity().isFinishing)

        // A video call started after these calls shows a remote preview again.
        assertTrue(startVideoCall().ui!!.remoteVideoPreview != null)
        // Compares the statuses of the recents in list order, so both their count and their order
        // must match.
        assertEquals(listOf(RecentStatus.CALL_OUT, RecentStatus.OUTGOING, RecentStatus.OUTGOING), ZangiRecentService.getInstance().getRecents().map { it.status })
    }

    @Test
    fun aCallOnHoldShowsWhoHoldsAndTheSoundComesBackAfterAPhoneCall() {
        // The speaker route set before the call is the one the call must restore when it ends,
        // even after the route changes during the call.
        MediaRoutingService.setRoute(AudioRoute.SPEAKER)
        val call = startVideoCall()
        val telephony = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // With the phone reporting an off-hook call, holding is expected to turn audio off and
        // unholding to turn it back on.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        call.ui!!.holdButton.performClick()
        waitFor { title(call) == "Call on hold" }
        assertFalse(MediaRoutingService.isAudioEnabled)

        call.ui!!.holdButton.performClick()
        waitFor { MediaRoutingService.isAudioEnabled && title(call).startsWith("00:") }
        // Marks the session as held by the other side, which the title shows with its own text.
        AVSession.currentAvSession!!.isRemoteHold = true
        waitFor { title(call) == "On hold: on another call" }

        // The call leaves the audio route as it found it.
        MediaRoutingService.setRoute(AudioRoute.HEADSET)
        call.ui!!.endButton.performClick()
        assertEquals(AudioRoute.SPEAKER, MediaRoutingService.route)
    }

    @Test
    fun anAnsweredAndAMissedCallShowInTheRecentsTabAndTheMissedOneNotifies() {
        // The incoming ring starts the call activity, which callScreen then builds from the
        // started intent.
        CallMedia.ring("15550002222", false)
        val answered = callScreen<ScreenVideoCall>()
        assertEquals("Incoming call", title(answered))
        answered.ui!!.answerButton.performClick()
        waitFor { title(answered).startsWith("00:") }
        answered.ui!!.endButton.performClick()

        CallMedia.ring("15550004444", true)
        val missed = callScreen<ScreenVideoCall>()
        // Hanging up before answering finishes the screen and posts exactly one notification,
        // whose text is Missed call.
        CallMedia.hangUp()
        assertTrue(missed.requireActivity().isFinishing)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals("Missed call", notifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tab 1 shows the recents. The adapter fills asynchronously, hence the wait for two rows,
        // which are expected newest first: the missed call, then the answered one.
        main.tabLayout!!.getTabAt(1)!!.select()
        idle()
        val recents = main.shownTab() as ScreenTabRecents
        waitFor { recents.adapter!!.itemCount == 2 }
        assertEquals(listOf("15550004444" to RecentStatus.MISSED, "15550002222" to RecentStatus.INCOMING),
            (0..1).map { recents.adapter!!.getItem(it)!!.let { row -> row.displayNumber to row.status } })
    }

    private fun readContacts() {
        // Grants the contacts permission and registers the one-row Contacts provider under the
        // contacts authority, so 15550001111 is shown by that row's name.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
    }

    @Test
    fun aGroupCallStartsFromTheGroupChatWithPickedMembersAndEnds() {
        readContacts()
        // Creates group conversation gid300 and sets its three members directly. The picker is
        // expected to leave out 15551234567 and list the other two: the contact by name and the
        // unknown number as it is.
        val group = ConversationDao.createAndGetConversation("gid300", null, true, false)!!.group!!
        group.actualMembers = listOf("15551234567", "15550001111", "15550003333").map { GroupMember(it, MemberRole.MEMBER) }
        val (main, chat) = openChat("gid300")
        tapCall(chat)
        val picker = main.supportFragmentManager.findFragmentByTag(GroupMembersFragment.TAG)!!.requireView()
        val members = picker.all().filterIsInstance<ListView>().single()
        assertEquals(listOf("Bob", "15550003333"), (0 until members.count).map { members.adapter.getItem(it) })
        (0..1).forEach { members.performItemClick(null, it, 0) }
        picker.findViewById<View>(R.id.group_call_start).performClick()

        val screen = callScreen<ScreenConferenceCall>()
        // Tiles are keyed by member jid; the expected labels put the picked members first and the
        // user's own tile, You, last.
        assertEquals(listOf("Bob", "15550003333", "You"), screen.model.members.value!!.map { screen.tiles[it.memberJid]!!.text.toString() })
        screen.requireView().findViewById<View>(R.id.call_end).performClick()
        assertNull(AVSession.currentAvSession)
        assertTrue(screen.requireActivity().isFinishing)
        // The finished group call leaves a single GROUP_OUTGOING recent.
        assertEquals(RecentStatus.GROUP_OUTGOING, ZangiRecentService.getInstance().getRecents().single().status)
    }

    private fun openGroupCall(): ScreenConferenceCall {
        readContacts()
        // Opens the conference screen directly with one number in NUMBERS, without a chat. The
        // activity is built from this intent, so its only fragment is the one named by
        // FRAGMENT_CLASS.
        val intent = Intent(RuntimeEnvironment.getApplication(), CallingFragmentActivity::class.java)
            .putExtra(BaseFragmentActivity.FRAGMENT_CLASS, ScreenConferenceCall::class.java.name)
            .putExtra(ScreenConferenceCall.NUMBERS, arrayOf("15550003333"))
        val activity = Robolectric.buildActivity(CallingFragmentActivity::class.java, intent).setup().get()
        return activity.supportFragmentManager.fragments.single() as ScreenConferenceCall
    }

    private fun addBob(screen: ScreenConferenceCall) {
        // Clicks the first row of the contacts list, then the first entry of the dialog that
        // opens. A second call for the same contact is expected to be refused with a toast.
        val contacts = screen.requireView().findViewById<ListView>(R.id.conference_contacts)
        contacts.performItemClick(null, 0, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        idle()
    }

    @Test
    fun groupCallAddsAContactKeepsTheUserLastFollowsTheRouteAndChangesTheHost() {
        val screen = openGroupCall()
        addBob(screen)
        // Expected member order: the number the call opened with, the added contact, then the
        // user's own number last.
        assertEquals(listOf("15550003333", "15550001111", "15551234567"), screen.model.members.value!!.map { it.memberJid })
        // An added member's tile animates until that member answers.
        assertTrue(screen.tiles["15550001111"]!!.isAnimating)
        addBob(screen)
        idle()
        assertEquals("15550001111 is in the call already", ShadowToast.getTextOfLatestToast())

        MediaRoutingService.setRoute(AudioRoute.SPEAKER)
        // The route label shows the enum name of the current route.
        assertEquals("SPEAKER", screen.requireView().findViewById<TextView>(R.id.conference_route).text)

        CallMedia.answer("15550001111")
        assertFalse(screen.tiles["15550001111"]!!.isAnimating)
        // Changing the host takes three steps in order: the button, a tile, then the dialog's
        // positive button.
        screen.requireView().findViewById<View>(R.id.conference_change_host).performClick()
        screen.tiles["15550001111"]!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("15550001111", screen.model.host.value)
        // The host label uses the contact's name rather than the number.
        assertEquals("Host: Bob", screen.requireView().findViewById<TextView>(R.id.conference_host).text)
    }

    @Test
    fun aMemberWhoHasNotAnsweredCannotBecomeHost() {
        val screen = openGroupCall()
        screen.requireView().findViewById<View>(R.id.conference_change_host).performClick()
        screen.tiles["15550003333"]!!.performClick()
        idle()
        assertEquals("15550003333 has not answered and can't host the call", ShadowToast.getTextOfLatestToast())
        // The host stays 15551234567, the host the call opened with.
        assertEquals("15551234567", screen.model.host.value)
    }

    private fun openEditor(width: Int, height: Int): ZangiImageEditActivity {
        // Writes a blank RGB PNG of the given size to a temp file and opens the editor on its
        // path. visible() attaches the window so views are laid out and measured, which the
        // scaling test relies on.
        val file = File.createTempFile("photo", ".png")
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file)
        val intent = Intent(RuntimeEnvironment.getApplication(), ZangiImageEditActivity::class.java).putExtra(ZangiImageEditActivity.IMAGE_PATH, file.path)
        return Robolectric.buildActivity(ZangiImageEditActivity::class.java, intent).setup().visible().get()
    }

    @Test
    fun theEditorReturnsTheDrawnAndCroppedImage() {
        val editor = openEditor(200, 100)
        editor.findViewById<View>(R.id.image_edit_draw).performClick()
        val brush = editor.photoEditorView.drawingView
        assertEquals(View.VISIBLE, brush.visibility)
        // Each point is offset by the action code (DOWN 0, MOVE 2, UP 1): down at (10,10), move at
        // (12,12), up at (11,11), so the stroke covers distinct points.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            brush.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f + action, 10f + action, 0))
        }
        assertTrue(brush.hasStrokes)

        editor.findViewById<View>(R.id.image_edit_crop).performClick()
        // The crop rect (20,10)-(120,60) is 100 by 50 pixels inside the 200 by 100 image, and the
        // edited bitmap must have exactly that size.
        editor.photoEditorView.source.cropRect = Rect(20, 10, 120, 60)
        val edited = editor.editedBitmap()
        assertEquals(100, edited.width)
        assertEquals(50, edited.height)

        editor.findViewById<View>(R.id.image_edit_done).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        // The result of Done carries a path to a file that is not empty.
        assertTrue(File(shadowOf(editor).resultIntent.getStringExtra(ZangiImageEditActivity.EDITED_IMAGE_PATH)!!).length() > 0)
    }

    @Test
    fun anImageLargerThanTheViewIsShownWholeAndReturnedAtItsOwnSize() {
        val editor = openEditor(2000, 3000)
        val image = editor.photoEditorView.source.imageView
        // Maps the image's full bounds through the view's matrix. The shown rectangle must fit in
        // the view, allowing one pixel for rounding, while the edited bitmap keeps the source's
        // 2000 by 3000 size.
        val shown = RectF(0f, 0f, 2000f, 3000f).also { image.imageMatrix.mapRect(it) }
        assertTrue(shown.width() <= image.width + 1 && shown.height() <= image.height + 1)
        val edited = editor.editedBitmap()
        assertEquals(2000, edited.width)
        assertEquals(3000, edited.height)
    }
}
