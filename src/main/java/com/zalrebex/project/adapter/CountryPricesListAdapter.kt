package com.zalrebex.project.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.zalrebex.project.R
import com.zalrebex.project.core.model.http.RatePrice
import com.zalrebex.project.utils.ProjectUtils
import java.util.Locale

/**
 * A country's number prefixes with their prices, each converted by [rate] into [currency] (four decimals). Its
 * filter keeps the prefixes that the typed number starts with, or that start with the typed digits.
 */
class CountryPricesListAdapter(
    prices: List<RatePrice>?,
    private val context: Context,
    private val rate: Double,
    private val currency: String?
) : BaseAdapter(), Filterable {

    private val allPrices: List<RatePrice> = ArrayList(prices ?: emptyList())
    private var shown: List<RatePrice> = allPrices

    override fun getCount(): Int = shown.size

    override fun getItem(position: Int): RatePrice = shown[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.rate_price_item, parent, false)
        val item = shown[position]
        view.findViewById<TextView>(R.id.price_prefix).text = ProjectUtils.localeFormatNumber(item.prefix.orEmpty())
        view.findViewById<TextView>(R.id.price_description).text = item.description
        val price = item.price?.let { String.format(Locale.getDefault(), "%.4f", it * rate) } ?: "-"
        view.findViewById<TextView>(R.id.price_value).text =
            price + " " + currency.orEmpty() + context.getString(R.string.value_minute)
        return view
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val digits = constraint?.filter { it.isDigit() }?.toString().orEmpty()
            val found = if (digits.isEmpty()) {
                allPrices
            } else {
                allPrices.filter { val prefix = it.prefix.orEmpty(); prefix.startsWith(digits) || digits.startsWith(prefix) }
            }
            return FilterResults().apply {
                values = found
                count = found.size
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            shown = results.values as? List<RatePrice> ?: allPrices
            notifyDataSetChanged()
        }
    }
}
