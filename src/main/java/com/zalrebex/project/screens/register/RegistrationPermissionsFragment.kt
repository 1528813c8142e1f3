package com.zalrebex.project.screens.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ui.RegistrationPermissionFragmentUI
import resources.ResourceStrings

/**
 * A registration step that explains one permission (the StackEnum in "reg_permisison_id": push,
 * storage or contacts) and asks for it on Continue. Whatever the answer, registration goes on: push
 * is followed by storage when that is still missing, and then by the add-profile screen.
 */
class RegistrationPermissionsFragment : BaseScreen() {

    private val screenManager: RegistrationManager
        get() = activity as RegistrationManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val step = requireArguments().getSerializable("reg_permisison_id") as RegistrationActivity.StackEnum
        screenManager.setToolbarVisibility(false)
        val ui = RegistrationPermissionFragmentUI(requireContext())
        ui.hasContinueBtn = true
        val code = when (step) {
            RegistrationActivity.StackEnum.PUSH_PERMISSION_SCREEN -> {
                ui.titleTextView?.setText(ResourceStrings.permission_push_title)
                ui.permissionDesc?.setText(ResourceStrings.permission_push)
                1017
            }
            RegistrationActivity.StackEnum.STORAGE_PERMISSION_SCREEN -> {
                ui.titleTextView?.setText(ResourceStrings.permission_storage_title)
                ui.permissionDesc?.setText(ResourceStrings.permission_storage)
                1007
            }
            else -> 1006
        }
        ui.continueBtn?.setOnClickListener {
            // Granted already: on at once; else on once the system has asked.
            if (ZangiPermissionUtils.hasPermission(requireActivity(), code, true) { _, _ -> next(step) }) next(step)
        }
        return ui
    }

    private fun next(step: RegistrationActivity.StackEnum) {
        val activity = activity ?: return
        if (step == RegistrationActivity.StackEnum.PUSH_PERMISSION_SCREEN && !ZangiPermissionUtils.hasPermission(activity, 1007, false, null)) {
            screenManager.show(RegistrationActivity.StackEnum.STORAGE_PERMISSION_SCREEN)
        } else {
            screenManager.show(RegistrationActivity.StackEnum.ADD_PROFILE_SCREEN)
        }
    }
}
