/*
 * Shows a grid of rows that each subclass loads. reload runs loadRows on the shared request
 * executor, then on the main thread swaps in the rows, redraws the grid and calls onRowsLoaded.
 * Loading happens when the view is created and again on every storage permission notification, and
 * the observer is dropped along with the view. Cells are built in code and reused; a thumbnail
 * missing from the memory cache is made in the background, cached, and the grid is redrawn to show
 * it.
 */
package com.zalrebex.project.screens.sms.gallery

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.screens.sms.gallery.interfaces.GalleryScreenManager
import com.zalrebex.project.utils.ChatUtils
import com.zalrebex.project.utils.ProjectUtils

/**
 * A page of the gallery: a grid of rows read from the media store off the main thread, reloaded when the storage
 * access changes; each row has a title and, for pictures and videos, a thumbnail.
 */
abstract class GalleryPageFragment : Fragment() {

    /** One cell: its text, the file whose thumbnail it shows (null: none), and whether it is a video. */
    class Row(val title: String, val thumbnailPath: String?, val isVideo: Boolean = false, val checked: Boolean = false)

    /**
     * Set by the host before the page is used; while it is null, the subclasses' taps do nothing.
     */
    protected var pageManager: GalleryScreenManager? = null
    /**
     * Replaced only on the main thread inside reload, so the adapter always reads one whole list.
     */
    protected var rows: List<Row> = emptyList()
    protected var grid: GridView? = null
    private val adapter = RowAdapter()

    fun setScreenManager(manager: GalleryScreenManager) {
        pageManager = manager
    }

    /** The number of columns of the grid. */
    protected open val columns = 3

    /** Reads the rows; runs off the main thread. */
    protected abstract fun loadRows(): List<Row>

    /**
     * Called with the tapped cell's index into rows.
     */
    protected abstract fun onRowClick(position: Int)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = GridView(inflater.context)
        view.numColumns = columns
        view.adapter = adapter
        view.setOnItemClickListener { _, _, position, _ -> onRowClick(position) }
        grid = view
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Storage access can change while the page is open, and each such notification reloads the
        // rows.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UPDATE_IMAGE_AND_VIDEO_LIST_BY_PERMISSION) { reload() }
        reload()
    }

    override fun onDestroyView() {
        NotificationCenter.removeObserver(this)
        grid = null
        super.onDestroyView()
    }

    protected fun reload() {
        // loadRows may query the media store, so it runs on the executor; only the handoff that
        // follows touches the views.
        MainApplication.requestServiceExecutor.execute {
            val loaded = loadRows()
            mainThread {
                rows = loaded
                adapter.notifyDataSetChanged()
                onRowsLoaded()
            }
        }
    }

    /**
     * Runs on the main thread after each load, once the adapter already has the new rows; it does
     * nothing by default.
     */
    protected open fun onRowsLoaded() {}

    protected fun refresh() {
        adapter.notifyDataSetChanged()
    }

    private inner class RowAdapter : BaseAdapter() {
        override fun getCount() = rows.size

        override fun getItem(position: Int) = rows[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled cell is reused only when it is a LinearLayout, which every cell from
            // createCell is.
            val cell = convertView as? LinearLayout ?: createCell(parent)
            val row = rows[position]
            // Relies on createCell adding the image first and the text second.
            val image = cell.getChildAt(0) as ImageView
            val text = cell.getChildAt(1) as TextView
            text.text = row.title
            cell.setBackgroundColor(if (row.checked) Color.LTGRAY else Color.TRANSPARENT)
            val path = row.thumbnailPath
            image.visibility = if (path == null) View.GONE else View.VISIBLE
            // Shows the cached thumbnail or clears the image, so a reused cell does not keep the
            // previous row's picture.
            image.setImageBitmap(path?.let { CacheManager.getBitmapFromMemCache(it)?.bitmap })
            // On a cache miss the thumbnail is built off the main thread and stored; the redraw
            // that follows finds it in the cache.
            if (path != null && CacheManager.getBitmapFromMemCache(path) == null) {
                MainApplication.requestServiceExecutor.execute {
                    CacheManager.addBitmap(path, ChatUtils.createThumbnails(path, row.isVideo))
                    mainThread { notifyDataSetChanged() }
                }
            }
            return cell
        }

        private fun createCell(parent: ViewGroup): LinearLayout {
            val cell = LinearLayout(parent.context)
            cell.orientation = LinearLayout.VERTICAL
            cell.gravity = Gravity.CENTER_HORIZONTAL
            cell.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // A 96 dp square image, cropped to fill, sits above a title of at most two lines.
            val size = ProjectUtils.dpToPx(96)
            cell.addView(ImageView(parent.context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = LinearLayout.LayoutParams(size, size)
            })
            cell.addView(TextView(parent.context).apply { maxLines = 2 })
            return cell
        }
    }
}
