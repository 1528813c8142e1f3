/*
 * Builds a frame with two full-size layers: a scroll view of headed rows and a hidden container
 * for the page a row opens. Row taps go to a delegate held by weak reference. The three page rows
 * hide the rows, show the container and ask the delegate to place a FragmentTyp page there; the
 * keep-media row only asks for a dialog. configure reads the stored keep-media duration and
 * auto-download switches into the row summaries. cacheSize, cacheProgress and cacheUsage are
 * public so the owner can show the total once known.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.sms.LiveDuration
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import java.lang.ref.WeakReference

/**
 * The data and storage screen: storage usage (with the total media size), auto-download on Wi-Fi and on mobile
 * networks, and how long media is kept. A tapped row opens its page in [containerFragment] in place of the rows.
 */
class DataStorageActivityUi(context: Context) : FrameLayout(context) {

    /** What the rows ask their screen to do. */
    interface DataStorageActivityUiDelegate {
        /**
         * Called from the keep-media row; showing the dialog is up to the delegate.
         */
        fun keepMediaDialog()
        /**
         * containerViewId is containerFragment's id, and the container is already visible when
         * this is called.
         */
        fun replaceFragment(containerViewId: Int, fragmentType: FragmentTyp)
    }

    /** The pages the rows open. */
    enum class FragmentTyp {
        /**
         * CASHEUSAGE is opened by the storage usage row, VIAWIFI and VIMOBILENETWORK by the two
         * auto-download rows.
         */
        CASHEUSAGE,
        VIAWIFI,
        VIMOBILENETWORK
    }

    /**
     * Held weakly, so this view does not keep its delegate alive; once it is gone, row taps do
     * nothing.
     */
    private var delegate: WeakReference<DataStorageActivityUiDelegate>? = null

    /** The page opened from a row; hidden while the rows show. */
    val containerFragment = FrameLayout(context).apply {
        // A fixed id from R.id, handed to replaceFragment so the page is placed in this container.
        id = R.id.data_storage_fragment_container
        visibility = View.GONE
    }

    /** The rows. */
    val containerViews = ScrollView(context)

    /**
     * Hidden until the owner has a size; cacheProgress spins beside it meanwhile.
     */
    val cacheSize = secondaryText().apply { visibility = View.GONE }
    val cacheProgress = ProgressBar(context).apply { isIndeterminate = true }
    val keepMediaMode = secondaryText()
    private val wifiMode = secondaryText()
    private val mobileMode = secondaryText()

    /** The storage usage row; enabled once the sizes are known. */
    val cacheUsage: View

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        rows.addView(header(R.string.storage_usage))
        // Assigned here because its row needs the size and progress views built above; it starts
        // disabled, so taps do not open the page until the owner enables it.
        cacheUsage = row(R.string.storage_usage, cacheSize, cacheProgress) { open(FragmentTyp.CASHEUSAGE) }
        cacheUsage.isEnabled = false
        rows.addView(cacheUsage)
        rows.addView(header(R.string.auto_download_media))
        rows.addView(row(R.string.via_wifi, wifiMode) { open(FragmentTyp.VIAWIFI) })
        rows.addView(row(R.string.via_mobile_network, mobileMode) { open(FragmentTyp.VIMOBILENETWORK) })
        rows.addView(header(R.string.keep_media))
        // Unlike the other rows, this one swaps no layers; it only asks the delegate for the
        // dialog.
        rows.addView(row(R.string.keep_media, keepMediaMode) { delegate?.get()?.keepMediaDialog() })
        containerViews.addView(rows)
        // Added after the rows, so the container, once shown, is drawn above them.
        addView(containerViews, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(containerFragment, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setDelegate(delegate: DataStorageActivityUiDelegate) {
        this.delegate = WeakReference(delegate)
    }

    /** Shows the stored settings in the rows: the keep-media choice and the media fetched on each network. */
    fun configure() {
        // Reads "LIVE_DURATION_SETTINGS" as a Long, FOREVER when absent; any value other than the
        // three durations below also shows as forever.
        val keep = ZangiConfigurationService.getLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value)
        keepMediaMode.setText(
            when (keep) {
                LiveDuration.KeepMediaEnums.THREE_DAY.value -> R.string.three_days
                LiveDuration.KeepMediaEnums.ONE_WEEK.value -> R.string.one_week
                LiveDuration.KeepMediaEnums.ONE_MONTH.value -> R.string.one_month
                else -> R.string.forever
            }
        )
        // Uses the same defaults as AutoLoadMediaFragment: on a fresh install Wi-Fi lists photos,
        // videos and files, mobile lists only photos.
        wifiMode.text = autoLoadSummary(ConnectionType.WIFI)
        mobileMode.text = autoLoadSummary(ConnectionType.CELLULAR)
    }

    private fun autoLoadSummary(type: ConnectionType): String {
        // Keeps the kinds enabled for this network in the fixed order photos, videos, files and
        // joins their labels with ", "; with none enabled the no-media text is shown.
        val kinds = listOf(
            AutoLoadMediaFragment.IMAGE to R.string.photos,
            AutoLoadMediaFragment.VIDEO to R.string.videos,
            AutoLoadMediaFragment.FILE to R.string.files
        ).filter { AutoLoadMediaFragment.isAutoLoadEnabled(type, it.first) }.map { context.getString(it.second) }
        return if (kinds.isEmpty()) context.getString(R.string.no_media) else kinds.joinToString(", ")
    }

    private fun open(type: FragmentTyp) {
        // Without a live delegate nothing changes, so the rows stay visible instead of swapping to
        // an empty container.
        val target = delegate?.get() ?: return
        // The layers are swapped before replaceFragment, so the page is visible as soon as it is
        // added; nothing in this class swaps them back.
        containerViews.visibility = View.GONE
        containerFragment.visibility = View.VISIBLE
        target.replaceFragment(containerFragment.id, type)
    }

    /**
     * Section header in the app's main color, with little bottom padding so it sits close to its
     * rows.
     */
    private fun header(text: Int) = TextView(context).apply {
        setText(text)
        textSize = 14f
        setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        setPadding(16.getDp(), 16.getDp(), 16.getDp(), 4.getDp())
    }

    /**
     * Shared style for the values shown at the end of a row.
     */
    private fun secondaryText() = TextView(context).apply {
        textSize = 14f
        setTextColor(ContextCompat.getColor(context, R.color.dark_gray_2))
    }

    /**
     * The title takes the spare width by weight 1; each end view keeps its natural size in the
     * order given, for example the size text then the spinner on the storage usage row.
     */
    private fun row(title: Int, vararg end: View, onClick: () -> Unit): View = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        setPadding(16.getDp(), 14.getDp(), 16.getDp(), 14.getDp())
        setOnClickListener { onClick() }
        addView(TextView(context).apply {
            setText(title)
            textSize = 16f
            setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        end.forEach { addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)) }
    }
}
