/*
 * Supplies the divider height as 0.8 dp in pixels, with the fraction dropped by toInt.
 */
package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.project.utils.ProjectUtils

internal object DividerHeightProvider : () -> Int {
    override fun invoke() = ProjectUtils.dpToPx(0.8f).toInt()
}
