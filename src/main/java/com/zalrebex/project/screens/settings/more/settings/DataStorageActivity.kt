/*
 * Shows the data and storage settings screen: the total size of cached conversation media, how
 * long media is kept, and entry points to per-conversation cache usage and to auto-download
 * settings for Wi-Fi and mobile networks. Cache sizes are measured on a background thread, then
 * given to the screen UI and the cache fragment on the main thread. Each sub-screen is a fragment
 * placed in a container and added to the back stack. The back and home actions pop it, swap the
 * container back to the main views and restore the title and UI. The keep-media choice is stored
 * as a long under "LIVE_DURATION_SETTINGS" and read back to preselect the dialog row.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.ComponentCallbacks
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.LiveDuration
import com.zalrebex.project.core.model.sms.info.ConversationSize
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import res.ResourceStrings
import res.StyleResources
import java.lang.ref.WeakReference
import kotlin.concurrent.thread

class DataStorageActivity : AppModeNotifierActivity(), DataStorageActivityUi.DataStorageActivityUiDelegate, ZAlertDelegate {

    private var cacheFragment: CacheFragment? = null
    private var autoLoadFragment: AutoLoadMediaFragment? = null

    /**
     * A null assignment is stored but changes nothing on screen. A list updates the displayed
     * total and is passed on to the cache fragment.
     */
    var caches: List<ConversationSize>? = null
        set(value) {
            field = value
            if (field == null) return
            ui?.cacheSize?.text = ZangiEngineUtils.fileSizeToReadableStr(ConversationSize.getTotalSize(field))
            cacheFragment?.setConversationSizeList(field)
        }

    private var ui: DataStorageActivityUi? = null

    /**
     * Runs after a sub-screen is popped. It measures the total again with
     * ConversationSize.getList() on the calling thread instead of reusing the caches list, then
     * restores the title and reconfigures the UI.
     */
    private fun configureDataBeforeBack() {
        setTotalCacheSize()
        with(this@DataStorageActivity) {
            super.setTitle(ResourceStrings.data_storage)
        }
        ui?.configure()
    }

    private fun setTotalCacheSize() {
        val totalCacheSize = ZangiEngineUtils.fileSizeToReadableStr(ConversationSize.getTotalSize(ConversationSize.getList()))
        ui?.cacheSize?.text = totalCacheSize
    }

    /**
     * Turns the stored duration into a row index that follows the label order in keepMediaDialog
     * and onRadioButtonClick. For example, a stored ONE_MONTH value gives index 2, so the third
     * label is preselected. A value that matches none of them leaves index 0.
     */
    private fun showAlert(list: Array<String>) {
        val liveDurationSettings = ZangiConfigurationService.getLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value)
        var selectedItem = 0
        if (liveDurationSettings == LiveDuration.KeepMediaEnums.THREE_DAY.value) {
            selectedItem = 0
        } else if (liveDurationSettings == LiveDuration.KeepMediaEnums.ONE_WEEK.value) {
            selectedItem = 1
        } else if (liveDurationSettings == LiveDuration.KeepMediaEnums.ONE_MONTH.value) {
            selectedItem = 2
        } else if (liveDurationSettings == LiveDuration.KeepMediaEnums.FOREVER.value) {
            selectedItem = 3
        }
        val builder = AlertDialog.Builder(this, StyleResources.CustomAlertDialog)
        builder.setCancelable(true)
        // The delegate is passed as a WeakReference. The dialog can only be handed to the screen
        // after create(), because the dialog is built around the screen view.
        val screen = ZAlertScreen(this, list, selectedItem, WeakReference(this as ZAlertDelegate))
        val str = resources.getString(ResourceStrings.keep_media)
        screen.title = str
        builder.setView(screen)
        val alertDialog = builder.create()
        screen.setAlert(WeakReference(alertDialog))
        alertDialog.show()
    }

    override fun keepMediaDialog() {
        // The order of these labels must stay in step with the indices 0 to 3 used in showAlert
        // and onRadioButtonClick.
        showAlert(
            arrayOf(
                resources.getString(ResourceStrings.three_days),
                resources.getString(ResourceStrings.one_week),
                resources.getString(ResourceStrings.one_month),
                resources.getString(ResourceStrings.forever)
            )
        )
    }

    /**
     * When a sub-screen fragment is on the back stack, this pops it, hides the fragment container
     * and shows the main settings views again. Only with an empty back stack does it leave the
     * activity.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            ui?.containerFragment?.visibility = View.GONE
            ui?.containerViews?.visibility = View.VISIBLE
            configureDataBeforeBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = DataStorageActivityUi(this)
        setContentView(ui)
        ui?.setDelegate(this)
        ui?.configure()
        // Created once here, so replaceFragment later always finds cacheFragment non-null and
        // reuses this same instance.
        cacheFragment = CacheFragment()
        // Cache sizes are computed off the main thread, then shown on it
        thread {
            val caches0 = ConversationSize.getList()
            val totalSize = ConversationSize.getTotalSize(caches0)
            runOnUiThread {
                caches = caches0
                ui?.cacheProgress?.visibility = View.GONE
                ui?.cacheSize?.visibility = View.VISIBLE
                ui?.cacheSize?.text = ZangiEngineUtils.fileSizeToReadableStr(totalSize)
                cacheFragment?.setConversationSizeList(caches)
                // This lookup runs on the main thread, one StorageService call per conversation.
                // Conversations with no stored item are left out of the map.
                val mConversationListMap = HashMap<String, Conversation>()
                for (conversationSize in caches0) {
                    val conversationItem = StorageService.getConversationItemByChat(conversationSize.jid)
                    if (conversationItem != null) {
                        mConversationListMap[conversationSize.jid] = conversationItem
                    }
                }
                cacheFragment?.setMConversationListMap(mConversationListMap)
                // The cache usage entry is enabled only after both the size list and the
                // conversation map have reached the fragment.
                ui?.cacheUsage?.isEnabled = true
            }
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * Handles the home button the same way as back. First, if the first attached fragment is an
     * AutoLoadMediaFragment, it saves the seek bar progress. It returns true for every menu item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            if (supportFragmentManager.backStackEntryCount > 0) {
                val fr = supportFragmentManager.fragments[0]
                if (fr is AutoLoadMediaFragment) {
                    autoLoadFragment?.saveSeekBarProgress()
                }
                supportFragmentManager.popBackStack()
                ui?.containerFragment?.visibility = View.GONE
                ui?.containerViews?.visibility = View.VISIBLE
                configureDataBeforeBack()
            } else {
                super.onBackPressed()
            }
        }
        return true
    }

    override fun onRadioButtonClick(position: Int) {
        // Writes the chosen duration and updates the label shown on the main screen. Positions
        // outside 0 to 3 do nothing.
        when (position) {
            0 -> {
                ZangiConfigurationService.putLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.THREE_DAY.value, true)
                ui?.keepMediaMode?.text = resources.getString(ResourceStrings.three_days)
            }

            1 -> {
                ZangiConfigurationService.putLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.ONE_WEEK.value, true)
                ui?.keepMediaMode?.text = resources.getString(ResourceStrings.one_week)
            }

            2 -> {
                ZangiConfigurationService.putLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.ONE_MONTH.value, true)
                ui?.keepMediaMode?.text = resources.getString(ResourceStrings.one_month)
            }

            3 -> {
                ZangiConfigurationService.putLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value, true)
                ui?.keepMediaMode?.text = resources.getString(ResourceStrings.forever)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The title is set again on every resume, so it is correct again when the screen comes
        // back to the front.
        super.setTitle(getString(ResourceStrings.data_storage))
    }

    override fun registerComponentCallbacks(callback: ComponentCallbacks) {
        super.registerComponentCallbacks(callback)
    }

    override fun replaceFragment(containerViewId: Int, fragmentType: DataStorageActivityUi.FragmentTyp) {
        var TAG: String?
        TAG = if (cacheFragment != null) CacheFragment::class.java.name else null
        val fragmentManager = supportFragmentManager
        if (fragmentType == DataStorageActivityUi.FragmentTyp.CASHEUSAGE) {
            // Flag 0 pops down to the cache entry and leaves that entry in place. A new
            // transaction is only added when no such entry exists.
            if (!fragmentManager.popBackStackImmediate(TAG, 0)) {
                cacheFragment?.let { replaceFragment(it, TAG!!, containerViewId, fragmentManager) }
            }

        } else if (fragmentType == DataStorageActivityUi.FragmentTyp.VIAWIFI) {
            // POP_BACK_STACK_INCLUSIVE also removes the cache entry. A new auto-load fragment is
            // created only when nothing matched that tag.
            if (!fragmentManager.popBackStackImmediate(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                autoLoadFragment = AutoLoadMediaFragment()
                TAG = AutoLoadMediaFragment::class.java.name
                val args = Bundle()
                // The network type reaches the fragment only through the "connectionType"
                // argument, here WIFI, and CELLULAR in the branch below.
                args.putSerializable("connectionType", ConnectionType.WIFI)
                autoLoadFragment?.let { it.arguments = args }
                replaceFragment(autoLoadFragment!!, TAG, containerViewId, fragmentManager)
            }
        } else if (fragmentType == DataStorageActivityUi.FragmentTyp.VIMOBILENETWORK) {
            if (!fragmentManager.popBackStackImmediate(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                autoLoadFragment = AutoLoadMediaFragment()
                val args = Bundle()
                args.putSerializable("connectionType", ConnectionType.CELLULAR)
                autoLoadFragment?.let { it.arguments = args }
                TAG = if (autoLoadFragment != null) AutoLoadMediaFragment::class.java.name else null
                replaceFragment(autoLoadFragment!!, TAG!!, containerViewId, fragmentManager)
            }
        }
    }

    /**
     * Replaces whatever is in the container and records the transaction under TAG, so
     * popBackStackImmediate(TAG, ...) can find it later. commit() is applied asynchronously.
     */
    private fun replaceFragment(fragment: Fragment, TAG: String, containerViewId: Int, fragmentManager: FragmentManager) {
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(containerViewId, fragment)
        transaction.addToBackStack(TAG)
        transaction.commit()
    }

}
