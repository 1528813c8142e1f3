/*
 * Runs the code entry of EnterPassCodeFragmentView: each num pad key goes to the view, which
 * returns the digits typed so far. At four digits, the create step keeps the code and switches to
 * confirm. A matching confirmation is saved and the activity finished; a different one shows a
 * mismatch message and goes back to create. The screen type in the arguments picks the store:
 * conversation visibility, wipe code or app lock code.
 */
package com.zalrebex.project.screens.settings.passCode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.project.R
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.services.PassCodeController

/** A new four-digit code (EnterPassCodeFragmentView), typed twice: a matching confirmation is saved, another starts over. */
class EnterPassCodeFragment : BaseScreen() {
    var passCodeView: EnterPassCodeFragmentView? = null
        private set
    private var createdPassCode: String? = null

    /**
     * Read on each access: a missing argument gives 0, and an ordinal that getType doesn't know
     * falls back to PASS_CODE.
     */
    private val passCodeScreenType: EnterPassCodeFragmentView.ScreenType
        get() = EnterPassCodeFragmentView.ScreenType.getType(arguments?.getInt(SCREEN_TYPE) ?: 0) ?: EnterPassCodeFragmentView.ScreenType.PASS_CODE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        activity?.setTitle(R.string.password_lock)
        val view = EnterPassCodeFragmentView(requireContext(), passCodeScreenType)
        view.numPad?.onItemClick = { key, isDelete -> numPadItemClick(key, isDelete) }
        passCodeView = view
        return view
    }

    private fun numPadItemClick(key: String, isDelete: Boolean) {
        val view = passCodeView ?: return
        val code = view.numPadItemClick(key, isDelete) ?: return
        // Example: the third digit gives length 3 and nothing happens; the fourth gives 4 and the
        // step logic runs.
        if (code.length < 4) return
        if (view.screenStep == EnterPassCodeFragmentView.ScreenStep.STEP_CREATE) {
            createdPassCode = code
            view.changeUi(EnterPassCodeFragmentView.ScreenStep.STEP_CONFIRM, true)
        } else if (code == createdPassCode) {
            save(code)
            activity?.finish()
        } else {
            showInfoMessage(R.string.pass_codes_do_not_match)
            createdPassCode = null
            view.changeUi(EnterPassCodeFragmentView.ScreenStep.STEP_CREATE, true)
        }
    }

    private fun save(code: String) {
        val dataSource = PassCodeController.passCodeDataSource
        if (passCodeScreenType == EnterPassCodeFragmentView.ScreenType.CONVERSATION_VISIBILITY_CODE) {
            PassCodeController.conversationConfRepository.setCode(code)
            // The code is already stored by this point; without a CHAT argument, no chat is marked
            // and nothing is posted.
            val jid = arguments?.getString(CHAT) ?: return
            PassCodeController.conversationConfRepository.setVisibilityStatus(jid)
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_VISIBILITY_CHANGE, 1)
        } else if (passCodeScreenType == EnterPassCodeFragmentView.ScreenType.WIPE_CODE) {
            dataSource.writeWipePassCode(code)
            // The code is written before it's turned on, so it is stored by the time it's on.
            dataSource.turnOnWipePassCode()
        } else {
            dataSource.writePassCode(code)
            dataSource.turnOnPassCode()
        }
    }

    companion object {
        /** Argument: the EnterPassCodeFragmentView.ScreenType ordinal. */
        const val SCREEN_TYPE = "com.vrmessaging.vrapp.PASS_CODE_SCREEN_TYPE"

        /** Argument of CONVERSATION_VISIBILITY_CODE: the jid of the chat that the new code hides. */
        const val CHAT = "chat"
    }
}
