/*
 * Stops the given member preview's animation when run. The preview must be non-null by then.
 */
package com.zalrebex.project.screens.groupcall

import com.zalrebex.project.core.Conference.ConferenceMemberPreview

internal class RemoveAllAnimationsAction(
    private val memberPreview: ConferenceMemberPreview?
) : () -> Unit {

    override fun invoke() {
        memberPreview!!.stopAnimation()
    }
}
