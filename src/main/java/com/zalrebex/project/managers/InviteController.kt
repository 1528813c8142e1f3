/*
 * Sends app invitations by SMS, e-mail or a share sheet, each carrying an invite link.
 * showInviteShareMessage records the calling screen and completion callback. It then uses the
 * cached deepLink, or fetches one off the main thread through InviteDeepLinkRequest.
 * deepLinkResponse then picks the channel on the main thread. The channel is either a direct SMS
 * or e-mail intent, or a choice dialog that can fall back to the contact picker or the share
 * sheet. State is shared across calls: the cached link, a weak screen reference that getContext
 * depends on, and a completion that failure paths call with false and then clear.
 */
package com.zalrebex.project.managers

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Telephony
import android.view.ViewGroup
import android.widget.Toast

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.managers.InviteDeepLinkRequest
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.utils.onGlobalThread
import com.zalrebex.project.core.wrapper.ProjectWrapperHolder
import com.zalrebex.project.enums.MultySelectType
import com.zalrebex.project.items.ILoadingView
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.contacts.MultiSelectListFragment
import com.zalrebex.project.utils.AlertDialogUtils
import resources.ResourceStrings

import java.lang.ref.WeakReference

object InviteController {
    private val TAG = InviteController::class.java.canonicalName
    /**
     * Once a request succeeds, the link is kept for later calls, which then skip the request.
     * While it is null, getBodyText uses the configured application link instead.
     */
    var deepLink: String? = null
    /**
     * Held weakly, so once the screen is collected getContext returns null and the invite methods
     * return without acting.
     */
    var controller: WeakReference<BaseScreen>? = null
    /**
     * Replaced on every showInviteShareMessage call. Failure paths invoke it with false and then
     * set it to null, so the same callback is not invoked again.
     */
    private var completiton: ((Boolean)->Unit)? = null

    private fun disableMyAppForShare(context: Context?) {
        if(context == null) return
        val p: PackageManager = context.applicationContext.packageManager
        val componentName = ComponentName(context.packageName, "com.zalrebex.project.MainActivity")
        p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
    }

    private fun getBodyText(): String {
        val body = MainApplication.mainContext.getString( ResourceStrings.invitation_email_text_from_deep_link)
        // The resource string is a format pattern, and the chosen link is passed to it as the
        // argument.
        val res = java.lang.String.format( body, deepLink ?: ProjectWrapperHolder.getUrlByType(UrlConfigType.APPLICATION_LINK.ordinal))
        return res
    }

    private fun getContext(): Context? {
        // Returns a context only when the weak reference, the screen and its context are all still
        // present.
        if(controller?.get()?.context != null) return controller!!.get()!!.context!!
        return null
    }

    private fun inviteByEmailDeepLink(emails: List<String>) {
        var sEmail = ""
        for (email in emails) {
            // Comma-joins the list, e.g. [a@x, b@y] gives "a@x,b@y". Unlike the SMS join, empty
            // entries are kept.
            if (sEmail == "") sEmail = email else sEmail = "$sEmail,$email"
        }
        val context = getContext() ?: return

        // Subject and body are URI-encoded so their spaces and ampersands cannot break the mailto
        // query. The recipient list is inserted as is.
        val uriText = "mailto:$sEmail?subject=" + Uri.encode(context.getString(ResourceStrings.send_invitation_by_email_subject).toString()) + "&body=" + Uri.encode(getBodyText())

        val i = Intent(Intent.ACTION_SENDTO)
        i.putExtra("finishActivityOnSaveCompleted", true)

        i.data = Uri.parse(uriText)
        try {
            // If the screen was collected after getContext, the safe call starts nothing and no
            // failure is reported.
            controller?.get()?.startActivity(i)
        } catch (e: ActivityNotFoundException) {
            // no app can handle the e-mail intent
            Log.i(TAG, e.message, e)
            // Only this no-app case reports failure on the e-mail path. Clearing the callback
            // keeps it from being invoked again.
            completiton?.invoke(false)
            completiton = null
        }
    }

    private fun inviteBySMSDeepLink(smss: List<String>) {
        var smsto = ""
        for (sms in smss) {
            // Blank numbers are dropped, e.g. ["1", "", "2"] gives "1,2".
            if (sms == "") continue
            if (smsto == "") smsto = sms else smsto = "$smsto,$sms"
        }

        val context = getContext() ?: return
        var smsPackageName: String? = null
        try {
            // Looking up the default SMS app lets the intent target it directly. If the lookup
            // fails, the value stays null and any app that handles smsto may respond.
            smsPackageName = Telephony.Sms.getDefaultSmsPackage(context)
        } catch (e: java.lang.Exception) {
            Log.e(TAG, e.localizedMessage)
        }

        // The whole joined list is encoded, so its commas become %2C inside the URI.
        val sendIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(smsto)))
        if (smsPackageName != null) sendIntent.setPackage(smsPackageName)
        sendIntent.putExtra("sms_body", getBodyText())
        try {
            controller?.get()?.startActivity(sendIntent)
        } catch (e: java.lang.Exception) {
            // Failures here are only logged; unlike the e-mail path, the completion is not
            // invoked.
            Log.i(TAG, e.message, e)
        }
    }

    private fun inviteByVia() {
        val context = getContext() ?: return

        val email = Intent(Intent.ACTION_SEND)
        // An empty recipient array leaves the choice of recipients to the app the user picks.
        email.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>())
        email.putExtra(Intent.EXTRA_SUBJECT, context.getString(ResourceStrings.send_invitation_by_email_subject))
        email.putExtra(Intent.EXTRA_TEXT, getBodyText())
        email.type = "text/plain"

        try {
            // Wrapping the intent in a chooser makes the system list every app that accepts plain
            // text. It is started from the context rather than from the screen.
            context.startActivity(Intent.createChooser(email, context.getString(ResourceStrings.send_invitation_by_email_subject)))
        } catch (e: ActivityNotFoundException) {
            // no app can handle the share intent
        }
    }

    private fun openInviteFriendsController() {
        val i = Intent()
        // Passes the INVITE_FRIENDS selection type under this key to the list fragment shown next.
        i.putExtra(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS, MultySelectType.INVITE_FRIENDS)

        Engine.getInstance().screenService.showFragment(MultiSelectListFragment::class.java, i, null, false)
    }

    /**
     * Positions 0 and 1 in the handler below match the order of the array given to setItems.
     */
    fun askInviteMethod(numbers: List<String>, emails: List<String>) {
        val context = getContext() ?: return
        val adb = AlertDialogUtils.getAlertDialog(context)
        adb.setTitle(ResourceStrings.send_invitation_more)
        adb.setCancelable(true)

        val s1 = context!!.getString(ResourceStrings.invite_by_SMS)

        val s2 = context.getString(ResourceStrings.invite_by_mail)

        adb.setItems(arrayOf<CharSequence>(s1, s2)) { dialog, item ->
            when(item) {
                // Item 0 (SMS) texts the numbers; without numbers it opens the contact picker in
                // invite mode. Item 1 (e-mail) writes to the emails; without emails it offers the
                // share sheet.
                0 -> {
                    if(numbers.count() > 0) {
                        inviteBySMSDeepLink(numbers)
                    } else {
                        openInviteFriendsController()
                    }
                }
                1 -> {
                    if(emails.count() > 0) {
                        inviteByEmailDeepLink(emails)
                    } else {
                        inviteByVia()
                    }
                }


            }
        }
        val alert = adb.create()
        alert.setCanceledOnTouchOutside(true)
        alert.show()
        // The width is applied after show(), once the dialog window exists; the height wraps its
        // content.
        alert.window!!.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }


    /**
     * Wraps one optional number and e-mail into lists, where a null becomes an empty list, then
     * forwards every argument to the list overload.
     */
    fun showInviteShareMessage( number: String?, email: String?, isOpenShareViaAndInviteBy: Boolean, controller: BaseScreen?, view: ILoadingView?, loadingFinished: ((Boolean)->Unit) ?= null, completiton: ((Boolean)->Unit)?=null) {
        var numbers = arrayListOf<String>( )
        number?.let { numbers.add(it) }
        var emails = arrayListOf<String>( )
        email?.let { emails.add(it) }

        showInviteShareMessage(numbers, emails, isOpenShareViaAndInviteBy, controller, view, loadingFinished, completiton)
    }

    /**
     * loadingFinished gets true first. With isOpenShareViaAndInviteBy set, the user always
     * chooses. Otherwise e-mail wins over SMS: one number plus one e-mail sends only the e-mail.
     * If there is neither, the dialog opens.
     */
    private fun deepLinkResponse( numbers: MutableList<String>,  emails: MutableList<String>,  isOpenShareViaAndInviteBy: Boolean,  loadingFinished: ((Boolean)->Unit)? = null) {
        loadingFinished?.invoke(true)
        // The cached-link path arrives here on the caller's thread, so dialogs and activity starts
        // are moved to the main thread.
        mainThread {
            if (isOpenShareViaAndInviteBy) {
                    askInviteMethod(numbers, emails)
            } else if (emails.count() > 0){
                    inviteByEmailDeepLink(emails)
            } else if (numbers.count() > 0){
                    inviteBySMSDeepLink(numbers)
            } else {
                    askInviteMethod(numbers, emails)
            }
        }
    }


    /**
     * The completion is replaced on every call, but the screen only when a non-null one is given,
     * so passing null keeps the previous screen.
     */
    fun showInviteShareMessage( numbers: MutableList<String>, emails: MutableList<String>, isOpenShareViaAndInviteBy: Boolean, controller: BaseScreen?, view: ILoadingView?, loadingFinished: ((Boolean)->Unit) ?= null, completiton: ((Boolean)->Unit)?=null) {
        this.completiton = completiton
        if(controller != null) {
            this.controller = WeakReference(controller)
        }

        // An empty cached link counts as missing and triggers a new request.
        if(deepLink != null && deepLink != "") {
            deepLinkResponse(numbers, emails, isOpenShareViaAndInviteBy, loadingFinished)
        } else {
            view?.startAnimation()
            onGlobalThread {
                val number = AppUserManager.getUserNumber()
                // A missing user number is sent as an empty string. The callback returns to the
                // main thread for all UI work.
                InviteDeepLinkRequest(number ?: "").sendRequestAsync { response, urlResponse, success ->
                    mainThread {
                        view?.stopAnimation()
                        // Only a String response is taken as the link. Anything else, including
                        // null, ends loading with false, fails the completion once, and shows a
                        // toast if a screen is still alive.
                        if (response is String) {
                            deepLink = response
                            deepLinkResponse(numbers, emails, isOpenShareViaAndInviteBy, loadingFinished)
                        } else {
                            loadingFinished?.invoke(false)
                            this.completiton?.invoke(false)
                            this.completiton = null
                            getContext()?.let {
                                Toast.makeText(it, ResourceStrings.not_connected, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }

            }
        }
    }






}
