/*
 * Shows the privacy status screen as a fragment, titles the action bar and sends the home button
 * to the activity's back handling.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.screens.BaseScreen
import resources.ResourceStrings

class PrivacyStatusFragment : BaseScreen() {

    private var rootView: PrivacyStatusScreen? = null

    /**
     * The cast throws ClassCastException if the host activity is not an AppCompatActivity. The
     * title goes to the activity's action bar, when one exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val actionBar = (activity as? AppCompatActivity)?.supportActionBar
        actionBar?.let { it1 ->
            it1.title = getString(ResourceStrings.privacy_settings)
        }
        (activity as AppCompatActivity).apply {
            rootView = PrivacyStatusScreen(requireContext())
        }

        // rootView was assigned just above, so the assertion holds. Each onCreateView call builds
        // a new screen.
        return rootView!!
    }

    /**
     * The home item triggers the activity's back press, but the method still returns the
     * superclass result instead of true, so super also sees home and every other item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                activity?.apply {
                    this.onBackPressed()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
