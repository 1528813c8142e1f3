package com.zalrebex.project.screens.contacts

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.adapter.InfoNumberAdapter
import com.zalrebex.project.adapter.RecentInfoAdapter
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.getSp
import com.zalrebex.project.core.hide
import com.zalrebex.project.core.model.ModelForContactInfoFragment
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.ColorsManger
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.VirtualNetworkManager
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.items.InfoAdditionalItem
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.interfaces.ContactInfoFragmentInt
import com.zalrebex.project.utils.SimpleTextView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import java.lang.ref.WeakReference
import q3.ColorResources
import q3.DrawableResources
import q3.ResourceStrings

/**
 * Fragment that builds its whole contact info screen in code: a collapsing header with the avatar,
 * name and status, then a scrolling column of action buttons, recents, numbers and settings rows.
 * It is also the delegate for the number list, the alert dialogs, last-activity updates and the
 * enter-number view.
 */
class ContactInfoFragmentView : BaseScreen(),
    ContactInfoFragmentInt,
    InfoNumberAdapter.InfoNumberAdapterDelegate,
    AlertScreen.ALertScreenDelegate,
    LastActivityModel,
    EnterIdNumberView.EnterInternalNumberViewDelegate {

    /**
     * Holds the avatar decoded from the profile avatar directory in onCreateView; it stays null
     * when the file is missing or can't be decoded.
     */
    private var bitmap: Bitmap? = null
    private val TEXTS_START_MARGIN = 25.getDp()
    private val TEXT_SIZE_START = 19f
    /**
     * Kept as an Int, so it is converted to Float wherever it is used as a text size.
     */
    private val TEXT_SIZE_STATUS = 13
    private val TEXT_SIZE_FUNCTIONAL_BUTTON = 15f
    private val TEXTS_START_MARGIN_BOTTOM = 14.getDp()

    private var parentLayoutR: RelativeLayout? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var appBarLayout: AppBarLayout? = null
    private var collapsingToolbarLayout: CollapsingToolbarLayout? = null
    var nestedScrollView: NestedScrollView? = null
    private var contactNameText = ""

    var contactImage: ImageView? = null
    private var contactName: SimpleTextView? = null
    var contactStatus: SimpleTextView? = null
    private var premiumAccountTextView: TextView? = null
    private var toolbarLayout: Toolbar? = null
    private var nameStatusLayout: LinearLayout? = null
    var parentLayoutV: LinearLayout? = null
    private var buttonsLayoutH: LinearLayout? = null
    private var callButtonLayout: Button? = null
    private var videoCallButtonLayout: Button? = null
    private var chatButtonLayout: Button? = null
    private var zangiOutButtonLayout: Button? = null

    private var clearChatLayout: LinearLayout? = null
    var blockContactLayout: LinearLayout? = null
    private var deleteContactLayout: LinearLayout? = null

    private var inviteToZangiLayout: InfoAdditionalItem? = null

    private var createNewContactLayout: InfoAdditionalItem? = null

    private var createGroupLayout: InfoAdditionalItem? = null

    private var addToFavoriteLayout: InfoAdditionalItem? = null

    private var sharedMediaLayout: InfoAdditionalItem? = null

    private var chatBackgroundLayout: InfoAdditionalItem? = null

    private var recentOutgoingDate: TextView? = null

    private var recentRecycleView: RecyclerView? = null

    private var infoNumbersRecyclerView: RecyclerView? = null
    private var infoNumbersLayoutManager: RecyclerView.LayoutManager? = null

    private var contactListDivider: View? = null
    private var recentListDivider: View? = null
    private var clearChatDivider: View? = null
    private var blockContactDivider: View? = null
    private var deleteContactDivider: View? = null
    private var inviteToZangiDivider: View? = null
    private var createNewContactDivider: View? = null
    private var createGroupDivider: View? = null
    private var addToFavoriteDivider: View? = null
    private var sharedMediaDivider: View? = null
    private var chatBackgroundDivider: View? = null

    private var collapsingToolbarTopBackground: View? = null
    private var collapsingToolbarBottomBackground: View? = null

    private var notificationLayout: InfoAdditionalItem? = null
    private var notificationDivider: View? = null

    private var notificationPreviewLayout: InfoAdditionalItem? = null
    private var notificationPreviewDivider: View? = null

    private var recentCallsList: ArrayList<ZangiRecent>? = null

    var zangiContact: Contact? = null

    private var zangiRecentGroup: ZangiRecentGroup? = null

    private var currentConversation: Conversation? = null

    private var recentAdapter: RecentInfoAdapter? = null

    private val TAG: String = ContactInfoFragmentView::class.java.canonicalName

    private var isRecentInfo: Boolean = false

    private var contactInfo: ModelForContactInfoFragment? = null

    /**
     * Passed to refreshContactAvatar together with avatarBitmap when no avatar could be decoded.
     */
    private var isAvatarImage = true

    /**
     * Filled from bitmap only while it is still null, so a value set before onCreateView is never
     * replaced by the decoded file.
     */
    private var avatarBitmap: Bitmap? = null

    companion object {
        /**
         * Weak, so this static field never keeps a closed fragment alive; get() returns null until
         * a reference is stored.
         */
        @JvmStatic
        var sInstance: WeakReference<ContactInfoFragmentView> = WeakReference(null)
    }

    /**
     * Everything is built inside the host activity's scope. If the fragment has no activity,
     * nothing is built and parentLayoutR is returned as it was.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as AppCompatActivity?)?.apply hostActivity@{
            parentLayoutR = RelativeLayout(this).apply {
                layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                // A clickable root consumes taps on empty areas, so they don't fall through to
                // views underneath this fragment.
                isClickable = true
            }
            val coordinatorLayout: CoordinatorLayout = CoordinatorLayout(this).apply {
                layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                parentLayoutR?.addView(this)
            }
            this@ContactInfoFragmentView.coordinatorLayout = coordinatorLayout

            val appBarLayout: AppBarLayout = AppBarLayout(this).apply {
                layoutParams = CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT)
                coordinatorLayout.addView(this)
                addOnOffsetChangedListener(appBarLayoutOffsetChangeListener)
                // Expanding is posted so it runs after the first layout pass. For other contacts
                // the header starts collapsed right away.
                if (isZangiContact()) {
                    post {
                        setExpanded(true)
                    }
                } else {
                    setExpanded(false)
                }
            }
            this@ContactInfoFragmentView.appBarLayout = appBarLayout

            val collapsingToolbarLayout: CollapsingToolbarLayout = CollapsingToolbarLayout(this).apply {
                // addView gives the view default AppBarLayout params, so the cast below only works
                // after this call.
                appBarLayout.addView(this)
                (layoutParams as AppBarLayout.LayoutParams).scrollFlags =
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
            }
            this@ContactInfoFragmentView.collapsingToolbarLayout = collapsingToolbarLayout

            val contactImage: ImageView = ImageView(this).apply {
                layoutParams = CollapsingToolbarLayout.LayoutParams(
                    CollapsingToolbarLayout.LayoutParams.MATCH_PARENT,
                    CONTACT_IMAGE_HEIGHT).apply {
                    // The image scrolls at a slower rate than the content while the header
                    // collapses.
                    collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
                }

                this.scaleType = ImageView.ScaleType.CENTER
                collapsingToolbarLayout.addView(this)
                visibility = View.VISIBLE
                setOnClickListener { clickAvatar() }
            }
            this@ContactInfoFragmentView.contactImage = contactImage

            val collapsingToolbarTopBackground = View(this).apply {
                setBackgroundResource(DrawableResources.contact_info_toolbar_top_background)
                // Added before its params are cast and adjusted, because addView is what creates
                // the CollapsingToolbarLayout params.
                collapsingToolbarLayout.addView(this)
                (layoutParams as CollapsingToolbarLayout.LayoutParams).apply {
                    gravity = Gravity.TOP
                    collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
                    // A multiplier of 1 cancels the whole scroll offset, so this top shade stays
                    // fixed at the top edge while the image scrolls.
                    parallaxMultiplier = 1f
                    height = 75.getDp()
                }
                hide(this)
            }
            this@ContactInfoFragmentView.collapsingToolbarTopBackground = collapsingToolbarTopBackground

            val collapsingToolbarBottomBackground = View(this).apply {
                setBackgroundResource(DrawableResources.contact_info_toolbar_bottom_background)
                collapsingToolbarLayout.addView(this)
                (layoutParams as CollapsingToolbarLayout.LayoutParams).apply {
                    gravity = Gravity.BOTTOM
                }
                // Set after addView for the same reason: the params object only exists once the
                // view has a parent.
                layoutParams.height = 75.getDp()
                hide(this)
            }
            this@ContactInfoFragmentView.collapsingToolbarBottomBackground = collapsingToolbarBottomBackground

            val toolbarLayout: Toolbar = Toolbar(this).apply {
                val params: CollapsingToolbarLayout.LayoutParams = CollapsingToolbarLayout
                    .LayoutParams(
                        CollapsingToolbarLayout.LayoutParams.MATCH_PARENT,
                        TOOLBAR_HEIGHT.toInt()
                    ).apply {
                        // Pinned, so the toolbar stays visible once the header has collapsed to
                        // its minimum height.
                        collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN
                    }
                // This changes the status bar of the host activity's window, not just this screen.
                window.statusBarColor = ContextCompat.getColor(context, ColorResources.contact_info_status_bar_color)
                // The top margin keeps the toolbar below the status bar area.
                params.setMargins(0, STATUS_BAR_HEIGHT, 0, 0)
                layoutParams = params
                // The host activity's action bar becomes this toolbar; setHasOptionsMenu lets the
                // fragment add its own menu items.
                setSupportActionBar(this)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
                setHasOptionsMenu(true)
                // The title is cleared because the name is shown in nameStatusLayout over the
                // image.
                this@hostActivity.title = null
                collapsingToolbarLayout.addView(this)
            }
            this@ContactInfoFragmentView.toolbarLayout = toolbarLayout

            // Overlay anchored to the bottom of the header, above the bottom margin, with the same
            // start and end margin as the texts below.
            val nameStatusLayout: LinearLayout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                collapsingToolbarLayout.addView(this)
                layoutParams = CollapsingToolbarLayout.LayoutParams(
                    CollapsingToolbarLayout.LayoutParams.MATCH_PARENT,
                    CollapsingToolbarLayout.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.BOTTOM
                    setMargins(TEXTS_START_MARGIN, 0, TEXTS_START_MARGIN, TEXTS_START_MARGIN_BOTTOM)
                }
                gravity = Gravity.CENTER_VERTICAL
            }
            this@ContactInfoFragmentView.nameStatusLayout = nameStatusLayout

            premiumAccountTextView = TextView(this).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_STATUS.toFloat())
                gravity = Gravity.CENTER_VERTICAL
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                setTextColor(ContextCompat.getColor(context, ColorResources.contact_info_call_button_color))
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
                setOnClickListener {
                    val url = resources.getString(ResourceStrings.premium_subs_url)
                    openURL(activity, url)
                }
                nameStatusLayout.addView(this)
            }

            contactName = SimpleTextView(this).apply {
                TEXT_SIZE_START.getSp().toInt().let { setRealTextSize(it) }
                Typeface.create("sans-serif-medium", Typeface.NORMAL).let { typeface = it }
                setTextColor(Color.WHITE)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 1.4f.getDp().toInt() }
                nameStatusLayout.addView(this)
            }

            contactStatus = SimpleTextView(this).apply {
                setRealTextSize(TEXT_SIZE_STATUS.getSp())
                // Starts with blank spaces rather than empty text, so the status line has content
                // before the real status is set.
                text = "    "
                setTextColor(Color.WHITE)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 1.4f.getDp().toInt() }
                nameStatusLayout.addView(this)
            }

            val nestedScrollView = NestedScrollView(this).apply {
                layoutParams = CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT,
                    CoordinatorLayout.LayoutParams.MATCH_PARENT)
                coordinatorLayout.addView(this)
                (layoutParams as CoordinatorLayout.LayoutParams).behavior = AppBarLayout.ScrollingViewBehavior()
                clipToPadding = false
                setBackgroundColor(ContextCompat.getColor(context, ColorsManger.background_color))
            }
            this@ContactInfoFragmentView.nestedScrollView = nestedScrollView

            val parentLayoutV = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                nestedScrollView.addView(this)
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT)

                layoutParams = lp
                setBackgroundColor(ContextCompat.getColor(context, ColorsManger.background_color))
            }
            this@ContactInfoFragmentView.parentLayoutV = parentLayoutV

            //setup buttons layout
            val buttonsLayout = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                parentLayoutV.addView(this)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(16.getDp(), 28.getDp(), 16.getDp(), 10.getDp())
                }
                gravity = Gravity.CENTER_HORIZONTAL
            }
            buttonsLayoutH = buttonsLayout

            // These locals shadow the fields of the same names. They are copied into the fields
            // further down, after the click listeners are attached.
            val callButtonLayout: Button?
            var videoCallButtonLayout: Button?
            val chatButtonLayout: Button?
            val zangiOutButtonLayout: Button?

            callButtonLayout = createCallButton(Button(this), DrawableResources.contact_info_call_button_selector, ResourceStrings.free_call)
            videoCallButtonLayout = createCallButton(Button(this), DrawableResources.contact_info_video_button_selector, ResourceStrings.video_call)
            chatButtonLayout = createCallButton(Button(context), DrawableResources.contact_info_chat_button_selector, ResourceStrings.message_from_message)
            val networkCallName = VirtualNetworkManager.networkCallName
            // The default call_out label is used while networkCallName has no value; otherwise its
            // current text is shown.
            if (TextUtils.isEmpty(networkCallName.value))
                zangiOutButtonLayout = createCallButton(Button(this), DrawableResources.contact_info_zangiout_button_selector, ResourceStrings.call_out)
            else {
                val text = networkCallName.value as String
                zangiOutButtonLayout = createCallButton(Button(this), DrawableResources.contact_info_zangiout_button_selector, text)
            }
            // Keeps the label in step with later changes of networkCallName, even when the button
            // was never added to the layout.
            networkCallName.observe(this@ContactInfoFragmentView) {
                zangiOutButtonLayout?.text = it
            }

            // The numbers are collected when the tap happens. With more than one, the user picks
            // one in a dialog that can't be dismissed. Otherwise the first entry is used, so the
            // list is expected to hold at least one entry.
            callButtonLayout?.setOnClickListener {
                val allNumbers = collectAllNumbers()
                requestAudioPermission {
                    if (allNumbers.size > 1) {
                        val alertScreen = AlertScreen(ImAlertType.SELECT_CALL_ALERT, allNumbers.toMutableList(), null, false, this@ContactInfoFragmentView, ResourceStrings.select_call, null)
                        alertScreen.setCancelable(false)
                        alertScreen.show(parentFragmentManager, "")
                    } else {
                        val number = allNumbers[0].number
                        // An entry without a number ends the tap silently, after permission was
                        // already granted.
                        if (number == null) {
                            return@requestAudioPermission
                        }
                        // The contact is passed along when one is known, otherwise only the
                        // number.
                        zangiContact?.let {
                            CallService.shared.startCallFromActivity(activity, number, it)
                        } ?: run {
                            CallService.shared.startCallFromActivity(activity, number)
                        }
                    }
                }

            }

            videoCallButtonLayout?.setOnClickListener {
                val allNumbers = collectAllNumbers()
                // Same flow as the audio call, but audio and video permissions are both requested
                // first.
                requestAudioVideoPermission {
                    if (allNumbers.size > 1) {
                        val alertScreen = AlertScreen(ImAlertType.SELECT_VIDEO_CALL_ALERT, allNumbers.toMutableList(), null, false, this@ContactInfoFragmentView, ResourceStrings.select_video_call, null)
                        alertScreen.setCancelable(false)
                        alertScreen.show(parentFragmentManager, "")
                    } else {
                        val number = allNumbers[0].number
                        if (number == null) {
                            return@requestAudioVideoPermission
                        }
                        CallService.shared.startVideoCallFromActivity(activity, number)
                    }
                }

            }
            chatButtonLayout?.setOnClickListener {
                val allNumbers = collectAllNumbers()
                if (allNumbers.size > 1) {
                    val alertScreen = AlertScreen(ImAlertType.SELECT_MESSAGE_TYPE, allNumbers.toMutableList(), null, false, this@ContactInfoFragmentView, ResourceStrings.select_type, null)
                    alertScreen.setCancelable(false)
                    alertScreen.show(parentFragmentManager, "")
                } else {
                    // A single entry without a number makes the tap do nothing.
                    if (allNumbers[0].number == null) {
                    } else {
                        allNumbers[0].number?.let {
                            // The recent found for this number decides which chat is opened.
                            val recent = getZangiRecentByNumber(it)
                            goToChatFragment(recent)
                        }
                    }
                }
            }

            zangiOutButtonLayout?.setOnClickListener {
                val allNumbers = collectAllNumbers()
                if (allNumbers.size > 1) {
                    val alertScreen = AlertScreen(ImAlertType.SELECT_CALL_ALERT, allNumbers.toMutableList(), null, false, this@ContactInfoFragmentView, ResourceStrings.select_call, null)
                    alertScreen.setCancelable(false)
                    alertScreen.show(parentFragmentManager, "")
                } else {
                    if (allNumbers[0].number == null) {
                    } else {
                        allNumbers[0].number?.let {
                            callWithCallOutServiceOutNumber(activity, it)
                        }
                    }
                }
            }

            this@ContactInfoFragmentView.callButtonLayout = callButtonLayout
            this@ContactInfoFragmentView.videoCallButtonLayout = videoCallButtonLayout
            this@ContactInfoFragmentView.chatButtonLayout = chatButtonLayout
            this@ContactInfoFragmentView.zangiOutButtonLayout = zangiOutButtonLayout

            buttonsLayoutH?.addView(this@ContactInfoFragmentView.callButtonLayout)
            buttonsLayoutH?.addView(this@ContactInfoFragmentView.videoCallButtonLayout)
            buttonsLayoutH?.addView(this@ContactInfoFragmentView.chatButtonLayout)
            // The out-call button is always created and observed, but it is only shown when
            // call-out is enabled.
            if (Constants.IS_CALL_OUT_ENABLED)
                buttonsLayoutH?.addView(this@ContactInfoFragmentView.zangiOutButtonLayout)
            //end setup layouts

            //setup recent outgoing calls
            val recentOutgoingDate = TextView(this).apply {
                parentLayoutV.addView(this)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_FUNCTIONAL_BUTTON)
                setTextColor(ContextCompat.getColor(context, ColorResources.color_black))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
                (layoutParams as (LinearLayout.LayoutParams)).setMargins(
                    25.getDp(), 0, 25.getDp(), 13.getDp()
                )
                // Font creation is wrapped so a failure only logs and the default typeface stays.
                try {
                    typeface = Typeface.create("sans_serif_medium", Typeface.NORMAL)
                } catch (e: Exception) {
                    Log.e(TAG, "OS has bug in font")
                }
                hide(this)
            }
            this@ContactInfoFragmentView.recentOutgoingDate = recentOutgoingDate

            val recentRecycleView = RecyclerView(this)
            recentRecycleView.layoutManager = LinearLayoutManager(this)
            // Nested scrolling is off so the outer NestedScrollView handles all scrolling; this
            // list only grows to fit its rows.
            recentRecycleView.setNestedScrollingEnabled(false)
            val llp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            llp.setMargins(25.getDp(), 0, 25.getDp(), 13.getDp())
            recentRecycleView.layoutParams = llp
            recentAdapter = RecentInfoAdapter(this)
            recentRecycleView.adapter = recentAdapter
            parentLayoutV.addView(recentRecycleView)
            hide(recentRecycleView)
            this@ContactInfoFragmentView.recentRecycleView = recentRecycleView

            // The divider starts hidden, like the recents list it belongs to.
            recentListDivider = createDividerView()?.apply { visibility = View.GONE }

            // The enter-number view is only added when email display is off, this is not recent
            // info, and no conversation is set.
            if (!Constants.IS_DISPLAY_EMAIL_TURN_ON && !isRecentInfo && currentConversation == null) {
                createEnterInternalNumberView()
            }

            val infoNumbersRecyclerView = RecyclerView(this)
            infoNumbersRecyclerView.layoutManager = LinearLayoutManager(this)
            infoNumbersRecyclerView.setNestedScrollingEnabled(false)
            infoNumbersRecyclerView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { this.setMargins(25.getDp(), 6.getDp(), 25.getDp(), 10.getDp()) }
            parentLayoutV.addView(infoNumbersRecyclerView)
            hide(infoNumbersRecyclerView)
            this@ContactInfoFragmentView.infoNumbersRecyclerView = infoNumbersRecyclerView
            this@ContactInfoFragmentView.infoNumbersLayoutManager = infoNumbersRecyclerView.layoutManager
            contactListDivider = createDividerView()?.apply { visibility = View.GONE }
            //end "setup recent outgoing calls"

            if (Constants.HAS_INVITE_FRIENDS) {
                // Each row is added to parentLayoutV as soon as it is created, so the order of
                // these blocks is the order on screen.
                InfoAdditionalItem(context, ResourceStrings.invite_btn_in_info, true).apply {
                    this@ContactInfoFragmentView.inviteToZangiLayout = this
                    parentLayoutV.addView(this)
                    setOnClickListener {
                        inviteFriends()
                    }
                }
                this@ContactInfoFragmentView.inviteToZangiDivider = createDividerView()
            }

            InfoAdditionalItem(context, ResourceStrings.create_new_contact, true).apply {
                this@ContactInfoFragmentView.createNewContactLayout = this
                parentLayoutV.addView(this)
                setOnClickListener {
                    createContactFromNumber()
                }
            }

            this@ContactInfoFragmentView.createNewContactDivider = createDividerView()

            InfoAdditionalItem(context, ResourceStrings.create_group, true).apply {
                this@ContactInfoFragmentView.createGroupLayout = this
                parentLayoutV.addView(this)
                setOnClickListener {
                    // Nothing happens if the main activity is gone. The bundle may carry a null
                    // contact when the screen shows a number only.
                    val mainScreen = MainActivity.sInstance.get()
                    mainScreen?.apply {
                        val createGroupFragment = CreateGroupFragment()
                        val bundle = Bundle().apply { putParcelable("contact", zangiContact) }
                        createGroupFragment.arguments = bundle
                        mainScreen.addFragment(createGroupFragment, true)
                    }
                }
            }

            this@ContactInfoFragmentView.createGroupDivider = createDividerView()

            this@ContactInfoFragmentView.addToFavoriteLayout = InfoAdditionalItem(context, ResourceStrings.add_to_favorites, true).apply {
                setOnClickListener { addToFavorite() }
                parentLayoutV.addView(this)
            }
            this@ContactInfoFragmentView.addToFavoriteDivider = createDividerView()

            val sharedMediaLayout: InfoAdditionalItem = InfoAdditionalItem(context, ResourceStrings.shared_media_text).apply {
                // "0" is a placeholder until getSharedMediaCount finishes.
                setDescription("0")
                setOnClickListener { goToShowContactSharedMediaFragment(zangiContact, zangiRecentGroup) }
                parentLayoutV.addView(this)
            }
            this@ContactInfoFragmentView.sharedMediaLayout = sharedMediaLayout

            this@ContactInfoFragmentView.sharedMediaDivider = createDividerView()

            val chatBackgroundLayout: InfoAdditionalItem = InfoAdditionalItem(context, ResourceStrings.wallpaper_text).apply {
                setOnClickListener {
                    val mainScreen = MainActivity.sInstance.get()
                    mainScreen?.showWallpapersFragment()
                }
                parentLayoutV.addView(this)
            }
            this@ContactInfoFragmentView.chatBackgroundLayout = chatBackgroundLayout

            this@ContactInfoFragmentView.chatBackgroundDivider = createDividerView()

            notificationLayout = InfoAdditionalItem(context, ResourceStrings.notification_settings).apply {
                // Shows "on" as a fixed placeholder when the row is built.
                val desc = resources.getString(ResourceStrings.on)
                setDescription(desc)
                setOnClickListener {
                    val settingsFragment = SettingsFragment(true)
                    MainActivity.sInstance.get()?.addFragment(settingsFragment, true)
                }
                parentLayoutV.addView(this)
            }
            notificationDivider = createDividerView()

            notificationPreviewLayout = InfoAdditionalItem(context, ResourceStrings.notification_preview_text).apply {
                val desc = resources.getString(ResourceStrings.on)
                setDescription(desc)
                setOnClickListener {
                    val pushNotificationPreviewFragment = PushNotificationPreviewFragment()
                    MainActivity.sInstance.get()?.addFragment(pushNotificationPreviewFragment, true)
                }
                parentLayoutV.addView(this)
            }
            notificationPreviewDivider = createDividerView()

            this@ContactInfoFragmentView.clearChatLayout = createFunctionalButton(LinearLayout(context), ColorResources.contact_info_block_contact_color, ResourceStrings.clear_chat_text)?.apply {
                setOnClickListener { deleteChatHistory(currentConversation) }
                parentLayoutV.addView(this)
            }

            this@ContactInfoFragmentView.clearChatDivider = View(this).apply {
                parentLayoutV.addView(this)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dividerHeight).apply {
                    setMargins(25.getDp(), 0, 25.getDp(), 0)
                }
                setBackgroundColor(ContextCompat.getColor(context, ColorResources.contact_info_divider_color))
            }

            this@ContactInfoFragmentView.blockContactLayout = createFunctionalButton(LinearLayout(context), ColorResources.contact_info_block_contact_color, ResourceStrings.block_contact)?.apply {
                // Block and delete both go through addInternalNumberToData; true means block and
                // false means delete.
                setOnClickListener { addInternalNumberToData(true) }
                parentLayoutV.addView(this)
            }

            this@ContactInfoFragmentView.blockContactDivider = View(this).apply {
                parentLayoutV.addView(this)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dividerHeight).apply {
                    setMargins(25.getDp(), 0, 25.getDp(), 0)
                }
                setBackgroundColor(ContextCompat.getColor(context, ColorResources.contact_info_divider_color))
            }

            this@ContactInfoFragmentView.deleteContactLayout = createFunctionalButton(LinearLayout(context), ColorResources.contact_info_block_contact_color, ResourceStrings.delete_contact)?.apply {
                setOnClickListener { addInternalNumberToData(false) }
                parentLayoutV.addView(this)
            }

            this@ContactInfoFragmentView.deleteContactDivider = View(this).apply {
                parentLayoutV.addView(this)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dividerHeight).apply {
                    setMargins(25.getDp(), 0, 25.getDp(), 0)
                }
                setBackgroundColor(ContextCompat.getColor(context, ColorResources.contact_info_divider_color))
            }

            // The favorite row is hidden when there is no contact or it is already a favorite. It
            // is shown only when the contact is found by its identifier; otherwise its visibility
            // is left unchanged.
            if (zangiContact == null || zangiContact?.isFavorite!!) {
                this@ContactInfoFragmentView.addToFavoriteDivider?.visibility = View.GONE
                this@ContactInfoFragmentView.addToFavoriteLayout?.visibility = View.GONE
            } else if (ContactsManagerHelper.getContactByIdentifier(zangiContact!!.identifire) != null) {
                this@ContactInfoFragmentView.addToFavoriteLayout?.visibility = View.VISIBLE
                this@ContactInfoFragmentView.addToFavoriteDivider?.visibility = View.VISIBLE
            }
            // The count runs on a plain background thread so building the view isn't held up.
            Thread {
                getSharedMediaCount()
            }.start()

            recentCallsList = ArrayList<ZangiRecent>()

            // Name priority: contact name, then the recent group's display name, then its number,
            // then the contactInfo name or number, and finally "unknown".
            if (zangiContact == null) {
                if (zangiRecentGroup != null) {
                    val recentGroup = zangiRecentGroup
                    if (!TextUtils.isEmpty(recentGroup?.displayName))
                        contactNameText = recentGroup?.displayName ?: ""
                    else {
                        contactNameText = recentGroup?.displayNumber ?: ""
                        // The number is swapped for the email only if an email is set, email
                        // display is on, and the number is all digits once "+" is removed. For
                        // example "+123" becomes "123", which counts as numeric.
                        if (recentGroup?.displayEmail != null && recentGroup.displayEmail != "" && ZangiFileUtils.isNumeric(
                                contactNameText.replace("+", "")
                            ) && Constants.IS_DISPLAY_EMAIL_TURN_ON
                        )
                            contactNameText = recentGroup.displayEmail ?: ""
                    }
                } else if (contactInfo != null) {
                    if (!TextUtils.isEmpty(contactInfo?.displayName))
                        contactNameText = contactInfo?.displayName ?: ""
                    else
                        contactNameText = contactInfo?.displayNumber ?: ""
                }
            } else {
                contactNameText = zangiContact?.name ?: ""
            }
            if (TextUtils.isEmpty(contactNameText)) {
                contactNameText = resources.getText(ResourceStrings.unknown) as String
            }
            contactName?.text = contactNameText

            // The avatar file is looked up by ppUriSuffix for a contact and by the display number
            // otherwise. decodeFile returns null when the file is missing or can't be decoded, and
            // this runs on the calling thread.
            if (zangiContact != null) this@ContactInfoFragmentView.bitmap = BitmapFactory.decodeFile(ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(zangiContact?.ppUriSuffix), BitmapFactory.Options())
            else if (zangiRecentGroup != null) this@ContactInfoFragmentView.bitmap = BitmapFactory.decodeFile(ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(zangiRecentGroup?.displayNumber), BitmapFactory.Options())
            else if (contactInfo != null) this@ContactInfoFragmentView.bitmap = BitmapFactory.decodeFile(ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(contactInfo?.displayNumber), BitmapFactory.Options())

            // Only the first decoded avatar is kept; a bitmap set earlier takes precedence.
            if (this@ContactInfoFragmentView.bitmap != null && avatarBitmap == null) {
                avatarBitmap = this@ContactInfoFragmentView.bitmap
            }

            // Only reached when no avatar exists, so refreshContactAvatar always gets a null
            // bitmap here.
            if (avatarBitmap == null) refreshContactAvatar(isAvatarImage, avatarBitmap)

            // Posted so the visibility pass runs after the freshly built views are attached and
            // laid out.
            parentLayoutR?.post {
                visibleHiddenLayouts()
            }
        }
        // Runs even when no activity was available and nothing was built.
        scrollToBottom()
        return parentLayoutR
    }

    /**
     * The last-activity delegate is dropped on pause, so updates aren't delivered while the screen
     * is not in front.
     */
    override fun onPause() {
        super.onPause()
        removeLastActivityModelDelegate(this)
    }

}
