package com.zalrebex.project.screens.register

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.services.impl.HttpRegistrationServiceImpl
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.screens.BaseScreen
import resources.DrawableResources
import resources.ResourceStrings

/**
 * The PIN step of registration, on EnterPinScreenView: asks the server for a PIN for the user's
 * number or e-mail, checks the 4 digits typed, and then logs the user in with the password the
 * registration chose. A registration stored under REGISTRATION_OBJACT (after the app was killed,
 * or started from the sign-in pages) fills in the user first.
 */
class EnterPinFragment : BaseScreen() {
    private lateinit var pinView: EnterPinScreenView

    private val screenManager: RegistrationManager
        get() = activity as RegistrationManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        screenManager.restoreRegistration(requireActivity())
        screenManager.setToolbarVisibility(false)
        pinView = EnterPinScreenView(requireContext())
        pinView.toolBar.setNavigationIcon(DrawableResources.ic_arrow_back)
        pinView.toolBar.setNavigationOnClickListener { requireActivity().onBackPressed() }
        pinView.changeNumber.setOnClickListener {
            ZangiConfigurationService.putString("REGISTRATION_OBJACT", null, true)
            screenManager.show(RegistrationActivity.StackEnum.ENTER_USER_ID)
        }
        pinView.enterPinCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (s.length == 4) verifyPin(s.toString())
            }
        })
        HttpRegistrationServiceImpl.getInstance().requestPin(screenManager.getUserID(), screenManager.getUserEmail(), object : IRegistrationRequestsCallBack {
            override fun onPreExecute(): Any? = null

            override fun onPostExecute(result: ServiceResult<*>?): Any? {
                if (result == null) showAlertWithMessage(ResourceStrings.not_connected_server_error)
                return null
            }
        })
        return pinView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        screenManager.setToolbarVisibility(true)
    }

    private fun verifyPin(pin: String) {
        val manager = screenManager
        HttpRegistrationServiceImpl.getInstance().verifyPin(manager.getUserID(), manager.getUserEmail(), pin, manager.getPassword(), object : IRegistrationRequestsCallBack {
            override fun onPreExecute(): Any? {
                hideKeyPad(pinView.enterPinCode)
                return null
            }

            override fun onPostExecute(result: ServiceResult<*>?): Any? {
                when {
                    result == null -> showAlertWithMessage(ResourceStrings.not_connected_server_error)
                    result.isOk -> {
                        // An e-mail account logs in with the number the server gave it.
                        if (manager.getUserEmail().isNotEmpty()) manager.setUserNumber(result.body as String?)
                        // Sign-in with password keeps the password the user made; otherwise the app made it.
                        manager.setIsGeneratedPassword(manager.getSignInWithPassword() != true)
                        manager.show(RegistrationActivity.StackEnum.LOGIN_USER)
                    }
                    else -> {
                        showInfoMessage(ResourceStrings.invalid_pin)
                        pinView.enterPinCode.setText("")
                    }
                }
                return null
            }
        })
    }
}
