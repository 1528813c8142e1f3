/*
 * Builds the create-password page in code: two masked fields and a continue button in a vertical
 * layout. On a matching, non-empty pair it records the password in the RegistrationManager
 * activity as one the user chose, then opens the next registration step.
 */
package com.zalrebex.project.screens.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.screens.BaseScreen
import resources.ResourceStrings

/**
 * A password the user makes, typed twice. A signed-in user saves it on the server at once
 * (SET_PASSWORD); otherwise (forgotten password) a PIN proves the number and sets it.
 */
class CreatePasswordScreen : BaseScreen() {

    /**
     * Cast on every read, so the fragment must sit in an activity that implements
     * RegistrationManager.
     */
    private val screenManager: RegistrationManager
        get() = activity as RegistrationManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        screenManager.setToolbarVisibility(true)
        screenManager.setTitle(ResourceStrings.create_password)
        val password = EnterPasswordScreen.passwordField(this, ResourceStrings.password)
        val repeat = EnterPasswordScreen.passwordField(this, ResourceStrings.confirm_password)
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24.getDp(), 24.getDp(), 24.getDp(), 0)
            addView(password)
            addView(repeat)
            addView(Button(context).apply {
                setText(ResourceStrings.continue_txt)
                setOnClickListener {
                    when {
                        // An empty first field ends the click silently, and the repeat field is
                        // not checked then.
                        password.text.isEmpty() -> return@setOnClickListener
                        // A non-empty first field with an empty or different repeat shows the
                        // mismatch message and stays on this page.
                        password.text.toString() != repeat.text.toString() -> showInfoMessage(ResourceStrings.passwords_do_not_match)
                        else -> {
                            screenManager.setPassword(password.text.toString())
                            // Set before show, so the next step already finds the password marked
                            // as user-made.
                            screenManager.setIsGeneratedPassword(false)
                            // Signed in means the registered user id is not empty.
                            val signedIn = ZangiEngineUtils.getCurrentRegisteredUserId().isNotEmpty()
                            screenManager.show(if (signedIn) RegistrationActivity.StackEnum.SET_PASSWORD else RegistrationActivity.StackEnum.PIN_CODE)
                        }
                    }
                }
            })
        }
    }
}
