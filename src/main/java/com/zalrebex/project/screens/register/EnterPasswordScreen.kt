/*
 * Builds the password sign-in page in code after restoring any saved registration into the
 * RegistrationManager activity. Sign-in stores the typed password and hands off to the
 * LOGIN_BY_PASSWORD step. The forgot link marks the flow as a forgotten password and opens
 * RESET_PASSWORD. The companion makes the masked field that CreatePasswordScreen also uses.
 */
package com.zalrebex.project.screens.register

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.screens.BaseScreen
import resources.ResourceStrings

/** Sign-in of a user who has a password: the password, or "forgot" for a new one through a PIN. */
class EnterPasswordScreen : BaseScreen() {

    private val screenManager: RegistrationManager
        get() = activity as RegistrationManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Runs before the fields are built, so a user from the intent or from REGISTRATION_OBJACT
        // is in place before any click reads it; it does nothing when the manager already has a
        // number or e-mail.
        screenManager.restoreRegistration(requireActivity())
        screenManager.setToolbarVisibility(true)
        screenManager.setTitle(ResourceStrings.enter_password)
        val context = requireContext()
        val password = passwordField(this, ResourceStrings.password)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24.getDp(), 24.getDp(), 24.getDp(), 0)
            addView(password)
            addView(Button(context).apply {
                setText(ResourceStrings.sign_in)
                setOnClickListener {
                    // An empty field does nothing, and no message is shown.
                    if (password.text.isEmpty()) return@setOnClickListener
                    screenManager.setPassword(password.text.toString())
                    screenManager.show(RegistrationActivity.StackEnum.LOGIN_BY_PASSWORD)
                }
            })
            addView(TextView(context).apply {
                setText(ResourceStrings.forgot_pass_btn)
                gravity = Gravity.CENTER
                setPadding(0, 16.getDp(), 0, 16.getDp())
                setOnClickListener {
                    // The flag is set before show, so the reset step can already read it.
                    screenManager.setIsForgetPassword(true)
                    screenManager.show(RegistrationActivity.StackEnum.RESET_PASSWORD)
                }
            })
        }
    }

    companion object {
        /** A password field with [hint]. */
        fun passwordField(screen: BaseScreen, hint: Int) = EditText(screen.requireContext()).apply {
            setHint(hint)
            // The password variation masks the typed characters.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
    }
}
