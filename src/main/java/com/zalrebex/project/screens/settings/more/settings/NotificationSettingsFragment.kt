/*
 * Builds the notification settings screen, where each row pairs a layout with a SwitchCompat or a
 * label and saves its choice in persistent settings under string keys. onCreateView inflates the
 * layout and loads each control from its stored value before attaching its listeners. It then
 * fills the three sound labels through the check*RingType methods. Tapping a row flips its switch
 * and writes the key, but the flip also fires the switch's own change listener, so a key is often
 * written twice. Some of those listeners add side effects, such as linking previews with quick
 * chat or setting a sound-and-vibrate change flag in the NOTIFICATION preferences. Sound rows open
 * a two-choice dialog whose pick returns through onRadioButtonClick into one
 * changeChosen*SoundText method, and the reset row asks for confirmation before resetFunctionality
 * rewrites every control and key to fixed values.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.SoundVibrateHelperUtils
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.utils.setUITextDirection
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProtectedAppHandler
import com.zalrebex.project.utils.showXiaomiPermissionDialog

import java.lang.ref.WeakReference

import resources.IdRes
import resources.LayoutRes
import resources.ResourceStrings
import resources.StyleResources

/**
 * Holds the views found in onCreateView in lateinit fields, so any listener or helper that touches
 * them before onCreateView has run throws UninitializedPropertyAccessException.
 */
class NotificationSettingsFragment : BaseScreen() {

    private var dontAskChecked = false
    /**
     * Each of these three fields mirrors one *_SOUND_TYPE setting: true means the phone default
     * sound and false means the app's own sound. The initial values here are replaced in
     * onCreateView by the check*RingType methods, and changeChosen*SoundText and
     * resetFunctionality keep them in step with the stored keys.
     */
    private var isActiveCallRingType = true
    private var isActiveMessageRingType = false
    private var isActiveGroupRingType = false
    // Keeps the open sound dialog's delegate alive, since the dialog holds it only weakly.
    private var soundAlertListener: ZAlertDelegate? = null
    /**
     * Read once per fragment instance. When false, onCreateView hides the join-notification row
     * and attaches none of its listeners.
     */
    private val isNotifyJoins = Constants.IS_NOTIFY_WHO_JOINS

    private lateinit var showPreviewsCheckBox: SwitchCompat
    private lateinit var showP2PMessageSwitcher: SwitchCompat
    private lateinit var showP2PMessageLayout: RelativeLayout
    private lateinit var showGroupMessageSwitcher: SwitchCompat
    private lateinit var showGroupMessageLayout: RelativeLayout
    private lateinit var messageInappSoundCheckBox: SwitchCompat
    private lateinit var messageInappVibrateCheckBox: SwitchCompat
    private lateinit var choosenMessageSoundText: TextView
    private lateinit var groupInappSoundCheckBox: SwitchCompat
    private lateinit var groupInappVibrateCheckBox: SwitchCompat
    private lateinit var choosenGroupSoundText: TextView
    private lateinit var callInappSoundCheckBox: SwitchCompat
    private lateinit var callInappVibrateCheckBox: SwitchCompat
    private lateinit var choosenCallSoundText: TextView
    private lateinit var showQuickChatCheckBox: SwitchCompat
    private lateinit var joinNotifyCheckBox: SwitchCompat
    private lateinit var lightScreenSwitch: SwitchCompat

    val TAG = NotificationSettingsFragment::class.java.canonicalName

    /**
     * Row tap handler that flips the switch and then writes the matching key. Setting isChecked
     * changes the state, so the OnCheckedChangeListener from onCreateView also runs and the key is
     * written by both paths. When the switch goes off, that listener also turns quick chat off.
     */
    var showPreviewClickListener: View.OnClickListener = View.OnClickListener {
        if (showPreviewsCheckBox.isChecked) {
            showPreviewsCheckBox.isChecked = false
            SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.SHOW_PREVIEW", "false")
        } else {
            showPreviewsCheckBox.isChecked = true
            SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.SHOW_PREVIEW", "true")
        }
    }

    /**
     * Uses the same flip-then-write pattern as showPreviewClickListener, but through
     * StorageService. The switch's change listener writes the same key again with the same value.
     */
    var showP2PMessageNotificationListener: View.OnClickListener = View.OnClickListener {
        if (showP2PMessageSwitcher.isChecked) {
            showP2PMessageSwitcher.isChecked = false
            StorageService.setSettings("com.vrmessaging.vrapp.SHOW_P2P_MESSAGE_NOTIFICATION", "false")
        } else {
            showP2PMessageSwitcher.isChecked = true
            StorageService.setSettings("com.vrmessaging.vrapp.SHOW_P2P_MESSAGE_NOTIFICATION", "true")
        }
    }

    var showGroupMessageNotificationListener: View.OnClickListener = View.OnClickListener {
        if (showGroupMessageSwitcher.isChecked) {
            showGroupMessageSwitcher.isChecked = false
            StorageService.setSettings("com.vrmessaging.vrapp.SHOW_GROUP_MESSAGE_NOTIFICATION", "false")
        } else {
            showGroupMessageSwitcher.isChecked = true
            StorageService.setSettings("com.vrmessaging.vrapp.SHOW_GROUP_MESSAGE_NOTIFICATION", "true")
        }
    }

    /**
     * Flipping the switch also runs its change listener, which sets the SMS sound-and-vibrate
     * change flag and then writes the same key.
     */
    var messageInAppSoundClickListener: View.OnClickListener = View.OnClickListener {
        if (messageInappSoundCheckBox.isChecked) {
            messageInappSoundCheckBox.isChecked = false
            SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.MESSAGE_SOUND", "false")
        } else {
            messageInappSoundCheckBox.isChecked = true
            SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.MESSAGE_SOUND", "true")
        }
    }

    var messageInAppVibrateClickListener: View.OnClickListener = View.OnClickListener {
        if (messageInappVibrateCheckBox.isChecked) {
            messageInappVibrateCheckBox.isChecked = false
            SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.MESSAGE_VIBRATE", "false")
        } else {
            messageInappVibrateCheckBox.isChecked = true
            SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.MESSAGE_VIBRATE", "true")
        }
    }

    /**
     * Opens the sound chooser for private messages, and the pick comes back through
     * onRadioButtonClick under this key.
     */
    var messageSoundClickListener: View.OnClickListener = View.OnClickListener {
        chooseSelectedItem(ResourceStrings.message_sound_text, "com.vrmessaging.vrapp.MESSAGE_SOUND_TYPE")
    }

    /**
     * As with the message rows, the flip fires the switch's change listener, which sets the group
     * change flag before the key is written again.
     */
    var groupInAppSoundClickListener: View.OnClickListener = View.OnClickListener {
        if (groupInappSoundCheckBox.isChecked) {
            groupInappSoundCheckBox.isChecked = false
            SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.GROUP_SOUND", "false")
        } else {
            groupInappSoundCheckBox.isChecked = true
            SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.GROUP_SOUND", "true")
        }
    }

    var groupInAppVibrateClickListener: View.OnClickListener = View.OnClickListener {
        if (groupInappVibrateCheckBox.isChecked) {
            groupInappVibrateCheckBox.isChecked = false
            SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.GROUP_VIBRATE", "false")
        } else {
            groupInappVibrateCheckBox.isChecked = true
            SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.GROUP_VIBRATE", "true")
        }
    }

    var groupSoundClickListener: View.OnClickListener = View.OnClickListener {
        chooseSelectedItem(ResourceStrings.group_sound_text, "com.vrmessaging.vrapp.GROUP_SOUND_TYPE")
    }

    /**
     * The flip fires the change listener set in onCreateView, which records the call change flag
     * in the NOTIFICATION preferences.
     */
    var callInAppSoundClickListener: View.OnClickListener = View.OnClickListener {
        if (callInappSoundCheckBox.isChecked) {
            callInappSoundCheckBox.isChecked = false
            SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.CALL_SOUND", "false")
        } else {
            callInappSoundCheckBox.isChecked = true
            SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.CALL_SOUND", "true")
        }
    }

    var callInAppVibrateClickListener: View.OnClickListener = View.OnClickListener {
        if (callInappVibrateCheckBox.isChecked) {
            callInappVibrateCheckBox.isChecked = false
            SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.CALL_VIBRATE", "false")
        } else {
            callInappVibrateCheckBox.isChecked = true
            SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.CALL_VIBRATE", "true")
        }
    }

    var callSoundClickListener: View.OnClickListener = View.OnClickListener {
        chooseSelectedItem(ResourceStrings.call_sound_text, "com.vrmessaging.vrapp.CALL_SOUND_TYPE")
    }

    /**
     * Each branch writes the key and asks ZangiMessagingService to send the user status. A direct
     * drag of the switch goes only through its change listener in onCreateView, which doesn't send
     * the status. Checking quick chat here also checks previews through that change listener.
     */
    var quickChatClickListener: View.OnClickListener = View.OnClickListener {
        if (showQuickChatCheckBox.isChecked) {
            showQuickChatCheckBox.isChecked = false
            SoundVibrateHelperUtils.setSettings(com.zalrebex.project.core.utils.Constants.QUICK_CHAT_ENABLE, "false")
            Log.i(TAG, "sta -> onClick 1")
            ZangiMessagingService.getInstance().sendUserStatus()
        } else {
            showQuickChatCheckBox.isChecked = true
            SoundVibrateHelperUtils.setSettings(com.zalrebex.project.core.utils.Constants.QUICK_CHAT_ENABLE, "true")
            Log.i(TAG, "sta -> onClick 2")
            ZangiMessagingService.getInstance().sendUserStatus()
        }
    }

    /**
     * Flipping the switch also fires its change listener, which calls showJoinPush with the same
     * value. That listener is attached whenever this one is, so each tap reaches showJoinPush
     * twice and starts two JoinPushTask runs.
     */
    var joinNotificationClickListener: View.OnClickListener = View.OnClickListener {
        if (joinNotifyCheckBox.isChecked) {
            joinNotifyCheckBox.isChecked = false
            showJoinPush(false)
        } else {
            joinNotifyCheckBox.isChecked = true
            showJoinPush(true)
        }
    }

    /**
     * Only the positive button of this alert leads to resetFunctionality, so nothing changes until
     * the user confirms.
     */
    var resetClickListener: View.OnClickListener = View.OnClickListener {
        AlertDialogUtils.showAlertWithMessage(
            context,
            ResourceStrings.titel_zangi,
            ResourceStrings.confirm_reset_settings_text,
            ResourceStrings.reset_button_text,
            ResourceStrings.cancel,
            positiveClickListener,
            negativeClickListener,
            true
        )

    }

    var positiveClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, _ ->
        resetFunctionality()
    }

    /**
     * The empty body means cancelling leaves every switch and stored key as it was.
     */
    var negativeClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, _ ->

    }

    /**
     * whichButton is the index chosen in showSoundAlert's list. Index 0 stores "false" (the app's
     * own sound, labelled with the titel_zangi string), and any other index stores "true" (the
     * phone default). Both branches first set the call change flag, so choosing the item that is
     * already selected still records a change.
     */
    private fun changeChosenCallSoundText(whichButton: Int, type: String) {
        if (whichButton == 0) {
            saveCallInAppSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings(type, "false")
            isActiveCallRingType = false
            choosenCallSoundText.text = getString(ResourceStrings.titel_zangi)
        } else {
            saveCallInAppSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings(type, "true")
            isActiveCallRingType = true
            choosenCallSoundText.text = getString(ResourceStrings.phone_default_text)
        }
    }

    /**
     * Follows the same index rule as changeChosenCallSoundText, using the group change flag. For
     * example, which = 1 writes "true" to GROUP_SOUND_TYPE, sets isActiveGroupRingType to true and
     * shows the phone_default_text label.
     */
    private fun changeChosenGroupSoundText(whichButton: Int, type: String) {
        if (whichButton == 0) {
            saveGroupSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings(type, "false")
            isActiveGroupRingType = false
            choosenGroupSoundText.text = getString(ResourceStrings.titel_zangi)
        } else {
            saveGroupSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings(type, "true")
            isActiveGroupRingType = true
            choosenGroupSoundText.text = getString(ResourceStrings.phone_default_text)
        }
    }

    /**
     * Follows the same index rule for private messages. It sets the SMS flag, which the message
     * switches and the quick chat switch also set.
     */
    private fun changeChosenMessageSoundText(whichButton: Int, type: String) {
        if (whichButton == 0) {
            saveSmsSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings(type, "false")
            isActiveMessageRingType = false
            choosenMessageSoundText.text = getString(ResourceStrings.titel_zangi)
        } else {
            saveSmsSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings(type, "true")
            isActiveMessageRingType = true
            choosenMessageSoundText.text = getString(ResourceStrings.phone_default_text)
        }
    }

    /**
     * Reads the call sound type through SoundVibrateHelperUtils with a default of true, so a key
     * that was never set shows the phone default label. The message and group versions below read
     * through StorageService with the same default.
     */
    private fun checkCallRingType() {
        isActiveCallRingType =
            SoundVibrateHelperUtils.getSettings("com.vrmessaging.vrapp.CALL_SOUND_TYPE", true)
        if (isActiveCallRingType) {
            choosenCallSoundText.text = getString(ResourceStrings.phone_default_text)
        } else {
            choosenCallSoundText.text = getString(ResourceStrings.titel_zangi)
        }
    }

    private fun checkGroupRingType() {
        isActiveGroupRingType =
            StorageService.getBooleanSetting("com.vrmessaging.vrapp.GROUP_SOUND_TYPE", true)
        if (isActiveGroupRingType) {
            choosenGroupSoundText.text = getString(ResourceStrings.phone_default_text)
        } else {
            choosenGroupSoundText.text = getString(ResourceStrings.titel_zangi)
        }
    }

    private fun checkMessageRingType() {
        isActiveMessageRingType =
            StorageService.getBooleanSetting("com.vrmessaging.vrapp.MESSAGE_SOUND_TYPE", true)
        if (isActiveMessageRingType) {
            choosenMessageSoundText.text = getString(ResourceStrings.phone_default_text)
        } else {
            choosenMessageSoundText.text = getString(ResourceStrings.titel_zangi)
        }
    }

    /**
     * text is a string resource id for the dialog title, and type is the settings key that the
     * dialog's pick will be written to.
     */
    private fun chooseSelectedItem(text: Int, type: String) {
        showSoundAlert(text, type)
    }

    /**
     * Routes a dialog pick by the key passed into showSoundAlert. A key other than the three
     * sound-type keys matches no branch, and the pick is dropped.
     */
    private fun onRadioButtonClick(which: Int, type: String) {
        when (type) {
            "com.vrmessaging.vrapp.CALL_SOUND_TYPE" -> {
                changeChosenCallSoundText(which, type)
            }
            "com.vrmessaging.vrapp.MESSAGE_SOUND_TYPE" -> {
                changeChosenMessageSoundText(which, type)
            }
            "com.vrmessaging.vrapp.GROUP_SOUND_TYPE" -> {
                changeChosenGroupSoundText(which, type)
            }
        }
    }

    /**
     * Sets every control and key to fixed values. Previews, per-chat notifications, and all in-app
     * sounds and vibrations go on. Message and group sound types go to false (app sound) and the
     * call sound type to true (phone default). Quick chat and light screen go off, and join
     * notifications go on. Each isChecked assignment that changes a state also fires that switch's
     * change listener, so keys are written twice and the change flags get set.
     */
    private fun resetFunctionality() {
        showPreviewsCheckBox.isChecked = true
        SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.SHOW_PREVIEW", "true")

        showP2PMessageSwitcher.isChecked = true
        StorageService.setSettings("com.vrmessaging.vrapp.SHOW_P2P_MESSAGE_NOTIFICATION", "true")

        showGroupMessageSwitcher.isChecked = true
        StorageService.setSettings("com.vrmessaging.vrapp.SHOW_GROUP_MESSAGE_NOTIFICATION", "true")

        messageInappSoundCheckBox.isChecked = true
        SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.MESSAGE_SOUND", "true")

        messageInappVibrateCheckBox.isChecked = true
        SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.MESSAGE_VIBRATE", "true")

        // The sound-type keys have no switch, so the key, the mirror field and the label are each
        // set by hand and must stay in agreement.
        SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.MESSAGE_SOUND_TYPE", "false")
        isActiveMessageRingType = false
        choosenMessageSoundText.setText(ResourceStrings.titel_zangi)

        groupInappSoundCheckBox.isChecked = true
        SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.GROUP_SOUND", "true")
        groupInappVibrateCheckBox.isChecked = true
        SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.GROUP_VIBRATE", "true")
        SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.GROUP_SOUND_TYPE", "false")
        isActiveGroupRingType = false
        choosenGroupSoundText.setText(ResourceStrings.titel_zangi)

        callInappSoundCheckBox.isChecked = true
        SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.CALL_SOUND", "true")
        callInappVibrateCheckBox.isChecked = true
        SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.CALL_VIBRATE", "true")
        SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.CALL_SOUND_TYPE", "true")
        isActiveCallRingType = true
        choosenCallSoundText.setText(ResourceStrings.phone_default_text)

        // Quick chat goes off after previews were set on, so previews stay on, because the preview
        // listener clears quick chat only when previews go off. The status is sent here because
        // the quick chat change listener doesn't send it.
        showQuickChatCheckBox.isChecked = false
        SoundVibrateHelperUtils.setSettings(com.zalrebex.project.core.utils.Constants.QUICK_CHAT_ENABLE, "false")
        ZangiMessagingService.getInstance().sendUserStatus()

        // The light screen switch's change listener writes the same key as the next line when the
        // state changes.
        lightScreenSwitch.isChecked = false
        SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.LIGHT_SCREEN_FOR_MESSAGES", "false")

        // joinNotifyCheckBox is found even when the join row is hidden, so reset calls
        // showJoinPush(true) whatever isNotifyJoins is.
        joinNotifyCheckBox.isChecked = true
        showJoinPush(true)
    }

    /**
     * Records that the call sound or vibration settings changed by writing a true flag to the
     * private NOTIFICATION preferences. Nothing in this class clears the flag. It falls back to
     * MainApplication.mainContext when the fragment has no context, and the !! throws
     * NullPointerException if that is null too.
     */
    private fun saveCallInAppSoundAndVibrateChange() {
        val context = context ?: MainApplication.mainContext
        val sp = context!!.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putBoolean("CALL_IN_APP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true)
        editor.apply()
    }

    /**
     * Works like saveCallInAppSoundAndVibrateChange, but writes the group flag to the same
     * preferences file.
     */
    private fun saveGroupSoundAndVibrateChange() {
        val context = context ?: MainApplication.mainContext
        val sp = context!!.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putBoolean("GROUP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true)
        editor.apply()
    }

    /**
     * Works like saveCallInAppSoundAndVibrateChange, but writes the SMS flag. The quick chat
     * change listener also calls it.
     */
    private fun saveSmsSoundAndVibrateChange() {
        val context = context ?: MainApplication.mainContext
        val sp = context!!.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putBoolean("SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true)
        editor.apply()
    }

    /**
     * Stores the choice as "true" or "false" under JOIN_PUSH, then runs JoinPushTask on the shared
     * request executor with the value and this fragment.
     */
    private fun showJoinPush(show: Boolean) {
        SoundVibrateHelperUtils.setSettings(com.zalrebex.project.core.utils.Constants.JOIN_PUSH, show.toString())
        JoinPushTask(show, this).executeOnExecutor(MainApplication.requestServiceExecutor)
    }

    /**
     * Shows a two-item sound chooser titled with the string resource text, for the setting
     * soundType. The preselected item comes from the stored value with a default of true, so a key
     * that was never set preselects item 1. A tap calls back into onRadioButtonClick with the
     * captured soundType.
     */
    private fun showSoundAlert(text: Int, soundType: String) {
        val data = arrayOf(getString(ResourceStrings.titel_zangi), getString(ResourceStrings.phone_default_text))
        // index 1 is the phone default sound, index 0 the app's own
        var checkedItem = 0
        if (SoundVibrateHelperUtils.getSettings(soundType, true)) {
            checkedItem = 1
        }

        val listener = object : ZAlertDelegate {
            override fun onRadioButtonClick(which: Int) {
                this@NotificationSettingsFragment.onRadioButtonClick(which, soundType)
            }
        }

        val builder = AlertDialog.Builder(requireContext(), StyleResources.CustomAlertDialog)
        builder.setCancelable(true)

        // Storing the delegate here keeps it reachable while the dialog view holds only a
        // WeakReference. Opening another chooser replaces it with the new dialog's delegate.
        soundAlertListener = listener
        val alertScreen = ZAlertScreen(context, data, checkedItem, WeakReference(listener))

        val localizedText: String = resources.getString(text)
        alertScreen.setTitle(localizedText)
        builder.setView(alertScreen)

        val alert = builder.create()
        // The dialog view receives the AlertDialog only after create(), since the dialog object
        // exists only from then, and holds it weakly.
        alertScreen.setAlert(WeakReference(alert))
        alert.show()
    }

    /**
     * Each switch gets its stored value before its OnCheckedChangeListener is attached, so loading
     * the screen writes no settings. Moving a setOnCheckedChangeListener call above its isChecked
     * load would write the loaded value back and set the change flags.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val v: View = inflater.inflate(LayoutRes.notification_settings_layout, container, false)

        val showPreviewsLayout = v.findViewById(IdRes.show_preview_layout) as RelativeLayout
        showPreviewsLayout.setOnClickListener(showPreviewClickListener)
        showPreviewsCheckBox = v.findViewById(IdRes.check_box_show_preview_status) as SwitchCompat
        showPreviewsCheckBox.isChecked = StorageService.getBooleanSetting("com.vrmessaging.vrapp.SHOW_PREVIEW", true)
        // Turning previews off also turns quick chat off, both the switch and its key, while
        // turning previews on leaves quick chat alone. showQuickChatCheckBox is assigned further
        // down, but this listener fires only on later changes, so by then it is set.
        showPreviewsCheckBox.setOnCheckedChangeListener { _, isChecked ->
            SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.SHOW_PREVIEW", isChecked.toString())
            if (!isChecked) {
                showQuickChatCheckBox.isChecked = isChecked
                SoundVibrateHelperUtils.setSettings(com.zalrebex.project.core.utils.Constants.QUICK_CHAT_ENABLE, isChecked.toString())
            }
        }

        showP2PMessageLayout = v.findViewById(IdRes.show_message_layout) as RelativeLayout
        showP2PMessageLayout.setOnClickListener(showP2PMessageNotificationListener)
        showP2PMessageSwitcher = v.findViewById(IdRes.show_message_switcher) as SwitchCompat
        showP2PMessageSwitcher.isChecked =
            StorageService.getBooleanSetting("com.vrmessaging.vrapp.SHOW_P2P_MESSAGE_NOTIFICATION", true)
        showP2PMessageSwitcher.setOnCheckedChangeListener { _, isChecked ->
            StorageService.setSettings("com.vrmessaging.vrapp.SHOW_P2P_MESSAGE_NOTIFICATION", isChecked.toString())
        }

        showGroupMessageLayout = v.findViewById(IdRes.show_group_text_message_layout) as RelativeLayout
        showGroupMessageLayout.setOnClickListener(showGroupMessageNotificationListener)
        showGroupMessageSwitcher = v.findViewById(IdRes.show_group_text_message_switch) as SwitchCompat
        showGroupMessageSwitcher.isChecked =
            StorageService.getBooleanSetting("com.vrmessaging.vrapp.SHOW_GROUP_MESSAGE_NOTIFICATION", true)
        showGroupMessageSwitcher.setOnCheckedChangeListener { _, isChecked ->
            StorageService.setSettings("com.vrmessaging.vrapp.SHOW_GROUP_MESSAGE_NOTIFICATION", isChecked.toString())
        }

        val messageInAppSoundLayout = v.findViewById(IdRes.message_inapp_sound_layout) as RelativeLayout
        messageInAppSoundLayout.setOnClickListener(messageInAppSoundClickListener)
        messageInappSoundCheckBox = v.findViewById(IdRes.check_box_message_inapp_sound_status) as SwitchCompat
        messageInappSoundCheckBox.isChecked =
            StorageService.getBooleanSetting("com.vrmessaging.vrapp.MESSAGE_SOUND", true)
        // Each message sound or vibrate change sets the SMS change flag before writing its key.
        messageInappSoundCheckBox.setOnCheckedChangeListener { _, isChecked ->
            saveSmsSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.MESSAGE_SOUND", isChecked.toString())
        }

        val messageInAppVibrateLayout = v.findViewById(IdRes.message_inapp_vibrate_layout) as RelativeLayout
        messageInAppVibrateLayout.setOnClickListener(messageInAppVibrateClickListener)
        messageInappVibrateCheckBox =
            v.findViewById(IdRes.check_box_message_inapp_vibrate_status) as SwitchCompat
        messageInappVibrateCheckBox.isChecked =
            StorageService.getBooleanSetting("com.vrmessaging.vrapp.MESSAGE_VIBRATE", true)
        messageInappVibrateCheckBox.setOnCheckedChangeListener { _, isChecked ->
            saveSmsSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.MESSAGE_VIBRATE", isChecked.toString())
        }

        val messageSoundLayout = v.findViewById(IdRes.message_sound_layout) as RelativeLayout
        messageSoundLayout.setOnClickListener(messageSoundClickListener)
        choosenMessageSoundText = v.findViewById(IdRes.choosen_message_sound_text) as TextView

        val groupInAppSoundLayout = v.findViewById(IdRes.group_inapp_sound_layout) as RelativeLayout
        groupInAppSoundLayout.setOnClickListener(groupInAppSoundClickListener)
        groupInappSoundCheckBox = v.findViewById(IdRes.check_box_group_inapp_sound_status) as SwitchCompat
        groupInappSoundCheckBox.isChecked =
            StorageService.getBooleanSetting("com.vrmessaging.vrapp.GROUP_SOUND", true)
        groupInappSoundCheckBox.setOnCheckedChangeListener { _, isChecked ->
            saveGroupSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.GROUP_SOUND", isChecked.toString())
        }

        val groupInAppVibrateLayout = v.findViewById(IdRes.group_inapp_vibrate_layout) as RelativeLayout
        groupInAppVibrateLayout.setOnClickListener(groupInAppVibrateClickListener)
        groupInappVibrateCheckBox =
            v.findViewById(IdRes.check_box_group_inapp_vibrate_status) as SwitchCompat
        groupInappVibrateCheckBox.isChecked =
            StorageService.getBooleanSetting("com.vrmessaging.vrapp.GROUP_VIBRATE", true)
        groupInappVibrateCheckBox.setOnCheckedChangeListener { _, isChecked ->
            saveGroupSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.GROUP_VIBRATE", isChecked.toString())
        }

        val groupSoundLayout = v.findViewById(IdRes.group_sound_layout) as RelativeLayout
        groupSoundLayout.setOnClickListener(groupSoundClickListener)
        choosenGroupSoundText = v.findViewById(IdRes.choosen_groupsound_text) as TextView

        val notificationLayout = v.findViewById(IdRes.call_inapp_sound_layout) as RelativeLayout
        notificationLayout.setOnClickListener(callInAppSoundClickListener)
        callInappSoundCheckBox = v.findViewById(IdRes.check_box_call_inapp_sound_status) as SwitchCompat
        callInappSoundCheckBox.isChecked =
            StorageService.getBooleanSetting("com.vrmessaging.vrapp.CALL_SOUND", true)
        callInappSoundCheckBox.setOnCheckedChangeListener { _, isChecked ->
            saveCallInAppSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.CALL_SOUND", isChecked.toString())
        }

        val vibrateLayout = v.findViewById(IdRes.call_inapp_vibrate_layout) as RelativeLayout
        vibrateLayout.setOnClickListener(callInAppVibrateClickListener)
        callInappVibrateCheckBox = v.findViewById(IdRes.check_box_call_inapp_vibrate_status) as SwitchCompat
        callInappVibrateCheckBox.isChecked =
            StorageService.getBooleanSetting("com.vrmessaging.vrapp.CALL_VIBRATE", true)
        callInappVibrateCheckBox.setOnCheckedChangeListener { _, isChecked ->
            saveCallInAppSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings("com.vrmessaging.vrapp.CALL_VIBRATE", isChecked.toString())
        }

        val callSoundLayout = v.findViewById(IdRes.call_sound_layout) as RelativeLayout
        callSoundLayout.setOnClickListener(callSoundClickListener)
        choosenCallSoundText = v.findViewById(IdRes.choosen_callsound_text) as TextView

        val quickChatEnabledLayout = v.findViewById(IdRes.show_quick_chat_dialog) as RelativeLayout
        quickChatEnabledLayout.setOnClickListener(quickChatClickListener)
        showQuickChatCheckBox = v.findViewById(IdRes.check_box_quick_dialog) as SwitchCompat
        // The default chain is the stored value, then the configuration service's value for the
        // same key, then false.
        showQuickChatCheckBox.isChecked = StorageService.getBooleanSetting(com.zalrebex.project.core.utils.Constants.QUICK_CHAT_ENABLE,
                ZangiConfigurationService.getBoolean(com.zalrebex.project.core.utils.Constants.QUICK_CHAT_ENABLE,false))
        // Mirrors the preview rule: turning quick chat on forces previews on, and the preview
        // listener then writes SHOW_PREVIEW. Turning quick chat off doesn't touch previews and,
        // unlike quickChatClickListener, sends no user status.
        showQuickChatCheckBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                showPreviewsCheckBox.isChecked = isChecked
            }
            saveSmsSoundAndVibrateChange()
            SoundVibrateHelperUtils.setSettings(com.zalrebex.project.core.utils.Constants.QUICK_CHAT_ENABLE, isChecked.toString())
        }

        val joinNotificationLayout = v.findViewById(IdRes.show_join_notification) as RelativeLayout
        joinNotifyCheckBox = v.findViewById(IdRes.check_box_join_notification) as SwitchCompat
        val joinNotificationTextView = v.findViewById(IdRes.juin_notification_textview) as TextView
        setUITextDirection(joinNotificationTextView)
        // In this branch the default passed is isNotifyJoins, which is true here, so a JOIN_PUSH
        // key that was never set shows as on.
        if (isNotifyJoins) {
            joinNotificationLayout.visibility = View.VISIBLE
            joinNotifyCheckBox.isChecked =
                StorageService.getBooleanSetting(com.zalrebex.project.core.utils.Constants.JOIN_PUSH, isNotifyJoins)
            joinNotificationLayout.setOnClickListener(joinNotificationClickListener)

            joinNotifyCheckBox.setOnCheckedChangeListener { _, isChecked ->
                showJoinPush(isChecked)
            }
        } else {
            joinNotificationLayout.visibility = View.GONE
        }

        val resetLayout = v.findViewById(IdRes.reset_notification_layout) as RelativeLayout
        resetLayout.setOnClickListener(resetClickListener)
        // These calls run after the choosen*SoundText views above have been found, because they
        // write into those views.
        checkCallRingType()
        checkMessageRingType()
        checkGroupRingType()


        // Both helpers run on every onCreateView call, not only the first time the screen opens.
        ProtectedAppHandler.getInstance().showAutostartOption(activity)
        showXiaomiPermissionDialog(activity)
        val lightScreen = v.findViewById(IdRes.light_screen) as RelativeLayout
        lightScreenSwitch = v.findViewById(IdRes.light_screen_switch) as SwitchCompat
        // This click listener is set before the stored value is loaded, but it reads the switch
        // only when tapped, so it sees the loaded state. It writes the negated value and then
        // flips the switch, whose change listener writes the same value again.
        lightScreen.setOnClickListener {
            val value = lightScreenSwitch.isChecked
            SoundVibrateHelperUtils.setSettings(
                "com.vrmessaging.vrapp.LIGHT_SCREEN_FOR_MESSAGES",
                (!value).toString()
            )
            lightScreenSwitch.isChecked = !value
        }
        // Loaded with a default of false before the change listener is attached, like the other
        // switches, so the initial load writes nothing.
        lightScreenSwitch.isChecked =
            SoundVibrateHelperUtils.getSettings("com.vrmessaging.vrapp.LIGHT_SCREEN_FOR_MESSAGES", false)
        lightScreenSwitch.setOnCheckedChangeListener { _, isChecked ->
            SoundVibrateHelperUtils.setSettings(
                "com.vrmessaging.vrapp.LIGHT_SCREEN_FOR_MESSAGES",
                isChecked.toString()
            )
        }

        return v
    }
}
