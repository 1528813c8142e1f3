package com.zalrebex.project.bottomPanel

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.R

/** The banner shown while the app may read only some of the pictures: its text and a "Manage" button. */
class AccessLimitView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val manageButton = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(TextView(context).apply { setText(R.string.gallery_access_limited_text) }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        manageButton.setText(R.string.gallery_access_manage)
        addView(manageButton)
    }

    fun setOnManageClickListener(listener: () -> Unit) {
        manageButton.setOnClickListener { listener() }
    }
}
