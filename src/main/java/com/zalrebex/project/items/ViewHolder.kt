package com.zalrebex.project.items

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Holds one row view built in code. */
class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
