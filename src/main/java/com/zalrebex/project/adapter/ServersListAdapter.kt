package com.zalrebex.project.adapter

import android.app.Activity
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.items.ServersItem

/** The rows of the server list: one host name each, the chosen server in bold. */
class ServersListAdapter(private val activity: Activity?) : BaseAdapter() {

    private var items: List<ServersItem> = emptyList()

    fun update(items: ArrayList<ServersItem>) {
        this.items = ArrayList(items)
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): ServersItem = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView as? TextView ?: TextView(activity ?: parent.context).apply {
            textSize = 16f
            setPadding(16.getDp(), 14.getDp(), 16.getDp(), 14.getDp())
            setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        }
        val name = items[position].serverName
        view.text = name
        val chosen = name != null && name == ZangiConfigurationService.getString(Constants.SERVER_HOST, null)
        view.setTypeface(null, if (chosen) Typeface.BOLD else Typeface.NORMAL)
        return view
    }
}
