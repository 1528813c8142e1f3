/*
 * Runs a group call screen, built in code as one column: the host's name, a row of member tiles,
 * the audio route, a change-host button, hang-up and the phone's contacts. ConferenceCallViewModel
 * holds the call's state, and the screen redraws from its members, answered, host, route and
 * infoMessage LiveData. Member tiles are cached by number in tiles, so a member keeps the same
 * tile, and its ringing, across member updates until the view is destroyed. Changing the host
 * takes two taps: the change-host button turns on changingHost, then a tap on a member's tile asks
 * for confirmation.
 */
package com.zalrebex.project.screens.groupcall

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.zalrebex.project.R
import com.zalrebex.project.core.Conference.ConferenceMemberPreview
import com.zalrebex.project.core.model.contact.ContactWrapper
import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.signal.CallState
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.screens.BaseScreen
import kotlin.jvm.internal.Ref

/** The group call screen: the members' tiles, the host, the audio route, the phone's contacts to add a member from, and hang-up. */
class ScreenConferenceCall : BaseScreen() {
    /**
     * Set at the start of onCreateView, before any observer or click can use it.
     */
    lateinit var model: ConferenceCallViewModel
    /**
     * Tiles keyed by member number in creation order; tileOf fills it and onDestroyView empties
     * it.
     */
    val tiles = LinkedHashMap<String, ConferenceMemberPreview>()
    /**
     * True from the change-host button until a host change is confirmed; while it is false, taps
     * on tiles do nothing.
     */
    private var changingHost = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        model = ViewModelProvider(this).get(ConferenceCallViewModel::class.java)
        // The ViewModel outlives configuration changes, so it is started only on a first creation
        // and a recreated screen does not start the call again; a missing NUMBERS argument starts
        // it with an empty list.
        if (savedInstanceState == null) model.start(arguments?.getStringArray(NUMBERS)?.toList().orEmpty())
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val hostView = TextView(context).apply { id = R.id.conference_host }
        val tilesRow = LinearLayout(context).apply { id = R.id.conference_members }
        val route = TextView(context).apply { id = R.id.conference_route }
        val changeHost = Button(context).apply { id = R.id.conference_change_host; setText(R.string.conference_change_host) }
        val contacts = ListView(context).apply { id = R.id.conference_contacts }
        val end = Button(context).apply { id = R.id.call_end; setText(R.string.call_end) }
        // Children stack in this order, so the contact list sits below the end button.
        listOf(hostView, tilesRow, route, changeHost, end, contacts).forEach { root.addView(it) }

        // The same wrappers list backs the adapter's names and the click handler, so a tapped
        // position maps to the same contact.
        val wrappers = ContactList.getContacts().map { ContactWrapper(it) }
        contacts.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, wrappers.map { it.contactObj?.getName() })
        contacts.setOnItemClickListener { _, _, position, _ -> ContactScreenItemClick(wrappers[position], model, position)(requireActivity()) }
        changeHost.setOnClickListener { changingHost = true }
        // Only a conference session is used; with none, the end button does nothing and the call's
        // state never closes the screen.
        val session = AVSession.currentAvSession?.takeIf { it.isConference }
        end.setOnClickListener { session?.hangUpCall() }
        session?.state?.observe(viewLifecycleOwner) { if (it == CallState.ENDED) activity?.finish() }

        model.members.observe(viewLifecycleOwner) { members ->
            tilesRow.removeAllViews()
            // tileOf can return a cached tile, so it is detached from any parent first, because
            // adding a view that still has a parent throws.
            members.forEach { member -> tilesRow.addView(tileOf(member).also { (it.parent as? ViewGroup)?.removeView(it) }) }
        }
        // A number that has no tile yet is ignored.
        model.answered.observe(viewLifecycleOwner) { number -> tiles[number]?.let { RemoveNotValidAnimationsAction(it)() } }
        // nameOf turns the user's own number into the conference_you text.
        model.host.observe(viewLifecycleOwner) { hostView.text = getString(R.string.conference_host, nameOf(it)) }
        model.route.observe(viewLifecycleOwner) { route.text = it.name }
        model.infoMessage.observe(viewLifecycleOwner) { showCustomToast(activity, it) }
        return root
    }

    /**
     * Creates a member's tile once and caches it by number, and throws if memberJid is null.
     * Ringing starts only if the number was not yet in model.joined when the tile was made, and a
     * tap on the tile goes to onMemberClick with this member.
     */
    private fun tileOf(member: GroupMember): ConferenceMemberPreview {
        val number = member.memberJid!!
        return tiles.getOrPut(number) {
            ConferenceMemberPreview(requireContext(), nameOf(number)).also { tile ->
                if (number !in model.joined) tile.startRinging()
                tile.setOnClickListener { onMemberClick(member) }
            }
        }
    }

    /**
     * The user's own number gives the conference_you string. Any other number gives the contact
     * name of the first current member with that number, then the number itself, then an empty
     * string for null. For example, a number not among the members returns that number.
     */
    private fun nameOf(number: String?): String = when (number) {
        AppUserManager.getUserNumber() -> getString(R.string.conference_you)
        else -> model.members.value?.firstOrNull { it.memberJid == number }?.contactNumber?.firstContact?.getName() ?: number.orEmpty()
    }

    /**
     * Acts only in change-host mode and never on the current host. A member who cannot be host
     * gets an info message, which the infoMessage observer shows as a toast, and the mode stays
     * on. Otherwise a confirmation dialog opens, and only its confirm action leaves the mode and
     * asks the model to change the host.
     */
    private fun onMemberClick(member: GroupMember) {
        if (!changingHost || member.memberJid == model.host.value) return
        if (!model.canBeHost(member)) {
            model.infoMessage.value = getString(R.string.conference_cannot_be_host, nameOf(member.memberJid))
            return
        }
        val message = Ref.ObjectRef<String>()
        message.element = getString(R.string.conference_host_change_message, nameOf(member.memberJid))
        MembersViewItemClickWhenChangeHost(message, DialogInterface.OnClickListener { _, _ ->
            changingHost = false
            model.changeHost(member)
        })(requireActivity())
    }

    /**
     * Each tile's animations are removed and the cache is emptied, so the next view builds fresh
     * tiles on its own context.
     */
    override fun onDestroyView() {
        tiles.values.forEach { RemoveAllAnimationsAction(it)() }
        tiles.clear()
        super.onDestroyView()
    }

    companion object {
        /** The numbers the group call calls at its start. */
        const val NUMBERS = "com.vrmessaging.vrapp.CONFERENCE_NUMBERS"
    }
}
