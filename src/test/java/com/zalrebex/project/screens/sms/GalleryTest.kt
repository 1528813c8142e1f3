/*
 * Robolectric tests of the in-app gallery, the share page and the group room settings. A
 * ContentProvider registered under the MediaStore authority answers the gallery's queries from
 * rows the test inserts. This lets the profile-photo flow run from My account through the album
 * and picture grids to the cropper. Other tests cover gallery edge cases (rotation, a missing
 * destination, the selection cap), what the share page saves through a host that records
 * saveState, and the rows RoomSettingsViewModel lists for an owner and a member. Each test starts
 * ApiServer with a signed-in user and stops it afterwards.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.signInAs
import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.canhub.cropper.CropImage
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.GroupCommand
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.Group
import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.IRateShareInviteActivity
import com.zalrebex.project.screens.ShareFragment
import com.zalrebex.project.screens.settings.more.settings.ScreenMyAccount
import com.zalrebex.project.screens.sms.gallery.ZangiFileGalleryActivity
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.project.screens.sms.groupchat.RoomSettingsViewModel
import com.zalrebex.project.server.ApiServer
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class GalleryTest {

    /** The device's media store, as far as the gallery reads it: rows inserted per content uri. */
    class MediaStoreProvider : ContentProvider() {
        /**
         * Every insert, in order, paired with the content uri it went to.
         */
        private val rows = mutableListOf<Pair<Uri, ContentValues>>()
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        /**
         * Copies the values and returns the uri with the 1-based insert count as its id, so the
         * first insert gets id 1.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            rows.add(uri to ContentValues(values))
            return ContentUris.withAppendedId(uri, rows.size.toLong())
        }
        /**
         * Answers with the rows inserted at exactly this uri, in the columns asked for. _id is the
         * row's 1-based place among those rows, other columns come from the stored values, and a
         * column never put yields null. A projection is required.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
            val cursor = MatrixCursor(projection!!)
            rows.filter { it.first == uri }.forEachIndexed { i, (_, v) -> cursor.addRow(projection.map { if (it == "_id") i + 1 else v.get(it) }) }
            return cursor
        }
        /**
         * Deletes and updates change nothing and report 0 rows.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Before
    fun signIn() {
        System.setProperty("app.server.url", ApiServer.start())
        // The user is added with an email and a first name, then signed in with the same number
        // and password.
        ApiServer.addUser("15551234567", "secret1", email = "a@example.com", firstName = "Ann")
        signInAs("15551234567", "secret1")
    }

    @After
    fun stopServer() {
        ApiServer.stop()
        System.clearProperty("app.server.url")
    }

    /**
     * Polls for 5 seconds, idling the main looper every 5 ms. It fails with "timed out" on the
     * first check after the deadline while the condition is still false.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun profilePhotoIsChosenFromTheMediaStoreAndGoesToTheCropper() {
        val app = RuntimeEnvironment.getApplication()
        // Images permission and the provider are in place before the photo file and its media row,
        // in the Camera bucket, are added.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        val photo = File(app.cacheDir, "beach.png")
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, photo.path)
            put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "Camera")
        })

        // My account: photo, agree, "choose photo" opens the app's gallery for a result.
        val intent = Intent(app, BaseFragmentActivity::class.java).putExtra(BaseFragmentActivity.FRAGMENT_CLASS, ScreenMyAccount::class.java.name)
        val account = Robolectric.buildActivity(BaseFragmentActivity::class.java, intent).setup().get()
        account.findViewById<View>(R.id.account_icon_id).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(-1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 1, 1)
        val request = shadowOf(account).nextStartedActivityForResult
        assertEquals(ZangiFileGalleryActivity::class.java.name, request.intent.component!!.className)

        // The album, then its picture.
        val gallery = Robolectric.buildActivity(ZangiFileGalleryActivity::class.java, request.intent).setup().get()
        // The albums grid is the fragment tagged IMAGE_FOLDERS. Exactly one album, Camera, is
        // expected, and picking it shows the IMAGE_THUMBNAILS grid with the single photo.
        val albums = gallery.supportFragmentManager.findFragmentByTag("IMAGE_FOLDERS")!!.view as GridView
        waitUntil { albums.adapter.count == 1 }
        albums.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        val pictures = gallery.supportFragmentManager.findFragmentByTag("IMAGE_THUMBNAILS")!!.view as GridView
        waitUntil { pictures.adapter.count == 1 }
        pictures.performItemClick(null, 0, 0)

        // Picking the picture finishes the gallery with RESULT_OK and the file path in the
        // PHOTO_URI extra. Handing that back to the account screen must start the cropper with a
        // file uri of the same photo.
        assertTrue(gallery.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).resultCode)
        val answer = shadowOf(gallery).resultIntent
        assertEquals(photo.path, answer.getStringExtra("com.vrmessaging.vrapp.PHOTO_URI"))
        shadowOf(account).receiveResult(request.intent, Activity.RESULT_OK, answer)
        val crop = shadowOf(account).nextStartedActivityForResult
        assertEquals(Uri.fromFile(photo), crop.intent.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE)!!.getParcelable<Uri>(CropImage.CROP_IMAGE_EXTRA_SOURCE))
    }

    @Test
    fun theTwoTabGalleryOutlivesARotation() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ZangiFileGalleryActivity::class.java)
            .putExtra(ZangiFileGalleryActivity.DESTINATION_ENUM_KEY, DestinationType.SELECT_IMAGE_AND_VIDEO)
            .putExtra(ZangiFileGalleryActivity.DESTINATION_NUMBER_KEY, "15550000001")
        // recreate() destroys and rebuilds the activity as a rotation would; the tabs fragment's
        // single child must then have its view attached again.
        val gallery = Robolectric.buildActivity(ZangiFileGalleryActivity::class.java, intent).setup().recreate().get()
        val tabs = gallery.supportFragmentManager.findFragmentByTag("IMAGE_AND_VIDEO_TABS")!!
        assertTrue(tabs.childFragmentManager.fragments.single().view!!.isAttachedToWindow)
    }

    @Test
    fun galleryWithoutADestinationCloses() {
        // Without destination extras the gallery finishes at once.
        val gallery = Robolectric.buildActivity(ZangiFileGalleryActivity::class.java).setup().get()
        assertTrue(gallery.isFinishing)
    }

    @Test
    fun selectionStopsAtTheCapUnlessPremium() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ZangiFileGalleryActivity::class.java)
            .putExtra(ZangiFileGalleryActivity.DESTINATION_ENUM_KEY, DestinationType.SELECT_IMAGE)
            .putExtra(ZangiFileGalleryActivity.DESTINATION_NUMBER_KEY, "15550000001")
        val gallery = Robolectric.buildActivity(ZangiFileGalleryActivity::class.java, intent).setup().get()
        // Eleven adds: the first ten must return true and the eleventh false, with the limit toast
        // and a 10/10 counter.
        val added = (1..11).map { n -> gallery.addSelectedImage(PhotoEntry().apply { path = "/sdcard/p$n.jpg" }) }
        assertEquals(List(10) { true } + false, added)
        assertEquals("You can select up to 10 items.", ShadowToast.getTextOfLatestToast())
        assertEquals("10/10", gallery.findViewById<TextView>(R.id.count).text.toString())

        // With premium on, the same add goes past the cap. The finally restores the premium flag
        // and clears the selection even if the assert fails, so later tests start clean.
        PremiumManager.isPremium = true
        try {
            assertTrue(gallery.addSelectedImage(PhotoEntry().apply { path = "/sdcard/p11.jpg" }))
        } finally {
            PremiumManager.isPremium = false
            gallery.clearAllSelectedItems()
        }
    }

    /**
     * Host activity that keeps the last saveState call, so the tests can read what ShareFragment
     * saved.
     */
    class ShareHost : FragmentActivity(), IRateShareInviteActivity {
        var saved: Triple<Short, Long, Boolean>? = null
        override fun saveState(state: Short, time: Long, showAgain: Boolean) {
            saved = Triple(state, time, showAgain)
        }
    }

    private fun openSharePage(): ShareHost {
        val host = Robolectric.buildActivity(ShareHost::class.java).setup().get()
        // commitNow adds the fragment synchronously, so its buttons exist when this returns;
        // setInterface points the fragment at the host.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, ShareFragment().apply { setInterface(host) }).commitNow()
        return host
    }

    @Test
    fun sharePageSharesTheAppAndLaterAsksAgain() {
        val share = openSharePage()
        share.findViewById<View>(R.id.btn_functional).performClick()
        // Share must save state 2 with showAgain false, start a chooser around a SEND intent and
        // close the page.
        assertEquals(2.toShort(), share.saved!!.first)
        assertFalse(share.saved!!.third)
        val chooser = shadowOf(share).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        assertTrue(share.isFinishing)

        val later = openSharePage()
        later.findViewById<View>(R.id.btn_later).performClick()
        // Later must save state 1 with showAgain true; the time is compared with itself, so only
        // state and flag are checked.
        assertEquals(Triple(1.toShort(), later.saved!!.second, true), later.saved)
        assertTrue(later.isFinishing)
    }

    /**
     * Group gid100 with the signed-in number in myRole and another number as OWNER.
     */
    private fun group(myRole: MemberRole): Conversation {
        val conversation = Conversation()
        conversation.conversationJid = "gid100"
        conversation.group = Group().apply {
            actualMembers = listOf(GroupMember("15551234567", myRole), GroupMember("15550000001", MemberRole.OWNER))
        }
        return conversation
    }

    private fun roomSettings(conversation: Conversation): RoomSettingsViewModel {
        // RoomManager.conversation is set before loadModel, and the host gets AppTheme before the
        // model is loaded with it.
        RoomManager.conversation = conversation
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).create().get().apply { setTheme(R.style.AppTheme) }
        return RoomSettingsViewModel().apply {
            activity = WeakReference(host)
            loadModel(host)
        }
    }

    @Test
    fun roomSettingsListTheGroupRules() {
        val model = roomSettings(group(MemberRole.OWNER))
        val items = model.adapter.items
        assertEquals(listOf("Admins", "Edit group name", "Edit group photo", "Add members", "Delete group"), items.map { it.text })
        // Descriptions expected for each row, in the same order as the titles above.
        assertEquals(listOf("2", "Only admins", "Only admins", "Only admins", ""), items.map { it.description })
        // Each room-settings test calls onDestroy on the model at the end.
        model.onDestroy()
    }

    @Test
    fun roomSettingsOfAMemberHaveNoDeleteRow() {
        val model = roomSettings(group(MemberRole.MEMBER))
        // A plain member must get four rows and none with the delete command.
        assertEquals(4, model.adapter.items.size)
        assertFalse(model.adapter.items.any { it.command == GroupCommand.delete })
        model.onDestroy()
    }
}
