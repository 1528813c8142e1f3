/*
 * Builds the settings tab: a header with the user's avatar, name and account text, and a
 * RecyclerView of menu rows whose titles come from string resources. onCreateView finds the header
 * views and fills the list from createArray. It also starts a background balance fetch and
 * subscribes to NotificationCenter events. onResume refreshes the header and registers the
 * log-upload receiver, and onDestroyView and onDestroy undo the subscriptions and the receiver. A
 * tapped row comes back to itemOnClick, which matches the row's title against the same resource
 * strings used to build the rows, so balancePrice and the cached VoIP-blocking and low-bandwidth
 * flags are shared between building, refreshing and click handling.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.BuyCreditActivity
import com.zalrebex.project.ChatSettingsActivity
import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.WhyZangiFragmentActivity
import com.zalrebex.project.core.setTextWithDividerIfNeeded
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.VirtualNetwork
import com.zalrebex.project.core.model.http.ZangiUserBalance
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.services.impl.ZangiNetworkService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ILogView
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NetUtils
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.VirtualNetworkManager
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.wrapper.ProjectWrapperHolder
import com.zalrebex.project.items.ILoadingView
import com.zalrebex.project.items.ScreenTabMoreItem
import com.zalrebex.project.managers.InviteController
import com.zalrebex.project.screens.AppearanceActivity
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.PaidAndCreditFragment
import com.zalrebex.project.screens.RatesFragmentActivity
import com.zalrebex.project.screens.phone.ScreenDialerActivity
import com.zalrebex.project.screens.settings.more.settings.howToUsePremium.HowToUsePremiumFragment
import com.zalrebex.project.screens.settings.premium.PremiumActivity
import com.zalrebex.project.screens.settings.roaming.ScreenMyRoamings
import com.zalrebex.project.screens.stikers.StickersTabActivity
import com.zalrebex.project.screens.utils.ContactAvatarAndInitialLoder
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.LogManager
import com.zalrebex.project.utils.VRappPaymentActivity
import res.DrawableResources
import res.IdRes
import res.ResourceStrings
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Calendar

/**
 * Acts as the ScreenTabAdapter click delegate (ScreenItemsOnClick), so every row tap arrives in
 * itemOnClick with the row's title as the action.
 */
class ScreenTabMore : BaseScreen(), ScreenItemsOnClick {
    /**
     * Serves both as the log tag and, through init, as this screen's screenId.
     */
    private val TAG = ScreenTabMore::class.java.canonicalName
    /**
     * Created in onCreateView but registered only in onResume and unregistered in onDestroy; when
     * it fires it hides the upload progress bar and shows a success alert.
     */
    private var logUpdateToAWSReceiver: BroadcastReceiver? = null
    /**
     * Bound to the main looper so the log-upload thread can post view changes back to the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Made visible when the user picks the server-log option in sendLog, and hidden again by
     * logUpdateToAWSReceiver or by the copy-failure path in sendLogViaAmazon.
     */
    private var logUploadProgressBar: LinearLayout? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: ScreenTabAdapter? = null
    private var avatarIcon: ImageView? = null
    private var account: TextView? = null
    private var zangiPrivateNumber: TextView? = null
    private var userName: TextView? = null
    private var profileBroadcastReceiver: BroadcastReceiver? = null
    /**
     * Stays null until the thread in balanceShow gets a usable balance. openVRappPaymentActivity
     * and openOurRates refuse to open while it is null, and showPairAndCredit passes -1.0 in its
     * place. It is written on a background thread and read on the main thread.
     */
    private var balancePrice: Double? = null
    private var transferRelativeLayout: RelativeLayout? = null
    private val checkerTransferClick = true
    /**
     * Copied from Constants.IS_LOW_BANDWIDTH_ENABLED in init; createArray unwraps it with !! to
     * decide whether the low-bandwidth row is added.
     */
    private var isLowBandwidthModeEnable: Boolean? = false
    /**
     * init sets this to false and the code here never changes it, so createArray skips the
     * VoIP-blocking row.
     */
    private var isVoipBlockingEnable: Boolean? = false
    /**
     * Filled by createArray and passed to the adapter; positions found with indexOf are the
     * adapter positions used for notifyItemChanged.
     */
    private var itemsList: ArrayList<ScreenTabItemModel>? = null
    private lateinit var imageLoader: ContactAvatarAndInitialLoder
    /**
     * In-memory copy of the stored VoIP-blocking setting, loaded in init and onResume and written
     * through setVoipBlockingSettings.
     */
    private var mVoipBlockingSettings: Boolean? = false
    /**
     * In-memory copy of the stored low-bandwidth setting, loaded in init and onResume and written
     * through setLowBandwidthSettings.
     */
    private var mLowBandwidthSettings: Boolean? = false
    private var mIsEncryptionTest: Boolean? = false
    /**
     * Holds this fragment only weakly, so the reference does not keep the fragment alive; get
     * returns null once it has been collected.
     */
    private var thisWeak = WeakReference<ScreenTabMore?>(null)
    private var activity:FragmentActivity? = null
    private var photoUri: Uri? = null
    private var screenTabMoreItem: ScreenTabMoreItem? = null
    private var serverName: TextView? = null
    /**
     * These two texts are both the subscription row's text and actions that itemOnClick matches to
     * toggle the debug premium flag.
     */
    private val NOT_SUBSCRIBED_TEXT = "not subscribed"
    private val SUBSCRIBED_TEXT = "subscribed"
    private var subscribedItem: ScreenTabItemModel? = null
    /**
     * Read once when the fragment object is created. It names the avatar file checked in
     * setProfilePicture and is compared with the number in profile-picture notifications.
     */
    private var owner_number:String = ZangiEngineUtils.getCurrentRegisteredUserId("");
    /**
     * Runs at construction, before any view exists, so only settings and screen identity can be
     * set up here.
     */
    init {
        isLowBandwidthModeEnable = Constants.IS_LOW_BANDWIDTH_ENABLED
        isVoipBlockingEnable = false
        screenId = TAG
        screenType = SCREEN_TYPE.MORE_T
        mVoipBlockingSettings = StorageService.getBooleanSetting(Constants.TURN_ON_VOIP_BLOCKING, false)
        mLowBandwidthSettings = StorageService.getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE, false)
        mIsEncryptionTest = Constants.IS_ENCRYPTION_TEST
    }

    /**
     * Reached from the GIFT_PREMIUM_TO_ME_SUCCESS observer. It sets the global premium flag,
     * updates the row text, and refreshes the header and the row only when the row is actually in
     * itemsList.
     */
    private fun changeSubscription() {
        PremiumManager.isPremium = true
        subscribedItem?.text = if (PremiumManager.isPremium) SUBSCRIBED_TEXT else NOT_SUBSCRIBED_TEXT
        // indexOf gives -1 both when itemsList is null and when subscribedItem is null or absent,
        // and the method stops before touching the header or the adapter.
        val pos = itemsList?.indexOf(subscribedItem) ?: -1
        if (pos == -1) return
        screenTabMoreItem?.configurePremiumIfNeeded()
        adapter?.notifyItemChanged(pos)
    }

    /**
     * Flips the debug premium flag on each call, for example false to true, which makes the row
     * text "subscribed". It then refreshes the row and the header the same way changeSubscription
     * does.
     */
    private fun changeSubscriptionForDebug() {
        PremiumManager.isPremiumDebug = !PremiumManager.isPremiumDebug
        subscribedItem?.text = if (PremiumManager.isPremiumDebug) SUBSCRIBED_TEXT else NOT_SUBSCRIBED_TEXT
        val pos = itemsList?.indexOf(subscribedItem) ?: -1
        if (pos == -1) return
        screenTabMoreItem?.configurePremiumIfNeeded()
        adapter?.notifyItemChanged(pos)
    }

    /**
     * The order of steps matters here. activity must be set before createArray, and the header
     * views must be found before setProfilePicture writes to them. If getActivity() is null, no
     * views are built and null is returned.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // createArray adds no rows when activity is null, so this assignment has to come before
        // the adapter is created.
        activity = getActivity()
        if (activity != null) {
            screenTabMoreItem = ScreenTabMoreItem(requireContext())
            screenTabMoreItem?.let {screenTabMoreItem ->
                avatarIcon = screenTabMoreItem.userAvatarImageView
                setHasOptionsMenu(true)
                account = screenTabMoreItem.findViewById<View>(IdRes.account) as? TextView
                zangiPrivateNumber = screenTabMoreItem.findViewById<View>(IdRes.share_phone_number_text_view_id) as? TextView
                // Unlike the two safe casts above, these casts throw if the layout lacks the id or
                // holds a different view type.
                logUploadProgressBar = screenTabMoreItem.findViewById<View>(IdRes.log_upload_progress) as LinearLayout

                val myAccount = screenTabMoreItem.findViewById<View>(IdRes.my_accaunt) as RelativeLayout
                userName = screenTabMoreItem.findViewById<View>(IdRes.account_id) as TextView
                // Called only after userName and avatarIcon are assigned; otherwise its null-safe
                // calls would silently skip the header.
                setProfilePicture()

                myAccount.setOnClickListener {
                    getScreenService().showFragment(ScreenMyAccount::class.java)
                }

                // Only built here; registration with the intent filter happens on each onResume.
                logUpdateToAWSReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        logUploadProgressBar?.visibility = View.GONE
                        AlertDialogUtils.showAlertWithMessage(
                            activity,
                            "log uploaded successfully to amazon",
                            true
                        )
                    }
                }

                recyclerView = screenTabMoreItem.screenRecycler
                // With no item animator, notifyItemChanged redraws a row in place without the
                // change animation.
                recyclerView?.itemAnimator = null
                adapter = ScreenTabAdapter(requireContext(), createArray())
                recyclerView?.adapter = adapter
                // From here on, row taps reach itemOnClick on this fragment.
                adapter!!.delegate = this
                // post delays setInstance until the view's message queue runs the task, after the
                // view is attached.
                screenTabMoreItem.post {
                    setInstance(this)
                }
            }
        }
        // Runs whether or not the views were built; it returns at once when offline, leaving
        // balancePrice null.
        balanceShow()
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so
        // configureNetworkLayout never runs for a dead view.
        VirtualNetworkManager
            .virtualNetworkData
            .observe(viewLifecycleOwner) {
                configureNetworkLayout(it)
            }
        // Every NotificationCenter observer is registered with this fragment as the key, which is
        // what lets onDestroyView remove all of them in one call.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UPDATE_PREMIUM) {
            updatePremiumItem()
            screenTabMoreItem?.apply {
                configurePremiumIfNeeded()
            }
        }
        NotificationCenter.addObserver(
            this,
            NotificationCenter.NotificationType.PROFILE_PICTURE_INTENT
        ) { obj ->
            val intent = if (obj is Intent) obj else null
            // Missing extras or a non-Intent payload give null, and then the check below ignores
            // the event.
            val toNumber = intent?.getStringExtra("com.vrmessaging.vrapp.PROFILE_PICTURE_USER_NUMBER")
            // The owner number is converted to E.164 without the plus so it matches the
            // notification's number format. Only the user's own picture, with a URI extra present,
            // triggers a reload.
            if (null != toNumber && toNumber == ZangiEngineUtils.getE164WithoutPlus(owner_number, ZangiEngineUtils.getZipCode(), false)) {
                if (intent!!.hasExtra("com.vrmessaging.vrapp.PROFILE_PICTURE_URI")) {
                    setProfilePicture()
                }
            }
        }

        NotificationCenter.addObserver(
            this,
            NotificationCenter.NotificationType.GIFT_PREMIUM_TO_ME_SUCCESS
        ) {
            changeSubscription()
        }

        NotificationCenter.addObserver(
            this,
            NotificationCenter.NotificationType.HOST_CHANGED
        ) {
        }
        // Null when there was no activity, because the header view was never created.
        return screenTabMoreItem
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passes null, which setInstance treats as no change.
        setInstance(null)
        getActivity()?.unregisterReceiver(logUpdateToAWSReceiver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes every observer registered under this key in onCreateView, so callbacks stop once
        // the view is gone.
        NotificationCenter.removeObserver(this)
    }

    /**
     * Returns null before setInstance has run or after the fragment has been garbage collected.
     */
    @Synchronized
    fun getInstance(): ScreenTabMore? {
        return thisWeak.get()
    }

    /**
     * Replaces the weak reference only for a non-null instance; both accessors lock on this
     * fragment.
     */
    @Synchronized
    fun setInstance(instance: ScreenTabMore?) {
        if (instance != null) {
            thisWeak = WeakReference(instance)
        }
    }

    /**
     * Runs on every return to the screen. It reloads the avatar and both stored settings, rewrites
     * the account text, registers the upload receiver and reapplies the network and premium header
     * state.
     */
    override fun onResume() {
        super.onResume()
        setProfilePicture()
        mVoipBlockingSettings = StorageService.getBooleanSetting(Constants.TURN_ON_VOIP_BLOCKING, false)
        mLowBandwidthSettings = StorageService.getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE, false)
        val appUserManager = AppUserManager
        // Shows the email only when the user has one and Constants.IS_DISPLAY_EMAIL_TURN_ON is
        // set; otherwise it shows the user number as text.
        var text: String = if (appUserManager.isHaveEmail() && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
            appUserManager.getUserEmail()
        } else {
            appUserManager.getUserNumber().toString()
        }

        // The same text goes into both header views.
        account?.setTextWithDividerIfNeeded(text)
        zangiPrivateNumber?.setTextWithDividerIfNeeded(text)

        // Broadcasts with the action "log_upload_intent_filter" reach logUpdateToAWSReceiver while
        // it is registered.
        registerBroadcast(logUpdateToAWSReceiver, IntentFilter("log_upload_intent_filter"))

        // Both branches pass the current LiveData value, which is null in the first case.
        if (VirtualNetworkManager.virtualNetworkData.value == null) {
            configureNetworkLayout(null)
        } else {
            configureNetworkLayout(VirtualNetworkManager.virtualNetworkData.value)
        }
        screenTabMoreItem?.configurePremiumIfNeeded()
    }

    override fun onStop() {
        super.onStop()
        val activity = getActivity()
        if (activity != null) {
            enableMyAppForShare(activity)
        }
    }

    /**
     * Builds the rows in display order and returns an empty list when activity is null. Each title
     * also serves as the action key in itemOnClick, so a title must match the resource string
     * tested there. For example, with balance enabled and desktop web disabled, the list begins
     * call out, add credit, balance, rates, paid history, invite. The fourth argument is
     * View.VISIBLE exactly for the rows that carry a second text.
     */
    internal fun createArray(): ArrayList<ScreenTabItemModel> {
        itemsList = ArrayList<ScreenTabItemModel>()
        if (activity != null) {
            activity.let {
                itemsList?.add(
                    ScreenTabItemModel(it!!.resources.getString(ResourceStrings.call_out), "", DrawableResources.premium_calls, View.GONE, 0)
                )
            }
            if (Constants.IS_BALANCE_ENABLE) {
                activity.let {
                    itemsList?.add(
                        ScreenTabItemModel(it!!.resources.getString(ResourceStrings.add_credit), "", DrawableResources.menu_balance, View.GONE, 0)
                    )
                    // Both balance rows use the same icon; only their titles tell them apart in
                    // itemOnClick.
                    itemsList?.add(ScreenTabItemModel(it!!.resources.getString(ResourceStrings.title_balance_more), "", DrawableResources.menu_balance, View.GONE, 0))
                }
            }
            activity.let {
                itemsList?.add(
                    ScreenTabItemModel(it!!.resources.getString(ResourceStrings.app_our_rates), "", DrawableResources.our_rates_icon, View.GONE, 0)
                )
            }
            activity.let {
                itemsList?.add(
                    ScreenTabItemModel(
                        it!!.resources.getString(ResourceStrings.paid_calls_credit_history),
                        "",
                        DrawableResources.paid_and_credit,
                        View.GONE, 0
                    )
                )
            }
            activity.let {
                itemsList?.add(ScreenTabItemModel(it!!.resources.getString(ResourceStrings.title_invite_to_zangi), "", DrawableResources.menu_invite_friends, View.GONE, 0))
            }
            if (Constants.IS_DESKTOP_WEB_ENABLED) {
                activity.let {
                    itemsList?.add(ScreenTabItemModel(it!!.resources.getString(ResourceStrings.web_desk_text), "", DrawableResources.menu_desktop, View.GONE, 0))
                }
            }
            // The !! throws if this field were null; init sets it from a constant.
            if (isLowBandwidthModeEnable!!) {
                activity.let {
                    itemsList?.add(ScreenTabItemModel(it!!.resources.getString(ResourceStrings.low_bandwidch_mode_title), it.resources.getString(ResourceStrings.low_bandwidch_mode_text), DrawableResources.menu_low_data_usage, View.VISIBLE, 0))
                }
            }

            if (Constants.IS_PERSONAL_MESSAGES_ENABLED) {
                activity.let {
                    itemsList?.add(ScreenTabItemModel(it!!.resources.getString(ResourceStrings.personal_messages), "", DrawableResources.menu_personal, View.GONE, 0))
                }
            }
            // Always false here (see init), so this block adds nothing.
            if (isVoipBlockingEnable!!) {
                activity.let {
                    itemsList?.add(ScreenTabItemModel(it!!.resources.getString(ResourceStrings.bypass_voip_blocking_title), it.resources.getString(ResourceStrings.bypass_voip_blocking_text), DrawableResources.voip_icon, View.VISIBLE, 0))
                }
            }
            if (Constants.IS_STICKER_MARKET_ENABLED) {
                activity.let {
                    itemsList?.add(
                        ScreenTabItemModel(
                            it!!.resources.getString(ResourceStrings.stickers_store_text),
                            "",
                            DrawableResources.menu_stickers,
                            View.GONE,
                            0
                        )
                    )
                }
            }
            activity.let {
                itemsList?.add(
                    ScreenTabItemModel(
                        it!!.resources.getString(ResourceStrings.chat_settings),
                        "",
                        DrawableResources.menu_chats,
                        View.GONE, 0
                    )
                )
            }
            activity.let {
                itemsList?.add(
                    ScreenTabItemModel(
                        it!!.resources.getString(ResourceStrings.privacy_settings),
                        "",
                        DrawableResources.menu_privacy,
                        View.GONE, 0
                    )
                )
            }
            activity.let {
                itemsList?.add(
                    ScreenTabItemModel(
                        it!!.resources.getString(ResourceStrings.notification_settings),
                        "",
                        DrawableResources.menu_notifications,
                        View.GONE, 0
                    )
                )
            }
            activity.let {
                itemsList?.add(
                    ScreenTabItemModel(
                        it!!.resources.getString(ResourceStrings.data_storage),
                        "",
                        DrawableResources.menu_data_storage,
                        View.GONE, 0
                    )
                )
            }
            activity.let {
                itemsList?.add(
                    ScreenTabItemModel(
                        it!!.resources.getString(ResourceStrings.font_scale_size_alert_title),
                        "",
                        DrawableResources.menu_text_size,
                        View.GONE, 0
                    )
                )
            }
            if (Constants.IS_LANGUAGE) {
                activity.let {
                    itemsList?.add(
                        ScreenTabItemModel(
                            it!!.resources.getString(ResourceStrings.zangi_language),
                            "",
                            DrawableResources.menu_languages,
                            View.GONE, 0
                        )
                    )
                }
            }
            if (Constants.IS_CALL_FORWARDING_ENABLED) {
                activity.let {
                    itemsList?.add(
                        ScreenTabItemModel(
                            it!!.resources.getString(ResourceStrings.my_free_Roamings),
                            "",
                            DrawableResources.menu_call_forwarding,
                            View.GONE, 0
                        )
                    )
                }
            }

            // The two test rows use literal titles, which itemOnClick compares as literals rather
            // than through resources.
            if (Constants.IS_ENCRYPTION_TEST) {
                activity.let {
                    itemsList?.add(
                        ScreenTabItemModel(
                            "Encryption turnOff",
                            it!!.resources.getString(ResourceStrings.servics_desc),
                            DrawableResources.ic_settings_services,
                            View.VISIBLE, 0
                        )
                    )
                }
                activity.let {
                    itemsList?.add(
                        ScreenTabItemModel(
                            "Encryption turnOn",
                            it!!.resources.getString(ResourceStrings.servics_desc),
                            DrawableResources.ic_settings_services,
                            View.VISIBLE, 0
                        )
                    )
                }
            }


            // Exactly one of these two rows is added, and both titles lead to openWhyZangi, which
            // checks the same flag again.
            if (Constants.IS_WHY_APP_ENABLED) {
                activity.let {
                    itemsList?.add(
                        ScreenTabItemModel(
                            it!!.resources.getString(ResourceStrings.why_zangi_title),
                            "",
                            DrawableResources.menu_why,
                            View.GONE, 0
                        )
                    )
                }
            } else {
                activity.let {
                    itemsList?.add(
                        ScreenTabItemModel(
                            it!!.resources.getString(ResourceStrings.about_zangi),
                            "",
                            DrawableResources.menu_why,
                            View.GONE, 0
                        )
                    )
                }
            }
            if (Constants.IS_FAQ_ENABLED) {
                activity.let {
                    itemsList?.add(
                        ScreenTabItemModel(
                            it!!.resources.getString(ResourceStrings.faq_title),
                            "",
                            DrawableResources.menu_faq,
                            View.GONE, 0
                        )
                    )
                }
            }
            activity.let {
                itemsList?.add(
                    ScreenTabItemModel(
                        it!!.resources.getString(ResourceStrings.privacy_policy),
                        "",
                        DrawableResources.ic_privacy_policy_settings,
                        View.GONE, 0
                    )
                )
            }
            if (Constants.IS_HOW_TO_USE_ZANGI_ENABLED) {
                activity.let {
                    itemsList?.add(
                        ScreenTabItemModel(
                            it!!.resources.getString(ResourceStrings.how_to_use_zangi_text),
                            "",
                            DrawableResources.ic_how_to_use_in_settings_info_icon,
                            View.GONE, 0
                        )
                    )
                }
            }
            activity.let { itemsList?.add(ScreenTabItemModel(it!!.resources.getString(ResourceStrings.appearance),"",DrawableResources.ic_appereance,View.GONE,0)) }
        }
        return itemsList!!
    }

    /**
     * Needs a network connection and a loaded balance; either failure shows the same no-internet
     * toast. When this fragment has no activity, the MainActivity instance becomes the intent's
     * context.
     */
    private fun openVRappPaymentActivity() {
        if (!ZangiNetworkService.isOnline() || balancePrice == null) {
            showCustomToast(activity, ResourceStrings.settings_referral_nointernet_alert_text)
            return
        }
        var activity = this.activity
        if (activity == null) {
            activity = MainActivity.instance?.get()
        }
        val vrAppPaymentActivity = Intent(activity, VRappPaymentActivity::class.java)
        vrAppPaymentActivity.putExtra("USERNAME", AppUserManager.getUserNumber())
        startActivity(vrAppPaymentActivity)
    }

    /**
     * Also fails with the toast when activity is null, in which case the toast receives a null
     * activity.
     */
    fun openOurRates(activity: FragmentActivity?) {
        if (activity == null || !ZangiNetworkService.isOnline() || balancePrice == null) {
            showCustomToast(activity, ResourceStrings.settings_referral_nointernet_alert_text)
            return
        }
        val intent = Intent(activity, RatesFragmentActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * Unlike rates and payment, this does not wait for the balance.
     */
    fun openPaindAndCreditFragment(activity: FragmentActivity?) {
        if (activity == null || !ZangiNetworkService.isOnline()) {
            showCustomToast(
                activity, ResourceStrings.settings_referral_nointernet_alert_text
            )
            return
        }
        showPairAndCredit(activity)
    }

    private fun showPairAndCredit(activity: Activity) {
        val bundle = Bundle()
        // The balance travels as a string: 12.5 becomes "12.5", and a balance not yet loaded is
        // sent as "-1.0".
        bundle.putString("balance", (balancePrice ?: -1.0).toString())
        getScreenService().showFragment(PaidAndCreditFragment::class.java, bundle)

    }

    /**
     * Has three outcomes. A profile with no image shows the default avatar. If the avatar file
     * already exists locally it is decoded and drawn as a circle. Otherwise a download is
     * requested for the listed states and the current image is left as it is. A later
     * PROFILE_PICTURE_INTENT for this number calls this method again.
     */
    private fun setProfilePicture() {
        val profile = ZangiProfileServiceImpl.getInstance().myProfile
        if (profile != null) {
            // setNameByProfile gets the your_name string as its fallback text.
            if (userName != null) userName?.text = ZangiProfileServiceImpl.setNameByProfile(
                profile,
                getString(ResourceStrings.your_name)
            )
            val filename = ZangiProfileServiceImpl.getInstance()
                .getProfileAvatarDir(owner_number)
            if (profile.img.isNullOrEmpty()) {
                avatarIcon?.setImageResource(DrawableResources.ic_default_contact_avatar)
                return
            } else if (ZangiProfileServiceImpl.getInstance()
                    .isFileExist(owner_number, true)
            ) {
                val options = BitmapFactory.Options()
                options.inTargetDensity = 160
                val avatarH: Int =
                    if (avatarIcon?.layoutParams != null) avatarIcon?.layoutParams?.height
                        ?: 0 else 0
                val avatarW: Int =
                    if (avatarIcon?.layoutParams != null) avatarIcon?.layoutParams?.width
                        ?: 0 else 0
                options.outHeight = avatarH
                options.outWidth = avatarW
                val bm: Bitmap? =
                    BitmapFactory.decodeFile(filename, options)
                // decodeFile returns null for a missing or undecodable file, and then the avatar
                // keeps its previous image.
                bm?.let {
                    avatarIcon?.setImageBitmap(
                        ZangiFileUtils.CircleBitmap(
                            it,
                            0
                        )
                    )
                }
            } else {
                // Only download the avatar for profiles in server states 1, 5 or 2
                if (profile.state == 1 || profile.state == 5 || profile.state == 2) {
                    ZangiProfileServiceImpl.getInstance()
                        .downloadProfilesBucketFromAmazon(
                            profile,
                            owner_number,
                            "avatar"
                        )
                }
            }
        } else avatarIcon?.setImageResource(DrawableResources.ic_default_contact_avatar)
    }

    /**
     * The "premium_call" extra tells ScreenDialerActivity which mode to open in.
     */
    fun openPremiumCalls() {
        val intent = Intent(this.activity, ScreenDialerActivity::class.java)
        intent.putExtra("premium_call", true)
        startActivity(intent)
    }

    /**
     * Works only online. It first clears the stored sticker share flag when it is set.
     * hasPermission returning true opens the stickers at once; otherwise the callback opens them
     * only if the later permission request succeeds.
     */
    private fun openSticker() {
        if (ZangiNetworkService.isOnline()) {
            if (ZangiConfigurationService.getBoolean(Constants.IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER, false)) {
                ZangiConfigurationService.putBoolean(Constants.IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER, false, true)
            }
            if (ZangiPermissionUtils.hasPermission(getActivity(), 1007, true) { permission, permissionRequest ->
                if (permissionRequest) {
                    _openStickersTab()
                }
            }) {
                _openStickersTab()
            }
        } else {
            showInfoMessage(ResourceStrings.not_connected)
        }
    }

    /**
     * Does nothing when activity is null.
     */
    private fun _openStickersTab() {
        if (activity != null) {
            val stikersIntent = Intent(activity, StickersTabActivity::class.java)
            activity?.startActivity(stikersIntent)
        }
    }

    /**
     * Fetches the balance on a new thread so the network call stays off the main thread. Any
     * exception is logged and treated like a missing result, which leaves balancePrice unchanged.
     */
    private fun balanceShow() {
        if (!ZangiNetworkService.isOnline()) return
        object : Thread("get balance thread") {
            override fun run() {
                super.run()
                var balanceResult: ServiceResult<ZangiUserBalance?>? = null
                try {
                    balanceResult = ZangiHTTPServices.getInstance().getBalance(true)
                } catch (e: Exception) {
                    Log.e(TAG, "Error" + e.message)
                }
                // Any missing layer of the result ends the thread without storing anything.
                if (balanceResult == null || !balanceResult.isOk() || balanceResult.body == null || balanceResult.body!!.balance == null) return
                balancePrice = balanceResult.body!!.balance!!.toDouble()
                ZangiConfigurationService.putString("BALANCE_PRICE", balancePrice.toString())
                // The currency code from the server is stored only when none has been saved yet,
                // so an existing value is never overwritten here.
                if (StorageService.getStringSetting(Constants.CURRENCY_CODE_VALUE, "").isEmpty()) {
                    StorageService.setSettings(Constants.CURRENCY_CODE_VALUE, balanceResult.body!!.currencyCode)
                }

            }
        }.start()
    }

    /**
     * Persists the value as text, so true becomes "true" and null becomes "null", and updates the
     * cached copy in the same step.
     */
    fun setVoipBlockingSettings(isVoipBLockingTurnOn: Boolean?) {
        StorageService.setSettings(Constants.TURN_ON_VOIP_BLOCKING, isVoipBLockingTurnOn.toString())
        mVoipBlockingSettings = isVoipBLockingTurnOn
    }

    fun setLowBandwidthSettings(isLowBandwidthModeTurnOn: Boolean?) {
        StorageService.setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE, isLowBandwidthModeTurnOn.toString())
        mLowBandwidthSettings = isLowBandwidthModeTurnOn

    }

    /**
     * Returns the cached copy, which onResume reloads from storage.
     */
    fun getVoipBlockingSettings(): Boolean? {
        return mVoipBlockingSettings
    }

    fun getLowBandwidthSettings(): Boolean? {
        return mLowBandwidthSettings
    }


    private fun configureNetworkLayout(network: VirtualNetwork?) {

    }

    /**
     * Keeps VoIP blocking and low-bandwidth mode from both being on. For example, turning blocking
     * on while low bandwidth is on calls turnOnOffLowBandwithMode(false); that call stores false
     * and stops, because it only recurses when given true.
     */
    private fun turnOnOffVoipBlocking(isVoipBlockingChecked: Boolean?) {
        setVoipBlockingSettings(isVoipBlockingChecked)
        // The !! throws for a null argument.
        if (isVoipBlockingChecked!!) {
            val isLowBandwidthModeEnabled = getLowBandwidthSettings()
            if (isLowBandwidthModeEnabled!!) {
                turnOnOffLowBandwithMode(false)
            }
        }
    }

    private fun turnOnOffLowBandwithMode(isLowBandwidthModeChecked: Boolean?) {
        setLowBandwidthSettings(isLowBandwidthModeChecked)
        // Passes the current network type to ProjectWrapperHolder.onNetChange on every call,
        // including the nested call from turnOnOffVoipBlocking.
        ProjectWrapperHolder.onNetChange(NetUtils.getNetworkType().value)
        // Mirror of the check in turnOnOffVoipBlocking: switching this mode on turns blocking off,
        // and the nested call ends because it receives false.
        if (isLowBandwidthModeChecked!!) {
            val isVoipBlockingSettings = getVoipBlockingSettings()
            if (isVoipBlockingSettings!!) {
                turnOnOffVoipBlocking(false)
            }
        }
    }

    /**
     * The same flag that chose the row title in createArray chooses between the in-app screen and
     * the application_link web page.
     */
    private fun openWhyZangi() {
        if (Constants.IS_WHY_APP_ENABLED) {
            if (activity != null) {
                startActivity(Intent(activity, WhyZangiFragmentActivity::class.java))
            }
        } else {
            val url = getString(ResourceStrings.application_link)
            openWebPage(url)
        }
    }

    /**
     * Offline it only shows a toast. Failures from startActivity, such as no app able to view the
     * URI, are caught and logged.
     */
    private fun openWebPage(url: String) {
        try {
            if (ZangiNetworkService.isOnline()) {
                val uri = Uri.parse(url)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } else {
                activity?.let {
                    showCustomToast(it, ResourceStrings.not_connected)
                }
            }
        } catch (e: Exception) {
            Log.i(TAG, "openWebPage error = " + e.message)
        }
    }

    /**
     * Asks for confirmation first. The positive button deletes all log files on a new thread so
     * the file work stays off the main thread, and the negative button just dismisses the dialog.
     */
    private fun deleteLogs() {
        val dialog = AlertDialogUtils.getAlertDialog(activity)
        dialog.setCancelable(true)
        dialog.setTitle("Remove Logs")
        dialog.setPositiveButton("Remove") { dialog1: DialogInterface?, which: Int ->
            Thread(
                Runnable {
                    com.zalrebex.project.core.utils.Log.deleteAllLogsFile()
                }
            ).start()
        }
        dialog.setNegativeButton("Cancel") { dialog12: DialogInterface, which: Int ->
            dialog12.dismiss()
        }
        val alert = dialog.create()
        alert.setCanceledOnTouchOutside(true)
        alert.show()
        AlertDialogUtils.setCurrentDialog(alert)
    }

    /**
     * Offers two choices by index: 0 shows the progress bar and uploads the server log, 1 sends
     * the log by email.
     */
    private fun sendLog() {
        val dialog = AlertDialogUtils.getAlertDialog(activity)
        dialog.setCancelable(true)
        dialog.setItems(arrayOf<CharSequence>("send server log", "send email")) { dialog1: DialogInterface?, which: Int ->
            when (which) {
                0 -> {
                    logUploadProgressBar?.visibility = View.VISIBLE
                    sendLogViaAmazon()
                }

                1 -> {
                    sendLogViaEmail()
                }
            }
        }
        val alert = dialog.create()
        alert.setCanceledOnTouchOutside(true)
        alert.show()
        AlertDialogUtils.setCurrentDialog(alert)
    }

    /**
     * Passing true to CryptManager.setTurnOffDecryption turns decryption off; encryptionTurnOn
     * passes false.
     */
    private fun encryptionTurnOff() {
        CryptManager.setTurnOffDecryption(true)
    }

    private fun encryptionTurnOn() {
        CryptManager.setTurnOffDecryption(false)
    }

    /**
     * Attaches today's log file to an ACTION_SEND intent addressed to the DEVELOPER_EMAIL URL from
     * the configuration.
     */
    private fun sendLogViaEmail() {
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "text/html"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(ProjectWrapperHolder.getUrlByType(UrlConfigType.DEVELOPER_EMAIL.ordinal)))
        val c = Calendar.getInstance()
        val currentTime = c.time
        val deviceInfo = DeviceManager.getModelSDKString()
        // The subject is "APP LOG_" followed by the Date's toString form and the device model/SDK
        // text.
        val str = "APP LOG_$currentTime $deviceInfo"
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, str)
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("app log"))

        var uri: Uri? = null
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            uri = Uri.parse("file://" + com.zalrebex.project.core.utils.Log.getTodayLogName())
        } else {
            // With no activity on newer versions, uri stays null and the email goes out without an
            // attachment.
            if (activity != null) {
                uri =
                    FileProvider.getUriForFile(
                        getActivity()!!,
                        MainApplication.sharedInstance.applicationId + ".provider",
                        File(com.zalrebex.project.core.utils.Log.getTodayLogName())
                    )
            }
        }

        emailIntent.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(emailIntent)
    }

    /**
     * Uploads a copy of today's log, not the live file. If the copy fails, nothing is sent, the
     * progress bar shown by sendLog is hidden and the user is told the upload failed.
     */
    private fun sendLogViaAmazon() {
        // Runs on a background thread; view changes must go through handler.
        Thread {

            try {
                // Copies today's log to its "tmp" variant first, and the upload then reads that
                // copy.
                ZangiFileUtils.copyFile(
                    File(com.zalrebex.project.core.utils.Log.getTodayLogName()),
                    File(com.zalrebex.project.core.utils.Log.getTodayLogName("tmp"))
                )
            } catch (e: IOException) {
                Log.i(TAG, "IOException!!!!")
                handler.post {
                    logUploadProgressBar?.visibility = View.GONE
                    AlertDialogUtils.showAlertWithMessage(
                        activity,
                        "log upload failed",
                        true
                    )
                }
                // Ends the thread's lambda, so nothing is sent after a failed copy.
                return@Thread
            }
            val file = File(com.zalrebex.project.core.utils.Log.getTodayLogName("tmp"))
            val message = ZangiMessagingService.generateAmazonLogMessage(file.absolutePath, file.name, "", false, "")
            // Only a non-null message from generateAmazonLogMessage is passed to sendDocumentFile.
            if (message != null)
                ZangiMessagingService.getInstance().sendDocumentFile(message, null)
        }.start()
    }

    /**
     * The action is the tapped row's title; a null action does nothing. It is compared in order
     * against resource strings and then literal strings, and the first match wins.
     */
    override fun itemOnClick(action: String?, item: ScreenTabItem?) {
        action?.let {
            // Resolves titles from the activity's resources when there is one, or else from the
            // application context, so they compare against the texts createArray used.
            val r = if (activity != null) activity!!.resources else MainApplication.mainContext.resources
            // This local shadows the field: when the fragment has no activity, the MainActivity
            // instance is used for intents and checks below.
            var activity = this.activity
            if (activity == null) {
                activity = MainActivity.instance?.get()
            }
            if (action == r.getString(ResourceStrings.call_out)) {
                openPremiumCalls()
            } else if (action == r.getString(ResourceStrings.app_our_rates)) {
                openOurRates(activity)
            } else if (action == r.getString(ResourceStrings.paid_calls_credit_history)) {
                openPaindAndCreditFragment(activity)
            } else if (action == r.getString(ResourceStrings.personal_messages)) {
                openPersonallMessage()
            } else if (action == r.getString(ResourceStrings.why_zangi_title)) {
                openWhyZangi()
            } else if (action == r.getString(ResourceStrings.about_zangi)) {
                openWhyZangi()
            } else if (action == r.getString(ResourceStrings.low_bandwidch_mode_title)) {
                getScreenService().showFragment(LowDataUsageFragment::class.java)
            } else if (action == r.getString(ResourceStrings.bypass_voip_blocking_title)) {
                turnOnOffVoipBlocking(getVoipBlockingSettings())
            } else if (action == r.getString(ResourceStrings.stickers_store_text)) {
                openSticker()
            } else if (action == r.getString(ResourceStrings.web_desk_text)) {
                getScreenService().showFragment(WebDeskFragment::class.java)
            } else if (action == r.getString(ResourceStrings.title_balance_more)) {
                startActivity(Intent(activity, BuyCreditActivity::class.java))
            } else if (action == r.getString(ResourceStrings.add_credit)) {
                openVRappPaymentActivity()
            } else if (action == r.getString(ResourceStrings.title_invite_to_zangi)) {
                // The cast requires the tapped item to implement ILoadingView; any other item type
                // throws here.
                InviteController.showInviteShareMessage(null, null, false, this, item as ILoadingView)
            } else if (action == r.getString(ResourceStrings.premium)) {
                startActivity(Intent(activity, PremiumActivity::class.java))
            } else if (action == r.getString(ResourceStrings.faq_title)) {
                openWebPage("https://www.messenger.example/faq.php")
            } else if (action == r.getString(ResourceStrings.privacy_policy)) {
                val url = getString(ResourceStrings.privacy_policy_link)
                openWebPage(url)
            } else if (action == r.getString(ResourceStrings.how_to_use_zangi_text)) {
                getScreenService().showFragment(HowToUseAppFragment::class.java)
            } else if (action == r.getString(ResourceStrings.how_to_use_premium)) {
                getScreenService().showFragment(HowToUsePremiumFragment::class.java)
            } else if (action == r.getString(ResourceStrings.appearance)) {
                val intent = Intent(context, AppearanceActivity::class.java)
                startActivity(intent)
            } else if (action == r.getString(ResourceStrings.my_free_Roamings)) {
                getScreenService().showFragment(
                    ScreenMyRoamings::class.java,
                    Intent(
                        MainApplication.mainContext,
                        BaseFragmentActivity::class.java
                    ),
                    this.activity,
                    true
                )
            } else if (action == r.getString(ResourceStrings.chat_settings)) {
                val intent = Intent(context, ChatSettingsActivity::class.java)
                startActivity(intent)
            } else if (action == r.getString(ResourceStrings.privacy_settings)) {
                getScreenService().showFragment(PrivacySettingsFragment::class.java)
            } else if (action == r.getString(ResourceStrings.notification_settings)) {
                getScreenService().showFragment(NotificationSettingsFragment::class.java)
            } else if (action == r.getString(ResourceStrings.data_storage)) {
                startActivity(Intent(activity, DataStorageActivity::class.java))
            } else if (action == r.getString(ResourceStrings.font_scale_size_alert_title)) {
                showFontAlertDialog()
            } else if (action == r.getString(ResourceStrings.zangi_language)) {
                getScreenService().showFragment(ChooseLanguageFragment::class.java)
            } else if (action == r.getString(ResourceStrings.virtual_network)) {
                getScreenService().showFragment(VirtualNetworkFragment::class.java)
            } else if (action == r.getString(ResourceStrings.servics)) {
                getScreenService().showFragment(ServicesFragment::class.java)
            } else if (action == SUBSCRIBED_TEXT || action == NOT_SUBSCRIBED_TEXT) {
                changeSubscriptionForDebug()
            } else if (action == "Functionality Switcher") {
                getScreenService().showFragment(AppFunctionalitySwitcher::class.java)
            } else if (action == "send_logs") {
                // context!! throws if the fragment is detached, and the item must implement
                // ILogView.
                LogManager.sendLogs(context!!, item as ILogView)
            } else if (action == "remove_logs") {
                deleteLogs()
            } else if (action == "Encryption turnOff") {
                encryptionTurnOff()
            } else if (action == "Encryption turnOn") {
                encryptionTurnOn()
            }
        }
    }

    /**
     * Opens a conversation with the user's own profile key. The key is given a leading "+" unless
     * it already has one or is a dummy number, so "123456" becomes "+123456". The hosting activity
     * is then finished when it is a BaseFragmentActivity.
     */
    private fun openPersonallMessage() {
        val profile = ZangiProfileServiceImpl.getInstance().myProfile ?: return
        // The !! throws when the profile has no key; a missing profile has already returned above.
        val username = profile.key!!
        val startWithPlus = username.startsWith("+")
        val contains = ContactsManager.isDummyNumber(username)
        var number: String
        if (!startWithPlus && !contains) number = "+$username" else number = username
        startConversation(number)
        if (activity is BaseFragmentActivity) (activity as BaseFragmentActivity).finish()
    }

    /**
     * Scans the adapter's rows for the premium title, sets its description to the subscribed or
     * not-subscribed string, and stops at the first match. A null or empty list returns at once.
     */
    private fun updatePremiumItem() {
        if (this.adapter?.items.isNullOrEmpty()) return
        for (i in 0 until adapter!!.items!!.size) {
            val it = adapter!!.items!![i]
            if (it.text.isNullOrEmpty()) continue
            if (it.text == activity?.resources?.getString(ResourceStrings.premium)) {
                it.textDesc = if (PremiumManager.isPremium) {
                    activity?.resources?.getString(ResourceStrings.subscribed)
                } else {
                    activity?.resources?.getString(ResourceStrings.not_subscribed_text)
                }
                // Posts the refresh to the main handler, so the row redraw runs on the UI thread
                // whichever thread delivers the notification.
                MainApplication.mainHandler.post { adapter!!.notifyItemChanged(i) }
                break
            }
        }
    }

    private fun updateVirtualNetworkItem(pos: Int, isChecked: Boolean) {
        MainApplication.mainHandler.post {
            if (recyclerView == null || !recyclerView!!.isAttachedToWindow || pos < 0 || pos >= itemsList!!.size) return@post
            adapter!!.updateItem(pos, isChecked)
        }
    }

}
