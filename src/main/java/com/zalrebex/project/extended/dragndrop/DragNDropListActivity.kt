/*
 * Loads the packs of the store's first tab, already put in the user's saved order by the sticker
 * service, into a list the screen owns. A plain adapter shows each pack's name in a padded
 * TextView. An ItemTouchHelper moves rows on vertical drags. Each move updates the list, tells the
 * adapter and saves the whole id order, so the stored order follows every step of a drag. The up
 * arrow just finishes the screen.
 */
package com.zalrebex.project.extended.dragndrop

import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.model.http.StickerPackItem
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl
import com.zalrebex.project.utils.ProjectUtils
import res.ResourceStrings

/** The sticker store's settings: the packs of the store's first tab, dragged up and down to set their order (kept at once). */
class DragNDropListActivity : AppCompatActivity() {

    private val packs = ArrayList<StickerPackItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val service = ZangiStickerServiceImpl.getInstance()
        // With no market list, no tab or no packs, the chain yields an empty list, so the screen
        // shows no rows instead of failing.
        packs.addAll(service.sortedByUserOrder(service.lastMarketList?.tabInfo?.firstOrNull()?.packs.orEmpty()))
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val padding = ProjectUtils.dpToPx(16)
                val text = TextView(parent.context).apply { setPadding(padding, padding, padding, padding) }
                return object : RecyclerView.ViewHolder(text) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder.itemView as TextView).text = packs[position].name
            }

            override fun getItemCount(): Int = packs.size
        }
        list.adapter = adapter
        // Only UP and DOWN drags are allowed; the swipe flags are 0, so rows can't be swiped away
        // and onSwiped does nothing.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val from = viewHolder.adapterPosition
                val to = target.adapterPosition
                // removeAt then add at the target index moves one item: dragging index 0 onto 2 in
                // [A, B, C] gives [B, C, A].
                packs.add(to, packs.removeAt(from))
                adapter.notifyItemMoved(from, to)
                // Runs on every single-step move, so one long drag saves the order several times;
                // the ids follow the list's new order.
                service.savePacksOrder(packs.map { it.id })
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }
        }).attachToRecyclerView(list)
        setContentView(list)
        setTitle(ResourceStrings.sticker_packs_order_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
