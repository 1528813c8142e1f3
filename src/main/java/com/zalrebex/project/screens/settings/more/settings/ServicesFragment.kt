/*
 * Shows one text page, chosen when the view is made, from the current virtual network data. The
 * value is read, not observed, so later changes show only when the view is rebuilt.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrebex.project.R
import com.zalrebex.project.core.utils.VirtualNetworkManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.utils.textPage

/** The services of the user's network: calls out under the virtual network's name, or that none are offered. */
class ServicesFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        activity?.setTitle(R.string.servics)
        val text = textPage(requireContext())
        val callName = VirtualNetworkManager.virtualNetworkData.value?.callName
        // Null data, a null call name and an empty one all give the no-services text.
        text.text = if (callName.isNullOrEmpty()) getString(R.string.services_none) else getString(R.string.services_call_out, callName)
        return text
    }
}
