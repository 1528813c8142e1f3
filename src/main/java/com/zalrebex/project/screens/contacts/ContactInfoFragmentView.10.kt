package com.zalrebex.project.screens.contacts

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.Engine
import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.InfoNumberAdapter
import com.zalrebex.project.adapter.NumbersBottomSheetAdapter
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.model.ModelForContactInfoFragment
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.enums.ActionType
import com.zalrebex.project.enums.ActivityNavigation
import com.zalrebex.project.items.InfoAdditionalItem
import com.zalrebex.project.managers.ConversationNotificationManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.interfaces.ContactInfoFragmentInt
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.AlertObject
import com.google.android.material.appbar.AppBarLayout
import java.lang.ref.WeakReference
import java.util.ArrayList
import kotlin.jvm.internal.Ref

class ContactInfoFragmentView : BaseScreen(), ContactInfoFragmentInt, InfoNumberAdapter.InfoNumberAdapterDelegate,
    AlertScreen.ALertScreenDelegate, LastActivityModel, EnterIdNumberView.EnterInternalNumberViewDelegate {

    companion object {
        /**
         * A weak reference, so the static holder does not keep the fragment from being collected.
         */
        var sInstance: WeakReference<ContactInfoFragmentView> = WeakReference(null)
    }

    private var appBarLayout: AppBarLayout? = null
    private var callButtonLayout: Button? = null
    private var videoCallButtonLayout: Button? = null
    private var chatButtonLayout: Button? = null
    private var zangiOutButtonLayout: Button? = null
    private var notificationPreviewLayout: InfoAdditionalItem? = null
    private var alert: AlertDialog? = null
    private var notificationPreviewNumberList: ArrayList<String>? = null
    private var defaultTextId: Int? = null
    internal var zangiContact: Contact? = null
    private var zangiRecentGroup: ZangiRecentGroup? = null
    private var currentConversation: Conversation? = null
    private var contactInfo: ModelForContactInfoFragment? = null
    internal var infoNumberAdapter: InfoNumberAdapter? = null
    internal var enterIdNumberView: EnterIdNumberView? = null
    private var enterInternalNumberDevider: View? = null
    private var enterInternalNumberBottomTextView: TextView? = null

    internal fun setAdapterNumbers(numbers: List<ContactNumber>?) {
        numbers?.let {
            val tempNumbers: MutableList<InfoNumberModel> = ArrayList()
            for (contactNumber in it) {
                // With an open conversation only an exact match with its jid is highlighted;
                // otherwise a number matches if the recent group's display number contains it.
                val isHighlighted = if(this.currentConversation != null) {
                    contactNumber.fullNumber == this.currentConversation!!.conversationJid
                } else this.zangiRecentGroup?.displayNumber != null && !contactNumber.fullNumber.isNullOrEmpty() && this.zangiRecentGroup!!.displayNumber!!.contains(contactNumber.fullNumber!!)

                // Entries with neither a full number nor an email are left out of the list.
                if (!contactNumber.fullNumber.isNullOrEmpty() || !contactNumber.email.isNullOrEmpty()) {
                    val infoNumberModel = InfoNumberModel()
                    infoNumberModel.configure(contactNumber, false)
                    // A number is highlighted only when the contact has more than one; it.size
                    // also counts entries dropped below for having no number and no email.
                    infoNumberModel.isHighlighted = isHighlighted && it.size > 1
                    tempNumbers.add(infoNumberModel)
                }
            }
            infoNumberAdapter?.setItems(tempNumbers)
        }
    }

    /**
     * All four action buttons are enabled and disabled together.
     */
    private fun setCallButtonEneble(enable: Boolean) {
        callButtonLayout?.isEnabled = enable
        videoCallButtonLayout?.isEnabled = enable
        chatButtonLayout?.isEnabled = enable
        zangiOutButtonLayout?.isEnabled = enable
    }

    /**
     * The title text is taken to be the layout's first child; if that is not a TextView, nothing
     * changes.
     */
    internal fun setTitleText(titleView: LinearLayout, resID: Int) {
        (titleView.getChildAt(0) as? TextView)?.setText(resID)
    }

    private fun showAlert(failed: Boolean) {
        context ?: return

        // Only one alert is shown at a time; a second call while it is visible does nothing.
        if (alert != null && alert!!.isShowing) return
        val builder = AlertDialog.Builder(context!!, R.style.CustomAlertDialog)
        builder.setCancelable(true)
        val alertScreen = AlertScreen(context!!, getString(R.string.this_number_is_not_in_your_contacts), failed)
        alertScreen.setDelegate(this)

        builder.setView(alertScreen)

        alert = builder.create()
        alert?.show()
    }

    private fun showBottomSheet(type: ActionType, title: String?, adapter: NumbersBottomSheetAdapter, showCheckBox: Boolean = false) {
        val bottomSheet = BottomSheetMenu()
        // The clicked position indexes the adapter's zangiNumbers, so the list must stay as it was
        // when the sheet opened.
        bottomSheet.setOnItemClickListener { position: Int ->
            buttonSheetAction(type, adapter.zangiNumbers[position].number, adapter.zangiNumbers[position].email, showCheckBox)
        }
        bottomSheet.setAdapter(adapter)
        bottomSheet.setTitle(title)

        activity?.let {
            // The sheet is not shown while the activity is finishing.
            if (!it.isFinishing) {
                bottomSheet.show(it.supportFragmentManager, "Numbers Bottom Sheet")
            }
        }
    }

    private fun clearChatDismiss(alert: AlertDialog, view: View) {
        alert.dismiss()
    }

    private fun clearChatConfirm(alert: AlertDialog, conversationByContactNumber: Ref.ObjectRef<Conversation?>, keepMediaFile: CheckBox, view: View) {
        alert.dismiss()
        // The conversation is held in a Ref so it can be set after the dialog is built. When it is
        // null, a CLEAR_CHAT notification is posted with the keep-media flag.
        if (conversationByContactNumber.element != null) {
            onDeleteChatButtonClick(conversationByContactNumber.element!!, keepMediaFile.isChecked)
        } else {
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CLEAR_CHAT, keepMediaFile.isChecked)
        }
    }

    private fun showEnterInternalNumberView() {
        enterIdNumberView?.visibility = View.VISIBLE
        enterInternalNumberDevider?.visibility = View.VISIBLE
        enterInternalNumberBottomTextView?.visibility = View.VISIBLE
        enterIdNumberView?.getFocus()
        // The app bar collapses whenever the entry view is shown.
        appBarLayout?.setExpanded(false)
    }

    internal fun showKeyPad(view: View?, needRequestFocus: Boolean) {
        if (view == null) return
        // Switch the window from "always hidden" to "always visible" soft input
        if (activity != null && activity!!.window != null && activity!!.window.attributes != null && activity!!.window.attributes.softInputMode == 3) {
            activity?.window?.setSoftInputMode(5)
        }
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?

        view.postDelayed({
            if (needRequestFocus) view.requestFocus()

            if (view is EditText) {
                // Put the cursor after any existing text.
                view.setSelection(view.getText().length)
            }
            imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }, 100)

        // The keyboard is requested at once and again after 100 ms, once focus and the cursor are
        // set.
        imm?.showSoftInput(view, 0)
    }

    private fun showNotificationDialog() {
        AlertDialogUtils.showDialogList(context, Any(), AlertObject.FOR_WHICH_DIALOG_ENUM.NOTIFICATION_PREVIEW,
            object : AlertObject.DialogListItemClickDelegate {
                override fun choosedSelections(strList: MutableList<String>) {}
                override fun dialogItemClick(itemStr: String) {
                    if(itemStr == context!!.getString(R.string.on)) {
                        notificationPreviewNumberList?.let {
                            // Status writes run on a background thread, so the description below
                            // changes before they finish. Each key is "NOTIFICATION" followed by
                            // one number.
                            Thread {
                                for (number in it) {
                                    ConversationNotificationManager.insertNotificationStatus("NOTIFICATION" + number, true)
                                }
                            }.start()
                            notificationPreviewLayout?.setDescription(resources.getString(R.string.on))
                            AlertDialogUtils.dismissCurrentDialog()
                        }
                    } else if (itemStr == context!!.getString(R.string.off)) {
                        notificationPreviewNumberList?.let {
                            Thread {
                                for (number in it) {
                                    ConversationNotificationManager.insertNotificationStatus("NOTIFICATION" + number, false)
                                }
                            }.start()
                            notificationPreviewLayout?.setDescription(resources.getString(R.string.off))
                            AlertDialogUtils.dismissCurrentDialog()
                        }
                    } else if (itemStr == context!!.getString(defaultTextId!!)) {
                        notificationPreviewNumberList?.let {
                            Thread {
                                for (number in it) {
                                    // Deleting a number's stored status leaves it on the default
                                    // setting, so the label below shows the default text.
                                    ConversationNotificationManager.deleteNotificationStatus("NOTIFICATION" + number)
                                }
                            }.start()

                            if (defaultTextId != null) {
                                notificationPreviewLayout?.setDescription(MainApplication.mainContext!!.getString(defaultTextId!!))
                            } else {
                                // When no default label is set, it is picked from the stored
                                // default preview status.
                                defaultTextId = if (ConversationNotificationManager.getDefaultNotificationStatus("com.vrmessaging.vrapp.SHOW_PREVIEW")!!) R.string.show_preview_default_on else R.string.show_preview_default_off
                                notificationPreviewLayout?.setDescription(MainApplication.mainContext!!.getString(defaultTextId!!))
                            }
                            AlertDialogUtils.dismissCurrentDialog()
                        }
                    }
                }
            })
    }

    private fun startChat() {
        // The local copy keeps a contact built from contactInfo from being stored in the field.
        var zangiContact = zangiContact
        if (zangiContact == null) {
            if (contactInfo == null) return
            zangiContact = Contact()
            zangiContact.addContactNumbers(contactInfo!!.numbers)
            zangiContact.setIdentifire(contactInfo!!.identifier)
        }
        // With no zangi numbers there is nothing to chat with, so the method stops.
        if (zangiContact.onlyZangiNumbersList.isNullOrEmpty()) {
            return
        }
        if (zangiContact.onlyZangiNumbersList?.size == 1) {
            // With a conversation already open, it goes back instead of starting a new one.
            if (currentConversation != null) {
                activity?.onBackPressed()
            } else {
                // Short numbers are passed as they are; other numbers are turned into a plain
                // number from the full number's jid.
                if(!ZangiEngineUtils.isShortNumber(zangiContact.onlyZangiNumbersList?.get(0)?.number)) {
                    val mainActivity = MainActivity.getInstance()?.get()
                    // Without a MainActivity instance, the chat opens through screenService with a
                    // bundle that selects tab 0 and the chat jid.
                    if (mainActivity == null) {
                        val bundle = Bundle()
                        bundle.putSerializable("com.vrmessaging.vrapp.NAVIGATION_TYPE", ActivityNavigation.SHOW_CHAT)
                        bundle.putInt("com.vrmessaging.vrapp.CURRENT_TAB_POSITION", 0)
                        bundle.putString("com.vrmessaging.vrapp.c_jid", ZangiEngineUtils.getNumberFromJidWithPlus(ZangiEngineUtils.getNumberFromJidWithPlus(zangiContact.onlyZangiNumbersList?.get(0)?.fullNumber)))
                        val intent = Intent()
                        intent.putExtras(bundle)
                        // The tab position is also set on screenService's own arguments, not only
                        // in the intent.
                        Engine.getInstance().screenService.arguments.putInt("com.vrmessaging.vrapp.CURRENT_TAB_POSITION", 0)
                        Engine.getInstance().screenService.showFragment(MainActivity::class.java, intent, null, false)
                    } else {
                        startConversation(ZangiEngineUtils.getNumberFromJidWithPlus(ZangiEngineUtils.getNumberFromJidWithPlus(zangiContact.onlyZangiNumbersList?.get(0)?.fullNumber)), false, true)
                    }
                } else {
                    startConversation(zangiContact.onlyZangiNumbersList?.get(0)?.number, false, true)
                }
            }
        } else {
            // With several zangi numbers the user picks one from a bottom sheet.
            showBottomSheet(ActionType.MESSAGE, resources.getText(R.string.message_from_message) as String, NumbersBottomSheetAdapter(activity, zangiContact, NumbersBottomSheetAdapter.LOAD_TYPE.ALL, true, false))
        }
    }

    private fun startChatConfirm(di: DialogInterface, i: Int) {
        di.cancel()
        // This path counts all contact numbers, not only zangi ones, and passes true as the second
        // argument.
        if (zangiContact != null && zangiContact!!.contactNumbers != null && zangiContact!!.contactNumbers!!.size == 1) {
            startConversation(zangiContact?.firstContactNumber?.fullNumber, true, true)
        } else {
            showBottomSheet(ActionType.MESSAGE, resources.getText(R.string.message_from_message) as String, NumbersBottomSheetAdapter(activity, zangiContact, NumbersBottomSheetAdapter.LOAD_TYPE.ALL, true, false))
        }
    }
}
