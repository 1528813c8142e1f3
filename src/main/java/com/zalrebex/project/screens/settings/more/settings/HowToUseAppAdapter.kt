/*
 * Builds the help list's rows in code: getItemViewType hands the model type's ordinal to
 * onCreateViewHolder, which makes an ImageView for IMAGE_TYPE and a TextView for any other type.
 * onBindViewHolder tells the two apart by the view's class and fills the view from the model at
 * the same position.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.getDp

/**
 * The help list's rows, as their HowToUseAppModel describes them: text rows and image rows.
 */
class HowToUseAppAdapter(private val context: Context, private val items: ArrayList<HowToUseAppModel>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The ordinal keeps recycling within one kind of row: IMAGE_TYPE, ordinal 1, only reuses image
     * rows.
     */
    override fun getItemViewType(position: Int): Int = items[position].type.ordinal

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = if (viewType == HowToUseAppEnum.IMAGE_TYPE.ordinal) {
            ImageView(context).apply {
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
        } else {
            TextView(context)
        }
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        view.setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (val view = holder.itemView) {
            is TextView -> {
                view.text = item.text
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSize)
                // Normal is set as well, so a reused row that showed bold text is reset.
                view.setTypeface(null, if (item.bold) Typeface.BOLD else Typeface.NORMAL)
                // textColor is a colour resource id, resolved here against the adapter's context.
                view.setTextColor(ContextCompat.getColor(context, item.textColor))
            }
            is ImageView -> view.setImageResource(item.imageId)
        }
    }
}
