/*
 * Shows every country as "title +code" in a plain list. A tap returns the chosen entry to the
 * calling activity as RESULT_OK and then finishes this activity.
 */
package com.zalrebex.project.screens.utils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.zalrebex.project.core.services.impl.CommonStorageServiceImpl
import com.zalrebex.project.screens.BaseScreen

/** The country picker: a tap answers RESULT_OK with the Country in "…active_country_new". */
class ScreenCountryList : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val countries = CommonStorageServiceImpl.countries
        return ListView(requireContext()).apply {
            // The labels are mapped in the same order as countries, so a clicked position picks
            // the matching entry directly.
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, countries.map { it.title + " +" + it.code })
            setOnItemClickListener { _, _, position, _ ->
                requireActivity().setResult(Activity.RESULT_OK, Intent().putExtra("com.vrmessaging.vrapp.active_country_new", countries[position]))
                // Finishing is what delivers the result to the caller.
                requireActivity().finish()
            }
        }
    }
}
