package com.zalrebex.project

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.google.android.material.tabs.TabLayout
import com.zalrebex.project.core.services.impl.SignalingService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.enums.ActivityNavigation
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.register.LoginActivity
import com.zalrebex.project.screens.recent.ScreenTabRecents
import com.zalrebex.project.screens.register.RegistrationActivity
import com.zalrebex.project.screens.settings.more.settings.ScreenTabMore
import com.zalrebex.project.screens.RateShareInviteActivity
import com.zalrebex.project.screens.sms.ConversationView
import com.zalrebex.project.screens.sms.ScreenTabChats
import java.lang.ref.WeakReference

/**
 * The launcher: the home screen with its tabs, over which other screens are added. A user who is not
 * signed in goes to registration first (sign-in when this device had an account before), and one
 * whose registration stopped before its last page goes back to that page.
 */
class MainActivity : AbstractZangiActivity() {

    var tabLayout: TabLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = WeakReference(this)
        when {
            !LoginManager.autoLogin -> {
                val hadAccount = ZangiConfigurationService.getString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", null).isNullOrEmpty().not()
                startRegistration(Intent(this, if (hadAccount) LoginActivity::class.java else RegistrationActivity::class.java))
            }
            !ZangiConfigurationService.getBoolean("isPassedAllRegistrationPages", true) -> startRegistration(
                Intent(this, RegistrationActivity::class.java)
                    .putExtra(RegistrationActivity.BUNDLE_REGISTRATION_ENUM_KEY, RegistrationActivity.StackEnum.ADD_PROFILE_SCREEN.ordinal)
            )
            else -> createUI()
        }
    }

    private fun startRegistration(intent: Intent) {
        startActivityForResult(intent, RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) createUI() else finish()
        }
    }

    fun createUI() {
        // Built once: login and the registration result both ask for it.
        if (tabLayout != null) return
        // Only a signed-in user gets the home screen: the link to the messaging server starts with it.
        SignalingService.start()
        setContentView(R.layout.main_activity)
        tabLayout = findViewById(R.id.tab_layout)
        val tabLayout = tabLayout ?: return
        for ((title, _) in HOME_TABS) tabLayout.addTab(tabLayout.newTab().setText(title))
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        val position = Engine.getInstance().screenService.arguments.getInt("com.vrmessaging.vrapp.CURRENT_TAB_POSITION", 0)
        tabLayout.getTabAt(position.coerceIn(0, HOME_TABS.size - 1))?.select()
        showTab(tabLayout.selectedTabPosition)
        openConversationIfAsked(intent)
        RateShareInviteActivity.showIfNeeded(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (tabLayout != null) openConversationIfAsked(intent)
    }

    /** Opens the chat [intent] names: in the extra OPEN_CONVERSATION, or by the SHOW_CHAT navigation with its c_jid. */
    private fun openConversationIfAsked(intent: Intent?) {
        intent ?: return
        val jid = intent.getStringExtra(OPEN_CONVERSATION)
            ?: intent.getStringExtra(ConversationView.CONVERSATION_JID)?.takeIf {
                intent.getSerializableExtra(NAVIGATION_TYPE) == ActivityNavigation.SHOW_CHAT
            }
        if (jid.isNullOrEmpty()) return
        intent.removeExtra(OPEN_CONVERSATION)
        intent.removeExtra(NAVIGATION_TYPE)
        openConversation(jid)
    }

    /** Shows the chat screen of [jid] over the tabs; back closes it through its own onBack. */
    fun openConversation(jid: String) {
        val conversationView = ConversationView.newInstance(jid)
        addFragment(conversationView, true)
        val back = MainActivityBackConversationView1(conversationView)
        onBackPressedDispatcher.addCallback(conversationView, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = back()
        })
    }

    /** Shows and resumes the tab at [position], the others hidden: the tabs live as long as the home screen, each hearing its events. */
    private fun showTab(position: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        HOME_TABS.forEachIndexed { index, (_, screen) ->
            val tab = supportFragmentManager.findFragmentByTag("tab$index") ?: screen().also { transaction.add(R.id.tab_container, it, "tab$index") }
            if (index == position) transaction.show(tab).setMaxLifecycle(tab, Lifecycle.State.RESUMED) else transaction.hide(tab).setMaxLifecycle(tab, Lifecycle.State.STARTED)
        }
        transaction.commitNowAllowingStateLoss()
    }

    fun addFragment(fragment: Fragment, addToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction().add(R.id.main_container, fragment)
        if (addToBackStack) {
            transaction.addToBackStack(null)
        }
        transaction.commitAllowingStateLoss()
    }

    override fun onDestroy() {
        if (instance?.get() === this) {
            instance = null
        }
        super.onDestroy()
    }

    companion object {
        private const val OPEN_CONVERSATION = "com.vrmessaging.vrapp.OPEN_CONVERSATION"
        private const val NAVIGATION_TYPE = "com.vrmessaging.vrapp.NAVIGATION_TYPE"

        /** The home screen's tabs: title and screen. */
        private val HOME_TABS = listOf<Pair<Int, () -> Fragment>>(R.string.chats to { ScreenTabChats() }, R.string.recents_tab to { ScreenTabRecents() }, R.string.contacts to { ScreenTabContacts() }, R.string.more_tab to { ScreenTabMore() })

        @get:JvmName("instanceReference")
        var instance: WeakReference<MainActivity>? = null

        val sInstance: WeakReference<MainActivity>
            get() = instance ?: WeakReference(null)

        fun getInstance(): WeakReference<MainActivity>? = instance
    }
}
