/*
 * Builds one More tab row in code: a 28 dp icon, then a text column with title and description
 * that takes the spare width. After it come a progress text, a spinner and a switch, all three
 * hidden at first. bind fills the row again each time the adapter reuses the view.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.utils.ILogView
import com.zalrebex.project.items.ILoadingView
import res.ColorResources

/**
 * The view of a More tab row: icon, title, description, and a switch for a switch row. While the row's job runs it
 * shows a spinner ([ILoadingView]) or the upload progress text ([ILogView]).
 */
class ScreenTabItem(context: Context) : LinearLayout(context), ILoadingView, ILogView {
    private val iconView = ImageView(context)
    val titleView = TextView(context)
    val descView = TextView(context)
    private val progressText = TextView(context)
    private val progressBar = ProgressBar(context)
    val switchView = SwitchCompat(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        // At least 56 dp tall, so a row with its description hidden doesn't shrink below that.
        minimumHeight = getDp(56)
        setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
        val outValue = TypedValue()
        // Resolves the theme's selectableItemBackground to a resource id for touch feedback; true
        // follows references through to the final resource.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
        addView(iconView, LayoutParams(getDp(28), getDp(28)).apply { marginEnd = getDp(16) })
        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        titleView.setTextColor(ContextCompat.getColor(context, ColorResources.color_black))
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        descView.setTextColor(ContextCompat.getColor(context, ColorResources.additional_text_color_in_settings_page))
        texts.addView(titleView)
        texts.addView(descView)
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        progressText.visibility = View.GONE
        addView(progressText)
        progressBar.visibility = View.GONE
        addView(progressBar, LayoutParams(getDp(24), getDp(24)))
        switchView.visibility = View.GONE
        // The switch only shows the model's state; a tap goes to the row's listener, and the
        // adapter's updateItem changes the state.
        switchView.isClickable = false
        addView(switchView)
    }

    /** Shows [model]'s icon, texts and, for a switch row, its state. */
    fun bind(model: ScreenTabItemModel) {
        iconView.setImageResource(model.icon)
        titleView.text = model.text
        descView.text = model.textDesc
        descView.visibility = model.descVisibility
        switchView.visibility = if (model.type == ScreenTabItemModel.TYPE_SWITCH) View.VISIBLE else View.GONE
        // Set for every row, switch or not, so a reused view never keeps another row's checked
        // state.
        switchView.isChecked = model.isChecked
    }

    override fun startAnimation() {
        progressBar.visibility = View.VISIBLE
        // A disabled view doesn't run its click listener on touch, so the row can't start its job
        // again while the spinner shows.
        isEnabled = false
    }

    override fun stopAnimation() {
        progressBar.visibility = View.GONE
        isEnabled = true
    }

    override fun setProgress(progress: String) {
        progressText.text = progress
        // An empty string hides the text; e.g. "45%" shows it, and "" then hides it again.
        progressText.visibility = if (progress.isEmpty()) View.GONE else View.VISIBLE
    }
}
