/*
 * Builds a scrolling column of text rows from the pack list passed in its arguments, one row per
 * pack, or a single empty-state row when there are none. newInstance stores the list in the
 * Bundle, and onCreateView reads it back. Tapping a row saves the pack's id under
 * STICKERS_GROUP_ID in the configuration service, then starts StickerMarketActivity.
 */
package com.zalrebex.project.screens.stikers

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zalrebex.project.StickerMarketActivity
import com.zalrebex.project.core.model.http.StickerPackItem
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.utils.ProjectUtils
import res.ResourceStrings

/** A page of the sticker store: its packs (name, description, sticker count, price); a tap opens the pack. */
class StickerPacksFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        @Suppress("UNCHECKED_CAST")
        val packs = arguments?.getSerializable(PACKS) as? ArrayList<StickerPackItem> ?: arrayListOf()
        val padding = ProjectUtils.dpToPx(12)
        for (pack in packs) {
            val row = TextView(context).apply {
                setPadding(padding, padding, padding, padding)
                // The format arguments are name, description, sticker count and price, in that
                // order. An empty price string shows the free label instead.
                text = getString(ResourceStrings.sticker_pack_row, pack.name, pack.description, pack.stickersCount,
                    if (pack.price.isEmpty()) getString(ResourceStrings.sticker_pack_free) else pack.price)
                setOnClickListener {
                    // The id is written before the activity starts, so it is already stored when
                    // the activity opens.
                    ZangiConfigurationService.putInt(Constants.STICKERS_GROUP_ID, pack.id)
                    startActivity(Intent(context, StickerMarketActivity::class.java))
                }
            }
            list.addView(row)
        }
        // The empty-state row is added only when no pack rows were added.
        if (packs.isEmpty()) {
            list.addView(TextView(context).apply {
                setPadding(padding, padding, padding, padding)
                setText(ResourceStrings.sticker_packs_empty)
            })
        }
        return ScrollView(context).apply { addView(list) }
    }

    companion object {
        private const val PACKS = "packs"

        /** A page listing [packs]. */
        fun newInstance(packs: ArrayList<StickerPackItem>): StickerPacksFragment =
            StickerPacksFragment().apply { arguments = Bundle().apply { putSerializable(PACKS, packs) } }
    }
}
