package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiConfigurationService

/**
 * The auto-download settings of the network in the `connectionType` argument ([ConnectionType]): which media are
 * fetched on their own, and up to which size. Switches are saved as they change, the size by [saveSeekBarProgress].
 */
class AutoLoadMediaFragment : Fragment() {

    private var autoLoadView: AutoLoadFragmentView? = null

    private val connectionType: ConnectionType
        get() = arguments?.getSerializable("connectionType") as? ConnectionType ?: ConnectionType.WIFI

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val type = connectionType
        val ui = AutoLoadFragmentView(requireContext())
        bind(ui.imagesSwitch, type, IMAGE)
        bind(ui.videosSwitch, type, VIDEO)
        bind(ui.filesSwitch, type, FILE)
        ui.maxSizeSeekBar.progress = getMaxSizeMb(type) - 1
        showMaxSize(ui, getMaxSizeMb(type))
        ui.maxSizeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = showMaxSize(ui, progress + 1)
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        autoLoadView = ui
        return ui
    }

    override fun onPause() {
        super.onPause()
        saveSeekBarProgress()
    }

    /** Saves the size the seek bar shows as the largest file fetched on its own on this network. */
    fun saveSeekBarProgress() {
        val ui = autoLoadView ?: return
        ZangiConfigurationService.putInt(maxSizeKey(connectionType), ui.maxSizeSeekBar.progress + 1, true)
    }

    private fun bind(row: AutoLoadFragmentView.SwitchContainerView, type: ConnectionType, media: String) {
        row.switchCompat?.isChecked = isAutoLoadEnabled(type, media)
        row.switchCompat?.setOnCheckedChangeListener { _, isChecked ->
            ZangiConfigurationService.putBoolean(key(type, media), isChecked, true)
        }
    }

    private fun showMaxSize(ui: AutoLoadFragmentView, mb: Int) {
        ui.maxSizeText.text = getString(R.string.auto_download_max_size, mb)
    }

    companion object {
        const val IMAGE = "IMAGE"
        const val VIDEO = "VIDEO"
        const val FILE = "FILE"

        private fun key(type: ConnectionType, media: String) = "AUTO_LOAD_${media}_${type.name}"

        private fun maxSizeKey(type: ConnectionType) = "AUTO_LOAD_MAX_SIZE_${type.name}"

        /** Whether [media] ([IMAGE], [VIDEO], [FILE]) is fetched on its own on [type]: by default all on Wi-Fi, photos on mobile. */
        fun isAutoLoadEnabled(type: ConnectionType, media: String): Boolean =
            ZangiConfigurationService.getBoolean(key(type, media), type == ConnectionType.WIFI || media == IMAGE)

        /** The largest file, in MB, fetched on its own on [type]; 10 by default. */
        fun getMaxSizeMb(type: ConnectionType): Int = ZangiConfigurationService.getInt(maxSizeKey(type), 10).coerceIn(1, 100)
    }
}
