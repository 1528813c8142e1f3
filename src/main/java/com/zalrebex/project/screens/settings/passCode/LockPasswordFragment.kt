/*
 * Hosts the lock settings in a plain FrameLayout and, on each onResume, replaces its content with
 * a LockPasswordFragmentMainLayout built from the current PassCodeController data source values.
 * Button clicks either change the stored pass code state through that data source or open
 * EnterPassCodeFragment with a screen type. The auto-lock dialog writes the picked status to the
 * data source first and then to the layout currently shown.
 */
package com.zalrebex.project.screens.settings.passCode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.R
import com.zalrebex.project.core.data.passCodeData.AutoLockAppStatus
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.services.PassCodeController

/** The app lock settings (LockPasswordFragmentMainLayout): turn the pass code on, change it, turn it off, the auto-lock delay. */
class LockPasswordFragment : BaseScreen() {
    /**
     * Read once when the fragment is built; every read and write of the lock state in this screen
     * goes through it.
     */
    private val dataSource = PassCodeController.passCodeDataSource
    private var root: FrameLayout? = null
    /**
     * Points at the layout now shown; only showLayout assigns it, and each call replaces it with a
     * new one.
     */
    var mainLayout: LockPasswordFragmentMainLayout? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        activity?.setTitle(R.string.password_lock)
        // The frame is kept so showLayout can swap its single child.
        return FrameLayout(requireContext()).also { root = it }
    }

    override fun onResume() {
        super.onResume()
        showLayout()
    }

    /** Built again on each return, from the stored state (the code may have been set meanwhile). */
    private fun showLayout() {
        val layout = LockPasswordFragmentMainLayout(
            dataSource.passCodeIsEnable(),
            AutoLockAppStatus.getType(dataSource.readAutoLockStatus()),
            dataSource.wipePassCodeIsEnable(),
            PassCodeType.PASS_CODE,
            context
        )
        layout.enableButton?.setOnClickListener { openEnterPassCode(EnterPassCodeFragmentView.ScreenType.PASS_CODE) }
        layout.changeButton?.setOnClickListener { openEnterPassCode(EnterPassCodeFragmentView.ScreenType.PASS_CODE) }
        // Turning off rebuilds the layout from the data source, so the screen reflects the new
        // state.
        layout.turnOffButton?.setOnClickListener {
            dataSource.turnOffPassCode()
            showLayout()
        }
        layout.autoLockButton?.setOnClickListener { showAutoLockDialog(layout) }
        layout.wipePassCodeTurnButton?.setOnClickListener {
            // When the wipe code is on, it is turned off in place (data source, the layout's flag
            // and its texts) without a rebuild; when it is off, the enter screen is opened to set
            // it.
            if (layout.deleteAppData) {
                dataSource.turnOffWipePassCode()
                layout.deleteAppData = false
                layout.changeWipeTexts()
            } else {
                openEnterPassCode(EnterPassCodeFragmentView.ScreenType.WIPE_CODE)
            }
        }
        // Old content is removed first, so the frame holds only the newest layout.
        root?.removeAllViews()
        root?.addView(layout)
        mainLayout = layout
    }

    private fun openEnterPassCode(type: EnterPassCodeFragmentView.ScreenType) {
        val arguments = Bundle()
        // The type travels as its ordinal, so the receiving screen depends on the enum's
        // declaration order.
        arguments.putInt(EnterPassCodeFragment.SCREEN_TYPE, type.ordinal)
        getScreenService().showFragment(EnterPassCodeFragment::class.java, arguments)
    }

    private fun showAutoLockDialog(layout: LockPasswordFragmentMainLayout) {
        val context = context ?: return
        val titles = AUTO_LOCK_CHOICES.map { context.getString(it.second) }.toTypedArray()
        // indexOfFirst gives -1 when the stored status matches none of the listed ones, and the
        // dialog then opens with no item checked.
        val checked = AUTO_LOCK_CHOICES.indexOfFirst { it.first.ordinal == dataSource.readAutoLockStatus() }
        AlertDialog.Builder(context)
            .setTitle(R.string.auto_lock)
            .setSingleChoiceItems(titles, checked) { dialog, which ->
                val status = AUTO_LOCK_CHOICES[which].first.ordinal
                // The store is written before the layout is told, and the dialog closes on the
                // first pick.
                dataSource.setAutoLockStatus(status)
                layout.setAutoLockStatus(status)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private companion object {
        /**
         * List order is dialog order, but what gets stored is the enum's ordinal, not the index
         * here: picking the last row stores TURN_OFF's ordinal.
         */
        val AUTO_LOCK_CHOICES = listOf(
            AutoLockAppStatus.AFTER_ONE_MINUTE to R.string.after_one_minute,
            AutoLockAppStatus.AFTER_FIVE_MINUTE to R.string.after_five_minute,
            AutoLockAppStatus.AFTER_ONE_HOUR to R.string.after_one_hour,
            AutoLockAppStatus.AFTER_FIVE_HOUR to R.string.after_five_hour,
            AutoLockAppStatus.TURN_OFF to R.string.disabled
        )
    }
}
