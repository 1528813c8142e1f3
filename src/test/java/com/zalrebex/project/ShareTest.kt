/*
 * Tests sharing in both directions under Robolectric. Messages are forwarded to picked contacts,
 * and text or images shared by another app become a message for the forward screen. A message is
 * shared out through the system chooser, an image is copied into the gallery, and a thumbnail is
 * loaded. Two fake providers serve the phone's contacts and another app's image files. The
 * forwarding tests sign in against a local ApiServer, seed
 * ForwardMessageAndBalanceTransferFragment's message list, open ForwardMessageActivity, find rows
 * and the send button by walking the view tree, and read deliveries back from MessagingServer.
 */
package com.zalrebex.project

import android.Manifest
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.fileWorker.FileTransferGalleryHelper
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.items.ForwardListItem
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.sms.ForwardMessageActivity
import com.zalrebex.project.screens.sms.ForwardMessageAndBalanceTransferFragment
import com.zalrebex.project.server.ApiServer
import com.zalrebex.project.server.MessagingServer
import com.zalrebex.project.utils.ShareManger
import com.zalrebex.project.utils.ThumnailLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareTest {

    /** The phone's contacts: Bob and Carol with one number each, Dave with two. */
    class PhoneContacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Each row is one phone number, so the third contact appears twice under the same id 3
         * with different numbers. That is what makes picking it ask which number to use. As in any
         * MatrixCursor, each row needs one value per projection column, so a six-column projection
         * is assumed.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val cursor = MatrixCursor(projection)
            val phone = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
            listOf(arrayOf("1", "Bob", "+15557654321"), arrayOf("2", "Carol", "+15557654322"),
                arrayOf("3", "Dave", "+15557654323"), arrayOf("3", "Dave", "+15557654324"))
                .forEach { (id, name, number) -> cursor.addRow(arrayOf(id, phone, name, number, 2, null)) }
            return cursor
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /** Another app's pictures: content://com.example.gallery/<name> is the file <name> in the cache folder. */
    class OtherAppPictures : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/jpeg"
        /**
         * Only the last path segment of the URI is used: a URI ending in beach.jpg opens beach.jpg
         * in the cache folder, read-only.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /**
     * A getter, so each use fetches the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        // The identity is stored before ressetUserInformation runs, so the reset sees this number.
        ZangiConfigurationService.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "15551234567", true)
        AppUserManager.ressetUserInformation()
        LoginManager.autoLogin = true
        // READ_MEDIA_IMAGES is granted along with contacts for the image and gallery tests.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_MEDIA_IMAGES)
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
    }

    @After
    fun forgetServer() = ApiServer.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(condition: () -> Boolean) {
        // Polls up to 500 times, sleeping 5 ms between checks, so about 2.5 seconds plus idling
        // time. The main looper is drained before each check. A condition still false after that
        // fails with an AssertionError.
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(5)
        }
        throw AssertionError("timed out")
    }

    private fun openForward(text: String): ForwardMessageActivity {
        // The user must exist on the server before signInAs, which signs in with the same number
        // and password.
        ApiServer.addUser("15551234567", "secret1")
        signInAs("15551234567", "secret1")
        // MainActivity is set up first, and its instance is not kept.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The messages to forward go through a static setter before the activity is built, because
        // the activity gets only a bare intent.
        ForwardMessageAndBalanceTransferFragment.setMessageList(arrayListOf(ZangiMessage().apply { msg = text }))
        return Robolectric.buildActivity(ForwardMessageActivity::class.java, Intent(app, ForwardMessageActivity::class.java)).setup().get()
    }

    /**
     * Depth-first list of a view and all its descendants, with the view itself first.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private fun ForwardMessageActivity.row(name: String): ForwardListItem {
        idle()
        // Finds the first ForwardListItem whose subtree has a TextView with exactly that text.
        // first throws NoSuchElementException if no row matches, so the looper is idled beforehand
        // to let the list fill.
        return window.decorView.all().filterIsInstance<ForwardListItem>().first { item -> item.all().any { (it as? TextView)?.text == name } }
    }

    private fun ForwardMessageActivity.send() {
        // The button is picked by its localized forward_send label, not by an id.
        window.decorView.all().filterIsInstance<Button>().first { it.text == app.getString(R.string.forward_send) }.performClick()
        idle()
    }

    /** What the messaging server keeps for [numbers], once it has [count] messages. */
    private fun sentTo(count: Int, vararg numbers: String): List<Pair<String?, String?>> {
        // Waits until the total across all the given numbers reaches count, then lists each
        // number's kept messages in argument order. With count 1 over two numbers, the result
        // shows which number got the message.
        waitUntil { numbers.sumOf { MessagingServer.keptFor(it).size } == count }
        return numbers.flatMap { n -> MessagingServer.keptFor(n).map { n to it.msg } }
    }

    @Test
    fun forwardingToTwoPickedContactsSendsToBoth() {
        val screen = openForward("hi")
        // A tap on a row with a single number picks that contact. Two picks are followed by one
        // send.
        screen.row("Bob").performClick()
        screen.row("Carol").performClick()
        screen.send()

        // The expected order follows the arguments to sentTo, not the delivery order.
        assertEquals(listOf("15557654321" to "hi", "15557654322" to "hi"), sentTo(2, "15557654321", "15557654322"))
        // After sending, the forward screen is expected to finish itself.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aContactWithTwoNumbersAsksWhich() {
        val screen = openForward("hey")
        screen.row("Dave").performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog lists both of the contact's numbers. Item 1 is the second number, ending in
        // 4324, and only that number should receive the message.
        assertEquals(2, dialog.listView.adapter.count)
        shadowOf(dialog.listView).performItemClick(1)
        screen.send()

        assertEquals(listOf("15557654324" to "hey"), sentTo(1, "15557654323", "15557654324"))
    }

    private fun share(intent: Intent): Intent {
        // ShareActivity is expected to hand off and finish during setup, so its next started
        // activity is the result.
        val activity = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun sharedTextOpensTheForwardScreenWithATextMessage() {
        // The text goes into both EXTRA_TEXT and the clip data.
        val started = share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this")
            .apply { clipData = ClipData.newPlainText(null, "look at this") })

        assertEquals(ForwardMessageActivity::class.java.name, started.component?.className)
        // The title passed along is the send-file string resource, even for shared text.
        assertEquals(R.string.forward_title_send_file, started.getIntExtra(com.zalrebex.project.core.utils.Constants.FORWARD_MESSAGE_TITLE, 0))
        val message = ForwardMessageAndBalanceTransferFragment.messageList.single()
        assertEquals(MessageType.text to "look at this", message.messageType to message.msg)
    }

    @Test
    fun sharedImageOpensTheForwardScreenWithACopyOfTheImage() {
        val image = File(app.cacheDir, "beach.jpg")
        // A 4 by 4 JPEG is written to the cache folder so the provider has a real file to serve.
        // Its length is later compared with the message's fileSize.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, image.outputStream())
        Robolectric.setupContentProvider(OtherAppPictures::class.java, "com.example.gallery")
        val uri = Uri.parse("content://com.example.gallery/beach.jpg")

        val started = share(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri))

        assertEquals(ForwardMessageActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra("isShare", false))
        val message = ForwardMessageAndBalanceTransferFragment.messageList.single()
        assertEquals(MessageType.image, message.messageType)
        // The image is expected to be copied into PathManager.TEMP_DIR under its original name,
        // with the message pointing at that copy rather than at the content URI.
        assertEquals(File(PathManager.TEMP_DIR, "beach.jpg").path, message.filePath)
        assertEquals(image.length(), message.fileSize)
        assertEquals(null, message.extra)
    }

    @Test
    fun sharingATextMessageOutStartsTheChooser() {
        // The activity is created but not set up. It serves only as the context whose shadow
        // records the chooser.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        ShareManger.share(ZangiMessage().apply { msg = "see you" }, activity)

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual send intent in EXTRA_INTENT, and the text is inside that
        // inner intent.
        val inner = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("see you", inner.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun anImageIsSavedIntoTheGallery() {
        val image = File(PathManager.TEMP_DIR, "IMG_1.jpg")
        // TEMP_DIR may not exist yet, so it is created before the file is written.
        image.parentFile!!.mkdirs()
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, image.outputStream())
        var updated: Any? = null
        // The gallery update notice arrives separately from the insert, so the wait below requires
        // both.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UPDATE_GALLERY) { updated = it }

        FileTransferGalleryHelper.saveImageToGalleryIfNeeded(app, true, null, image.path)

        val resolver = shadowOf(app.contentResolver)
        // The shadow content resolver records inserts instead of performing them. The save
        // finishes later, so it is polled.
        waitFor { resolver.insertStatements.isNotEmpty() && updated != null }
        // Removing the observer stops this test object from receiving later gallery notices.
        NotificationCenter.removeObserver(this)
        val insert = resolver.insertStatements.single()
        // Expected MediaStore values are the primary external volume, the file's own name, a
        // Pictures/Messenger relative path and the JPEG MIME type.
        assertEquals(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), insert.uri)
        assertEquals("IMG_1.jpg", insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("Pictures/Messenger/", insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals("image/jpeg", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
    }

    @Test
    fun aThumbnailWithoutItsFileIsTheMessagesOwn() {
        val thumbnail = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        // No file path is set, so the only source is the thumbnail held on the message. assertSame
        // checks that the very same Bitmap object is returned.
        val message = ZangiMessage().apply { msgId = "no-file-thumb"; this.thumbnail = thumbnail }
        var loaded: Bitmap? = null

        // The callback may run later, so loaded is polled instead of being read right away.
        ThumnailLoader.load(message) { loaded = it }

        waitFor { loaded != null }
        assertSame(thumbnail, loaded)
    }
}
