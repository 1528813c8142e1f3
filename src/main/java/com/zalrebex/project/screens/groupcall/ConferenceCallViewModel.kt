package com.zalrebex.project.screens.groupcall

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.contact.ContactWrapper
import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.services.impl.MediaRoutingService
import com.zalrebex.project.core.services.impl.MediaRoutingService.AudioRoute
import com.zalrebex.project.core.signal.CallMedia
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.contactutils.ContactList

/** A group call: its members (the user last), who hosts it, who has answered, and the audio route. */
class ConferenceCallViewModel : ViewModel() {
    val members = MutableLiveData<List<GroupMember>>(emptyList())
    val host = MutableLiveData<String?>(AppUserManager.getUserNumber())

    /** The numbers that have answered; the user is in the call from the start. */
    val joined = mutableSetOf<String>()

    /** The last number that answered. */
    val answered = MutableLiveData<String>()
    val route = MutableLiveData(MediaRoutingService.route)
    val infoMessage = MutableLiveData<String>()

    /** The position in the contact list of the last contact added. */
    val changedContact = MutableLiveData<Int>()

    private val onSpeakerRouteChanged = OnSpeakerRouteChanged(this)
    private val onHeadsetRouteChanged = OnHeadsetRouteChanged(this)
    private val onBluetoothRouteChanged = OnBluetoothRouteChanged(this)
    private val routeListener: (AudioRoute) -> Unit = {
        when (it) {
            AudioRoute.SPEAKER -> onSpeakerRouteChanged()
            AudioRoute.HEADSET -> onHeadsetRouteChanged()
            AudioRoute.BLUETOOTH -> onBluetoothRouteChanged()
            AudioRoute.EARPIECE -> onRouteChanged()
        }
    }

    init {
        MediaRoutingService.routeListeners.add(routeListener)
        val own = AppUserManager.getUserNumber()
        if (own != null) {
            joined.add(own)
            add(own, ContactNumber().apply { fullNumber = own })
        }
    }

    /** Calls these numbers into the group call. */
    fun start(numbers: List<String>) {
        numbers.forEach { add(it, ContactList.getContactNumber(it, null)) }
    }

    fun checkNumberIsInCall(number: String): Boolean = members.value!!.any { it.memberJid == number }

    fun contactClickFunctional(item: ContactWrapper, position: Int, number: String) {
        add(number, item.contactObj?.getContactNumbers()?.firstOrNull { it.fullNumber == number || it.number == number })
        changedContact.value = position
    }

    fun showInfoMessageInContactScreenItemClick(number: String) {
        infoMessage.value = MainApplication.mainContext.getString(R.string.conference_already_in_call, number)
    }

    fun onRouteChanged() {
        route.value = MediaRoutingService.route
    }

    /** Only a member who has answered may host the call. */
    fun canBeHost(member: GroupMember): Boolean = member.memberJid in joined

    fun changeHost(member: GroupMember) {
        host.value = member.memberJid
    }

    private fun add(number: String, contactNumber: ContactNumber?) {
        val member = GroupMember(number, MemberRole.MEMBER)
        member.contactNumber = contactNumber ?: ContactNumber().apply { fullNumber = number }
        members.value = (members.value!! + member).sortedWith(AddConfStartMembersComparator())
        if (number !in joined) {
            CallMedia.invite(number) {
                joined.add(number)
                answered.value = number
            }
        }
    }

    override fun onCleared() {
        MediaRoutingService.routeListeners.remove(routeListener)
    }
}
