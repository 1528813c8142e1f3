package com.zalrebex.project.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.zalrebex.project.Engine
import com.zalrebex.project.ScreenService
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.services.impl.ZangiNetworkService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.signal.AVSession
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.R

/** Base of the app's screens: messages, the keyboard, and screens opened from this one. */
open class BaseScreen : Fragment() {

    /** The kinds of screen, for the places that treat some kinds apart. */
    enum class SCREEN_TYPE {
        MORE_T,
        BALANCE_FRAGMENT,
        ABOUT_T,
        RATES_FRAGMENT,
        R_SH_IN_SHARE,
        TAB_INFO_T
    }

    /** The name this screen goes by (its class name, as a rule). */
    var screenId: String? = null

    var screenType: SCREEN_TYPE? = null

    val isOnline: Boolean
        get() = ZangiNetworkService.isOnline()

    fun showInfoMessage(@StringRes message: Int) {
        context?.let { showCustomToast(it, message) }
    }

    fun showAlertWithMessage(@StringRes message: Int) {
        activity?.let {
            if (!it.isFinishing) AlertDialog.Builder(it).setTitle(R.string.titel_zangi).setMessage(message).setPositiveButton(R.string.ok, null).show()
        }
    }

    /** Offers the app to friends through the apps that send text (e-mail first of all); [title] heads the chooser. */
    fun inviteByMail(context: Context?, title: String) {
        context ?: return
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_app_subject))
            .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_text))
        context.startActivity(Intent.createChooser(send, title))
    }

    fun showKeyPad(view: View?) {
        view ?: return
        view.requestFocus()
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Shows the keyboard for [view] even when the window would not show it by itself (a dialog's PIN field). */
    fun showForceKeypad(activity: android.app.Activity?, view: View) {
        activity ?: return
        view.requestFocus()
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, InputMethodManager.SHOW_FORCED)
    }

    fun hideKeyPad(view: View?) {
        view ?: return
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Hides the keyboard that [editText] brought up; true when it was shown. */
    fun hideKeyPadBoll(editText: EditText?): Boolean {
        editText ?: return false
        return (editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(editText.windowToken, 0)
    }

    /** Shows [text] in a dialog with an OK button. */
    fun showCustomAlertText(text: String?) {
        activity?.let {
            if (!it.isFinishing) AlertDialog.Builder(it).setTitle(R.string.titel_zangi).setMessage(text).setPositiveButton(R.string.ok, null).show()
        }
    }

    /** Registers [receiver] with this screen's activity, for the app's own broadcasts only. */
    fun registerBroadcast(receiver: BroadcastReceiver?, filter: IntentFilter) {
        val activity = activity ?: return
        receiver ?: return
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(receiver, filter)
        }
    }

    /** Whether a profile picture of the user with [number] (else of [contact]) is on this device. */
    fun haveUserDisplayImage(contact: Contact?, number: String?): Boolean {
        val key = number ?: contact?.ppUriSuffix ?: return false
        val profiles = ZangiProfileServiceImpl.getInstance()
        return profiles.isFileExist(key, true) || profiles.isFileExist(key, false)
    }

    /** Leaves this screen, as the back key does. */
    fun back() {
        activity?.onBackPressed()
    }

    /** Ends the running call, before the user signs out. */
    fun hangUpCallWhenSignOut() {
        AVSession.currentAvSession?.hangUpCall()
    }

    /**
     * Opens the chat with [number]: the home screen is brought to the front with the number in the extra
     * "com.vrmessaging.vrapp.OPEN_CONVERSATION", for its chats tab to open.
     */
    fun startConversation(number: String) {
        val context = activity ?: return
        val intent = Intent(context, com.zalrebex.project.MainActivity::class.java)
        intent.putExtra("com.vrmessaging.vrapp.OPEN_CONVERSATION", number)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }

    /**
     * Lets the user choose the text size; the choice is kept in the setting "FONT_SCALE_SIZE" and applied to the
     * app's screens, and this screen's activity is drawn again with it.
     */
    fun showFontAlertDialog() {
        val activity = activity ?: return
        val scales = floatArrayOf(0.85f, 1.0f, 1.15f, 1.3f)
        val names = arrayOf<CharSequence>("Small", "Normal", "Large", "Largest")
        val current = com.zalrebex.project.core.services.impl.ZangiConfigurationService.getFloat("FONT_SCALE_SIZE", activity.resources.configuration.fontScale)
        val checked = scales.indices.minByOrNull { Math.abs(scales[it] - current) } ?: 1
        AlertDialog.Builder(activity)
            .setTitle(R.string.font_scale_size_alert_title)
            .setSingleChoiceItems(names, checked) { dialog, which ->
                com.zalrebex.project.core.services.impl.ZangiConfigurationService.putFloat("FONT_SCALE_SIZE", scales[which])
                for (resources in listOf(activity.applicationContext.resources, activity.resources)) {
                    val configuration = android.content.res.Configuration(resources.configuration)
                    configuration.fontScale = scales[which]
                    @Suppress("DEPRECATION")
                    resources.updateConfiguration(configuration, resources.displayMetrics)
                }
                dialog.dismiss()
                activity.recreate()
            }
            .show()
    }

    /** Turns on the app's share targets (activities that take ACTION_SEND), so other apps can share to it. */
    fun enableMyAppForShare(activity: android.app.Activity) {
        val packageManager = activity.packageManager
        val query = Intent(Intent.ACTION_SEND).setType("*/*").setPackage(activity.packageName)
        for (info in packageManager.queryIntentActivities(query, android.content.pm.PackageManager.MATCH_DISABLED_COMPONENTS)) {
            packageManager.setComponentEnabledSetting(
                android.content.ComponentName(activity, info.activityInfo.name),
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                android.content.pm.PackageManager.DONT_KILL_APP
            )
        }
    }

    /** Opens [fragmentClass] in its own [activityClass] screen; the answer comes to onActivityResult. */
    fun showCountryListFragment(fragmentClass: Class<*>, activityClass: Class<*>, intent: Intent, requestCode: Int) {
        intent.setClass(requireContext(), activityClass)
        intent.putExtra(BaseFragmentActivity.FRAGMENT_CLASS, fragmentClass.name)
        startActivityForResult(intent, requestCode)
    }

    companion object {
        @JvmStatic
        fun showCustomToast(context: Context?, @StringRes message: Int) {
            context ?: return
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        /** The last custom toast shown, so that a new one can cancel it. */
        @JvmField
        var toast: Toast? = null

        /** Shows [message] as a short toast; nothing for a null context or message. */
        @JvmStatic
        fun showCustomToast(context: Context?, message: String?) {
            if (context == null || message == null) return
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun getScreenService(): ScreenService = Engine.getInstance().screenService
    }
}
