/*
 * Shows a searchable list of recent calls in a RecyclerView, one row per ZangiRecentGroup, and
 * sends every row action to a RecentAdapterDelegate. update stores the full list and then runs
 * SearchFilter again with the last search key. The filter scans that full list on the Filter
 * worker thread, and publishResults swaps the shown list on the UI thread and redraws every row.
 * itemsSyncObject guards both lists, because the filter thread and the UI thread both read them.
 * Binding resets each recycled row and then either fills it from a contact or profile lookup or
 * passes it to the group-call setup.
 */
package com.zalrebex.project.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.AvatarImageView
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.screens.recent.RecentItemView
import com.zalrebex.project.screens.utils.setUITextDirection
import com.zalrebex.project.utils.ProjectUtils
import res.ColorResources
import res.DrawableResources
import res.IdRes
import res.ResourceStrings
import java.util.Locale

/**
 * Colors come from the constructor context once, in init. Rows are built in code as
 * RecentItemView, so no layout is inflated here.
 */
class RecentAdapter(context: Context) :
    RecyclerView.Adapter<RecentAdapter.RecentViewHolder>(), Filterable {

    var context: Context = context

    /**
     * Receives every click, join and call action; when it is null, row taps do nothing.
     */
    var delegate: RecentAdapterDelegate? = null

    /**
     * The rows shown right now: the full list after the current search filter. getItemCount,
     * binding and the position helpers all read this list under itemsSyncObject.
     */
    private var recentGroups: ArrayList<ZangiRecentGroup> = ArrayList()
    /**
     * The full list from the last update call, which each filter pass reads. removeItem leaves it
     * untouched, so the next filter pass or update brings removed rows back.
     */
    private var originalRecents: List<ZangiRecentGroup> = ArrayList()

    /**
     * Elapsed-realtime time of the last accepted tap, used by itemClick to drop taps that come
     * less than 500 ms apart.
     */
    private var mLastClickTime: Long = 0

    private var zipCode: String? = null

    /**
     * Lock for recentGroups and originalRecents, which are reached both from the UI thread and
     * from the filter's worker thread.
     */
    private val itemsSyncObject = Any()

    /**
     * While true, itemClick sends every ordinary tap to onItemLongClickFunctional instead of
     * calling or opening info.
     */
    var isInSelectedMode: Boolean = false

    /**
     * Last text filtered on: null until the first pass, then the empty string or the cleaned
     * query. update passes it back to the filter, and most match checks in performFiltering
     * require it to be non-null.
     */
    private var searchKey: String? = null

    var selectedItems: ArrayList<ZangiRecentGroup> = ArrayList()

    /**
     * Set by updateItem to the adapter position of the holder bound most recently.
     */
    var itemPosition: Int? = null

    // Callbacks for item interactions
    interface RecentAdapterDelegate {
        /**
         * Receives the holder's adapter position read at click time. It is also used for ordinary
         * taps while isInSelectedMode is on.
         */
        fun onItemLongClickFunctional(position: Int)
        /**
         * Called on a tap anywhere on a group-call row, with the position captured when the row
         * was bound.
         */
        fun infoButtonFunctionalInGroupCall(group: ZangiRecentGroup, position: Int)
        fun onItemClickFunctionalInGroupCall(position: Int)
        fun joinFunctional(group: ZangiRecentGroup)
        fun onItemInfoClickFunctional(position: Int)
        fun calItemFunctional(group: ZangiRecentGroup)
        fun calItemFunctionalWithNewDialog(group: ZangiRecentGroup)
        /**
         * update calls it after each list change, always with fromWebSocket set to true.
         */
        fun backgroundTask(roomRecentList: List<ZangiRecentGroup>, fromWebSocket: Boolean)
    }

    // ---------- Colors ----------

    private var missedTextColor: Int = 0
    private var outgoingIncomingColor: Int = 0
    private var zangiOutTextColor: Int = 0

    init {
        initColors()
    }

    /**
     * Resolves color resource ids to ARGB ints once, so binding does not look them up for every
     * row.
     */
    private fun initColors() {
        missedTextColor = ContextCompat.getColor(context, ColorResources.screen_recent_missed_text_color)
        outgoingIncomingColor = ContextCompat.getColor(context, ColorResources.screen_recent_outgoing_incoming_color)
        zangiOutTextColor = ContextCompat.getColor(context, ColorResources.zangi_out_text_color_in_recent_list)
    }

    // ---------- ViewHolder ----------
    class RecentViewHolder(val recentItemView: RecentItemView) : RecyclerView.ViewHolder(recentItemView) {
        var recent_display_number: TextView = recentItemView.getTvDisplayNumber()
        var recent_call_count: TextView = recentItemView.getTvRecentCallCount()
        var recent_date_and_time: TextView = recentItemView.getTvRecentDateAndTime()
        var recent_call_button: ImageView = recentItemView.getRecentCallButton()
        var callerAvatar: AvatarImageView = recentItemView.getAvatarImg()
        var joinLayout: FrameLayout = recentItemView.getJoinLayout()

        /**
         * The setter pushes the flag to the item view, so every assignment also updates how the
         * row looks.
         */
        var isItemSelected: Boolean = false
            set(value) {
                field = value
                recentItemView.setItemSelected(value)
            }

        fun configurePremiumUserIconIfNeeded(isPremiumUser: Boolean, displayName: String?) {
            recentItemView.configurePremiumUserIconIfNeeded(isPremiumUser, displayName)
        }
    }

    // ---------- Adapter overrides ----------

    override fun getItemCount(): Int {
        // Reads the size under the lock, so the count stays in step with a list being swapped from
        // the filter thread.
        synchronized(itemsSyncObject) {
            return recentGroups.size
        }
    }

    override fun onBindViewHolder(holder: RecentViewHolder, position: Int) {
        updateItem(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentViewHolder {
        val itemView = RecentItemView(parent.context)
        return RecentViewHolder(itemView)
    }

    // ---------- Item binding & interactions ----------

    @SuppressLint("SetTextI18n")
    private fun configGroupCallItem(holder: RecentViewHolder, group: ZangiRecentGroup, position: Int) {
        // Fills a group-call row. The count is always shown for group rows, even when it is one,
        // while ordinary rows show it only above one. Any status other than the two checked here,
        // in practice MISSED_GROUP_CALL, gets the missed icon and color.
        if (group.status == RecentStatus.GROUP_INCOMING) {
            holder.recent_call_count.text =
                java.lang.String.format(Locale.getDefault(), " (%d)", group.count)
            holder.recent_call_count.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_incoming, 0, 0, 0)
            holder.recent_call_count.setTextColor(outgoingIncomingColor)
        } else if (group.status == RecentStatus.GROUP_OUTGOING) {
            holder.recent_call_count.text =
                java.lang.String.format(Locale.getDefault(), " (%d)", group.count)
            holder.recent_call_count.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_outgoing, 0, 0, 0)
            holder.recent_call_count.setTextColor(outgoingIncomingColor)
        } else {
            holder.recent_call_count.text =
                java.lang.String.format(Locale.getDefault(), " (%d)", group.count)
            holder.recent_call_count.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_missing, 0, 0, 0)
            holder.recent_call_count.setTextColor(missedTextColor)
        }

        // Matching the active session's id to the row's callId picks the button. If the user has
        // already joined the running call, the call button shows; otherwise the join layout shows
        // when the group is a joinable conference.
        val session = AVSession.getActiveSession()
        if (session != null && session.getId() == group.callId) {
            val isJoin = session.isJoin()
            if (isJoin) {
                holder.recent_call_button.visibility = View.VISIBLE
                holder.joinLayout.visibility = View.GONE
            } else if (group.isJoinConferenceCall) {
                holder.recent_call_button.visibility = View.GONE
                holder.joinLayout.visibility = View.VISIBLE
            } else {
                holder.recent_call_button.visibility = View.VISIBLE
                holder.joinLayout.visibility = View.GONE
            }
        } else if (group.isJoinConferenceCall) {
            holder.recent_call_button.visibility = View.GONE
            holder.joinLayout.visibility = View.VISIBLE
        } else {
            holder.recent_call_button.visibility = View.VISIBLE
            holder.joinLayout.visibility = View.GONE
        }

        // With no group data the row falls back to the literal text "Group" and the default avatar
        // drawable.
        val groupData = group.group
        if (groupData != null) {
            holder.recent_display_number.text = groupData.getFiledName()
            holder.callerAvatar.loadAvatar(groupData.getFiledUid(), true)
        } else {
            holder.recent_display_number.text = "Group"
            holder.callerAvatar.setBackgroundResource(DrawableResources.default_contact_avatar)
        }

        // The group icon goes on the end side of the name: on the right in RTL layouts and on the
        // left otherwise.
        if (OrientationManager.isRtl()) {
            holder.recent_display_number.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableResources.ic_group_icon, 0)
        } else {
            holder.recent_display_number.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_group_icon, 0, 0, 0)
        }
        holder.recent_display_number.setCompoundDrawablePadding(getDp(2))

        holder.itemView.setOnLongClickListener {
            delegate?.onItemLongClickFunctional(holder.adapterPosition)
            true
        }

        // This handler uses the position captured at bind time. The other handlers here read
        // adapterPosition when the click happens.
        holder.itemView.setOnClickListener {
            delegate?.infoButtonFunctionalInGroupCall(group, position)
        }

        holder.recent_call_button.setOnClickListener {
            delegate?.onItemClickFunctionalInGroupCall(holder.adapterPosition)
        }

        holder.joinLayout.setOnClickListener {
            delegate?.joinFunctional(group)
        }
    }

    /**
     * Handles taps on ordinary rows and their call button. Taps in selected mode are forwarded
     * first, so the 500 ms debounce does not apply to selection. Example: taps at 1000 ms and 1300
     * ms elapsed; the second is dropped because 300 is under 500.
     */
    private fun itemClick(view: View, position: Int) {
        if (isInSelectedMode) {
            delegate?.onItemLongClickFunctional(position)
            return
        }

        // Ignore clicks that come within 500 ms of the previous one
        val eTime = SystemClock.elapsedRealtime()
        if (eTime - mLastClickTime < 500) return
        // Guards against a position the list no longer has after a filter swap. The time is stored
        // only once this check passes.
        if (position >= recentGroups.size) return

        mLastClickTime = SystemClock.elapsedRealtime()

        val group = recentGroups[position]

        if (view.id == IdRes.recent_call_button) {
            // When the permission is already held, the call starts here directly. Otherwise the
            // callback chooses between a plain call and the new-dialog variant from the grant
            // result.
            val hasPermission = ZangiPermissionUtils.hasPermission(
                context, 1001, true
            ) { _, granted ->
                if (granted) {
                    delegate?.calItemFunctional(group)
                } else {
                    delegate?.calItemFunctionalWithNewDialog(group)
                }
            }
            if (hasPermission) {
                delegate?.calItemFunctional(group)
            }
        } else {
            delegate?.onItemInfoClickFunctional(position)
        }
    }

    /**
     * Binds one row while holding the lock, because it indexes recentGroups by position.
     */
    @SuppressLint("SetTextI18n")
    private fun updateItem(holder: RecentViewHolder, position: Int) {
        synchronized(itemsSyncObject) {
            itemPosition = holder.adapterPosition
            val group = recentGroups[position]

            setUITextDirection(holder.recent_display_number)

            holder.recent_date_and_time.text = group.dateString
            // Holders are recycled, so the call button, the join layout and the name drawables are
            // reset to plain-row defaults before each bind. Otherwise a row reused from a group
            // call could keep its join button or group icon.
            holder.recent_call_button.visibility = View.VISIBLE
            holder.joinLayout.visibility = View.GONE
            holder.recent_display_number.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

            // Sets the icon and color of the count label by status. Group statuses leave early
            // through configGroupCallItem, and unknown statuses keep whatever color the recycled
            // holder had.
            when (group.status) {
                RecentStatus.MISSED -> {
                    holder.recent_call_count.setTextColor(missedTextColor)
                    holder.recent_call_count.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_missing, 0, 0, 0)
                }
                RecentStatus.OUTGOING -> {
                    holder.recent_call_count.setTextColor(outgoingIncomingColor)
                    holder.recent_call_count.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_outgoing, 0, 0, 0)
                }
                RecentStatus.INCOMING -> {
                    val incoming = context.resources.getString(ResourceStrings.status_incoming)
                    holder.recent_call_count.setTextColor(outgoingIncomingColor)
                    holder.recent_call_count.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_incoming, 0, 0, 0)
                }
                RecentStatus.CALL_OUT -> {
                    holder.recent_call_count.setTextColor(zangiOutTextColor)
                    holder.recent_call_count.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_out_call_info, 0, 0, 0)
                }
                RecentStatus.GROUP_INCOMING,
                RecentStatus.GROUP_OUTGOING,
                RecentStatus.MISSED_GROUP_CALL -> {
                    // Group rows set their selection state and return here. They skip the contact
                    // lookup and the listeners set below, and configGroupCallItem sets their listeners.
                    holder.isItemSelected = group.isSelected
                    configGroupCallItem(holder, group, position)
                    return
                }
                else -> {
                }
            }

            // Example: a count of 3 shows " (3)", and a count of 1 or less shows an empty label.
            if (group.count > 1) {
                holder.recent_call_count.text =
                    java.lang.String.format(Locale.getDefault(), " (%d)", group.count)
            } else {
                holder.recent_call_count.text = ""
            }

            var contact: Contact? = null
            // The lookup goes by email only when the row has a non-empty email and the email
            // display flag is on. Otherwise it goes by the number with every '+' removed.
            if (group.displayEmail != null && group.displayEmail != "" && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                contact = ContactList.getContactByFullNumberOrEmail(null, group.displayEmail)
            } else {
                contact = ContactList.getContactByFullNumberOrEmail(
                    group.displayNumber.replace("+", ""), null
                )
            }

            var formatedPhoneNumber: String? = null
            var displayName: String? = null
            var uid: String? = null

            if (contact != null) {
                displayName = contact.displayName
                // The avatar and premium lookup key is the contact's ppUriSuffix when present,
                // else the number without '+'.
                uid = if (contact.ppUriSuffix != null && !contact.ppUriSuffix.isNullOrEmpty()) {
                    contact.ppUriSuffix
                } else {
                    group.displayNumber.replace("+", "")
                }
            } else {
                formatedPhoneNumber = group.displayNumber.replace("+", "")
                uid = formatedPhoneNumber

                // The profile map works as a cache: on a miss the profile is fetched by uid and
                // stored under the raw displayNumber, including a null result.
                var profile = ZangiProfileServiceImpl.getInstance().getProfileFromMap(group.displayNumber)
                if (profile == null) {
                    profile = ZangiProfileServiceImpl.getInstance().getUserProfile(uid)
                    ZangiProfileServiceImpl.getInstance().putProfileInMap(group.displayNumber, profile)
                }
                displayName = ZangiProfileServiceImpl.setNameByProfile(profile, group.displayNumber)

                // The email replaces the name only when the derived name is all digits after
                // removing '+', the profile has no display name, and the email flag is on.
                // Example: name "+123456" with email set gives the email.
                if (group.displayEmail != null &&
                    group.displayEmail != "" &&
                    ZangiFileUtils.isNumeric(displayName!!.replace("+", "")) &&
                    TextUtils.isEmpty(profile?.displayName) &&
                    Constants.IS_DISPLAY_EMAIL_TURN_ON
                ) {
                    displayName = group.displayEmail
                }
            }

            if (contact != null) {
                holder.callerAvatar.loadAvatar(contact.identifire)
            } else if (!uid.isNullOrEmpty()) {
                holder.callerAvatar.loadAvatar(uid, false)
            }

            // The name goes through locale number formatting, so numeric names follow the current
            // locale's formatting.
            var name: String? = ProjectUtils.localeFormatNumber(displayName)
            holder.recent_display_number.text = name

            // The premium badge is configured only when a stored contact-number record exists for
            // uid.
            val contactNumber = ContactNumberDao.getContactNumber(uid)
            if (contactNumber != null) {
                holder.configurePremiumUserIconIfNeeded(contactNumber.isPremium, name)
            }

            // Long clicks and ordinary clicks read the holder's position at click time.
            holder.itemView.setOnLongClickListener {
                delegate?.onItemLongClickFunctional(holder.adapterPosition)
                true
            }

            // Reading adapterPosition at click time keeps taps correct after inserts or removals.
            // NO_POSITION means the row is being removed, so the tap is ignored.
            holder.itemView.setOnClickListener { v ->
                val pos = holder.adapterPosition
                if (pos != RecyclerView.NO_POSITION) itemClick(v, pos)
            }

            holder.recent_call_button.setOnClickListener { v ->
                val pos = holder.adapterPosition
                if (pos != RecyclerView.NO_POSITION) itemClick(v, pos)
            }

            holder.isItemSelected = group.isSelected
        }
    }

    // ---------- Public helper methods ----------

    fun getItem(position: Int): ZangiRecentGroup? {
        // Returns null for any position outside 0 until size instead of throwing.
        synchronized(itemsSyncObject) {
            return if (position < recentGroups.size && position >= 0)
                recentGroups[position]
            else null
        }
    }

    /**
     * A null list becomes an empty one. No notify happens here; publishResults redraws after
     * calling it.
     */
    fun setSearchedList(newList: ArrayList<ZangiRecentGroup>?) {
        synchronized(itemsSyncObject) {
            if (newList != null) {
                this.recentGroups = newList
            } else {
                this.recentGroups = ArrayList()
            }
        }
    }

    /**
     * Holds the adapter's monitor as well as itemsSyncObject. recentGroups gets a copy, while
     * originalRecents keeps the caller's list itself.
     */
    @Synchronized
    fun update(roomRecentList: List<ZangiRecentGroup>) {
        synchronized(itemsSyncObject) {
            recentGroups = ArrayList(roomRecentList)
            originalRecents = roomRecentList
        }
        // Runs the last search again on the new data, so an active search stays applied. The shown
        // list is replaced again when publishResults runs.
        filter.filter(searchKey)
        delegate?.backgroundTask(roomRecentList, true)
    }

    fun notifyItem(recent: ZangiRecentGroup) {
        synchronized(itemsSyncObject) {
            // indexOf finds the row by equals, and only the first match is refreshed.
            val position = recentGroups.indexOf(recent)
            notifyItemChanged(position)
        }
    }

    /**
     * Finds the row by callId under the lock, keeping the last match because the loop does not
     * stop early, then refreshes it outside the loop.
     */
    fun updateConfereneceItem(callId: String) {
        var recent: ZangiRecentGroup? = null
        synchronized(itemsSyncObject) {
            for (r in recentGroups) {
                if (r.callId == callId) {
                    recent = r
                }
            }
        }
        if (recent != null) {
            notifyItem(recent!!)
        }
    }

    /**
     * Removes only from the shown list and animates the removal. Positions at or past the end are
     * ignored.
     */
    fun removeItem(position: Int) {
        synchronized(itemsSyncObject) {
            if (position < recentGroups.size) {
                recentGroups.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    /**
     * Returns every shown index whose number matches, since one number can appear in several rows,
     * or an empty list. Non-group numbers are first converted to E.164 without '+' using the
     * current zip code; group rows are compared raw.
     */
    fun getItemPosition(number: String): List<Int> {
        synchronized(itemsSyncObject) {
            val positions = ArrayList<Int>()
            for (i in recentGroups.indices) {
                val z = recentGroups[i]
                val zNumber: String? = if (z.group == null) {
                    ZangiEngineUtils.getE164WithoutPlus(z.displayNumber, ZangiEngineUtils.getZipCode(), true)
                } else {
                    z.displayNumber
                }
                if (!TextUtils.isEmpty(zNumber) && zNumber == number) {
                    positions.add(i)
                }
            }
            return positions
        }
    }

    // ---------- Filter ----------

    override fun getFilter(): Filter {
        // Each call builds a new SearchFilter, so every filter call from update uses a fresh
        // Filter instance.
        return SearchFilter()
    }

    inner class SearchFilter : Filter() {
        /**
         * Runs on the Filter worker thread. An empty query returns a copy of the full list, and
         * any other query keeps each row that passes one of several checks.
         */
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val searchTextLowerCase = (constraint ?: "").toString().lowercase(Locale.getDefault())
            val filteredList = ArrayList<ZangiRecentGroup>()

            if (constraint.isNullOrEmpty()) {
                searchKey = searchTextLowerCase
                val results = FilterResults()
                synchronized(itemsSyncObject) {
                    results.values = ArrayList(originalRecents)
                    results.count = originalRecents.size
                }
                return results
            } else {
                // Decides whether the query looks like a phone number: only digits, '-' and ' '.
                // Example: "077-12 34" passes and becomes "0771234"; "+123" fails because '+' is
                // not a digit, so it stays as typed.
                var isOnlyPhone = true
                for (i in 0 until searchTextLowerCase.length) {
                    if (!Character.isDigit(searchTextLowerCase[i]) && searchTextLowerCase[i] != '-' && searchTextLowerCase[i] != ' ') {
                        isOnlyPhone = false
                        break
                    }
                    isOnlyPhone = true
                }

                var filterText = searchTextLowerCase
                if (isOnlyPhone) {
                    if (searchTextLowerCase.contains("-") || searchTextLowerCase.contains(" ")) {
                        filterText = searchTextLowerCase.replace("[- ]".toRegex(), "")
                    }
                }

                // The whole scan holds the lock, so update cannot replace originalRecents halfway
                // through.
                synchronized(itemsSyncObject) {
                    for (r in originalRecents) {
                        if (r.displayNumber != null || r.displayEmail != null) {
                            // The first match that fits adds the row and goes on to the next one,
                            // so a row is added at most once. The number check applies only to
                            // rows without an email.
                            if (searchKey != null &&
                                r.displayNumber.lowercase(Locale.getDefault())
                                    .contains(filterText.lowercase(Locale.getDefault())) &&
                                (r.displayEmail == null || r.displayEmail == "")
                            ) {
                                filteredList.add(r)
                                continue
                            }
                            // A leading '0' or '+' is dropped and the rest is tried again.
                            // Example: "0771234" also matches numbers containing "771234", and
                            // "+123" matches numbers containing "123".
                            if (
                                (filterText.startsWith("0") || filterText.startsWith("+")) &&
                                (r.displayEmail == null || r.displayEmail == "")
                            ) {
                                val s = filterText.substring(1)
                                if (searchKey != null &&
                                    r.displayNumber.lowercase(Locale.getDefault())
                                        .contains(s.lowercase(Locale.getDefault()))
                                ) {
                                    filteredList.add(r)
                                    continue
                                }
                            }
                            if (
                                searchKey != null &&
                                r.displayEmail != null &&
                                r.displayEmail.lowercase(Locale.getDefault())
                                    .contains(filterText.lowercase(Locale.getDefault()))
                            ) {
                                filteredList.add(r)
                                continue
                            }
                            // Contact names are compared with filterText directly, which
                            // performFiltering has already lowercased.
                            val contact = ContactList.getContactByFullNumberOrEmail(
                                r.displayNumber.replace("+", ""),
                                r.displayEmail
                            )
                            if (contact != null && contact.name != null &&
                                contact.name!!.lowercase(Locale.getDefault()).contains(filterText)
                            ) {
                                filteredList.add(r)
                                continue
                            }
                            // Only profiles already in the cache are checked, so a profile that
                            // has never been bound or fetched cannot match here.
                            val profile = ZangiProfileServiceImpl.getInstance()
                                .getProfileFromMap(r.displayNumber)
                            if (profile != null) {
                                val displayName = profile.displayName
                                val firstName = profile.firstName
                                val lastName = profile.lastName
                                if (searchKey != null) {
                                    val displayNameIs = displayName?.lowercase(Locale.getDefault())
                                        ?.contains(filterText.lowercase(Locale.getDefault())) ?: false
                                    val firstNameIs = firstName?.lowercase(Locale.getDefault())
                                        ?.contains(filterText.lowercase(Locale.getDefault())) ?: false
                                    val lastNameIs = lastName?.lowercase(Locale.getDefault())
                                        ?.contains(filterText.lowercase(Locale.getDefault())) ?: false
                                    if (displayNameIs || firstNameIs || lastNameIs) {
                                        filteredList.add(r)
                                    }
                                }
                            }
                        }
                    }
                }
                // The cleaned query is stored, with spaces and dashes removed for phone-like
                // input, so the next update filters by the same text.
                searchKey = filterText
                val results = FilterResults()
                results.values = filteredList
                results.count = filteredList.size
                return results
            }
        }

        override fun publishResults(constraint: CharSequence?, filterResults: FilterResults) {
            // Runs on the UI thread. The cast yields null for an unexpected type, which
            // setSearchedList turns into an empty list before the full redraw.
            setSearchedList(filterResults.values as? ArrayList<ZangiRecentGroup>?)
            notifyDataSetChanged()
        }
    }
}
