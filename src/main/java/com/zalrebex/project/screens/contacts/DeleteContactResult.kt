/*
 * Passes a delete outcome to the fragment's afterDelete, which handles both success and failure.
 */
package com.zalrebex.project.screens.contacts

internal class DeleteContactResult(
    private val fragment: ContactInfoFragmentView,
) : (Boolean) -> Unit {
    override fun invoke(isSuccess: Boolean) {
        fragment.afterDelete(isSuccess)
    }
}
