/*
 * Robolectric tests drive the account screen, hosted in BaseFragmentActivity, against a local
 * ApiServer that signIn starts and stopServer stops, so the server URL property lasts for one test
 * only. Each test opens a new screen through openAccount, works its views, menu items and dialogs,
 * then checks the result on the server, on disk or in static managers. Work that finishes later is
 * awaited by polling with a ten-second limit while the main looper is drained. withText finds
 * dialog buttons by walking the view tree for an exact label.
 */
package com.zalrebex.project.screens.settings

import com.zalrebex.project.signInAs
import com.zalrebex.project.waitUntil
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.canhub.cropper.CropImage
import com.zalrebex.project.core.model.registr.RegistrationInfo
import com.zalrebex.project.core.services.impl.CommonStorageServiceImpl
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.register.RegistrationActivity
import com.zalrebex.project.screens.settings.more.settings.ScreenMyAccount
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
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun signIn() {
        // ApiServer.start returns the address published as app.server.url, so it must run before
        // signInAs or any HTTP call.
        System.setProperty("app.server.url", ApiServer.start())
        // The user starts with first name Ann, the value the first test expects to survive an
        // empty-name save.
        ApiServer.addUser("15551234567", "secret1", email = "a@example.com", firstName = "Ann")
        signInAs("15551234567", "secret1")
        // The email is written to the configuration store first; the cached user information is
        // then reset so the screen reads fresh values.
        ZangiConfigurationService.putString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", "a@example.com", true)
        AppUserManager.ressetUserInformation()
        // Set true here so the sign-out tests can see it turn false.
        LoginManager.autoLogin = true
    }

    @After
    fun stopServer() {
        ApiServer.stop()
        // Clearing the property keeps the next test from using a stopped server's address.
        System.clearProperty("app.server.url")
    }

    /**
     * Asks the server over HTTP for the user's first name; the result is null when the response or
     * its body is null.
     */
    private fun serverFirstName() = ZangiHTTPServices.getInstance().getProfile("15551234567")?.body?.firstName

    @Test
    fun accountNameIsSavedOnTheServerButAnEmptyNameIsNot() {
        val screen = openAccount()
        val firstName = screen.findViewById<EditText>(R.id.edit_first_name)

        firstName.setText("")
        shadowOf(screen).clickMenuItem(R.id.edit_profile)
        shadowOf(Looper.getMainLooper()).idle()
        // An empty name goes through the edit menu item, yet once the looper is drained the server
        // must still hold Ann.
        assertEquals("Ann", serverFirstName())

        // Edit, then done.
        firstName.setText("Anna")
        // Two clicks are needed: the first enters edit mode and the second leaves it, and only
        // leaving sends the new name.
        shadowOf(screen).clickMenuItem(R.id.edit_profile)
        shadowOf(screen).clickMenuItem(R.id.edit_profile)
        // The save is not finished when the click returns, so this loop polls every 5 ms, drains
        // the main looper each round, and fails with "name not saved" after 10 s.
        val end = System.currentTimeMillis() + 10_000
        while (serverFirstName() != "Anna") {
            check(System.currentTimeMillis() < end) { "name not saved" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }


    @Test
    fun cameraPhotoIsCroppedAndUploadedAsTheAvatar() {
        val app = RuntimeEnvironment.getApplication()
        // Granting the camera permission and registering an activity for ACTION_IMAGE_CAPTURE,
        // both before the screen opens, let the camera entry launch an intent the test can
        // capture.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val screen = openAccount()

        screen.findViewById<View>(R.id.account_icon_id).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(-1).performClick()
        // Button -1 is the platform's BUTTON_POSITIVE; idling afterwards lets the source-list
        // dialog appear.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 0, 0)
        // Item 0 of the source list must start an image-capture intent; Robolectric records it
        // rather than running it.
        val capture = shadowOf(screen).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)

        // The camera writes its picture where the screen asked, then the cropper answers with it.
        val photo = File(ZangiProfileServiceImpl.getInstance().profileTempDir, "avatar.png")
        // A 64×64 PNG is written to avatar.png in the profile temp dir before the capture result
        // arrives, so the screen finds a real file.
        photo.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null)
        val crop = shadowOf(screen).nextStartedActivityForResult
        // The crop request must name that same file as its source, inside the cropper's extra
        // bundle.
        assertEquals(Uri.fromFile(photo), crop.intent.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE)!!.getParcelable<Uri>(CropImage.CROP_IMAGE_EXTRA_SOURCE))
        // Both the original and the cropped URI point at the same file; the remaining arguments
        // are null, empty or zero.
        val cropped = CropImage.ActivityResult(Uri.fromFile(photo), Uri.fromFile(photo), null, floatArrayOf(), null, 0, null, 1)
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, cropped))

        // The upload counts as done once the user's avatar directory exists on disk.
        waitUntil { File(ZangiProfileServiceImpl.getInstance().getProfileAvatarDir("15551234567")).exists() }

        // Edit, Edit photo, agree, "delete photo", done: the picture leaves the server and the device.
        screen.findViewById<EditText>(R.id.edit_first_name).setText("Ann")
        shadowOf(screen).clickMenuItem(R.id.edit_profile)
        screen.findViewById<View>(R.id.edit_photo).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(-1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 2, 2)
        // The deletion takes effect when edit mode is left; the test then waits for the avatar
        // directory to vanish and checks the server's image field is null or empty.
        shadowOf(screen).clickMenuItem(R.id.edit_profile)
        waitUntil { !File(ZangiProfileServiceImpl.getInstance().getProfileAvatarDir("15551234567")).exists() }
        assertTrue(ZangiHTTPServices.getInstance().getProfile("15551234567")?.body?.img.isNullOrEmpty())
    }

    /**
     * setup runs create, start and resume, so the ScreenMyAccount views named by FRAGMENT_CLASS
     * can be looked up as soon as this returns.
     */
    private fun openAccount(): BaseFragmentActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity::class.java)
            .putExtra(BaseFragmentActivity.FRAGMENT_CLASS, ScreenMyAccount::class.java.name)
        return Robolectric.buildActivity(BaseFragmentActivity::class.java, intent).setup().get()
    }

    /**
     * Depth-first search that returns the first TextView, Button included, whose text equals the
     * argument exactly, or null; matching is case-sensitive, so callers pass labels already
     * upper-cased.
     */
    private fun withText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { withText(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun passwordRowOpensRegistrationAndSignOutLogsOut() {
        // As a sign-up leaves them: a generated password asks to set one, a chosen one offers a change.
        ZangiConfigurationService.putString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "15551234567", true)
        // isGeneratedPassword 1 must give the set-password title; each openAccount builds a new
        // screen, so the value 0 stored next is read afresh.
        CommonStorageServiceImpl.setRegistrationInfo(RegistrationInfo().apply { userId = "15551234567"; isGeneratedPassword = 1 })
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.my_account_set_password_title), openAccount().findViewById<TextView>(R.id.pass_code_title).text.toString())
        CommonStorageServiceImpl.setRegistrationInfo(RegistrationInfo().apply { userId = "15551234567"; isGeneratedPassword = 0 })
        val screen = openAccount()
        assertEquals(screen.getString(R.string.my_account_change_password_title), screen.findViewById<TextView>(R.id.pass_code_title).text.toString())
        screen.findViewById<View>(R.id.pass_code_container).performClick()
        val reset = shadowOf(screen).nextStartedActivityForResult
        // The password row starts RegistrationActivity for a result, with the RESET_PASSWORD
        // ordinal and the manual-password flag true.
        assertEquals(RegistrationActivity::class.java.name, reset.intent.component!!.className)
        assertEquals(RegistrationActivity.StackEnum.RESET_PASSWORD.ordinal, reset.intent.getIntExtra(RegistrationActivity.BUNDLE_REGISTRATION_ENUM_KEY, -1))
        assertTrue(reset.intent.getBooleanExtra(RegistrationActivity.BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE, false))

        screen.findViewById<View>(R.id.sign_out_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The label is upper-cased in the default locale so withText can match the dialog's button
        // text.
        val keep = screen.getString(R.string.keep_history).uppercase(Locale.getDefault())
        withText(dialog.window!!.decorView, keep)!!.performClick()
        // Even keeping the history must turn auto-login off.
        assertFalse(LoginManager.autoLogin)
    }

    @Test
    fun signOutDeletingTheHistoryRemovesTheAppData() {
        val screen = openAccount()
        // The directory is created first, so its absence afterwards shows the deletion removed it.
        File(PathManager.ZANGI_DIR).mkdirs()
        screen.findViewById<View>(R.id.sign_out_btn).performClick()
        val delete = screen.getString(R.string.delete_history).uppercase(Locale.getDefault())
        withText(ShadowDialog.getLatestDialog().window!!.decorView, delete)!!.performClick()
        assertFalse(File(PathManager.ZANGI_DIR).exists())
        assertFalse(LoginManager.autoLogin)
    }

    @Test
    fun offlineHomeAsksNoBalance() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the device look offline before MainActivity starts.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The real sleep and the looper drain give any balance request time to run; BALANCE_PRICE
        // must still be unset afterwards.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ZangiConfigurationService.getString("BALANCE_PRICE", null))
    }
}
