/*
 * Save-result callback for the internal number entry. It always swaps the progress indicator back
 * to the save label. On success it also hides the entry view, clears the dialog field and calls
 * dialogCallBack.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.core.hide
import com.zalrebex.project.core.setTextWithDividerIfNeeded
import com.zalrebex.project.core.show
import com.zalrebex.project.screens.ui.ZangiNumberDialogUI
import kotlin.jvm.internal.Ref

internal class OpenDialogSaveCallback(
    private val fragment: ContactInfoFragmentView,
    private val zangiNumberDialogUI: Ref.ObjectRef<Any?>,
    private val dialogCallBack: () -> Unit,
) : Function1<Boolean, Unit> {
    override fun invoke(isSuccess: Boolean) {
        fragment.enterIdNumberView?.saveProgress?.let { it.hide() }
        fragment.enterIdNumberView?.saveTextView?.let { it.show() }
        if (isSuccess) {
            fragment.hideEnterInternalNumberView()
            (zangiNumberDialogUI.element as ZangiNumberDialogUI).fillOutEditText.setTextWithDividerIfNeeded("")
            dialogCallBack()
        }
    }
}
