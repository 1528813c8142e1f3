/*
 * White-list request callback that calls the fragment's zangiOut once the request reports done.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.screens.WhiteListRequestCallBack

class ZangiOutWhiteListCallback(
    private val fragment: ContactInfoFragmentView,
) : WhiteListRequestCallBack {
    override fun requestDone() {
        fragment.zangiOut()
    }
}
