package com.zalrebex.project

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.server.ApiServer
import com.zalrebex.project.server.MessagingServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app under Robolectric (`mvn -q test-compile exec:exec@launch`): the manifest's launcher activity,
 * the texts it shows, and a picture of its window in target/launch.png where native graphics runs (x86_64 Linux).
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun withPicture() = launch(File("target/launch.png"))

    @Test
    fun withoutPicture() = launch(null)

    private fun launch(png: File?) {
        System.setProperty("app.server.url", ApiServer.start())
        val user = System.getProperty("launch.user").takeUnless { it.isNullOrEmpty() }?.also { signIn(it) }
        // A message from another number ("<number>:<text>"), kept by the messaging server until the user's link connects.
        val message = System.getProperty("launch.message").takeUnless { it.isNullOrEmpty() || user == null }?.split(':', limit = 2)
        message?.let { MessagingServer.sendMessage(it[0], user!!, it.getOrElse(1) { "" }) }
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity = start(intent)
        // The screen the launcher opened in front of itself (registration, for a new user) is the one shown.
        shadowOf(activity).nextStartedActivity?.let { activity = start(it) }
        message?.let {
            waitUntil { ConversationDao.getConversationByChat(it[0]) != null }
            shadowOf(Looper.getMainLooper()).idle()
        }
        val root = activity.window.decorView
        println("${activity.javaClass.simpleName} shows:")
        printTexts(root)
        if (png == null) {
            println("No PNG written: native graphics runs on x86_64 Linux only.")
            return
        }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window written to $png")
    }

    /** Starts as a user who registered before: the server knows the number and the app is signed in. */
    private fun signIn(number: String) {
        ApiServer.addUser(number, "launcher")
        ZangiConfigurationService.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", number, true)
        ZangiConfigurationService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "launcher", true)
        LoginManager.autoLogin = true
    }

    private fun start(intent: Intent): Activity {
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val native = System.getProperty("os.name") == "Linux" && System.getProperty("os.arch") in setOf("amd64", "x86_64")
            val result = JUnitCore().run(Request.method(Launcher::class.java, if (native) "withPicture" else "withoutPicture"))
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
