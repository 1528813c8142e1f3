/*
 * Shows one text page that follows the virtual network data while the view lives, rewriting the
 * text on each change.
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

/** The virtual network the user is in (its id and the name its out-calls go by), or that there is none. */
class VirtualNetworkFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        activity?.setTitle(R.string.virtual_network)
        val text = textPage(requireContext())
        // viewLifecycleOwner ends the updates when the view is destroyed, even while the fragment
        // lives on.
        VirtualNetworkManager.virtualNetworkData.observe(viewLifecycleOwner) { network ->
            text.text = if (network == null) {
                getString(R.string.virtual_network_none)
            } else {
                // A null call name becomes empty, so the text shows no null.
                getString(R.string.virtual_network_info, network.networkId, network.callName ?: "")
            }
        }
        // A LiveData that was never set doesn't call the observer, so this line sets the text
        // itself.
        if (VirtualNetworkManager.virtualNetworkData.value == null) text.setText(R.string.virtual_network_none)
        return text
    }
}
