/*
 * Builds a column with a description that names the web address, and an open button. A tap checks
 * ZangiNetworkService.isOnline first. When online, it starts an ACTION_VIEW intent for the
 * address; when offline, it shows the not-connected message and opens nothing.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiNetworkService
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.utils.paddedColumn

/** The app on a computer: where its web version is and a button that opens it in the browser. */
class WebDeskFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        activity?.setTitle(R.string.web_desk_text)
        val context = requireContext()
        val root = paddedColumn(context)
        // One string feeds both the description and the intent, so the address shown is the one
        // opened.
        val address = getString(R.string.application_link)
        val text = TextView(context)
        text.textSize = 17f
        text.text = getString(R.string.web_desk_description, address)
        root.addView(text)
        val open = Button(context)
        open.id = R.id.web_desk_open
        open.setText(R.string.web_desk_open)
        open.setOnClickListener {
            if (ZangiNetworkService.isOnline()) {
                // ACTION_VIEW leaves it to Android to pick an app that can show the address.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(address)))
            } else {
                showInfoMessage(R.string.not_connected)
            }
        }
        root.addView(open)
        return root
    }
}
