/*
 * Shows the call history in a RecyclerView fed by RecentAdapter, with a search field that filters
 * the adapter and an empty-state text above the list. The list is reloaded from ZangiRecentService
 * each time the screen resumes. As the adapter's delegate, the screen handles its callbacks: a
 * long press toggles selection, an info tap opens the contact info screen, and backgroundTask
 * shows the empty text when there are no rows. Calls go through CallHelper, by the call-out
 * service for CALL_OUT rows and app to app otherwise.
 */
package com.zalrebex.project.screens.recent

import android.content.Intent
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.contacts.ContactInfoFragmentView
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.adapter.RecentAdapter
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.services.impl.ZangiRecentService
import com.zalrebex.project.screens.BaseScreen
import res.ResourceStrings

/** The recents tab: the call history from the recents store, with a search field; a tap opens the chat, the button calls. */
class ScreenTabRecents : BaseScreen(), RecentAdapter.RecentAdapterDelegate {
    /**
     * Set in onCreateView; null before then, so every use checks for null.
     */
    var adapter: RecentAdapter? = null
    var searchField: EditText? = null
    /**
     * Shown or hidden by backgroundTask.
     */
    private var emptyView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireActivity()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        val search = EditText(context)
        search.setHint(ResourceStrings.recents_search_hint)
        search.setSingleLine()
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Every edit refilters the adapter with the whole text; null text filters with an
                // empty string.
                adapter?.filter?.filter(s?.toString() ?: "")
            }
        })
        root.addView(search, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(getDp(16), getDp(8), getDp(16), 0)
        })
        searchField = search
        val empty = TextView(context)
        empty.setText(ResourceStrings.recents_empty)
        empty.setPadding(getDp(16), getDp(16), getDp(16), getDp(16))
        // Sits above the list and stays visible until backgroundTask reports rows.
        root.addView(empty)
        emptyView = empty
        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)
        val recentAdapter = RecentAdapter(context)
        recentAdapter.delegate = this
        list.adapter = recentAdapter
        adapter = recentAdapter
        // Height 0 with weight 1 gives the list all the space under the search field and the empty
        // text.
        root.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        return root
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on each resume, so the list refreshes whenever the screen comes back to the
        // front.
        adapter?.update(ZangiRecentService.getInstance().getRecentGroupList(true))
    }

    /** Selects or unselects the row; the list is in selection mode while a row is selected. */
    override fun onItemLongClickFunctional(position: Int) {
        val adapter = adapter ?: return
        val group = adapter.getItem(position) ?: return
        // Toggles the row and keeps selectedItems in step, and the mode ends when the last row is
        // unselected. For example, selecting one row turns the mode on, and unselecting it turns
        // the mode off.
        group.isSelected = !group.isSelected
        if (group.isSelected) adapter.selectedItems.add(group) else adapter.selectedItems.remove(group)
        adapter.isInSelectedMode = adapter.selectedItems.isNotEmpty()
        adapter.notifyItemChanged(position)
    }

    override fun infoButtonFunctionalInGroupCall(group: ZangiRecentGroup, position: Int) {
        // Uses the group's filedUid when the row has a group, and the row's display number
        // otherwise.
        startConversation(group.group?.filedUid ?: group.displayNumber)
    }

    override fun onItemClickFunctionalInGroupCall(position: Int) {
        // A tap on a group call row calls it the same way as the call button; a position with no
        // item does nothing.
        adapter?.getItem(position)?.let { calItemFunctional(it) }
    }

    override fun joinFunctional(group: ZangiRecentGroup) {
        // Joining takes the same call path as a tap.
        calItemFunctional(group)
    }

    /** Opens the info screen of the row's number: its contact when it has one, else the calls with it. */
    override fun onItemInfoClickFunctional(position: Int) {
        val group = adapter?.getItem(position) ?: return
        val activity = activity ?: return
        // The contact manager is reset first so no earlier contact's data is left. It then gets
        // this row's group, the recent-info flag and the contact found by number or email.
        ContactsManagerHelper.resetContactManager()
        ContactsManagerHelper.zangiRecentGroup = group
        ContactsManagerHelper.isRecentInfo = true
        ContactsManagerHelper.zangiCurrentContact = ContactList.getContactByFullNumberOrEmail(group.displayNumber, group.displayEmail)
        // The info screen runs inside BaseFragmentActivity, which is told the fragment class by
        // name through FRAGMENT_CLASS.
        startActivity(Intent(activity, BaseFragmentActivity::class.java).putExtra(BaseFragmentActivity.FRAGMENT_CLASS, ContactInfoFragmentView::class.java.name))
    }

    /** Calls the row's number: through the call-out service for call-out rows, else app to app. */
    override fun calItemFunctional(group: ZangiRecentGroup) {
        // Without an activity, no call is made.
        val activity = activity ?: return
        if (group.status == RecentStatus.CALL_OUT) {
            CallHelper.zangiOut(activity, group.displayNumber, null)
        } else {
            CallHelper._makeCall(activity, group.displayNumber, null)
        }
    }

    override fun calItemFunctionalWithNewDialog(group: ZangiRecentGroup) {
        // Only shows the call permission message; no call is placed.
        showInfoMessage(ResourceStrings.recents_call_permission)
    }

    override fun backgroundTask(roomRecentList: List<ZangiRecentGroup>, fromWebSocket: Boolean) {
        // The empty text shows only when the list has no rows.
        emptyView?.visibility = if (roomRecentList.isEmpty()) View.VISIBLE else View.GONE
    }
}
