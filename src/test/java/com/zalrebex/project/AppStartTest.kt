/*
 * Boots the application under Robolectric and checks the global wiring other code relies on. The
 * application object must be a MainApp, and MainApplication's shared instance, main context and
 * main-looper handler must all point at it. With autoLogin set, the test then resolves the
 * package's launcher intent and confirms it targets MainActivity. Finally it builds that activity
 * through its lifecycle and checks that it registers itself as MainActivity.instance and has a tab
 * layout.
 */
package com.zalrebex.project

import android.os.Looper
import com.zalrebex.project.managers.LoginManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartsMainAppAndTheManifestsLauncher() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MainApp)
        // assertSame checks identity, so a second application object or a different context would
        // fail here even if it compared equal.
        assertSame(app, MainApplication.sharedInstance)
        assertSame(app.applicationContext, MainApplication.mainContext)
        assertSame(Looper.getMainLooper(), MainApplication.mainHandler.looper)

        // Set before the activity is built, because setup() runs the whole start sequence at once
        // and would otherwise take the other login path.
        LoginManager.autoLogin = true
        // The !! turns a manifest with no launcher activity into an immediate NullPointerException
        // instead of a confusing later failure.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // setup() drives create, start, post-create, resume and visible in one call, so the checks
        // below see a fully started activity.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // instance is a weak reference, so ?.get() gives null if it was never set or was cleared,
        // and assertSame then fails.
        assertSame(activity, MainActivity.instance?.get())
        assertNotNull(activity.tabLayout)
    }
}
