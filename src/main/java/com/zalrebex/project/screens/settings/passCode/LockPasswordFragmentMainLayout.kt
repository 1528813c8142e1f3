/*
 * Builds, in code, the scrolling settings screen for a pass code: either for hiding conversations
 * behind a PIN or for locking the whole app. Each constructor puts one vertical LinearLayout into
 * the ScrollView, fills textResourceMap with the string resources for its mode, then builds rows
 * from that map, so the map must be filled before any row is created. featureEnable picks one of
 * two layouts. When it is true, the screen gets the turn-off and change rows, plus, in app-lock
 * mode, the auto-lock, fingerprint and wipe rows. When it is false, the screen gets a lock
 * picture, a description and an enable button. The rows the host must react to are kept in public
 * fields, and the rows of the other state stay null. The fingerprint switch reads and writes its
 * own setting in ZangiConfigurationService.
 */
package com.zalrebex.project.screens.settings.passCode

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.core.data.passCodeData.AutoLockAppStatus
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.setDefaultSelectableBackground
import com.zalrebex.project.core.setHorizontalPaddings
import com.zalrebex.project.core.setPaddingTop
import com.zalrebex.project.core.setPaddings
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.ColorsManger
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.screens.settings.more.settings.AutoLoadFragmentView
import com.zalrebex.project.screens.utils.continueButtonHeight
import com.zalrebex.project.screens.utils.continueButtonWith

import java.util.EnumMap

import res.ColorResources
import res.DrawableResources
import res.ResourceStrings

class LockPasswordFragmentMainLayout: ScrollView {

    /**
     * Padding that getDp derives from 14. It goes on every side of the title rows and the
     * fingerprint switch, and on the left and right of descriptions.
     */
    private val margin = getDp(14)
    /**
     * The only direct child of the ScrollView. Every row is appended to it, or to a block inside
     * it, in the order the create methods run, and that order is the on-screen order.
     */
    private var container = LinearLayout(context)

    private var enableDescriptionTextView: TextView? = null
    /**
     * The public view fields are set only by the build path of the current mode and state. In the
     * off state, for example, turnOffButton and changeButton stay null, so callers must use safe
     * calls.
     */
    var enableButton: TextView? = null
    var turnOffButton: TextView? = null
    private var enableInfoTextView: TextView? = null
    var changeButton: TextView? = null
    var autoLockButton: LinearLayout? = null
    var autoLockStatusTextView: TextView? = null
    var fingerprintSwitch: AutoLoadFragmentView.SwitchContainerView? = null
    var wipePassCodeTurnButton: TextView? = null
    var wipePassCodeDescription: TextView? = null
    private var lockImageView: ImageView? = null
    /**
     * End drawable of the wipe title row. While it is null,
     * setCompoundDrawablesWithIntrinsicBounds shows nothing there.
     */
    private var premiumIcon: Drawable? = null

    /**
     * Keys that a mode never fills are absent, so a lookup gives null. With a null resource,
     * createTextView, createDescriptionTextView and createEnableButton leave the text empty, and
     * createTextContainer skips the description.
     */
    private var textResourceMap: MutableMap<TextResourceType, Int?> = EnumMap(TextResourceType::class.java)

    /**
     * Slots for each piece of text. The same slot holds a different string in each mode: TURN_OFF
     * is turn_off_password_lock for app lock and delete_pin for conversations.
     */
    enum class TextResourceType {
        TURN_OFF,
        TURN_OFF_DESCRIPTION,
        CHANGE_PASS_CODE,
        CHANGE_PASS_CODE_DESCRIPTION,
        UNLOCK_WITH_FINGERPRINT,
        UNLOCK_WITH_FINGERPRINT_DESCRIPTION,
        ENABLE_BUTTON_TEXT,
        ENABLE_DESCRIPTION,
        ENABLE_INFO_TEXT,
        AUTO_LOCK,
        AUTO_LOCK_STATUS,
        TURN_WIPE_PASS_CODE_ON,
        TURN_WIPE_PASS_CODE_ON_DESCRIPTION,
        TURN_WIPE_PASS_CODE_OFF,
        TURN_WIPE_PASS_CODE_OFF_DESCRIPTION
    }

    private var autoLockAppStatus: AutoLockAppStatus? = null
    /**
     * Whether the feature is already on. It chooses between the rows of the on state and the
     * enable prompt of the off state, and it also decides which keys the initText methods fill.
     */
    private var featureEnable: Boolean = false
    /**
     * Public so the host can flip it, but the host must then call changeWipeTexts to update the
     * wipe row. It stays false when the first constructor is used.
     */
    var deleteAppData: Boolean = false
    private var passCodeType: PassCodeType? = null

    /**
     * Conversation-hiding variant. It leaves autoLockAppStatus null and deleteAppData false and
     * builds through configureForConversationVisibility, so it never creates the auto-lock,
     * fingerprint or wipe rows.
     */
    constructor(featureEnable: Boolean, passCodeType: PassCodeType?, context: Context?) : super(context) {
        setBackgroundColor(ContextCompat.getColor(this.context, ColorResources.background_color));
        container.orientation = LinearLayout.VERTICAL
        container.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        // container must be attached before building, because every row is added to it rather than
        // to the ScrollView, which holds only one direct child.
        addView(container)
        this.featureEnable = featureEnable
        this.passCodeType = passCodeType
        // Texts must come first, because configureForConversationVisibility reads them from the
        // map.
        initTextForConversationConfiguration()
        configureForConversationVisibility()
    }

    /**
     * App-lock variant. It also stores the auto-lock status and the wipe flag, which the auto-lock
     * status text and changeWipeTexts read while the view is built.
     */
    constructor(featureEnable: Boolean,autoLockAppStatus: AutoLockAppStatus?, deleteAppData: Boolean, passCodeType: PassCodeType?, context: Context?) : super(
        context
    ) {
        setBackgroundColor(ContextCompat.getColor(this.context, ColorResources.background_color));
        container.orientation = LinearLayout.VERTICAL
        container.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        addView(container)
        this.autoLockAppStatus = autoLockAppStatus
        this.featureEnable = featureEnable
        this.deleteAppData = deleteAppData
        this.passCodeType = passCodeType
        // Texts must come first, because every create method reached from createView looks them up
        // in the map.
        initTextForAppLock();
        createView()
    }

    /**
     * App-lock build. The on state gets all the clickable rows. The off state gets the default
     * lock picture (initDrawables is called without a drawable), the description, the enable
     * button and an info line.
     */
    private fun createView() {
        if (featureEnable) {
            createClickableViews()
        } else {
            initDrawables()
        }
    }

    /**
     * Conversation build. deleteAppData is still false here, so the turn-off row always gets
     * TURN_OFF_DESCRIPTION. CHANGE_PASS_CODE_DESCRIPTION is never filled in this mode, so that
     * lookup gives null and the change row shows only its title. The off state uses the eye icon
     * and has no info line.
     */
    private fun configureForConversationVisibility() {
        if (featureEnable) {
            val description = if (!deleteAppData) textResourceMap[TextResourceType.TURN_OFF_DESCRIPTION] else null
            turnOffButton = createTextContainer(textResourceMap[TextResourceType.TURN_OFF], description)
            changeButton = createTextContainer(textResourceMap[TextResourceType.CHANGE_PASS_CODE], textResourceMap[TextResourceType.CHANGE_PASS_CODE_DESCRIPTION])
        } else {
            createLockImageView(DrawableResources.ic_eye_icon)
            createEnableDescriptionTextView(textResourceMap[TextResourceType.ENABLE_DESCRIPTION])
            createEnableButton(textResourceMap[TextResourceType.ENABLE_BUTTON_TEXT])
        }
    }



    /**
     * Adds a vertical block holding the fingerprint switch row and its description. The title
     * comes from getString on UNLOCK_WITH_FINGERPRINT, which initTextForAppLock fills in the on
     * state, and that is the only path that calls this method.
     */
    private fun createSwitcher() {
        val switcherLayout = LinearLayout(context)

        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        switcherLayout.layoutParams = params
        switcherLayout.orientation = LinearLayout.VERTICAL
        container.addView(switcherLayout)

        fingerprintSwitch = AutoLoadFragmentView.SwitchContainerView(context, 0, context.getString(textResourceMap[TextResourceType.UNLOCK_WITH_FINGERPRINT] ?: -1))
        fingerprintSwitch?.setGravity(Gravity.CENTER)
        // Tapping anywhere in the row flips the switch, so the change listener below fires just as
        // it would for a tap on the switch itself.
        fingerprintSwitch?.setOnClickListener {
            fingerprintSwitch?.switchCompat?.isChecked = !(fingerprintSwitch?.switchCompat?.isChecked ?: false)
        }
        fingerprintSwitch?.setDefaultSelectableBackground()

        val switchParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        fingerprintSwitch?.layoutParams = switchParams

        fingerprintSwitch?.setPaddings(margin)

        fingerprintSwitch?.switchCompat?.setTextColor(ContextCompat.getColor(context, ColorsManger.color_black_text_color))
        fingerprintSwitch?.switchCompat?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)

        // The stored value is applied before the listener is attached, so loading it does not
        // write it back.
        fingerprintSwitch?.switchCompat?.isChecked = ZangiConfigurationService.getBoolean("UNLOCK_WITH_FINGERPRINT", false)
        // The row is enabled only when ZBiometricManager reports biometrics and
        // Constants.HAS_UNLOCK_WITH_FINGERPRINT is true. The stored checked state is shown either
        // way.
        fingerprintSwitch?.isEnabled = ZBiometricManager.checkForBiometrics(context) && Constants.HAS_UNLOCK_WITH_FINGERPRINT
        // Each toggle is saved at once under the same key that was read above.
        fingerprintSwitch?.switchCompat?.setOnCheckedChangeListener { _, isChecked ->
            ZangiConfigurationService.putBoolean("UNLOCK_WITH_FINGERPRINT", isChecked, true)
        }

        switcherLayout.addView(fingerprintSwitch)

        createDescriptionTextView(switcherLayout, textResourceMap[TextResourceType.UNLOCK_WITH_FINGERPRINT_DESCRIPTION])
    }

    private fun createChangeTextView() {
        changeButton = createTextContainer(textResourceMap[TextResourceType.CHANGE_PASS_CODE], textResourceMap[TextResourceType.CHANGE_PASS_CODE_DESCRIPTION])
    }

    /**
     * Title only: in app-lock mode the turn-off row gets no description.
     */
    private fun createTurnOffTextView() {
         turnOffButton = createTextContainer(textResourceMap[TextResourceType.TURN_OFF])
    }

    /**
     * Built as a description, then its layout params are replaced to match the enable button above
     * it: continueButtonWith wide, centred, with 12dp of extra top padding.
     */
    private fun createEnableInfoTextView() {
         enableInfoTextView = createDescriptionTextView(container, textResourceMap[TextResourceType.ENABLE_INFO_TEXT])
        val params = LinearLayout.LayoutParams(continueButtonWith, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_HORIZONTAL
        enableInfoTextView?.gravity = Gravity.CENTER_HORIZONTAL
        enableInfoTextView?.layoutParams = params
        enableInfoTextView?.setPaddingTop(getDp(12))
    }

    /**
     * Horizontal clickable row. The title takes the remaining width (weight 1) and the current
     * status sits at the end.
     */
    private fun createAutoLockTextView() {
        autoLockButton = LinearLayout(context)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        autoLockButton?.layoutParams = params
        autoLockButton?.orientation = LinearLayout.HORIZONTAL
        autoLockButton?.setDefaultSelectableBackground()
        autoLockButton?.isClickable = true
        container.addView(autoLockButton)

        val autoLockTextView = TextView(context)
        val textViewParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        autoLockTextView.setPaddings(margin)
        textViewParams.weight = 1f
        textViewParams.gravity = Gravity.CENTER_VERTICAL
        // AUTO_LOCK is filled only in the on state of app lock, which is the only path that
        // reaches this method.
        autoLockTextView.text = context.resources.getText(textResourceMap[TextResourceType.AUTO_LOCK] ?: -1)
        autoLockTextView.layoutParams = textViewParams
        autoLockTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        autoLockTextView.setTextColor(ContextCompat.getColor(context, ColorResources.color_black_text_color))
        autoLockButton?.addView(autoLockTextView)

        // When getAutoLockStatus gives -1, takeIf turns it into null, so the status text starts
        // empty until setAutoLockStatus fills it.
        autoLockStatusTextView = createDescriptionTextView(autoLockButton, getAutoLockStatus().takeIf { it != -1 })
    }

    /**
     * Builds the wipe title and description inside a block that starts out GONE. Their texts are
     * first taken from the map and are then replaced straight away by changeWipeTexts so they
     * match deleteAppData.
     */
    private fun createWipePassCodeTextView() {
        val linearLayout = LinearLayout(context)
        val linearLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.layoutParams = linearLayoutParams
        container.addView(linearLayout)
        wipePassCodeTurnButton = createTextView(linearLayout, textResourceMap[TextResourceType.TURN_WIPE_PASS_CODE_OFF])
        wipePassCodeTurnButton?.setCompoundDrawablesWithIntrinsicBounds(null, null, premiumIcon, null)
        wipePassCodeDescription = createDescriptionTextView(linearLayout,  textResourceMap[TextResourceType.TURN_WIPE_PASS_CODE_ON_DESCRIPTION])
        linearLayout.visibility = View.GONE
        changeWipeTexts()
    }

    /**
     * Chooses the wipe texts from deleteAppData. true gives turn_wipe_code_ff with the description
     * for the enabled state; false gives turn_wipe_code_on with the description for the disabled
     * state. When the wipe row was never built, both fields are null and nothing changes.
     */
    fun changeWipeTexts() {
        if (deleteAppData) {
            wipePassCodeTurnButton?.text = context.resources.getText(ResourceStrings.turn_wipe_code_ff)
            wipePassCodeDescription?.text = context.resources.getText(ResourceStrings.delete_info_description_when_enable)
        } else {
            wipePassCodeTurnButton?.text = context.resources.getText(ResourceStrings.turn_wipe_code_on)
            wipePassCodeDescription?.text = context.resources.getText(ResourceStrings.delete_info_description_when_disable)
        }
    }

    /**
     * Call order sets the top-to-bottom order on screen: turn off, change, auto-lock, fingerprint,
     * then the hidden wipe block.
     */
    private fun createClickableViews() {
        createTurnOffTextView()
        createChangeTextView()
        createAutoLockTextView()
        createSwitcher()
        createWipePassCodeTextView()
    }

    /**
     * A null drawable makes createLockImageView fall back to ic_password_lock.
     */
    private fun initDrawables(drawable: Int? = null) {
        createLockImageView(drawable)
        createEnableDescriptionTextView(textResourceMap[TextResourceType.ENABLE_DESCRIPTION])
        createEnableButton(textResourceMap[TextResourceType.ENABLE_BUTTON_TEXT])
        createEnableInfoTextView()
    }

    /**
     * Fixed-size button, continueButtonWith by continueButtonHeight, centred horizontally. A null
     * resource leaves it without text.
     */
    private fun createEnableButton(textResource: Int?) {
        enableButton = TextView(context)
        enableButton?.text = textResource?.let {
            context.resources.getString(it)
        }
        enableButton?.setTextColor(ContextCompat.getColor(context, ColorResources.color_white))
        enableButton?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        val params = LinearLayout.LayoutParams(continueButtonWith, continueButtonHeight)
        params.gravity = Gravity.CENTER_HORIZONTAL
        enableButton?.layoutParams = params
        enableButton?.background = ContextCompat.getDrawable(context, DrawableResources.button_shape_in_sign_in_drawable)
        enableButton?.gravity = Gravity.CENTER
        container.addView(enableButton)
    }

    /**
     * Title-style text narrowed to the button width and centred, so it lines up with the enable
     * button below it.
     */
    private fun createEnableDescriptionTextView(textResource: Int?) {
        enableDescriptionTextView = createTextView(container, textResource)
        val params = LinearLayout.LayoutParams(continueButtonWith, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_HORIZONTAL
        enableDescriptionTextView?.gravity = Gravity.CENTER_HORIZONTAL
        enableDescriptionTextView?.layoutParams = params
    }

    /**
     * Square picture 60dp on each side, centred, with 16dp margins except 12dp below. A null
     * resourceId shows ic_password_lock.
     */
    private fun createLockImageView(resourceId: Int? = null) {
        lockImageView = ImageView(context)
        lockImageView?.setImageResource(resourceId ?: DrawableResources.ic_password_lock)
        val size = getDp(60)
        val params = LinearLayout.LayoutParams(size, size)
        params.gravity = Gravity.CENTER_HORIZONTAL
        params.setMargins(getDp(16), getDp(16), getDp(16), getDp(12))
        lockImageView?.layoutParams = params
        container.addView(lockImageView)
    }

    private fun createPremiumIcon() {
        premiumIcon = ContextCompat.getDrawable(context, DrawableResources.ic_premium_user_icon)
    }


    /**
     * Adds a new row block to container and returns its title view so the host can attach a click
     * handler. The description is added only when it is neither null nor -1; createTurnOffTextView
     * passes none, so its block holds just one view. Every call here keeps the VERTICAL default,
     * so the description sits under the title.
     */
    private fun createTextContainer(titleText: Int?, description: Int? = null, orientation: Int = LinearLayout.VERTICAL): TextView {
        val parent = LinearLayout(context)
        val linearLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        parent.layoutParams = linearLayoutParams
        parent.orientation = orientation
        container.addView(parent)

        val textView = createTextView(parent, titleText)

        if (description != null && description != -1) {
            createDescriptionTextView(parent, description)
        }

        return textView
    }

    /**
     * Title-style text: margin padding on every side, a selectable background and size 16. It is
     * added to parent before being returned, and a null resource leaves its text empty.
     */
    private fun createTextView(parent: LinearLayout, stringResource: Int?): TextView {
        val textView = TextView(context)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        textView.setPaddings(margin)
        params.gravity = Gravity.CENTER_VERTICAL
        textView.text = stringResource?.let { context.resources.getText(it) }
        textView.setDefaultSelectableBackground()
        textView.layoutParams = params
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        textView.setTextColor(ContextCompat.getColor(context, ColorResources.color_black_text_color))
        parent.addView(textView)
        return textView
    }

    /**
     * Secondary text in the settings colour, with padding only on the left and right and with
     * wrapping width. A null parent still returns the view but leaves it unattached, and a null
     * resource leaves it empty.
     */
    private fun createDescriptionTextView(parent: ViewGroup?, stringResource: Int?): TextView {
        val textView = TextView(context)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        textView.setHorizontalPaddings(margin)
        params.gravity = Gravity.CENTER_VERTICAL
        stringResource?.let {
            textView.text = context.resources.getText(it)
        }
        textView.layoutParams = params
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        textView.setTextColor(ContextCompat.getColor(context, ColorResources.additional_text_color_in_settings_page))

        parent?.addView(textView)
        return textView
    }

    /**
     * Fills only the keys that the chosen state reads; every other key stays absent from the map.
     */
    private fun initTextForAppLock() {
        if (featureEnable) {
            textResourceMap[TextResourceType.TURN_OFF] = ResourceStrings.turn_off_password_lock
            textResourceMap[TextResourceType.CHANGE_PASS_CODE] = ResourceStrings.change_password_lock
            textResourceMap[TextResourceType.CHANGE_PASS_CODE_DESCRIPTION] = ResourceStrings.info_text_if_user_loss_password_lock
            textResourceMap[TextResourceType.AUTO_LOCK] = ResourceStrings.auto_lock
            textResourceMap[TextResourceType.TURN_WIPE_PASS_CODE_ON] = ResourceStrings.turn_wipe_code_on
            textResourceMap[TextResourceType.TURN_WIPE_PASS_CODE_OFF] = ResourceStrings.turn_wipe_code_ff
            textResourceMap[TextResourceType.TURN_WIPE_PASS_CODE_OFF_DESCRIPTION] = ResourceStrings.delete_info_description_when_enable
            textResourceMap[TextResourceType.TURN_WIPE_PASS_CODE_ON_DESCRIPTION] = ResourceStrings.delete_info_description_when_disable
            textResourceMap[TextResourceType.UNLOCK_WITH_FINGERPRINT] = ResourceStrings.unlock_with_fingerprint
            textResourceMap[TextResourceType.UNLOCK_WITH_FINGERPRINT_DESCRIPTION] = ResourceStrings.unlock_with_fingerprint_relies_on_your_device
        } else {
            textResourceMap[TextResourceType.ENABLE_BUTTON_TEXT] = ResourceStrings.turn_on_password_lock
            textResourceMap[TextResourceType.ENABLE_DESCRIPTION] = ResourceStrings.password_lock_enable_description
            textResourceMap[TextResourceType.ENABLE_INFO_TEXT] = ResourceStrings.info_text_if_user_loss_password_lock
        }
    }

    /**
     * Conversation texts. CHANGE_PASS_CODE_DESCRIPTION and ENABLE_INFO_TEXT are left unset, and no
     * fingerprint, auto-lock or wipe keys are filled.
     */
    private fun initTextForConversationConfiguration() {
        if (featureEnable) {
            textResourceMap[TextResourceType.TURN_OFF] =  ResourceStrings.delete_pin
            textResourceMap[TextResourceType.TURN_OFF_DESCRIPTION] =  ResourceStrings.delete_conversation_hide_code_description
            textResourceMap[TextResourceType.CHANGE_PASS_CODE] =  ResourceStrings.change_pin
        } else {
            textResourceMap[TextResourceType.ENABLE_BUTTON_TEXT] =  ResourceStrings.set_pin_code
            textResourceMap[TextResourceType.ENABLE_DESCRIPTION] =  ResourceStrings.hide_conversation_future_description
        }
    }

    // String resource for the current auto-lock status, -1 if there is none
    private fun getAutoLockStatus(): Int {
        var stringResource = -1
        // A null status, or any value without its own branch, gives -1, which
        // createAutoLockTextView turns into empty text.
        stringResource = when (autoLockAppStatus) {
            null -> {
                -1
            }
            AutoLockAppStatus.TURN_OFF -> {
                ResourceStrings.disabled
            }
            AutoLockAppStatus.AFTER_ONE_MINUTE -> {
                ResourceStrings.after_one_minute
            }
            AutoLockAppStatus.AFTER_FIVE_MINUTE -> {
                ResourceStrings.after_five_minute
            }
            AutoLockAppStatus.AFTER_ONE_HOUR -> {
                ResourceStrings.after_one_hour
            }
            AutoLockAppStatus.AFTER_FIVE_HOUR -> {
                ResourceStrings.after_five_hour
            }
            else -> {
                -1
            }
        }
        return stringResource
    }

    /**
     * Takes a new status as an int, maps it with AutoLockAppStatus.getType and redraws the status
     * text. If the auto-lock row was never built, autoLockStatusTextView is null and only the
     * stored status changes.
     */
    fun setAutoLockStatus(status: Int) {
        this.autoLockAppStatus = AutoLockAppStatus.getType(status)
        val stringResource = getAutoLockStatus()
        autoLockStatusTextView?.text = context.resources.getText(stringResource)
    }
}
