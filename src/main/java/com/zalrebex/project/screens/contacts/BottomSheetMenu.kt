/*
 * onCreateView reads the title, adapter and listener, so they must be set before the view is
 * built. They are held only in fields, not in arguments or saved state. A null adapter gives an
 * empty list, and a null title gives a blank heading.
 */
package com.zalrebex.project.screens.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zalrebex.project.adapter.NumbersBottomSheetAdapter
import com.zalrebex.project.core.getDp

/** A bottom sheet that lists a contact's numbers under a title; a tap hands the row's position to the listener. */
class BottomSheetMenu : BottomSheetDialogFragment() {
    private var listener: ((Int) -> Unit)? = null
    private var adapter: NumbersBottomSheetAdapter? = null
    private var title: String? = null

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    fun setAdapter(adapter: NumbersBottomSheetAdapter) {
        this.adapter = adapter
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = title; textSize = 17f; setPadding(getDp(20), getDp(16), getDp(20), getDp(8)) })
            addView(RecyclerView(context).apply {
                layoutManager = LinearLayoutManager(context)
                // Each view build replaces the adapter's click handler. A tap first dismisses the
                // sheet, then hands the tapped position to the listener, if any.
                adapter = this@BottomSheetMenu.adapter?.also {
                    it.onItemClick = { position ->
                        dismiss()
                        listener?.invoke(position)
                    }
                }
            })
        }
    }
}
