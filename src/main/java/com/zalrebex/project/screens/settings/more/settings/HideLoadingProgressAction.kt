/*
 * Hides the account screen's loading progress view; does nothing when it is null.
 */
package com.zalrebex.project.screens.settings.more.settings

internal class HideLoadingProgressAction(val account:ScreenMyAccount):() -> Unit {

    override fun invoke() {
        account.loadingProgres?.visibility = android.view.View.GONE
    }

}
