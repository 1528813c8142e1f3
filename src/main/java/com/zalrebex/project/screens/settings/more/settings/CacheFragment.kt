/*
 * Lists one row per ConversationSize, with its jid and the readable size of that entry, inside a
 * scroll view. The list may arrive before or after the view exists: setConversationSizeList stores
 * it and calls showRows, which draws only while rows is set. onCreateView calls showRows again
 * with whatever was stored. onDestroyView clears rows, so later updates are only stored until a
 * new view is made.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.info.ConversationSize
import com.zalrebex.project.core.utils.ZangiEngineUtils

/** The storage usage: the media size of every chat that keeps media on the device, largest first. */
class CacheFragment : Fragment() {

    /**
     * Empty until the caller sets a list; while empty, a single no-saved-media row is drawn.
     */
    private var conversationSizeList: List<ConversationSize> = emptyList()
    private var conversationListMap: HashMap<String, Conversation> = HashMap()
    /**
     * The row column of the current view; null while no view exists, so showRows then does
     * nothing.
     */
    private var rows: LinearLayout? = null

    fun setConversationSizeList(list: List<ConversationSize>?) {
        // A null list is treated like an empty one and shows the no-saved-media row.
        conversationSizeList = list ?: emptyList()
        showRows()
    }

    /** The stored chats by chat id, for the chats of the size list that have one. */
    fun setMConversationListMap(map: HashMap<String, Conversation>) {
        conversationListMap = map
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        rows = list
        // Draws any list that was set before the view was created.
        showRows()
        return ScrollView(requireContext()).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
            addView(list)
        }
    }

    override fun onDestroyView() {
        // Cleared so that updates arriving after the view is gone do not build rows into a
        // detached layout.
        rows = null
        super.onDestroyView()
    }

    private fun showRows() {
        val list = rows ?: return
        // Old rows are removed first, so each call replaces the list rather than appending to it.
        list.removeAllViews()
        if (conversationSizeList.isEmpty()) {
            list.addView(row(getString(R.string.no_saved_media), null))
            return
        }
        // Each entry is wrapped in a one-item list so getTotalSize yields that chat's own total,
        // which fileSizeToReadableStr turns into text.
        conversationSizeList.forEach { size ->
            list.addView(row(size.jid, ZangiEngineUtils.fileSizeToReadableStr(ConversationSize.getTotalSize(listOf(size)))))
        }
    }

    /**
     * The title takes the spare width by weight 1 and the size, when given, keeps its natural
     * width at the end; a null size, as for the empty message, gives a title-only row.
     */
    private fun row(title: String, size: String?): View = LinearLayout(requireContext()).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(16.getDp(), 14.getDp(), 16.getDp(), 14.getDp())
        addView(TextView(context).apply {
            text = title
            textSize = 16f
            setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        if (size != null) {
            addView(TextView(context).apply {
                text = size
                textSize = 14f
                setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            })
        }
    }
}
