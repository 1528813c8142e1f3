package com.zalrebex.project.screens.contacts

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.AvatarImageView
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.managers.InviteController
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.AlertDialogUtils

/**
 * The contacts tab: the favourites, then the phone's contacts (all, or those the server has a profile for, the app's
 * users). A tap opens the chat with the contact, its info button the contact's screen, its star asks to remove it
 * from the favourites.
 */
open class ScreenTabContacts : BaseScreen() {

    /** Which contacts the list shows. */
    enum class ContactFilterType {
        ALL,
        APP_USERS
    }

    /** One row of the list: a section [title], or a [contact] (in the favourites section when [favorite]). */
    class ContactRow(val title: String?, val contact: Contact?, val favorite: Boolean)

    var mAdapter: ContactsAdapter? = null
    var recyclerView: RecyclerView? = null
    var selectedContactFilterType = ContactFilterType.ALL
    var inviteLayout: TextView? = null
    private var permissionView: TextView? = null
    private var permissionAsked = false
    private var profilesAsked = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireActivity()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        val filter = RadioGroup(context)
        filter.orientation = RadioGroup.HORIZONTAL
        filter.setPadding(getDp(16), getDp(8), getDp(16), 0)
        for ((id, text) in listOf(R.id.contacts_filter_all to R.string.contacts_filter_all, R.id.contacts_filter_app_users to R.string.contacts_filter_app_users)) {
            filter.addView(RadioButton(context).apply { this.id = id; setText(text) })
        }
        filter.check(if (selectedContactFilterType == ContactFilterType.ALL) R.id.contacts_filter_all else R.id.contacts_filter_app_users)
        filter.setOnCheckedChangeListener { _, checkedId ->
            selectedContactFilterType = if (checkedId == R.id.contacts_filter_app_users) ContactFilterType.APP_USERS else ContactFilterType.ALL
            reload()
        }
        root.addView(filter)
        permissionView = TextView(context).apply {
            setText(R.string.contacts_no_permission)
            setPadding(getDp(16), getDp(16), getDp(16), getDp(16))
            visibility = View.GONE
            setOnClickListener {
                permissionAsked = false
                askContactPermission()
            }
        }
        root.addView(permissionView)
        inviteLayout = TextView(context).apply {
            id = R.id.contacts_invite_layout
            setText(R.string.contacts_invite_friends)
            setTextColor(context.getColor(R.color.app_main_blue_color))
            setPadding(getDp(16), getDp(12), getDp(16), getDp(12))
            visibility = View.GONE
            setOnClickListener { InviteController.showInviteShareMessage(null, null, true, this@ScreenTabContacts, null) }
        }
        root.addView(inviteLayout)
        val list = RecyclerView(context)
        list.id = R.id.contacts_recycler_view
        list.layoutManager = LinearLayoutManager(context)
        val adapter = ContactsAdapter(this)
        list.adapter = adapter
        mAdapter = adapter
        recyclerView = list
        root.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A profile or picture the server sent: its avatars are drawn again, and the app's users may have changed.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.PROFILE_PICTURE_INTENT) { data ->
            AvatarManager.removeProfileImageCache((data as? Intent)?.getStringExtra("com.vrmessaging.vrapp.PROFILE_PICTURE_USER_NUMBER"))
            if (mAdapter != null) reload()
        }
    }

    override fun onResume() {
        super.onResume()
        askContactPermission()
        reload()
    }

    override fun onDestroyView() {
        NotificationCenter.removeObserver(this)
        mAdapter = null
        recyclerView = null
        inviteLayout = null
        permissionView = null
        super.onDestroyView()
    }

    /** Reads the list again off the main thread, under the chosen filter. */
    fun reload() {
        UpdateItemListAsync().executeOnExecutor(MainApplication.contactExecutor, mAdapter, ArrayList<String>(), selectedContactFilterType)
    }

    /** Shows the invite row while none of the listed contacts uses the app. */
    fun inviteLayoutVisibilty() {
        val rows = mAdapter?.rows.orEmpty()
        inviteLayout?.visibility = if (rows.none { it.contact != null && isAppUser(it.contact) }) View.VISIBLE else View.GONE
    }

    /**
     * Asks once per screen for the permission to read the phone's contacts (again after a tap on the note), shows
     * the note while it is missing, and asks the server for the profiles of the contacts' numbers once it is there.
     */
    fun askContactPermission() {
        val activity = activity ?: return
        val granted = ZangiPermissionUtils.hasPermission(activity, CONTACTS_PERMISSION, !permissionAsked) { _, ok ->
            if (ok) {
                permissionView?.visibility = View.GONE
                reload()
            }
        }
        permissionAsked = true
        permissionView?.visibility = if (granted) View.GONE else View.VISIBLE
        if (granted && !profilesAsked) {
            profilesAsked = true
            MainApplication.contactExecutor.execute {
                ContactsManagerHelper.checkContactProfile(ContactList.getContacts().flatMap { ContactsManagerHelper.getFullNumbersFromContactNumbers(it.getContactNumbers()) })
            }
        }
    }

    /** Opens the chat with this number (or e-mail address) of a contact. */
    fun openConversationWithContactNumber(zn: ContactNumber) {
        startConversation(zn.fullNumber ?: zn.email ?: return)
    }

    /** Opens the contact's info screen, with [contact] as ContactsManagerHelper's current contact, which it shows. */
    fun openContactInfo(contact: Contact) {
        val activity = activity ?: return
        ContactsManagerHelper.resetContactManager()
        ContactsManagerHelper.zangiCurrentContact = contact
        ContactsManagerHelper.zangiCurrentContactId = contact.getIdentifire()
        startActivity(Intent(activity, BaseFragmentActivity::class.java).putExtra(BaseFragmentActivity.FRAGMENT_CLASS, CONTACT_INFO_SCREEN))
    }

    /** Asks first, then removes [contact] from the favourites (ItemFavoriteClickListener). */
    fun askRemoveFavorite(contact: Contact) {
        AlertDialogUtils.showAlertWithMessage(activity, R.string.contacts_remove_favorite, R.string.contacts_remove_favorite_question,
            R.string.contacts_remove, R.string.cancel, ItemFavoriteClickListener(contact, this), null, true)
    }

    /** The rows of the list: the contacts' favourites and then all of them, under the filter. */
    class ContactsAdapter(private val screen: ScreenTabContacts) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var rows: List<ContactRow> = emptyList()
            private set

        /** Shows [newRows]; the rows of [changed] (contact ids) are among them. */
        fun update(newRows: List<ContactRow>, changed: List<String>) {
            val sameRows = newRows.size == rows.size && changed.isNotEmpty()
            rows = newRows
            if (sameRows) {
                rows.forEachIndexed { i, row -> if (row.contact?.getIdentifire() in changed) notifyItemChanged(i) }
            } else {
                notifyDataSetChanged()
            }
            screen.inviteLayoutVisibilty()
        }

        override fun getItemViewType(position: Int) = if (rows[position].contact == null) TYPE_TITLE else TYPE_CONTACT

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == TYPE_TITLE) {
                object : RecyclerView.ViewHolder(TextView(parent.context).apply {
                    setPadding(getDp(16), getDp(12), getDp(16), getDp(4))
                    setTextColor(parent.context.getColor(R.color.app_main_blue_color))
                }) {}
            } else {
                ContactViewHolder(LinearLayout(parent.context))
            }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            val contact = row.contact
            if (contact == null) {
                (holder.itemView as TextView).text = row.title
                return
            }
            holder as ContactViewHolder
            holder.avatar.loadAvatar(contact)
            holder.name.text = contact.getContactName()
            holder.favorite.visibility = if (row.favorite) View.VISIBLE else View.GONE
            holder.favorite.setOnClickListener { screen.askRemoveFavorite(contact) }
            holder.info.setOnClickListener { screen.openContactInfo(contact) }
            holder.itemView.setOnClickListener {
                val number = contact.getContactNumbers().firstOrNull { isAppUser(it) }
                    ?: contact.getContactNumbers().firstOrNull { !it.fullNumber.isNullOrEmpty() } ?: contact.getContactNumbers().firstOrNull()
                number?.let { screen.openConversationWithContactNumber(it) }
            }
        }

        override fun getItemCount() = rows.size
    }

    /** A contact's row: avatar, name, the favourite star (in the favourites) and the info button. */
    class ContactViewHolder(root: LinearLayout) : RecyclerView.ViewHolder(root) {
        val avatar = AvatarImageView(root.context)
        val name = TextView(root.context)
        val favorite = TextView(root.context)
        val info = TextView(root.context)

        init {
            root.orientation = LinearLayout.HORIZONTAL
            root.gravity = Gravity.CENTER_VERTICAL
            root.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            root.setPadding(getDp(16), getDp(8), getDp(8), getDp(8))
            val size = AvatarManager.getAvatarSize(com.zalrebex.project.core.managers.AvatarSizeType.SMALL)
            root.addView(avatar, LinearLayout.LayoutParams(size, size))
            name.textSize = 16f
            name.setPadding(getDp(12), 0, getDp(8), 0)
            root.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            favorite.text = "\u2605"
            favorite.textSize = 20f
            favorite.contentDescription = root.context.getString(R.string.contacts_remove_favorite)
            favorite.setPadding(getDp(8), getDp(8), getDp(8), getDp(8))
            root.addView(favorite)
            info.text = "\u24D8"
            info.textSize = 20f
            info.contentDescription = root.context.getString(R.string.contacts_info)
            info.setPadding(getDp(8), getDp(8), getDp(8), getDp(8))
            root.addView(info)
        }
    }

    /**
     * Reads the rows off the main thread (params: the adapter, the ids of the contacts that changed, the filter) and
     * shows them in the adapter.
     */
    class UpdateItemListAsync : AsyncTask<Any?, Void, List<ContactRow>>() {
        private var adapter: ContactsAdapter? = null
        private var changed: List<String> = emptyList()

        @Deprecated("AsyncTask")
        override fun doInBackground(vararg params: Any?): List<ContactRow> {
            adapter = params[0] as? ContactsAdapter
            changed = (params[1] as? List<*>)?.filterIsInstance<String>().orEmpty()
            val filter = params[2] as? ContactFilterType ?: ContactFilterType.ALL
            val context = MainApplication.mainContext
            val contacts = ContactList.getContacts().filter { filter == ContactFilterType.ALL || it.getContactNumbers().any { n -> isAppUser(n) } }
            val favorites = contacts.filter { it.isFavorite() }
            val rows = ArrayList<ContactRow>()
            if (favorites.isNotEmpty()) {
                rows.add(ContactRow(context.getString(R.string.contacts_favorites), null, false))
                favorites.mapTo(rows) { ContactRow(null, it, true) }
            }
            if (contacts.isNotEmpty()) {
                rows.add(ContactRow(context.getString(R.string.contacts_all), null, false))
                contacts.mapTo(rows) { ContactRow(null, it, false) }
            }
            return rows
        }

        @Deprecated("AsyncTask")
        override fun onPostExecute(result: List<ContactRow>) {
            adapter?.update(result, changed)
        }
    }

    /** Whether one of [contact]'s numbers has a profile on the server, that is, uses the app. */
    fun isAppUser(contact: Contact) = contact.getContactNumbers().any { isAppUser(it) }

    companion object {
        private const val TYPE_TITLE = 0
        private const val TYPE_CONTACT = 1

        /** ZangiPermissionUtils' request code for reading the contacts. */
        private const val CONTACTS_PERMISSION = 1006

        /** The contact info screen, opened by its name. */
        const val CONTACT_INFO_SCREEN = "com.zalrebex.project.screens.contacts.ContactInfoFragmentView"

        /** Whether the server has a profile for this number, that is, its user uses the app. */
        fun isAppUser(number: ContactNumber): Boolean =
            !number.fullNumber.isNullOrEmpty() && ZangiProfileServiceImpl.getInstance().getUserProfile(number.fullNumber) != null
    }
}
