/*
 * Fetches the free-minutes count off the main thread and shows it on a text page, or a
 * not-connected message when there is no response, it is not OK, or it has no body.
 */
package com.zalrebex.project.screens.settings.free.minutes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.utils.onGlobalThread
import com.zalrebex.project.screens.BaseScreen
import resources.ResourceStrings
import com.zalrebex.project.screens.utils.textPage

/** The user's free call minutes, as the server keeps them. */
class ScreenMyFreeMinutes : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val text = textPage(requireContext())
        // The HTTP call runs on the global thread; the text is set back on the main thread, where
        // views may be changed.
        onGlobalThread {
            val minutes = ZangiHTTPServices.getInstance().freeMinutes?.takeIf { it.isOk() }?.body
            mainThread {
                text.text = if (minutes == null) text.context.getString(ResourceStrings.not_connected)
                else text.context.getString(ResourceStrings.credit_free_minutes_text, minutes.toString())
            }
        }
        // Returned at once with empty text; the result fills it in when the request finishes.
        return text
    }
}
