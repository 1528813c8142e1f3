/*
 * Builds a row of two equal-width tabs above a container; a tab tap replaces the container's child
 * with a new picture-album or video-album page wired to the screen manager. The container's view
 * id is generated once and kept in the saved state, so after recreation the restored child page is
 * put back into a container with the same id. The first tab is shown only on a fresh start.
 */
package com.zalrebex.project.screens.sms.gallery

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zalrebex.project.R
import com.zalrebex.project.screens.sms.gallery.interfaces.GalleryScreenManager
import com.zalrebex.project.utils.ProjectUtils

/** Two tabs, the picture albums and the video albums, for picking both kinds to send. */
class ImageAndVideoGalleryFragment : Fragment() {
    private var screenManager: GalleryScreenManager? = null
    private var containerId = View.generateViewId()

    fun setScreenManager(manager: GalleryScreenManager) {
        screenManager = manager
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, which restores the child fragments that are placed by this
        // id.
        savedInstanceState?.let { containerId = it.getInt(STATE_CONTAINER_ID, containerId) }
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_CONTAINER_ID, containerId)
    }

    private companion object {
        const val STATE_CONTAINER_ID = "containerId"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        val tabs = LinearLayout(context)
        root.addView(tabs)
        root.addView(FrameLayout(context).apply { id = containerId }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Each pair holds the tab's title and whether the tab opens the videos page.
        listOf(R.string.gallery_tab_photos to false, R.string.gallery_tab_videos to true).forEach { (title, videos) ->
            tabs.addView(TextView(context).apply {
                setText(title)
                gravity = Gravity.CENTER
                val padding = ProjectUtils.dpToPx(12)
                setPadding(padding, padding, padding, padding)
                setOnClickListener { showTab(videos) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation the restored page stays in the container, so no tab is shown again.
        if (savedInstanceState == null) showTab(false)
    }

    private fun showTab(videos: Boolean) {
        // Nothing is shown until setScreenManager has run.
        val manager = screenManager ?: return
        val page: GalleryPageFragment = if (videos) VideoFilesFoldersFragment() else GalleryFoldersFragment()
        page.setScreenManager(manager)
        childFragmentManager.beginTransaction().replace(containerId, page).commit()
    }
}
