package com.zalrebex.project.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import com.zalrebex.project.R
import com.zalrebex.project.core.model.http.RateCountry
import com.zalrebex.project.utils.ProjectUtils
import java.util.Locale

/**
 * The rates country list: flag, name and dial code per row. Its filter keeps the countries whose name holds the
 * text, or, for digits, whose dial code starts with them or begins the typed number.
 */
class RateCountryAdapter(countries: List<RateCountry>?, private val context: Context) : BaseAdapter(), Filterable {

    private val allCountries: List<RateCountry> = ArrayList(countries ?: emptyList())
    private var shown: List<RateCountry> = allCountries

    override fun getCount(): Int = shown.size

    override fun getItem(position: Int): RateCountry = shown[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.top_destination_view, parent, false)
        val item = shown[position]
        view.findViewById<TextView>(R.id.country_name).text = item.countryName
        view.findViewById<TextView>(R.id.landline_price).text = "+" + ProjectUtils.localeFormatNumber(item.phoneCode ?: "")
        view.findViewById<TextView>(R.id.mobile_price).visibility = View.GONE
        view.findViewById<ImageView>(R.id.flag_image_view).setImageBitmap(ProjectUtils.getFlagFromAssets(item.countryCode))
        return view
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val text = constraint?.toString()?.trim().orEmpty()
            val found = if (text.isEmpty()) {
                allCountries
            } else if (text.all { it.isDigit() }) {
                allCountries.filter { val code = it.phoneCode.orEmpty(); code.isNotEmpty() && (code.startsWith(text) || text.startsWith(code)) }
            } else {
                val lower = text.lowercase(Locale.getDefault())
                allCountries.filter { it.countryName.orEmpty().lowercase(Locale.getDefault()).contains(lower) }
            }
            return FilterResults().apply {
                values = found
                count = found.size
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            shown = results.values as? List<RateCountry> ?: allCountries
            notifyDataSetChanged()
        }
    }
}
