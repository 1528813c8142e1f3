package com.zalrebex.project.screens.contacts

import android.animation.ValueAnimator
import android.content.Intent
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.adapter.InfoNumberAdapter
import com.zalrebex.project.adapter.NumbersBottomSheetAdapter
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.model.ModelForContactInfoFragment
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.BlockContactServiceImpl
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.CheckNumbersResponse
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.enums.ActionType
import com.zalrebex.project.managers.ConversationNotificationManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.interfaces.ContactInfoFragmentInt
import com.zalrebex.project.screens.sms.ConversationView
import com.zalrebex.project.screens.sms.ScreenChooseBackground
import com.zalrebex.project.utils.AlertDialogUtils
import com.google.android.material.appbar.AppBarLayout
import resources.R

class ContactInfoFragmentView : BaseScreen(), ContactInfoFragmentInt, InfoNumberAdapter.InfoNumberAdapterDelegate, AlertScreen.ALertScreenDelegate, LastActivityModel, EnterIdNumberView.EnterInternalNumberViewDelegate {

    private var contactInfo: ModelForContactInfoFragment? = null

    internal var zangiContact: Contact? = null

    private var zangiRecentGroup: ZangiRecentGroup? = null

    internal var nestedScrollView: NestedScrollView? = null
    private var appBarLayout: AppBarLayout? = null

    private var notificationPreviewNumberList: ArrayList<String>? = null
    private var defaultTextId: Int? = null
    internal var blockContactLayout: LinearLayout? = null

    private fun callAction(type: ActionType, title: String) {
        var contactLocal = zangiContact
        // Without a stored contact, a temporary Contact is built from contactInfo so the same
        // number selection can run.
        if (contactLocal == null) {
            contactInfo ?: return
            contactLocal = Contact()
            contactLocal.addContactNumbers(contactInfo!!.numbers)
            contactLocal.setIdentifire(contactInfo!!.identifier)
        }
        val onlyZangiNumbersList = contactLocal.onlyZangiNumbersList
        // Only internal numbers are considered. With none, the method does nothing.
        if (!onlyZangiNumbersList.isNullOrEmpty()) {
            val countryCode = ZangiEngineUtils.getZipCode()
            if (onlyZangiNumbersList.size == 1) {
                // Short numbers are dialed as given. All other numbers go through
                // getNumberFromJidWithPlus twice.
                if (ZangiEngineUtils.isShortNumber(onlyZangiNumbersList[0].getNumber())) {
                    val number = onlyZangiNumbersList[0].getNumber()
                    checkAndCall(number ?: "", countryCode!!, onlyZangiNumbersList[0].getEmail())
                    return
                }
                if (Constants.IS_CONTACTS_SEND_TO_SERVER && onlyZangiNumbersList[0].isZangi() != 1 && !ContactsManager.isDummyNumber(onlyZangiNumbersList[0].getFullNumber())) {
                    var fullNumberres = ZangiEngineUtils.getNumberFromJidWithPlus(onlyZangiNumbersList[0].getFullNumber())
                    fullNumberres = ZangiEngineUtils.getNumberFromJidWithPlus(fullNumberres)
                    checkAndCall(fullNumberres, countryCode!!, onlyZangiNumbersList[0].getEmail())
                    return
                }
                var fullNumberres = ZangiEngineUtils.getNumberFromJidWithPlus(onlyZangiNumbersList[0].getFullNumber())
                fullNumberres = ZangiEngineUtils.getNumberFromJidWithPlus(fullNumberres)
                checkAndCall(fullNumberres, countryCode!!, onlyZangiNumbersList[0].getEmail())
                return
            }
            val onlyZangiNumbersList1 = contactLocal.getOnlyZangiNumbersList()
            if (onlyZangiNumbersList1 != null && !onlyZangiNumbersList1.isEmpty() && onlyZangiNumbersList1.size == 1) {
                var nrmb = onlyZangiNumbersList1.get(0).getNumber()
                if (nrmb == null) {
                    nrmb = onlyZangiNumbersList1.get(0).getFullNumber()
                    if (nrmb == null) return
                }
                checkAndCall(nrmb, countryCode!!, onlyZangiNumbersList1.get(0).getEmail())
                return
            }
            // Several internal numbers: the user picks one from a bottom sheet.
            val nmbrAdapter = NumbersBottomSheetAdapter(activity, contactLocal, NumbersBottomSheetAdapter.LOAD_TYPE.ALL, true, false)
            showBottomSheet(type, title, nmbrAdapter)
        }
    }

    private fun callActionWithNewDialog(type: ActionType, title: String) {
        var contactLocal = zangiContact
        if (contactLocal == null) {
            contactInfo ?: return
            contactLocal = Contact()
            contactLocal.addContactNumbers(contactInfo!!.numbers)
            contactLocal.setIdentifire(contactInfo!!.identifier)
        }
        // Unlike callAction, every number of the contact is considered here, not only internal
        // ones.
        val contactNumbers = contactLocal.contactNumbers
        if (!contactNumbers.isNullOrEmpty()) {
            val countryCode = ZangiEngineUtils.getZipCode()
            if (contactNumbers.size == 1) {
                if (ZangiEngineUtils.isShortNumber(contactNumbers[0].getNumber())) {
                    val number = contactNumbers[0].getNumber()
                    checkAndCallWithNewDialog(number, countryCode!!, contactNumbers[0].getEmail())
                    return
                } else {
                    var fullNumberres = ZangiEngineUtils.getNumberFromJidWithPlus(contactNumbers[0].getFullNumber())
                    checkAndCallWithNewDialog(fullNumberres, countryCode!!, contactNumbers[0].getEmail())
                }
            } else {
                // Several numbers, but exactly one internal one: that one is used directly,
                // falling back to the full number when the number is null.
                val onlyZangiNumbersList = contactLocal.getOnlyZangiNumbersList()
                if (onlyZangiNumbersList != null && !onlyZangiNumbersList.isEmpty() && onlyZangiNumbersList.size == 1) {
                    var nrmb = onlyZangiNumbersList.get(0).getNumber()
                    if (nrmb == null) {
                        nrmb = onlyZangiNumbersList.get(0).getFullNumber()
                        if (nrmb == null) return
                    }
                    checkAndCallWithNewDialog(nrmb, countryCode!!, onlyZangiNumbersList.get(0).getEmail())
                    return
                }
                // Otherwise, for example with several internal numbers, the user picks from a
                // bottom sheet.
                val nmbrAdapter = NumbersBottomSheetAdapter(activity, contactLocal, NumbersBottomSheetAdapter.LOAD_TYPE.ALL, true, false)
                showBottomSheet(type, title, nmbrAdapter)
            }
        }
    }

    private fun changeToInternalContact() {
        if (zangiContact != null && zangiContact!!.getContactNumbers() != null) {
            val count = if (zangiContact!!.getContactNumbers() != null) zangiContact!!.getContactNumbers().size else 0
            if (count > 0) {
                // Only the first number is marked internal. The contact is then saved in either
                // case.
                zangiContact!!.getFirstContactNumber()!!.setZangi(1)
            }
        }
        StorageService.addOrUpdateContact(zangiContact)
    }

    private fun chatBackground(number: String) {
        // Short numbers get no per-chat background; a toast is shown and nothing opens.
        if (ZangiEngineUtils.isShortNumber(number)) {
            BaseScreen.showCustomToast(activity, R.string.invalid_number)
            return
        }
        val intent = Intent(activity, ScreenChooseBackground::class.java)
        intent.putExtra(Constants.USER_INDIVIDUAL_BACKGROUND, number)
        startActivity(intent)
    }

    private fun checkAndCall(number: String, countryCode: String, email: String?) {
        // The block lookup uses the E.164 form without "+", while the call itself gets the number
        // as passed in.
        val fullNumber = ZangiEngineUtils.getE164WithoutPlus(number, countryCode, true)
        val blockNumber = BlockContactServiceImpl.getInstance().getZangiBlockNumber(fullNumber)
        if (blockNumber == null) {
            CallHelper._makeCall(activity, number, email)
            // IDENTITI_CALL_NUMBER is left empty for calls by email and holds the dialed number
            // otherwise.
            if (!TextUtils.isEmpty(email)) {
                ZangiConfigurationService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "", true)
            } else {
                ZangiConfigurationService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true)
            }
        } else {
            // For a blocked number an alert is shown instead. When it reports isBlocked, the block
            // row gets the block_contact title.
            CallHelper.blockedContactCallOrSendMessageAlert(activity, fullNumber, object : ConversationView.blockNumberCallback {
                override fun callback(isBlocked: Boolean) {
                    if (isBlocked) {
                        blockContactLayout?.let {
                            setTitleText(it, R.string.block_contact)
                        }
                    }
                }
            })
        }
    }

    private fun checkAndCallWithNewDialog(number: String?, countryCode: String, email: String?) {
        // Same block check and stored call number as checkAndCall, but an unblocked number opens
        // the dialog instead of calling at once.
        val fullNumber = ZangiEngineUtils.getE164WithoutPlus(number, countryCode, true)
        val blockNumber = BlockContactServiceImpl.getInstance().getZangiBlockNumber(fullNumber)
        if (blockNumber == null) {
            AlertDialogUtils.showVrappNewDialogOnMainLooper(activity, zangiContact?.getDisplayName() ?: "", number, email, false)
            if (!TextUtils.isEmpty(email)) {
                ZangiConfigurationService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "", true)
            } else {
                ZangiConfigurationService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true)
            }
        } else {
            CallHelper.blockedContactCallOrSendMessageAlert(activity, fullNumber, object : ConversationView.blockNumberCallback {
                override fun callback(isBlocked: Boolean) {
                    if (isBlocked) {
                        blockContactLayout?.let {
                            setTitleText(it, R.string.block_contact)
                        }
                    }
                }
            })
        }
    }

    private fun checkContactNumbersForZangi() {
        if (zangiContact == null) return
        ContactsManager.checkContactNumbersForZangi(zangiContact!!) { result: CheckNumbersResponse ->
            for (res in result.numbers) {
                if (res.registered) {
                    if (zangiContact != null) {
                        // Replace the first matching number with the stored one
                        for (contactNumber in zangiContact!!.contactNumbers) {
                            // && binds tighter than ||, so a number matches on an equal non-null
                            // full number or on an equal non-null email.
                            if (contactNumber.getFullNumber() == res.fullNumber && contactNumber.getFullNumber() != null || contactNumber.getEmail() == res.email && contactNumber.getEmail() != null) {
                                val contactNumber2 = StorageService.getContactNumber(res.fullNumber, res.email)
                                if (contactNumber2 != null) {
                                    zangiContact!!.removeContactNumberObject(contactNumber)
                                    zangiContact!!.addContactNumberObject(contactNumber2)
                                }
                                // Leaving the loop right after the swap keeps the iteration from
                                // continuing over a list that was just changed.
                                break
                            }
                        }
                    }
                    // The result callback is not assumed to run on the main thread, so the contact
                    // update and save are posted there. This happens once for each registered
                    // number.
                    mainThread {
                        changeToInternalContact()
                    }
                } else {
                    mainThread { }
                }
            }
        }
    }

    private fun checkNotificationIsOn(): String {
        // Falls back to the application context when the fragment has no context; without either
        // the !! throws.
        val context = (this.context ?: MainApplication.mainContext)!!
        var text = context.resources.getString(R.string.show_preview_default_on)
        val isOn = ConversationNotificationManager.getDefaultNotificationStatus("com.vrmessaging.vrapp.SHOW_PREVIEW")
        defaultTextId = if (isOn == true) R.string.show_preview_default_on else R.string.show_preview_default_off
        // With no list the method returns show_preview_default_on, whatever the global status is.
        if (notificationPreviewNumberList != null) {
            if (zangiContact != null) {
                var number: String
                for (contactNumber in zangiContact!!.contactNumbers) {
                    if (contactNumber.getFullNumber() != null && contactNumber.getFullNumber() != "") {
                        number = contactNumber.getFullNumber()!!
                        notificationPreviewNumberList!!.add(number)
                    }
                }
            } else if (zangiRecentGroup != null) {
                var number: String? = zangiRecentGroup!!.displayNumber
                // Strips "+" so the key has the same form as the full numbers used for contacts.
                if (number!!.contains("+")) {
                    number = number.replace("+", "")
                }
                notificationPreviewNumberList!!.add(number)
            } else if (contactInfo != null) {
                if (contactInfo!!.numbers != null) {
                    for (model in contactInfo!!.numbers!!) {
                        notificationPreviewNumberList!!.add(model.fullNumber!!)
                    }
                }
            }

            if (!notificationPreviewNumberList.isNullOrEmpty()) {
                var result: Boolean? = null
                // Every number's status is read, but only the last number's result is kept in
                // result and decides the text.
                for (fullNumber in notificationPreviewNumberList!!) {
                    result = ConversationNotificationManager.getNotificationStatus("NOTIFICATION" + fullNumber)
                }
                // No stored status for the last number, so the global preview default chosen above
                // is shown.
                if (result == null) {
                    text = context.resources.getString(defaultTextId!!)
                } else {
                    text = if (result) {
                        context.resources.getString(R.string.on)
                    } else {
                        context.resources.getString(R.string.off)
                    }
                }
            }
        }
        return text
    }

    private fun checkUserHaveEmail(conversation: Conversation?, zangiRecentGroup: ZangiRecentGroup?, contactInfo: ModelForContactInfoFragment?) {
        conversation?.let {
            // Conversation's displayEmail takes priority; the contact number's email is used only
            // when displayEmail is empty.
            if (!TextUtils.isEmpty(it.displayEmail)) {
                zangiRecentGroup?.displayEmail = it.displayEmail
                contactInfo?.setEmail(it.displayEmail)
            } else if (it.contactNumber != null && it.contactNumber!!.email != null) {
                zangiRecentGroup?.displayEmail = it.contactNumber!!.email
                contactInfo?.setEmail(it.contactNumber!!.email)
            }
        }
    }

    private fun clearChat() {
        showClearChatDialog(activity)
    }

    // One animation step while closing: moves the app bar back and slides the content out
    private fun closeFragmentWithAnimatorUpdate(offsetValue: Int, it: ContactInfoFragmentView, topOffset: Int, animation: ValueAnimator) {
        val animatedFraction: Float = animation.getAnimatedValue() as Float
        // Maps the fraction to the app bar offset: at 0 it is -COLLAPSING_TOOLAR_OFFSET_START, at
        // 1 it is offsetValue. With start 200 and offsetValue -50, fraction 0.5 gives -50 + (-150
        // * 0.5) = -125.
        val appBarOffset = offsetValue + (((-it.getCOLLAPSING_TOOLAR_OFFSET_START() - offsetValue).toFloat())  * (1f - animatedFraction)).toInt()
        val params: CoordinatorLayout.LayoutParams = it.appBarLayout?.layoutParams as CoordinatorLayout.LayoutParams
        var behavior: AppBarLayout.Behavior? = params.behavior as AppBarLayout.Behavior?
        behavior?.setTopAndBottomOffset(appBarOffset)
        it.appBarLayout?.requestLayout()

        // Alpha runs from -0.5 to 0.5, so the content is not visible for the first half of the
        // animation and ends half transparent.
        it.nestedScrollView?.alpha = animatedFraction - 0.5f

        it.nestedScrollView?.let { scrollView ->
            val params1: CoordinatorLayout.LayoutParams = scrollView.layoutParams as CoordinatorLayout.LayoutParams
            val mp: ViewGroup.MarginLayoutParams = params1

            // Keeps the content's top edge tied to the app bar's bottom as it moves, measured
            // against topOffset.
            mp.topMargin = topOffset - (it.appBarLayout?.bottom ?: 0)
            // Slides the content from 100dp to the right (fraction 0) back to x = 0 (fraction 1).
            scrollView.x = getDp(100) * (1 - animatedFraction)
        }
    }

}
