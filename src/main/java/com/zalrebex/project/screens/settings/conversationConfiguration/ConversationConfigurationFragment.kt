/*
 * Builds, in code, a column with a prompt, a numeric password field and a button that hides the
 * chat named by the "chat" argument. On a tap the typed PIN is checked for length and stored
 * through PassCodeController's repository. The chat's visibility status is then set,
 * NotificationCenter announces the change and the screen goes back.
 */
package com.zalrebex.project.screens.settings.conversationConfiguration

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.services.PassCodeController

/** Sets the PIN of hidden chats and hides the chat of the argument "chat" with it. */
class ConversationConfigurationFragment : BaseScreen() {
    /**
     * Set in onCreateView and read by the button's listener; it is lateinit, so reading it before
     * the view is built throws.
     */
    lateinit var pinEditText: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val jid = arguments?.getString("chat")
        // The number class with the password variation gives a digit keypad and masks the typed
        // digits.
        pinEditText = EditText(context).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(getDp(20), getDp(20), getDp(20), getDp(20))
            setBackgroundColor(0xFFFFFFFF.toInt())
            // A clickable root consumes taps, so they are not passed on to views beneath this
            // screen.
            isClickable = true
            addView(TextView(context).apply { setText(R.string.hide_conversation_set_pin_text) })
            addView(pinEditText)
            addView(Button(context).apply {
                setText(R.string.hide_conversation)
                setOnClickListener {
                    val pin = pinEditText.text.toString()
                    // PINs shorter than four characters get a toast and nothing is saved; for
                    // example "123" stops here and "1234" goes on.
                    if (pin.length < 4) {
                        showCustomToast(context, R.string.hide_conversation_set_pin_text)
                        return@setOnClickListener
                    }
                    val repository = PassCodeController.conversationConfRepository
                    // The code is stored before the chat is marked; jid is null when the "chat"
                    // argument is missing.
                    repository.setCode(pin)
                    repository.setVisibilityStatus(jid)
                    // Posted only after both writes, so listeners that react to it read the new
                    // code and status.
                    NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_VISIBILITY_CHANGE, 1)
                    back()
                }
            })
        }
    }
}
