/*
 * Hosts the chat settings screen by building a ChatSettingsScreen view, installing its toolbar as
 * the action bar with a back arrow, and placing a ChatSettingsFragment into container_view.
 * Tapping the up arrow finishes the activity, and reload restarts it as a fresh instance.
 */
package com.zalrebex.project

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.ContextCompat
import com.zalrebex.project.screens.settings.more.settings.ChatSettingsFragment
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import com.zalrebex.project.screens.ui.ChatSettingsScreen

class ChatSettingsActivity : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settingsScreen = ChatSettingsScreen(this)

        setContentView(settingsScreen)
        // Both animation resources are 0, so this activity's opening transition has no window
        // animation.
        overridePendingTransition(0, 0)
        setSupportActionBar(settingsScreen.toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setHomeAsUpIndicator(ContextCompat.getDrawable(this,
                R.drawable.ic_arrow_back))
        }

        // Replace removes whatever fragment the container already holds, so a recreated activity
        // shows a new fragment rather than two stacked ones.
        supportFragmentManager.beginTransaction().replace(R.id.container_view, ChatSettingsFragment()).commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Finishing here still lets super handle the item and return its result.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Finishing first and then starting a new instance runs onCreate again, rebuilding the screen
     * and fragment from scratch.
     */
    fun reload() {
        finish()
        val intent = Intent(this, ChatSettingsActivity::class.java)
        startActivity(intent)
    }
}
