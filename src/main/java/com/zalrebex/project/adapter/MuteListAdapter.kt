package com.zalrebex.project.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.items.MuteListItem

/** The rows of a choice dialog, one text each. */
class MuteListAdapter(private val items: ArrayList<MuteListItem>, private val activity: Activity?) : BaseAdapter() {
    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(activity ?: MainApplication.mainContext)
            .inflate(android.R.layout.simple_list_item_1, parent, false)
        (view as TextView).text = items[position].muteName
        return view
    }
}
