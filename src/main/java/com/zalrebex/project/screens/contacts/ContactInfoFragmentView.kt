/*
 * Shows the details and actions for one subject: a stored Contact, a ZangiRecentGroup from the
 * call log, or a ModelForContactInfoFragment, each optionally tied to an open Conversation.
 * onCreateView builds the whole view tree in code. Construction copies the subject out of the
 * shared ContactsManagerHelper holder, so the holder must be filled before the screen is created.
 * updateView is the central refresh: it picks updateViaRecent, updateViaContactInfo or
 * updateViaZangiContact, toggles action rows, fills the numbers adapter and loads avatars on
 * worker threads that post back to the main looper. NotificationCenter observers, presence replies
 * and id-number edits all lead back into it, while an app bar offset listener and two
 * ValueAnimators drive the collapsing header.
 */
package com.zalrebex.project.screens.contacts

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.util.DisplayMetrics
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.adapter.InfoNumberAdapter
import com.zalrebex.project.adapter.NumbersBottomSheetAdapter
import com.zalrebex.project.adapter.RecentInfoAdapter
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.model.ModelForContactInfoFragment
import com.zalrebex.project.core.model.block.number.ZangiBlockNumber
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.ZangiRecentService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.enums.ActionType
import com.zalrebex.project.items.InfoAdditionalItem
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.interfaces.ContactInfoFragmentInt
import com.zalrebex.project.screens.sms.ScreenChooseBackground
import com.zalrebex.project.screens.utils.getToolbarHeight
import com.zalrebex.project.utils.SimpleTextView
import com.zalrebex.project.utils.ZProgressBar
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import res.ColorResources
import res.ResourceStrings
import java.lang.ref.WeakReference
import android.text.TextUtils
import pairs.NumberEmailPair
import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.addcontact.AddContact
import com.zalrebex.project.core.hide
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.items.ContactInfoItem
import com.zalrebex.project.screens.sms.ConversationView
import com.zalrebex.project.utils.ProjectUtils
import res.IdRes
import android.animation.ValueAnimator
import android.view.ViewGroup
import com.zalrebex.project.core.services.impl.BlockContactServiceImpl
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.CheckNumbersResponse
import com.zalrebex.project.managers.ConversationNotificationManager
import com.zalrebex.project.utils.AlertDialogUtils
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import com.zalrebex.project.core.setDefaultSelectableBackground
import com.zalrebex.project.core.show
import com.zalrebex.project.core.utils.asyncThread
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.WhiteListRequestCallBack
import com.zalrebex.project.screens.settings.conversationConfiguration.ConversationConfigurationFragment
import kotlinx.coroutines.runBlocking
import java.util.Locale
import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.DialogInterface
import android.database.Cursor
import android.graphics.Color
import android.provider.ContactsContract
import android.widget.Toast
import com.zalrebex.project.R
import com.zalrebex.project.addcontact.ContactsController
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.managers.ContactsNativeManager
import com.zalrebex.project.core.managers.OrientationManager
import java.util.ArrayList
import com.zalrebex.project.MainActivity
import com.zalrebex.project.core.UserLastActivity.LastActivityState
import com.zalrebex.project.utils.DateTimeUtils
import java.util.Date
import java.util.GregorianCalendar
import kotlin.math.max
import androidx.fragment.app.FragmentActivity
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.screens.settings.premium.PremiumActivity
import com.zalrebex.project.screens.settings.premium.ZGiftPremiumManager
import com.zalrebex.project.utils.ZReportContactManager
import android.app.Dialog
import android.view.Window
import android.widget.FrameLayout
import android.widget.ScrollView
import com.zalrebex.project.core.UserLastActivity.LastActivity
import com.zalrebex.project.core.dataaccess.dao.MessageDao
import com.zalrebex.project.core.dp
import com.zalrebex.project.core.getTextWithoutDividerIfNeeded
import com.zalrebex.project.core.services.BadgeManager
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.managers.BlockContactManager
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.setTextWithDividerIfNeeded
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.items.ILoadingView
import com.zalrebex.project.managers.InviteController
import com.zalrebex.project.screens.ClearChatManager
import com.zalrebex.project.screens.ProfileImageActivity
import com.zalrebex.project.screens.shared.media.SharedMediaActivity
import com.zalrebex.project.screens.ui.ZangiNumberDialogUI
import java.io.File
import com.zalrebex.project.core.model.mute.Mute
import com.zalrebex.project.core.utils.Log
import res.DrawableResources
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import com.zalrebex.project.Engine
import com.zalrebex.project.enums.ActivityNavigation
import com.zalrebex.project.utils.AlertObject
import kotlin.jvm.internal.Ref
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.utils.ZangiFileUtils
import android.animation.Animator
import android.view.MenuInflater
import android.view.WindowManager
import com.zalrebex.project.core.events.RegistrationEventArgs
import com.zalrebex.project.core.events.RegistrationEventTypes
import com.zalrebex.project.core.utils.CheckNumbersObjectResponse
import com.zalrebex.project.enums.MultySelectType
import q3.ResourceLayouts
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalrebex.project.core.getSp
import com.zalrebex.project.core.utils.ColorsManger
import com.zalrebex.project.core.utils.VirtualNetworkManager
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.view.MenuItem
import com.zalrebex.project.core.Requests.CheckNumbersRequest
import com.zalrebex.project.core.UserLastActivity.LastActivityManager
import com.zalrebex.project.core.services.impl.ZangiMuteService
import com.zalrebex.project.core.services.impl.ZangiNetworkService
import com.zalrebex.project.core.managers.StealthManager
import com.zalrebex.project.core.setHorizontalPaddings
import com.zalrebex.project.core.setVerticalPaddings
import res.LayoutRes
import android.os.AsyncTask

// Screen with the details and actions of a contact or of a recent call group.
class ContactInfoFragmentView() : BaseScreen(), ContactInfoFragmentInt, InfoNumberAdapter.InfoNumberAdapterDelegate, AlertScreen.ALertScreenDelegate, LastActivityModel, EnterIdNumberView.EnterInternalNumberViewDelegate {

    /**
     * Created only by createEnterInternalNumberView, which onCreateView calls when email display
     * is off and the screen was opened neither as recent info nor from a chat. In every other case
     * it stays null, so every use of it goes through a ?. call.
     */
    internal var enterIdNumberView: EnterIdNumberView? = null
    /**
     * Also used as screenId in the first init block, so the screen is known by its canonical class
     * name.
     */
    private val TAG = ContactInfoFragmentView::class.java.canonicalName
    private var toolbarLayout: Toolbar? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var appBarLayout: AppBarLayout? = null
    private var nestedScrollView: NestedScrollView? = null
    private var collapsingToolbarLayout: CollapsingToolbarLayout? = null
    private var progressBar: ZProgressBar? = null
    private var progressLayout: RelativeLayout? = null
    private var parentLayoutV: LinearLayout? = null
    private var parentLayoutR: RelativeLayout? = null
    private var alert: AlertDialog? = null
    private var contactImage: ImageView? = null
    private var contactName: SimpleTextView? = null
    private var buttonsLayoutH: LinearLayout? = null
    private var callButtonLayout: Button? = null
    private var chatButtonLayout: Button? = null
    private var videoCallButtonLayout: Button? = null
    private var zangiOutButtonLayout: Button? = null
    private var clearChatLayout: LinearLayout? = null
    private var deleteContactLayout: LinearLayout? = null
    private var spamContactLayout: LinearLayout? = null
    /**
     * The title text of this row also records the block state. blockContact and
     * onOptionsItemSelected compare it with the block_contact string to choose between blocking
     * and unblocking, so every path that blocks or unblocks a number also sets this title.
     */
    internal var blockContactLayout: LinearLayout? = null
    private var recentRecycleView: RecyclerView? = null
    private var recentAdapter: RecentInfoAdapter? = null
    private var recentOutgoingDate: TextView? = null
    private var nameStatusLayout: LinearLayout? = null
    private var premiumAccountTextView: TextView? = null
    internal var contactStatus: SimpleTextView? = null
    /**
     * True when the avatar is a real picture: refreshContactAvatar then crops it to fill the
     * header and shows the top and bottom gradients. False centres a generated tile without them.
     * The avatar loaders write it from worker threads.
     */
    private var isAvatarImage = true
    private var collapsingToolbarTopBackground: View? = null
    private var collapsingToolbarBottomBackground: View? = null
    private var infoNumbersRecyclerView: RecyclerView? = null
    private var menu: Menu? = null
    private var infoNumbersLayoutManager: RecyclerView.LayoutManager? = null
    internal var infoNumberAdapter: InfoNumberAdapter? = null
    /**
     * Header image height, equal to the display width in pixels so the photo is square, for
     * example 1080 on a 1080-pixel-wide screen. If no activity is attached on the first read, the
     * metrics stay unfilled and the cached value is 0 for the rest of this screen's life.
     */
    private val CONTACT_IMAGE_HEIGHT by lazy {
        val displayMetrics = DisplayMetrics()
        val windowManager = activity?.windowManager
        windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        displayMetrics.widthPixels
    }
    private var contactListDivider: View? = null
    private var recentListDivider: View? = null
    private var enterInternalNumberDevider: View? = null
    private var makeChatVisibleDivider: View? = null
    private var deleteContactDivider: View? = null
    private var createNewContactDivider: View? = null
    private var createNewContactLayout: InfoAdditionalItem? = null
    private var clearChatDivider: View? = null
    private var spamContactDivider: View? = null
    private var blockContactDivider: View? = null
    private var enterInternalNumberBottomTextView: TextView? = null
    private var sharedMediaLayout: InfoAdditionalItem? = null
    private var sharedMediaDivider: View? = null
    /**
     * Set by openSharedMedia when the media screen opens. onResume clears it and starts a new
     * shared-media count, so the row's number is read again on return.
     */
    var afterSharedMedia = false
        private set(value) {
            field = value
        }

    internal var makeChatVisibleLayout: InfoAdditionalItem? = null
    private var notificationLayout: InfoAdditionalItem? = null
    private var notificationDivider: View? = null
    private var muteConversation: Conversation? = null
    private var notificationPreviewLayout: InfoAdditionalItem? = null
    private var notificationPreviewDivider: View? = null
    /**
     * Full numbers whose preview setting this screen controls. checkNotificationIsOn appends to
     * it, and showNotificationDialog writes or deletes one stored status per entry under the key
     * "NOTIFICATION" followed by the number.
     */
    private var notificationPreviewNumberList: ArrayList<String>? = arrayListOf()
    private var createGroupLayout: InfoAdditionalItem? = null
    private var createGroupDivider: View? = null
    private var chatBackgroundLayout: InfoAdditionalItem? = null
    private var chatBackgroundDivider: View? = null
    private var stealthModeLayout: InfoAdditionalItem? = null
    private var stealthModeDivider: View? = null
    private var addToFavoriteLayout: InfoAdditionalItem? = null
    private var addToFavoriteDivider: View? = null
    /**
     * Numbers with their emails, rebuilt by updateNumberList from the entries that have a number.
     * Its size chooses between a direct call-out and a number sheet in both call-out paths. It
     * stays null until updateNumberList first runs.
     */
    private var allNumbersArray: ArrayList<NumberEmailPair>? = null
    private var giftPremiumLayout: InfoAdditionalItem? = null
    private var giftPremiumDivider: View? = null
    private var inviteToZangiLayout: InfoAdditionalItem? = null
    private var inviteToZangiDivider: View? = null
    private var screenShotLayoutLayout: InfoAdditionalItem? = null
    private var screenShotDivider: View? = null
    /**
     * Last block record found by isBlockedNumbers. It is written from the worker thread that
     * updateViaZangiContact starts.
     */
    private var zangiBlockNumber: ZangiBlockNumber? = null
    /**
     * Set when the hidden-chat settings fragment is opened. onResume consumes it and, 500 ms
     * later, asks ConversationManager to refresh the open chat's UI.
     */
    private var updateConversationVisibilityText: Boolean = false
    /**
     * Chat id, resolved once by onCreateView from conversationJidIfItExist. The visibility row's
     * title, the PIN check and the visibility toggle all read it.
     */
    internal var conversationJid: String? = null

    init {
        screenId = TAG
        screenType = BaseScreen.SCREEN_TYPE.TAB_INFO_T
    }

    private var bitmap: Bitmap? = null
    /**
     * The shown contact. updateViaRecent may replace it with a synthetic Contact whose identifire
     * is empty when no stored contact owns the recent number. That empty identifier is the marker
     * that many branches test for a number that is not in the address book.
     */
    internal var zangiContact: Contact? = null

    private var contactInfo: ModelForContactInfoFragment? = null

    /**
     * Set when the screen was opened from a chat, and its presence changes several paths.
     * startChat and the MESSAGE sheet go back instead of opening the chat again, numbers are
     * highlighted by exact match with its id, and the opening animation slides the header in.
     */
    var currentConversation: Conversation? = null
        private set(value) {
            field = value
        }

    private var zangiRecentGroup: ZangiRecentGroup? = null

    private var isRecentInfo: Boolean = false

    /**
     * Stored contact that matches the subject. The first read looks it up through contactCheck and
     * caches the result. updateView sets it back to null after an edit, so the next read looks it
     * up again.
     */
    private var contactForCheck: Contact? = null
        get() {
            if (field == null) field = contactCheck
            return field
        }

    private var avatarBitmap: Bitmap? = null

    /**
     * Snapshot of the recent groups taken at construction. The UPDATE_RECENT_ITEM observer trusts
     * ContactsManagerHelper.zangiRecentGroupPosition only while the current list still has this
     * many groups.
     */
    private var recentGroupList: List<ZangiRecentGroup>? = null
    private var isContactInfoUpdate: Boolean = false

    /**
     * Marks that the next updateView must drop contactForCheck and refresh the options menu;
     * updateView clears it after doing so. Every path that may change the stored contact sets it
     * first.
     */
    private var isContactEdited: Boolean = false

    /**
     * Rows of the recent-calls list, created in onCreateView. Before that, updateRecentCallList's
     * ?. calls leave it untouched.
     */
    private var recentCallsList: ArrayList<ZangiRecent>? = null

    /**
     * X position of the name and premium texts while the header shrinks. It stays null until the
     * header first drops below the preview height, and the expanded branch resets it to
     * TEXT_VIEW_X only once it has been set.
     */
    private var positionX: Float? = null
    /**
     * String id of the global preview default, either "default on" or "default off", chosen in
     * checkNotificationIsOn. showNotificationDialog matches the tapped item against its text.
     */
    private var defaultTextId: Int? = null
    /**
     * Set in onViewCreated. updateView and the async avatar callback do nothing until it is true,
     * since the views they touch do not exist before that.
     */
    private var isViewCreated: Boolean = false
    private var contactNameText = ""

    /**
     * Keeps closeFragmentWithAnimator from starting a second close animation while the first one
     * runs. Nothing sets it back, so the screen closes only once.
     */
    private var isCloseAnimationStarted: Boolean = false
    /**
     * Magnitude of the app bar offset at which the header is exactly at preview height. With a
     * 1080-pixel width and a density of 3, the preview height is 681 pixels and this value is 1080
     * - 681 = 399.
     */
    private val COLLAPSING_TOOLAR_OFFSET_END by lazy { CONTACT_IMAGE_HEIGHT - CONTACT_IMAGE_PREVIEW_HEIGHT }

    /**
     * Toolbar height in pixels, read from the fragment's context, or from the application context
     * when the fragment is detached.
     */
    private val TOOLBAR_HEIGHT by lazy {
        val toolbarContext = this.context ?: MainApplication.mainContext
        toolbarContext!!.getToolbarHeight().toFloat()
    }
    /**
     * Magnitude of the app bar offset at which only the toolbar and status bar remain. With a
     * 1080-pixel image, a 168-pixel toolbar and a 72-pixel status bar it is 1080 - 168 - 72 = 840.
     */
    private val COLLAPSING_TOOLAR_OFFSET_START by lazy { (CONTACT_IMAGE_HEIGHT - TOOLBAR_HEIGHT - STATUS_BAR_HEIGHT).toInt() }

    /**
     * Geometry of the name text view, taken from dimension resources. The offset listener uses
     * width and height to compensate for the shrinking scale, and X and Y as base positions.
     * Reading any of them requires the fragment to be attached.
     */
    private val TEXT_VIEW_HEIGHT by lazy {(resources.getDimension(res.ZangiDimen.info_toolbar_name_text_view_height))}
    private val TEXT_VIEW_WIDTH by lazy {(resources.getDimension(res.ZangiDimen.info_toolbar_name_text_view_width))}
    private val TEXT_VIEW_X by lazy {(resources.getDimension(res.ZangiDimen.info_toolbar_name_text_view_x))}

    private val TEXT_VIEW_Y by lazy {(resources.getDimension(res.ZangiDimen.info_toolbar_name_text_view_y))}
    private val NAME_STATUS_LAYOUT_Y by lazy {(resources.getDimension(res.ZangiDimen.info_toolbar_name_layout_y))}
    /**
     * Width of each round action button: a quarter of the screen width minus 32 dp, capped at 100
     * dp. At 1080 pixels and density 3 this is (1080 - 96) / 4 = 246, which is under the 300-pixel
     * cap, so the value is 246.
     */
    private val COLL_BOTTOM_LENGTH by lazy {
        val res = (CONTACT_IMAGE_HEIGHT - getDp(32)) / 4
        if (res > getDp(100)) getDp(100) else res
    }

    /**
     * Status bar height, read from the platform's status_bar_height dimension when it exists. An
     * identifier of 0 means the dimension is absent, and the app's own header dimension is used
     * instead.
     */
    private val STATUS_BAR_HEIGHT by lazy {
        val androidStatusBarHeight = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (androidStatusBarHeight != 0) resources.getDimensionPixelSize(androidStatusBarHeight) else resources.getDimension(res.ZangiDimen.info_header_height_with_out_statusber).toInt()
    }

    /**
     * Left edge of the name block when the header is expanded (40 dp) and when it is collapsed
     * (120 dp). The offset listener moves the block between the two, so the collapsed name clears
     * the toolbar's back arrow.
     */
    private val TEXTS_START_MARGIN = 40.getDp()
    private val TEXTS_END_MARGIN = 120.getDp()

    /**
     * Name text size at full header height and when collapsed. The listener scales the name
     * between them, so the scale runs from 1 down to 17/19, about 0.895.
     */
    private val TEXT_SIZE_START = 19f
    private val TEXT_SIZE_END = 17f
    private val TEXT_SIZE_STATUS = 13
    private val TEXT_SIZE_FUNCTIONAL_BUTTON = 16f

    private val TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY = 14f

    internal val TEXT_SIZE_CALL_BUTTON = 10f

    /**
     * Tile size passed to ContactsManagerHelper.getContactAvatar together with the header height
     * whenever an avatar is built.
     */
    private val CONTACT_TILE_AVATAR_SIZE = getDp(70)

    /**
     * App bar height when fully collapsed, toolbar plus status bar. The offset listener's
     * transition reaches 0 at this height.
     */
    private val TOOLBAR_HEIGHT_FULL_SIZE by lazy {
        TOOLBAR_HEIGHT + STATUS_BAR_HEIGHT
    }

    /**
     * Header height below which the offset listener starts shrinking, moving and fading. Above it
     * the full photo shows unchanged.
     */
    private val CONTACT_IMAGE_PREVIEW_HEIGHT = getDp(227)

    /**
     * The difference between these two, 74 - 12 = 62 dp, is how far the name block moves down
     * while the header goes from preview height to collapsed.
     */
    private val TEXTS_START_MARGIN_BOTTOM = 74.getDp()
    private val TEXTS_END_PADDING_BOTTOM = 12f.getDp()

    /**
     * Lengths of the opening and closing animations, in milliseconds.
     */
    private val ANIM_DURATION = 230L
    private val ANIM_DURATION_END = 230L
    private val dividerHeight by lazy {
        DividerHeight()()
    }

    private val isCallOutEnabled = Constants.IS_CALL_OUT_ENABLED

    /**
     * Weak handle to the screen whose view is alive. storeInstance sets it in onCreateView and
     * onDestroyView clears it. Because the reference is weak, it does not keep a closed screen in
     * memory.
     */
    companion object {
        @JvmStatic
        var sInstance: WeakReference<ContactInfoFragmentView> = WeakReference(null)

    }

    /**
     * Finds the chat id for the subject. The open chat comes first. Next comes a stored
     * conversation for the recent number, tried without its "+" and then by its E.164 number or
     * conference id. Last comes the first of the contact's numbers that has a conversation. The
     * result is null when nothing matches.
     */
    private val conversationJidIfItExist: String?
        get() {
            if (currentConversation != null) {
                return currentConversation?.conversationJid
            }
            if (zangiContact == null && contactInfo == null && zangiRecentGroup == null) return null
            val conversation: Conversation? =
                if (zangiRecentGroup != null) {
                    StorageService.getConversationItemByChat(getNumberWithOutPlus(zangiRecentGroup?.displayNumber)) ?: StorageService.getConversationItemByChat(getNumberWithOutPlus(zangiRecentGroup?.e164NumberOrConferenceId))
                } else {
                    // For a ModelForContactInfoFragment only its internal numbers are tried; for a
                    // contact every number is tried.
                    val numbers = if (contactInfo != null) contactInfo?.onlyInternalNumbersList() else zangiContact?.contactNumbers
                    if (!numbers.isNullOrEmpty()) {
                        var con: Conversation? = null
                        for (num in numbers) {
                            // Each number is tried in its short form first and then as a full
                            // number, both without a leading "+". The loop stops at the first
                            // number that has a conversation.
                            con = StorageService.getConversationItemByChat(getNumberWithOutPlus(num.number)) ?: StorageService.getConversationItemByChat(getNumberWithOutPlus(num.fullNumber))
                            if (con != null) {
                                break
                            }
                        }
                        con
                    } else {
                        null
                    }
                }
            return conversation?.conversationJid
        }

    /**
     * Finds the stored contact for the subject. For a recent group the email is passed along with
     * the number when one exists. For the info model an email alone is used when present,
     * otherwise the number without "+". A contact that is already shown is returned as it is.
     */
    private val contactCheck: Contact?
        get() {
            var contact: Contact? = null
            if (zangiRecentGroup != null) {
                if (!TextUtils.isEmpty(zangiRecentGroup?.displayEmail)) {
                    contact = ContactList.getContactByFullNumberOrEmail(zangiRecentGroup?.displayNumber?.replace("+", "") ?: "", zangiRecentGroup?.displayEmail ?: "")
                } else if(!TextUtils.isEmpty(zangiRecentGroup?.displayNumber)) {
                    contact = ContactList.getContactByFullNumberOrEmail(zangiRecentGroup?.displayNumber?.replace("+", "") ?: "", null)
                }
            } else if (contactInfo != null) {
                contact = if (!TextUtils.isEmpty(contactInfo?.email)) {
                    ContactList.getContactByFullNumberOrEmail(null, contactInfo?.email ?: "")
                } else if (!TextUtils.isEmpty(contactInfo?.displayNumber)) {
                    ContactList.getContactByFullNumberOrEmail(contactInfo?.displayNumber?.replace("+", "") ?: "", null)
                } else {
                    null
                }
            } else if (zangiContact != null) {
                contact = zangiContact
            }
            return contact
        }

    /**
     * Title for the hide row. A stored conversation whose visibilityStatus is 0 is visible, so the
     * row offers to hide it. Any other status, or no conversation at all, makes the row offer to
     * show it.
     */
    private val conversationVisibilityTextResource: Int
        get() {
            val conversationJid = conversationJid
            val storageService = StorageService
            val conv = storageService.getConversationItemByChat(conversationJid)
            if (conv != null) {
                if (conv.visibilityStatus == 0) return ResourceStrings.hide_conversation
            }
            return ResourceStrings.un_hide_conversation
        }

    /**
     * Numbers of the subject: the contact's, otherwise the chat's single number, otherwise the
     * info model's. The result is never null; it is an empty list when no numbers are known.
     */
    private val numberList: List<ContactNumber>
        get() {
            val contactNumberList: List<ContactNumber>? = if (zangiContact != null) {
                zangiContact?.contactNumbers
            } else if (currentConversation != null) {
                val contactNumberList: ArrayList<ContactNumber> = ArrayList()
                contactNumberList.add(currentConversation?.contactNumber!!)
                contactNumberList
            } else {
                contactInfo?.numbers
            }
            return contactNumberList ?: ArrayList()
        }

    private var numbersInfoList: ScrollView? = null
    /**
     * Kotlin runs init blocks and property initializers in declaration order. Properties declared
     * below this block, such as colorStateList and removeContactFromGroup, are not yet initialized
     * when it runs, so code called from here must not rely on them.
     */
    init {
        val abContactManager = ContactsManagerHelper

        // The subject arrives through the shared ContactsManagerHelper holder, so the holder must
        // be filled before this screen is constructed.
        zangiContact = abContactManager.zangiCurrentContact
        zangiRecentGroup = abContactManager.zangiRecentGroup
        currentConversation = abContactManager.currentConversation
        isRecentInfo = abContactManager.isRecentInfo
        contactInfo = abContactManager.contactInfo
        // fillData writes the derived contact and recent group into the holder and reads them back
        // into the fields. That is why resetContactManager is called only after it.
        fillData()
        // Copies the chat's email into the recent group and the info model, so later lookups by
        // email find the same person as the chat.
        checkUserHaveEmail(currentConversation, zangiRecentGroup, contactInfo)
        abContactManager.resetContactManager()
        // A bitmap handed over through the holder becomes the avatar; onCreate then sees a
        // non-null avatarBitmap and skips configureAvatarAsync.
        if (abContactManager.bitmap != null) {
            avatarBitmap = abContactManager.bitmap
        }
        isCloseAnimationStarted = false
        recentGroupList = ZangiRecentService.getInstance().getRecentGroupList(false)
        // The view does not exist yet, so this call returns at its isViewCreated guard.
        // onViewCreated repeats it once the views are built.
        updateView(zangiContact, contactInfo, zangiRecentGroup, recentGroupList, true)
    }

    /**
     * Colours for the round action buttons. ColorStateList uses the first state set that matches,
     * so enabled views take the call-button colour and disabled ones take gray.
     */
    internal val colorStateList: ColorStateList by lazy {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_enabled),  // enabled
            intArrayOf(-android.R.attr.state_enabled) // disabled
        )
        val colors = (this.context ?: MainApplication.mainContext).let {
            intArrayOf(
                ContextCompat.getColor(it, ColorResources.contact_info_call_button_color),
                ContextCompat.getColor(it, ColorResources.color_gray)
            )
        }
        ColorStateList(states, colors)
    }

    /**
     * Opens the wallpaper chooser for the subject. A contact with several internal numbers gets a
     * number sheet. Exactly one internal number opens the chooser for it, unless it is a short
     * number. A contact with numbers but no internal one does nothing. The recent group's number
     * is used only when there is no contact with numbers.
     */
    private fun _openScreenChooseBackground() {
        val mContact = zangiContact
        val mRecentGroup = zangiRecentGroup
        val intent = Intent(activity, ScreenChooseBackground::class.java)
        if (mContact != null && !mContact.contactNumbers.isEmpty()) {
            if (mContact.onlyZangiNumbersList.size > 1) {
                val adapter = NumbersBottomSheetAdapter(activity, mContact, NumbersBottomSheetAdapter.LOAD_TYPE.ALL, true, false)
                showBottomSheet(ActionType.CHAT_BACKGROUND, resources.getText(ResourceStrings.wallpaper_text) as String, adapter)
            } else if (mContact.onlyZangiNumbersList.size == 1) {
                if (ZangiEngineUtils.isShortNumber(mContact.firstContactNumber!!.number)) {
                    BaseScreen.showCustomToast(activity, ResourceStrings.invalid_number)
                    return
                }
                intent.putExtra(Constants.USER_INDIVIDUAL_BACKGROUND, mContact.firstContactNumber!!.number)
                startActivity(intent)
            }
        } else if (mRecentGroup != null && mRecentGroup.displayNumber != null && mRecentGroup.displayNumber!!.length > 0) {
            if (ZangiEngineUtils.isShortNumber(zangiRecentGroup?.displayNumber)) {
                BaseScreen.showCustomToast(activity, ResourceStrings.invalid_number)
                return
            }
            intent.putExtra(Constants.USER_INDIVIDUAL_BACKGROUND, mRecentGroup.displayNumber)
            startActivity(intent)
        }
    }

    private fun _audioCall() {
        // callVideo(false) selects an audio call before the number is chosen, and its result is
        // not checked here. _videoCall, by contrast, stops when callVideo(true) returns false.
        CallHelper.callVideo(false)
        callAction(ActionType.FREE_CALL, resources.getText(ResourceStrings.free_call) as String)
    }

    private fun _videoCall() {
        if (!CallHelper.callVideo(true)) {
            return
        }
        callAction(ActionType.FREE_VIDEO_CALL, resources.getText(ResourceStrings.video_call) as String)
    }

    private fun _zangiOut() {
        // Without a loaded contact, a temporary one is built from the info model
        var zangiContact = zangiContact
        if (zangiContact == null || allNumbersArray == null){
            contactInfo?.apply {
                zangiContact = Contact()
                zangiContact?.addContactNumbers(numbers)
                zangiContact?.identifire = identifier
            }?: return
        }

        // One number calls out at once. Several numbers open a sheet whose CALL_OUT pick goes
        // through buttonSheetAction. An empty list does nothing.
        allNumbersArray?.apply {
            if (!isEmpty()) {
                if (size == 1) {
                    CallHelper.zangiOut(activity, allNumbersArray?.get(0)?.number, allNumbersArray?.get(0)?.email, object : ConversationView.blockNumberCallback{
                        // A true status puts the block row back to offering to block, which is the
                        // title that blockContact reads as the unblocked state.
                        override fun callback(status: Boolean) {
                            if (status) {
                                blockContactLayout?.let {
                                    setTitleText(it, ResourceStrings.block_contact)
                                }
                            }
                        }
                    })
                } else {
                    val adapter = NumbersBottomSheetAdapter(
                        activity,
                        zangiContact,
                        NumbersBottomSheetAdapter.LOAD_TYPE.ALL,
                        false,
                        true
                    )
                    showBottomSheet(
                        ActionType.CALL_OUT,
                        resources.getText(ResourceStrings.call_out) as String,
                        adapter
                    )
                }
            }
        }
    }

    /**
     * Same flow as _zangiOut, used when the audio permission is refused. The temporary contact
     * also carries the name, a single number goes to the call helper's new-dialog call-out, and
     * the sheet is created with both of its flags set to true.
     */
    private fun _zangiOutWithNewDialog() {
        var zangiContact = zangiContact
        if (zangiContact == null || allNumbersArray == null){
            contactInfo?.apply {
                zangiContact = Contact()
                zangiContact?.addContactNumbers(numbers)
                zangiContact?.identifire = identifier
                zangiContact?.firstName = name
            }?: return
        }

        allNumbersArray?.apply {
            if (!isEmpty()) {
                if (size == 1) {
                    CallHelper.zangiOutVrappWithNewDialog(activity, allNumbersArray?.get(0)?.number, allNumbersArray?.get(0)?.email, object : ConversationView.blockNumberCallback{
                        override fun callback(status: Boolean) {
                            if (status) {
                                blockContactLayout?.let {
                                    setTitleText(it, ResourceStrings.block_contact)
                                }
                            }
                        }
                    })
                } else {
                    val adapter = NumbersBottomSheetAdapter(
                        activity,
                        zangiContact,
                        NumbersBottomSheetAdapter.LOAD_TYPE.ALL,
                        true,
                        true
                    )
                    showBottomSheet(
                        ActionType.CALL_OUT,
                        resources.getText(ResourceStrings.call_out) as String,
                        adapter,
                        true
                    )
                }
            }
        }
    }

    /**
     * Marks as favourite every entry of the contact whose E.164 form matches number, so a number
     * written with "+" and its local form both match. It then redraws the numbers list and saves
     * the contact's favourites.
     */
    private fun addFavoriteAction(number: String, favorite: Boolean) {
        val zangiContact = zangiContact ?: return
        val numbers = zangiContact.contactNumbers
        val findedNumbers = ArrayList<ContactNumber>()

        for (i in numbers) {
            val number1 = ZangiEngineUtils.getE164WithoutPlus(i.number, ZangiEngineUtils.getZipCode(), false)
            val number2 = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false)
            if (number1 == number2){
                findedNumbers.add(i)
            }
        }
        for (i in findedNumbers){
            i.favorite = favorite
        }
        setAdapterNumbers(zangiContact.contactNumbers)
        ContactList.updateFavorite(zangiContact, true)
    }

    /**
     * Opens the add-contact screen with what the subject knows. isContactEdited is set first, so
     * the menu and contactForCheck are recomputed when the saved contact comes back through
     * updateView.
     */
    private fun addToContactButtonAction() {
        isContactEdited = true
        val zangiRecentGroup = zangiRecentGroup
        if (zangiRecentGroup == null && contactInfo == null) { }
        else {
            if (zangiRecentGroup != null) {
                // The recent group's email is passed only when email display is on; otherwise only
                // the number goes to the form.
                if (Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                    AbstractZangiActivity.startAddContactActivity(activity, this.zangiRecentGroup?.displayNumber, this.zangiRecentGroup?.displayEmail, "", true)
                }else{
                    AbstractZangiActivity.startAddContactActivity(activity, this.zangiRecentGroup?.displayNumber, null, "", true)
                }
            }
            else{
                if (contactInfo != null) {
                    // For the info model, each entry contributes its full number, or its short
                    // number when the full one is empty. The entries themselves are passed along
                    // for the form's number list.
                    var numbers = ArrayList<ContactNumber>()
                    val addContact = ArrayList<String>()

                    contactInfo?.apply {
                        isContactEdited = false
                        if (this.numbers != null) {
                            numbers = this.numbers as ArrayList<ContactNumber>
                            for (number in this.numbers!!) {
                                if (number.fullNumber!!.isNotEmpty()) {
                                    addContact.add(number.fullNumber!!)
                                }else if (number.number != null && number.number!!.isNotEmpty()) {
                                    addContact.add(number.number!!)
                                }
                            }
                        }
                    }
                    // Avatar for the new contact: a profile image of its numbers, otherwise the
                    // current contact's avatar.
                    var bitmap = ProjectUtils.getProfileImage(numbers, "", context, false)
                    if (bitmap == null) {
                        bitmap = zangiContact?.getAvatar()
                    }
                    val items = ContactInfoItem(
                        contactInfo?.displayName, null, addContact, "",
                        null, numbers, null, bitmap, false
                    )
                    AddContact.setContactInfoItem(items)

                    AbstractZangiActivity.startAddContactActivity(activity, true)
                } else {
                    AbstractZangiActivity.startAddContactActivity(activity, contactInfo?.displayNumber, contactInfo?.email, contactInfo?.displayName, true)
                }
            }
        }
    }

    /**
     * Marks the whole contact as favourite, shows the star in the options menu and hides the
     * add-to-favourites row with its divider.
     */
    private fun addToFavorite() {
        val zangiContact = zangiContact
        if (zangiContact != null){
            ContactList.updateFavorite(zangiContact, true)
            menu?.findItem(IdRes.favorite_button)?.let {
                it.isVisible = true
            }
            addToFavoriteLayout?.hide()
            addToFavoriteDivider?.hide()
        }
    }

    /**
     * A true result from hasPermission starts the call right away. The callback handles the answer
     * to a later request: a grant starts the call, and a refusal falls back to
     * callActionWithNewDialog so the user still gets a way to reach the contact.
     */
    private fun audioCall() {
        if (ZangiPermissionUtils.hasPermission(activity, 1001, true) { _, isGranted ->
                if (isGranted) {
                    _audioCall()
                }else{
                    CallHelper.callVideo(false)
                    callActionWithNewDialog(ActionType.FREE_CALL, resources.getText(ResourceStrings.free_call) as String)
                }
            }) {
            _audioCall()
        }
    }

    /**
     * Both blocks are posted to the main thread in this order, so the group callback runs before
     * AfterDeleteAction.
     */
    internal fun afterDelete(status: Boolean) {
        mainThread {
            if (status) {
                removeContactFromGroup?.let {
                    it.invoke()
                }
            }
        }
        mainThread(AfterDeleteAction(status, this))
    }

    /**
     * Handles a pick from the numbers sheet. nnumber2 is the chosen entry's number and nnumber1 is
     * its email, in the order showBottomSheet passes them. profileAction is the sheet's check-box
     * flag and only changes the FREE_CALL branch.
     */
    private fun buttonSheetAction(contactInfoItem: ActionType, nnumber2: String?, nnumber1: String?, profileAction: Boolean) {
        when (contactInfoItem) {
            ActionType.FREE_CALL -> {
                nnumber2?.let { n ->
                    if (profileAction) {
                        checkAndCallWithNewDialog(n, ZangiEngineUtils.getZipCode(""), nnumber1)
                    }else{
                        checkAndCall(n, ZangiEngineUtils.getZipCode(""), nnumber1)
                    }
                }
            }
            ActionType.FREE_VIDEO_CALL -> {
                nnumber2?.let {n -> checkAndCall(n, ZangiEngineUtils.getZipCode(""), nnumber1) }
            }
            ActionType.MESSAGE -> {
                // When the chosen number is the chat this screen was opened from, going back
                // returns to that chat instead of opening it a second time.
                val conversationJid = ZangiEngineUtils.getE164WithoutPlus(nnumber2, ZangiEngineUtils.getZipCode(), false)
                if (currentConversation != null && currentConversation?.conversationJid.equals(conversationJid)) {
                    activity!!.onBackPressed()
                } else if (nnumber2 != null) {
                    startConversation(nnumber2, false, false)
                }
            }
            ActionType.CALL_OUT -> {CallHelper.zangiOut(activity, nnumber2, nnumber1, object : ConversationView.blockNumberCallback {
                override fun callback(status: Boolean) {
                    if (status) {
                        blockContactLayout?.let {
                            setTitleText(it, ResourceStrings.block_contact)
                        }
                    }
                }
            }) }
            ActionType.CALL_BACK -> {nnumber2?.let { n -> callBack(n) } }
            ActionType.CHAT_BACKGROUND -> {
                // Same permission pattern as the other actions: a true result opens the chooser
                // now, and the callback opens it after a later grant.
                if (ZangiPermissionUtils.hasPermission(activity, 1007, true) { _, isGranted ->
                        if (isGranted && nnumber2 != null){
                            chatBackground(nnumber2)
                        }
                    } && nnumber2 != null) {
                    chatBackground(nnumber2)
                }
            }
            ActionType.ADD_TO_FAVORITE -> {
                // Once every entry is a favourite, the add-to-favourites row and its divider are
                // hidden.
                nnumber2?.let { addFavoriteAction(it, true) }
                if (!zangiContact?.isAnyNotFavoriteNumber()!!) {
                    addToFavoriteLayout?.hide()
                    addToFavoriteDivider?.hide()
                }
            }
            ActionType.INVITE -> {
                // An email, when present, is invited by email; otherwise the number is invited by
                // SMS.
                if (!TextUtils.isEmpty(nnumber1)) {
                    inviteByEmail(nnumber1, context)
                } else {
                    inviteBySMS(nnumber2)
                }
            }
            ActionType.CREATE_GROUP -> {
                showGroupCreationScreen(nnumber2, nnumber1, zangiContact?.identifire)
            }
            else -> {}
        }
    }

    /**
     * Collects each number once in E.164 form, so two spellings of the same number give a single
     * entry. It then asks to block or to unblock, depending on which title the block row shows.
     */
    private fun blockContact() {
        val blockedNumbers = ArrayList<String>()
        if (zangiContact != null) {
            val zipCode = ZangiEngineUtils.getZipCode()
            for (c in this.zangiContact?.contactNumbers!!) {
                val e164 = ZangiEngineUtils.getE164WithoutPlus(c.number, zipCode, false)
                if (e164 != null && !blockedNumbers.contains(e164)) {
                    blockedNumbers.add(e164)
                }
            }
        }
        val blockContactLayoutTitle = blockContactLayout?.let { getTitleText(it) }
        if (blockContactLayoutTitle == activity!!.getString(ResourceStrings.block_contact)) {
            blockContactAlertDialog(blockedNumbers, blockContactLayout?.let { getTitleTextView(it) })
        } else {
            unblockContactAlertDialog(blockedNumbers, blockContactLayout?.let { getTitleTextView(it) })
        }
    }

    /**
     * More than 20 calls get a fixed 400 dp list that scrolls on its own. With 20 or fewer the
     * list keeps wrap_content with nested scrolling off, so it grows with the page and the page
     * scrolls instead.
     */
    private fun calculateAndSetRecentCallRecyclerHeight() {
        //RECENTS_VIEW
        val size = recentCallsList?.size ?: 0
        val maxRecentsToDisplay = 20
        if (size > maxRecentsToDisplay) {
            var params = recentRecycleView?.layoutParams as? LinearLayout.LayoutParams
            if (params == null) {
                params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400.getDp())
            } else {
                params.height = 400.getDp()
            }
            recentRecycleView?.layoutParams = params
            recentRecycleView?.isNestedScrollingEnabled = true
        }
    }

    /**
     * Without a contact, a temporary one is built from the info model. Only internal numbers count
     * here. A single number is called directly, a short one as written and a long one from its
     * full number. Several numbers open a number sheet titled with title. A contact with no
     * internal numbers does nothing.
     */
    private fun callAction(type: ActionType, title: String) {
        var contactLocal = zangiContact
        if (contactLocal == null) {
            contactInfo ?: return
            contactLocal = Contact()
            contactLocal.addContactNumbers(contactInfo!!.numbers)
            contactLocal.setIdentifire(contactInfo!!.identifier)
        }
        val onlyZangiNumbersList = contactLocal.onlyZangiNumbersList
        if (!onlyZangiNumbersList.isNullOrEmpty()) {
            val countryCode = ZangiEngineUtils.getZipCode()
            if (onlyZangiNumbersList.size == 1) {
                if (ZangiEngineUtils.isShortNumber(onlyZangiNumbersList[0].getNumber())) {
                    val number = onlyZangiNumbersList[0].getNumber()
                    checkAndCall(number ?: "", countryCode!!, onlyZangiNumbersList[0].getEmail())
                    return
                }
                if (Constants.IS_CONTACTS_SEND_TO_SERVER && onlyZangiNumbersList[0].isZangi != 1 && !ContactsManager.isDummyNumber(onlyZangiNumbersList[0].getFullNumber())) {
                    var fullNumberres = ZangiEngineUtils.getNumberFromJidWithPlus(onlyZangiNumbersList[0].getFullNumber())
                    fullNumberres = ZangiEngineUtils.getNumberFromJidWithPlus(fullNumberres)
                    checkAndCall(fullNumberres ?: "", countryCode!!, onlyZangiNumbersList[0].getEmail())
                    return
                }
                var fullNumberres = ZangiEngineUtils.getNumberFromJidWithPlus(onlyZangiNumbersList[0].getFullNumber())
                fullNumberres = ZangiEngineUtils.getNumberFromJidWithPlus(fullNumberres)
                checkAndCall(fullNumberres ?: "", countryCode!!, onlyZangiNumbersList[0].getEmail())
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
            val nmbrAdapter = NumbersBottomSheetAdapter(activity, contactLocal, NumbersBottomSheetAdapter.LOAD_TYPE.ALL, true, false)
            showBottomSheet(type, title, nmbrAdapter)
        }
    }

    /**
     * Unlike callAction, every number counts here, not only internal ones. A single number goes
     * straight to the dialog. Among several, a lone internal number is used directly; otherwise a
     * sheet is shown.
     */
    private fun callActionWithNewDialog(type: ActionType, title: String) {
        var contactLocal = zangiContact
        if (contactLocal == null) {
            contactInfo ?: return
            contactLocal = Contact()
            contactLocal.addContactNumbers(contactInfo!!.numbers)
            contactLocal.setIdentifire(contactInfo!!.identifier)
        }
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
                val nmbrAdapter = NumbersBottomSheetAdapter(activity, contactLocal, NumbersBottomSheetAdapter.LOAD_TYPE.ALL, true, false)
                showBottomSheet(type, title, nmbrAdapter)
            }
        }
    }

    /**
     * Marks the contact's first number as an app number with setZangi(1) and saves the contact.
     * checkContactNumbersForZangi has just moved the registered number to the front, so that is
     * the number marked.
     */
    private fun changeToInternalContact() {
        if (zangiContact != null && zangiContact!!.getContactNumbers() != null) {
            val count = if (zangiContact!!.getContactNumbers() != null) zangiContact!!.getContactNumbers().size else 0
            if (count > 0) {
                zangiContact!!.getFirstContactNumber()!!.setZangi(1)
            }
        }
        StorageService.addOrUpdateContact(zangiContact)
    }

    /**
     * Short numbers cannot get a per-chat wallpaper, so they get an invalid-number toast instead.
     */
    private fun chatBackground(number: String) {
        if (ZangiEngineUtils.isShortNumber(number)) {
            BaseScreen.showCustomToast(activity, R.string.invalid_number)
            return
        }
        val intent = Intent(activity, ScreenChooseBackground::class.java)
        intent.putExtra(Constants.USER_INDIVIDUAL_BACKGROUND, number)
        startActivity(intent)
    }

    private fun checkAndCall(number: String, countryCode: String, email: String?) {
        // The number is normalized with the local code before the block check, so a blocked number
        // matches however it was typed.
        val fullNumber = ZangiEngineUtils.getE164WithoutPlus(number, countryCode, true)
        val blockNumber = BlockContactServiceImpl.getInstance().getZangiBlockNumber(fullNumber)
        // When the number is not blocked, the call starts and the called identity is stored: empty
        // for an email call and the raw number otherwise.
        if (blockNumber == null) {
            CallHelper._makeCall(activity, number, email)
            if (!TextUtils.isEmpty(email)) {
                ZangiConfigurationService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "", true)
            } else {
                ZangiConfigurationService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true)
            }
        } else {
            // When the number is blocked, the alert may unblock it; a true status resets the row
            // to offer blocking again.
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

    /**
     * Same as checkAndCall, but instead of placing the call it shows a dialog with the contact's
     * name, number and email.
     */
    private fun checkAndCallWithNewDialog(number: String?, countryCode: String, email: String?) {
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

    /**
     * Asks the server which of the contact's numbers are registered; the answer arrives on a
     * callback, not on the main thread.
     */
    private fun checkContactNumbersForZangi() {
        if (zangiContact == null) return
        ContactsManager.checkContactNumbersForZangi(zangiContact!!) { result: CheckNumbersResponse ->
            for (res in result.numbers) {
                if (res.registered) {
                    if (zangiContact != null) {
                        // Replace the first matching number with the stored one, put first: the
                        // number changeToInternalContact marks
                        for (contactNumber in zangiContact!!.contactNumbers) {
                            // Parsed as (full numbers equal and non-null) or (emails equal and
                            // non-null), so a missing value never matches another missing value.
                            if (contactNumber.getFullNumber() == res.fullNumber && contactNumber.getFullNumber() != null || contactNumber.getEmail() == res.email && contactNumber.getEmail() != null) {
                                val contactNumber2 = StorageService.getContactNumber(res.fullNumber, res.email)
                                if (contactNumber2 != null) {
                                    zangiContact!!.removeContactNumberObject(contactNumber)
                                    zangiContact!!.contactNumbers.add(0, contactNumber2)
                                }
                                // The loop has to stop right after the list is changed; continuing
                                // the for-each would go on over a list that was just modified.
                                break
                            }
                        }
                    }
                    // This block runs once for every registered number, each time posted to the
                    // main thread.
                    mainThread {
                        changeToInternalContact()
                        // Now an app user: the screen shows it, and the contact's presence is asked for.
                        makeContactNumberInternal()
                        sendRequestUserStatus()
                    }
                } else {
                    mainThread { }
                }
            }
        }
    }

    /**
     * Builds the preview row's text. As side effects it fills notificationPreviewNumberList and
     * sets defaultTextId. Each call appends to the list again.
     */
    private fun checkNotificationIsOn(): String {
        val context = (this.context ?: MainApplication.mainContext)!!
        var text = context.resources.getString(R.string.show_preview_default_on)
        val isOn = ConversationNotificationManager.getDefaultNotificationStatus("com.vrmessaging.vrapp.SHOW_PREVIEW")
        defaultTextId = if (isOn == true) R.string.show_preview_default_on else R.string.show_preview_default_off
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
                // The recent number is stored without "+", matching the full-number form the other
                // branches add.
                var number: String? = zangiRecentGroup!!.displayNumber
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
                // Example: with A stored as off and B stored as on, the result is off after A and
                // on after B; once on, no later entry changes it.
                var result: Boolean? = null
                // A number with preview on wins; otherwise off if any number stores off.
                for (fullNumber in notificationPreviewNumberList!!) {
                    val status = ConversationNotificationManager.getNotificationStatus("NOTIFICATION" + fullNumber)
                    if (status != null && result != true) result = status
                }
                // No stored status for any number, so the global preview default chosen above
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

    /**
     * Copies the chat's email, or else its number's email, into the recent group and the info
     * model when they exist.
     */
    private fun checkUserHaveEmail(conversation: Conversation?, zangiRecentGroup: ZangiRecentGroup?, contactInfo: ModelForContactInfoFragment?) {
        conversation?.let {
            if (!TextUtils.isEmpty(it.displayEmail)) {
                zangiRecentGroup?.displayEmail = it.displayEmail
                contactInfo?.email = it.displayEmail
            } else if (it.contactNumber != null && it.contactNumber!!.email != null) {
                zangiRecentGroup?.displayEmail = it.contactNumber!!.email
                contactInfo?.email = it.contactNumber!!.email
            }
        }
    }

    private fun clearChat() {
        showClearChatDialog(activity)
    }

    // One animation step while closing: moves the app bar back and slides the content out
    private fun closeFragmentWithAnimatorUpdate(offsetValue: Int, it: ContactInfoFragmentView, topOffset: Int, animation: ValueAnimator) {
        // The animator runs from 1 to 0, so appBarOffset starts at offsetValue and ends at
        // -COLLAPSING_TOOLAR_OFFSET_START. With offsetValue -399 and a start of 840, a fraction of
        // 0.5 gives -399 + (-441 × 0.5), which truncates to -619.
        val animatedFraction: Float = animation.getAnimatedValue() as Float
        val appBarOffset = offsetValue + (((-it.COLLAPSING_TOOLAR_OFFSET_START - offsetValue).toFloat())  * (1f - animatedFraction)).toInt()
        val params: CoordinatorLayout.LayoutParams = it.appBarLayout?.layoutParams as CoordinatorLayout.LayoutParams
        var behavior: AppBarLayout.Behavior? = params.behavior as AppBarLayout.Behavior?
        behavior?.setTopAndBottomOffset(appBarOffset)
        it.appBarLayout?.requestLayout()

        // Alpha follows the fraction, so the content fades from fully visible to invisible.
        it.nestedScrollView?.alpha = animatedFraction

        it.nestedScrollView?.let { scrollView ->
            val params1: CoordinatorLayout.LayoutParams = scrollView.layoutParams as CoordinatorLayout.LayoutParams
            val mp: ViewGroup.MarginLayoutParams = params1

            // topOffset is the app bar's bottom captured before the animation started. The margin
            // keeps the content there while the bar shrinks, and x slides the content up to 100 dp
            // to the right.
            mp.topMargin = topOffset - (it.appBarLayout?.bottom ?: 0)
            scrollView.x = getDp(100) * (1 - animatedFraction)
        }
    }

    /**
     * Computes the avatar on a new thread and writes the shared avatar fields from there. It posts
     * the refresh to the main looper only when the view exists and a bitmap was produced.
     */
    private fun configureAvatarAsync() {
        Thread {
            if (context != null) {
                val contact = zangiContact
                if (contact != null) {
                    val contactAvatar = ContactsManagerHelper.getContactAvatar(contact, CONTACT_IMAGE_HEIGHT, CONTACT_TILE_AVATAR_SIZE)
                    avatarBitmap = contactAvatar.first
                    isAvatarImage = contactAvatar.second ?: false
                    contactNameText = contactAvatar.third ?: ""
                } else {
                    val recentGroup = zangiRecentGroup
                    if (recentGroup != null) {
                        val contactAvatar = ContactsManagerHelper.getContactAvatar(recentGroup, CONTACT_IMAGE_HEIGHT, CONTACT_TILE_AVATAR_SIZE)
                        avatarBitmap = contactAvatar.first
                        isAvatarImage = contactAvatar.second ?: false
                        contactNameText = contactAvatar.third ?: ""
                    } else {
                        val info = contactInfo
                        if (info != null) {
                            val contactAvatar = ContactsManagerHelper.getContactAvatar(info, CONTACT_IMAGE_HEIGHT, CONTACT_TILE_AVATAR_SIZE)
                            avatarBitmap = contactAvatar.first
                            isAvatarImage = contactAvatar.second ?: false
                            contactNameText = contactAvatar.third ?: ""
                        }
                    }
                }
                if (activity != null) {
                    Handler(Looper.getMainLooper()).post {
                        if (isViewCreated) {
                            val bitmap = avatarBitmap
                            if (bitmap != null) {
                                refreshContactAvatar(isAvatarImage, bitmap)
                            }
                        }
                    }
                }
            }
        }.start()
    }

    /**
     * Reloads the screen after the contacts changed. A change to a different stored contact than
     * the shown one is ignored.
     */
    internal fun contactListChanged(inIdentifier: String?) {
        if (zangiContact != null && zangiContact!!.identifire != inIdentifier) {
            return
        }

        // A contact that is not in the address book (empty identifier) adopts the stored contact
        // only if the two share a number.
        if (zangiContact != null && zangiContact!!.identifire == "") {
            val contactByIdentifire = StorageService.getContactByIdentifire(inIdentifier)
            if (contactByIdentifire != null) {
                val numbersList = zangiContact!!.contactNumbers
                val contactNumbers = contactByIdentifire.contactNumbers
                var existsNumber = false
                for (number in numbersList) {
                    if (contactNumbers.contains(number)) {
                        existsNumber = true
                        break
                    }
                }

                // Only refresh when the changed contact shares a number with the shown one
                if (!existsNumber) {
                    return
                }
                isContactEdited = true

                // The chat is read again from storage so the refreshed view sees its current
                // state.
                currentConversation = StorageService.getConversationItemByChat(currentConversation?.conversationJid)
                updateView(contactByIdentifire, contactInfo, zangiRecentGroup, recentGroupList, true)
                ContactsManagerHelper.zangiCurrentContact = contactByIdentifire
            }
            return
        }

        // Clears the cached avatars so the reload computes a fresh one from the changed contact.
        avatarBitmap = null
        ContactsManagerHelper.bitmap = null
        val contactByIdentifire = StorageService.getContactByIdentifire(inIdentifier)
        if (contactByIdentifire != null) {
            isContactEdited = true
            var contact: Contact? = contactByIdentifire
            if (currentConversation != null) {
                var containsFound = false
                val conversationJid = currentConversation!!.conversationJid
                val displayEmail = currentConversation!!.displayEmail

                // The chat belongs to the contact when one of the contact's full numbers equals
                // the chat id, or a non-empty email equals the chat's email.
                for (number in contactByIdentifire.contactNumbers) {
                    if (conversationJid == number.fullNumber || (displayEmail != null && displayEmail != "" && displayEmail == number.email)) {
                        containsFound = true
                        break
                    }
                }
                // The conversation no longer belongs to this contact
                if (!containsFound) {
                    fillDataFromConversation()
                    contact = null
                }
            }

            updateView(contact, contactInfo, zangiRecentGroup, recentGroupList, true)
            ContactsManagerHelper.zangiCurrentContact = contact
        } else {
            // The contact is gone from storage: the screen falls back to the chat's data and shows
            // without a contact.
            if (currentConversation != null) {
                fillDataFromConversation()
            }
            isContactEdited = true
            updateView(null, contactInfo, zangiRecentGroup, recentGroupList, true)
        }
    }

    private fun conversationVisibilityClick() {
        // runBlocking holds the calling thread until the suspend checks finish. With the
        // hidden-chat PIN enabled, the PIN dialog is shown and ConversationVisibilityToggle acts
        // after a correct PIN. Otherwise the settings fragment opens, and onResume refreshes the
        // row afterwards.
        if (runBlocking { conversationVisibilityIsEnable() }) {
            val conversationItem1 = StorageService.getConversationItemByChat(conversationJid)
            val passCode = runBlocking { conversationVisibilityPassCode() }
            ConversationManager.showEnterHideConversationPinDialog(context, passCode ?: "", { showForceKeypad(activity, it) }, ConversationVisibilityToggle(conversationItem1, this))
        } else {
            updateConversationVisibilityText = true
            val bundle = Bundle()
            bundle.putString("chat", conversationJid)
            BaseScreen.getScreenService().showFragment(ConversationConfigurationFragment::class.java, bundle)
        }
    }

    /**
     * The adapter is created once, with a weak delegate back to this screen; later calls only
     * reattach it and replace its items.
     */
    private fun createAdapter(list: List<ContactNumber>?) {
        infoNumbersRecyclerView?.show()
        if (infoNumberAdapter == null) {
            infoNumberAdapter = InfoNumberAdapter(context)
            infoNumberAdapter!!.setDelegate(WeakReference(this))
        }
        infoNumbersRecyclerView?.adapter = infoNumberAdapter
        setAdapterNumbers(list)
    }

    internal fun createAudioCall() {
        // showWhiteListPopUpIfNeeded calls back at once, so both branches start audioCall
        // immediately.
        if (Build.VERSION.SDK_INT >= 23) {
            showWhiteListPopUpIfNeeded(object : WhiteListRequestCallBack {
                override fun requestDone() {
                    audioCall()
                }
            })
        } else {
            audioCall()
        }
    }

    /**
     * Sizes a round action button and lets CreateCallButtonTask load its icon off the main thread.
     * This overload is used when the label is a string resource id.
     */
    private fun createCallButton(callButton: Button, callButtonType: Int, iconId: Int): Button {
        callButton.layoutParams = LinearLayout.LayoutParams(COLL_BOTTOM_LENGTH, getDp(70))
        setDefaultSelectableBackground(callButton)
        asyncThread(CreateCallButtonTask(callButton, callButtonType, iconId, this@ContactInfoFragmentView))
        return callButton
    }

    internal fun createChat() {
        if (Build.VERSION.SDK_INT >= 23) {
            showWhiteListPopUpIfNeeded(object : WhiteListRequestCallBack {
                override fun requestDone() {
                    startChat()
                }
            })
        } else {
            startChat()
        }
    }

    /**
     * Each divider adds itself to parentLayoutV when it is created, so the order of calls in
     * onCreateView decides where it sits on the page.
     */
    private fun createDividerView(): View {
        val view = View(activity)
        parentLayoutV?.addView(view)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight)
        params.setMargins(getDp(25), 0, getDp(25), 0)
        view.layoutParams = params
        view.setBackgroundColor(ContextCompat.getColor(view.context, ColorResources.contact_info_divider_color))
        return view
    }

    /**
     * Adds the id-number field, its divider and a help text to the page, then shows them only when
     * the contact is not internal.
     */
    private fun createEnterInternalNumberView() {
        val view = EnterIdNumberView(context!!)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EnterIdNumberView.enterInternalNumberViewHeight)
        params.setMargins(getDp(25), getDp(6), getDp(25), getDp(0))
        view.layoutParams = params
        enterIdNumberView = view
        view.delegate = WeakReference(this)
        parentLayoutV?.addView(enterIdNumberView)
        enterInternalNumberDevider = createDividerView()

        val bottomTextView = TextView(context)
        val bottomTextParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        bottomTextParams.setMargins(getDp(25), getDp(15), getDp(25), getDp(0))
        bottomTextView.layoutParams = bottomTextParams
        enterInternalNumberBottomTextView = bottomTextView
        bottomTextView.text = context?.getString(ResourceStrings.enter_internal_number_desc)
        enterInternalNumberBottomTextView?.setTextColor(ContextCompat.getColor(context!!, ColorResources.enter_internal_number_desc))
        enterInternalNumberBottomTextView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f)
        parentLayoutV?.addView(enterInternalNumberBottomTextView)
        updateEnterInternalNumberViewVisibility(zangiContact?.isInternal ?: false)
    }

    /**
     * Builds a text row whose child 0 is the title. getTitleText, getTitleTextView and
     * setTitleText all read child 0, so the title must stay the first child. With hasProperty, an
     * end-aligned value text follows it.
     */
    private fun createFunctionalButton(layout: LinearLayout, colorId: Int, titleId: Int, hasProperty: Boolean = false, propertyText: String = ""): LinearLayout {
        layout.orientation = LinearLayout.HORIZONTAL
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(49))
        params.setMargins(getDp(25), 0, getDp(25), 0)
        layout.layoutParams = params
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.isClickable = true
        layout.setBackgroundResource(DrawableResources.list_item_or_button_click_riple_hover)

        val titleView = TextView(layout.context)
        titleView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        titleView.text = titleView.resources.getString(titleId)
        titleView.setTextColor(ContextCompat.getColor(titleView.context, colorId))
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_FUNCTIONAL_BUTTON)
        layout.addView(titleView)

        if (hasProperty) {
            val propertyView = TextView(layout.context)
            propertyView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            propertyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY)
            propertyView.gravity = Gravity.END
            propertyView.text = propertyText
            propertyView.setTextColor(ContextCompat.getColor(propertyView.context, ColorResources.contact_info_call_button_color))
            layout.addView(propertyView)
        }
        return layout
    }

    /**
     * Opens group creation with the subject. Without internal numbers nothing happens. One number
     * opens the screen at once; several open a sheet whose CREATE_GROUP pick reaches
     * showGroupCreationScreen.
     */
    private fun createGroup() {
        var myZangiContact = zangiContact
        if (myZangiContact == null) {
            if (contactInfo == null) {
                return
            }
            myZangiContact = Contact()
            myZangiContact.addContactNumbers(contactInfo!!.numbers)
            myZangiContact.identifire = contactInfo!!.identifier
        }
        val contactNumbers = myZangiContact.getOnlyZangiNumbersList()
        if(contactNumbers.isEmpty()) return
        // Set before group creation opens; onStart clears it when this screen is started again.
        ConversationManager.createGroupFromContactInfoPage = true
        if (myZangiContact.getOnlyZangiNumbersList().size == 1) {
            showGroupCreationScreen(contactNumbers[0].number, contactNumbers[0].email, myZangiContact.identifire)
        } else {
            val contactNumbers2 = myZangiContact.getOnlyZangiNumbersList()
            if (contactNumbers2.isNotEmpty() && contactNumbers2.size == 1) {
                showGroupCreationScreen(contactNumbers2[0].number, contactNumbers2[0].email, contactNumbers2[0].firstContact?.identifire)
            } else {
                val adapter = NumbersBottomSheetAdapter(activity, myZangiContact, NumbersBottomSheetAdapter.LOAD_TYPE.ALL, true, false)
                val title = resources.getText(ResourceStrings.choose_number) as String
                showBottomSheet(ActionType.CREATE_GROUP, title, adapter)
            }
        }
    }

    /**
     * Creates the full-screen progress overlay once, on top of everything in parentLayoutR; later
     * calls reuse it.
     */
    private fun createProgressBar() {
        if (progressLayout == null) {
            progressLayout = RelativeLayout(context).apply {
                layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            progressBar = ZProgressBar(requireContext())
            val params = RelativeLayout.LayoutParams(getDp(200), getDp(7))
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            progressBar?.layoutParams = params
            progressLayout?.addView(progressBar)
            parentLayoutR?.addView(progressLayout)
        }
    }

    internal fun createVideoCall() {
        if (Build.VERSION.SDK_INT >= 23) {
            showWhiteListPopUpIfNeeded(object : WhiteListRequestCallBack {
                override fun requestDone() {
                    videoCall()
                }
            })
        } else {
            videoCall()
        }
    }

    /**
     * Asks for confirmation before deleting. The dialog is registered as the current one, and its
     * dismiss clears that registration again.
     */
    private fun deleteContact() {
        val alertDialog = AlertDialogUtils.getAlertDialog(context)
        alertDialog.setTitle(getString(ResourceStrings.delete_contact_dialog_title))
        alertDialog.setCancelable(true)
        alertDialog.setPositiveButton(getString(ResourceStrings.delete).uppercase(Locale.getDefault())) { dialog, which ->
            deleteContactConfirm(this, dialog, which)
        }
        alertDialog.setNegativeButton(getString(ResourceStrings.cancel).uppercase(Locale.getDefault())) { dialog, which ->
            deleteContactLambda68(dialog, which)
        }
        val dialog = alertDialog.create()
        dialog.show()
        dialog.setOnDismissListener { deleteContactDismiss(it) }
        AlertDialogUtils.setCurrentDialog(dialog)
    }
    private fun deleteContactConfirm(view: ContactInfoFragmentView, di: DialogInterface, i: Int) {
        // The shared holder is cleared once the screen has read it, so the screen's own contact is
        // deleted; the result closes the screens or tells of the failure (AfterDeleteAction).
        if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
            // In server mode the delete result is known at once; otherwise the native delete
            // reports it later through the same DeleteContactResult.
            DeleteContactResult(view)(ContactsController.isContactDeleted(view.context!!, view.zangiContact?.identifire!!))
        } else {
            ContactsNativeManager.deleteCNContactByIdentifire(view.zangiContact?.identifire, view.zangiContact?.isInternal, DeleteContactResult(view))
        }
    }

    private fun deleteContactDismiss(di: DialogInterface) {
        AlertDialogUtils.dismissCurrentDialog()
    }

    /**
     * Hands the contact to AddContact through its static setter and opens that screen. The
     * helper's current contact is set so the edit screen and this one refer to the same contact.
     */
    private fun editContact() {
        isContactEdited = true
         val phoneNumberList = ArrayList<String>()

         zangiContact?.let {
             it.contactNumbers.forEach { it.fullNumber?.let { number -> phoneNumberList.add(number) } }
             val contactIdentifier = it.identifire
             val contactID = it.id

             val contactFullName = it.name
             var contactFirstName = it.firstName
             var contactLastName = it.lastName

             // A name made of "+" and the number is not a real name, so first and last name are not passed on
             if (it.name != null && it.lastName != null &&
                 it.name!!.startsWith("+") && it.name!!.endsWith(it.lastName!!)
             ) {
                 if (it.contactNumbers.any { contactNumber ->
                         contactNumber.number.contains(this.zangiContact!!.name)
                     }
                 ) {
                     contactFirstName = null
                     contactLastName = null
                 }
             }
             // Avatar for the edit form: the profile image of the contact's numbers, otherwise the
             // contact's own avatar.
             val image = ProjectUtils.getProfileImage(it.contactNumbers, contactIdentifier, context, true)?: it.getAvatar()
             val contactInfoItem =
                 ContactInfoItem(contactFirstName, contactLastName, phoneNumberList, contactIdentifier, contactID, it.contactNumbers, null, image, true)
             AddContact.setContactInfoItem(contactInfoItem)
             ContactsManagerHelper.zangiCurrentContact = this.zangiContact
         }

        val context = this.context
        val intent =
            Intent(context, AddContact::class.java)
        context!!.startActivity(intent)
    }

    /**
     * Opens the system contacts editor for a native contact id. Callers pass identifire.toLong(),
     * so in this mode identifiers must be numeric.
     */
    private fun editInNative(contactID: Long) {
        var cursor: Cursor? = null
        context?.let {
            it.contentResolver?.let { contentResolver ->
                cursor =
                    contentResolver.query(
                        ContactsContract.Contacts.CONTENT_URI,
                        null,
                        ContactsContract.Contacts._ID + "=" + contactID,
                        null,
                        null
                    )
            }
        }
        cursor?.let {
            // The _ID read back equals contactID; the query only confirms that the contact still
            // exists before the editor opens.
            if (it.moveToFirst()) {
                val nameIndex = it.getColumnIndex(ContactsContract.Contacts._ID)
                val contactId = it.getLong(nameIndex)

                val intent = Intent(Intent.ACTION_EDIT).apply {
                    val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
                    setData(uri)
                    putExtra("finishActivityOnSaveCompleted", true)
                }
                try {
                    startActivity(intent)
                    // Syncing is switched off once the external contacts editor is launched.
                    ZangiConfigurationService.putBoolean(Constants.SYNCING, false)
                } catch (e: ActivityNotFoundException) {
                    Log.e(TAG, "No contacts editor found: " + e.message)
                }
            }
            // The cursor is closed whether or not a row was found.
            it.close()
        }
    }

    private fun emailValidate(email: String): Boolean {
        if (TextUtils.isEmpty(email)) return false
        val matcher = Constants.VALID_EMAIL_ADDRESS_REGEX.matcher(email)
        return matcher.find()
    }

    /**
     * A chat takes priority. A recent group is used only when the screen was opened as recent
     * info.
     */
    private fun fillData() {
        if (currentConversation != null) {
            fillDataFromConversation()
        } else if (zangiRecentGroup != null && isRecentInfo) {
            fillDataFromRecent()
        }
    }

    /**
     * Without a contact for the chat, the recent group with the chat id is reused, or a new one is
     * made with the current time, and the contact is looked up from the number without "+". The
     * results pass through ContactsManagerHelper and are read back into the fields.
     */
    private fun fillDataFromConversation() {
        val jid = currentConversation!!.conversationJid
        val contact = currentConversation?.contactNumber?.firstContact
        if (contact == null) {
            val zangiRecentGroupList =
                ZangiRecentService.getInstance().getRecentGroupList(false)
            var group: ZangiRecentGroup? = null
            for (item in zangiRecentGroupList) {
                if (item.displayNumber == jid) {
                    group = item
                    item.displayEmail = currentConversation?.displayEmail ?: ""
                    break
                }
            }
            if (group == null) {
                group = ZangiRecentGroup()
                group.displayNumber = jid
                group.displayEmail = currentConversation?.displayEmail ?: ""
                group.date = System.currentTimeMillis()
            }
            ContactsManagerHelper.zangiRecentGroup = group

            val contactNumber = ContactNumberDao.getContactNumber(group.displayNumber.replace("+", ""))
            ContactsManagerHelper.zangiCurrentContact = contactNumber?.firstContact
        } else {
            // An empty identifier marks a contact that is not in the address book, so it is not
            // stored as the current contact id.
            if (contact.identifire != "") {
                ContactsManagerHelper.zangiCurrentContactId =
                    contact.identifire
            }
            ContactsManagerHelper.zangiCurrentContact = contact
            ContactsManagerHelper.zangiRecentGroup = null
        }
        zangiContact = ContactsManagerHelper.zangiCurrentContact
        zangiRecentGroup = ContactsManagerHelper.zangiRecentGroup
    }

    /**
     * Loads the stored contact for the recent number and sets its ppUriSuffix to the number's
     * E.164 form, which is the key used for profile avatar paths.
     */
    private fun fillDataFromRecent() {
        val address = ZangiEngineUtils.getE164WithoutPlus(
            zangiRecentGroup!!.displayNumber,
            ZangiEngineUtils.getZipCode(),
            false
        )
        val contact = StorageService.getContactNumber(zangiRecentGroup!!.displayNumber)?.firstContact
        contact?.ppUriSuffix = address
        ContactsManagerHelper.zangiCurrentContact = contact
        zangiContact = ContactsManagerHelper.zangiCurrentContact
    }

    /**
     * offset is 0 when the header is expanded and grows negative as it collapses. Above preview
     * height nothing moves (transition 1). Below it, transition runs from 1 down to 0 at toolbar
     * height and drives the scale, position and fade.
     */
    private fun getAppBarLayoutOffsetChangeListener() : AppBarLayout.OnOffsetChangedListener {
        return AppBarLayout.OnOffsetChangedListener { appBarLayout, offset ->
            var transformValueX = 0f
            var scaleValue = 1f
            val transition: Float
            val textPositionY: Float
            val textLeft: Float
            if (CONTACT_IMAGE_HEIGHT + offset < CONTACT_IMAGE_PREVIEW_HEIGHT) {
                // Example with an image of 1080, a preview of 681 and a collapsed height of 240:
                // offset -620 leaves 460, so transition = 220 / 441 ≈ 0.5 and scale = (17 + 2 ×
                // 0.5) / 19 ≈ 0.947. The block also moves down 31 dp and right by half of its 80
                // dp range.
                transition = (CONTACT_IMAGE_HEIGHT + offset - TOOLBAR_HEIGHT_FULL_SIZE) / (CONTACT_IMAGE_PREVIEW_HEIGHT - TOOLBAR_HEIGHT_FULL_SIZE)
                scaleValue = (TEXT_SIZE_END + (TEXT_SIZE_START - TEXT_SIZE_END) * transition) / TEXT_SIZE_START
                val scaledWidth = TEXT_VIEW_WIDTH * (1 - TEXT_SIZE_END / TEXT_SIZE_START)
                val scaledHeight = TEXT_VIEW_HEIGHT * (1 - TEXT_SIZE_END / TEXT_SIZE_START)
                textPositionY = TEXT_VIEW_Y + (scaledHeight - scaledHeight * transition) / 2
                val width =
                    TEXTS_START_MARGIN_BOTTOM - TEXTS_END_PADDING_BOTTOM
                transformValueX =
                    width * (1 - transition)
                // Views scale around their centre, so the left edge moves right as the text
                // shrinks. Shifting x left by half of the width lost keeps the visible left edge
                // in place.
                positionX = TEXT_VIEW_X - ((scaledWidth - scaledWidth * transition) / 2)
                // In right-to-left layouts a visible favourite star takes extra room, so the
                // collapsed name block starts 30 dp further in.
                val horizontalOffset = if (OrientationManager.isRtl() &&
                    menu?.findItem(R.id.favorite_button)?.isVisible == true) {
                    30.getDp()
                } else 0
                textLeft =
                    (TEXTS_START_MARGIN + (TEXTS_END_MARGIN - TEXTS_START_MARGIN + horizontalOffset) * (1 - transition))
            } else {
                transition = 1f
                positionX?.let {
                    positionX = TEXT_VIEW_X
                }
                textPositionY = 0f
                textLeft = TEXTS_START_MARGIN.toFloat()
            }
            positionX?.let { positionX ->
                premiumAccountTextView?.x = positionX
                contactName?.x = positionX
            }
            // With no status line, the premium text moves down by half of the block's travel to
            // fill the gap the status would leave.
            premiumAccountTextView?.let { premiumAccountTextView ->
                premiumAccountTextView.y = textPositionY + (
                    if (contactStatus?.text.isNullOrEmpty()) transformValueX.toInt() / 2 else 0)
            }
            premiumAccountTextView?.let { premiumAccountTextView ->
                contactName?.let { contactName ->
                    contactName.y = premiumAccountTextView.y + premiumAccountTextView.measuredHeight + 4.getDp()
                }
            }
            // The photo, premium text and gradients fade with transition: fully visible at preview
            // height and gone when collapsed.
            contactImage?.alpha = transition
            premiumAccountTextView?.alpha = transition
            collapsingToolbarTopBackground?.alpha = transition
            collapsingToolbarBottomBackground?.alpha = transition
            nameStatusLayout?.x = textLeft
            nameStatusLayout?.y = NAME_STATUS_LAYOUT_Y + transformValueX
            contactName?.scaleX = scaleValue
            contactName?.scaleY = scaleValue
            premiumAccountTextView?.scaleX = scaleValue
            premiumAccountTextView?.scaleY = scaleValue
        }
    }
    /**
     * For an internal subject this is the info model's or the contact's number count, or 1 for the
     * chat's number. Otherwise it is the contact's count minus one, never below 0. The second
     * branch needs zangiContact; getUserProfile reaches this only for internal subjects.
     */
    private fun getContactNumbersCount(): Int {
        return if (isZangiContact()) {
            (if (contactInfo != null) contactInfo?.numbers else zangiContact?.contactNumbers)?.size ?: (currentConversation?.contactNumber?.let { 1 } ?: zangiContact?.contactNumbers?.size ?: 0)
        } else {
           max(0, zangiContact!!.contactNumbers.size - 1)
        }
    }

    internal fun getTitleText(linerLayout: LinearLayout): String? {
        val titleView: View? = linerLayout.getChildAt(0)
        return if (titleView is TextView) {
            titleView.text.toString()
        }
        else null
    }

    private fun getTitleTextView(linerLayout: LinearLayout): TextView? {
        val titleView: View? = linerLayout.getChildAt(0)
        return if (titleView is TextView) {
            return titleView
        }
        else null
    }

    private fun getFullNumbersFromContactNumbers(): List<String> {
        val list: List<ContactNumber>? = if (zangiContact != null ) zangiContact?.contactNumbers else if (contactInfo != null) contactInfo?.numbers else null
        return ContactsManagerHelper.getFullNumbersFromContactNumbers(list)
    }

    private fun getEmailsFromContactNumbers(): List<String> {
        val list: List<ContactNumber>? = if (zangiContact != null) zangiContact?.contactNumbers else if (contactInfo != null) contactInfo?.numbers else null
        return ContactsManagerHelper.getEmailsFromContactNumbers(list)
    }

    /**
     * Drops one leading "+": "+123" gives "123", "123" stays the same, and null stays null.
     */
    private fun getNumberWithOutPlus(number: String?): String? {
        return number?.substring(if (number.startsWith("+")) 1 else 0)
    }

    /**
     * Call-out needs at least one entry without an email, in either the contact or the info model.
     */
    private fun isContactEnableFromOutCall(): Boolean {
        return zangiContact?.contactNumbers?.find { n ->
            !n.isHaveEmail
        } != null || contactInfo?.numbers?.find { n ->
            !n.isHaveEmail
        } != null
    }

    /**
     * True when any of the contact's phone entries, ignoring email entries, is a short number;
     * info-model numbers are not checked.
     */
    private fun isHaveShortNumber(): Boolean {
        zangiContact?.contactNumbers?.find { n ->
            !n.isHaveEmail && ZangiEngineUtils.isShortNumber(n.number)
        }?.let {
            return true
        }
        return false
    }

    /**
     * Stops at the first number that has a block record and keeps that record in zangiBlockNumber.
     * It runs on a worker thread.
     */
    private fun isBlockedNumbers(): Boolean {
        zangiContact?.let {
            if (it.contactNumbers?.isNotEmpty() == true) {
                for (item in it.contactNumbers!!) {
                    zangiBlockNumber = BlockContactServiceImpl.getInstance().getZangiBlockNumber(item.fullNumber)
                    if (zangiBlockNumber != null) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Decides whether call-out has a usable number. Entries with neither a number nor an email are
     * dropped. Among several that remain, any entry with a non-empty number that is not short
     * gives true.
     */
    private fun isHaveLongNumber(): Boolean {
        val numbers: List<ContactNumber>? = if (contactInfo != null) contactInfo?.numbers else zangiContact?.contactNumbers
        numbers?.let {
            if (it.isEmpty()) return false
            if (it.size == 1) {
                return !TextUtils.isEmpty(it[0].email) && !TextUtils.isEmpty(it[0].number) && ZangiEngineUtils.isShortNumber(it[0].number) || TextUtils.isEmpty(it[0].email) && !ZangiEngineUtils.isShortNumber(it[0].number)
            } else if (it.size > 1) {
                val clearedList = ArrayList<ContactNumber>()
                for (num in it) {
                    if (TextUtils.isEmpty(num.number) && TextUtils.isEmpty(num.email)) continue
                    clearedList.add(num)
                }
                if (clearedList.isEmpty()) return false
                if (clearedList.size == 1) {
                    return ZangiEngineUtils.isShortNumber(clearedList[0].number) || TextUtils.isEmpty(clearedList[0].email) && !ZangiEngineUtils.isShortNumber(clearedList[0].number) && !TextUtils.isEmpty(clearedList[0].number)
                } else {
                    for (num in clearedList) {
                        if (TextUtils.isEmpty(num.email) && !TextUtils.isEmpty(num.number) && !ZangiEngineUtils.isShortNumber(num.number) || !TextUtils.isEmpty(num.number) && !ZangiEngineUtils.isShortNumber(num.number)) {
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Presence text for one number. Known presence also marks the number as an app number and
     * saves it. lastActivity 0 means online; any other value is seconds since last seen, so 120
     * gives a time two minutes ago, formatted as a date title. Unavailable or unknown presence
     * gives an empty text.
     */
    fun getStatus(num: ContactNumber): String {
        var sayHi = ""
        num.userLastActivity?.let {
            if (it.status != LastActivityState.unavalabile) {
                num.zangi = 1
                ContactNumberDao.addOrUpdate(num)
                if (it.lastActivity == 0L) {
                    return context?.resources?.getString(ResourceStrings.online) ?: ""
                } else {
                    val comeDate = GregorianCalendar()
                    val diff: Long = System.currentTimeMillis() - it.lastActivity * 1000
                    comeDate.time = Date(diff)
                    sayHi = DateTimeUtils.getConversationTitleDateString(context, comeDate)
                }
            }
        }
        return sayHi
    }

    internal fun hideEnterInternalNumberView() {
        enterIdNumberView?.visibility = View.GONE
        enterInternalNumberDevider?.visibility = View.GONE
        enterInternalNumberBottomTextView?.visibility = View.GONE
    }

    /**
     * Hides the overlay and turns back on the tab bar and every view under parentLayoutV.
     */
    private fun hideCallBackProgress() {
        progressLayout?.hide()
        MainActivity.instance?.get()?.tabLayout?.isEnabled = true
        enableDisableView(parentLayoutV, true)
    }

    /**
     * True when any number has isZangi 1; an empty list gives false. The info model's list takes
     * precedence over the contact's, and the chat's number is checked only when neither list
     * exists.
     */
    private fun isZangiContact(): Boolean {
        val numbers = if (contactInfo != null) contactInfo?.numbers else zangiContact?.contactNumbers
        return if (numbers != null) {
            numbers.any { it.isZangi == 1 }
        } else {
            currentConversation?.contactNumber != null &&
                    currentConversation!!.contactNumber!!.isZangi == 1
        }
    }

    /**
     * Picks whose profile picture to open. A contact not in the address book opens its own picture
     * by ppUriSuffix. Otherwise a chat opens the chat's picture; the chat is this screen's, or
     * else the first conversation of the contact's first number. With neither, the native
     * contact's photo opens.
     */
    private fun onAvatarImageClick() {
        var conversation = currentConversation ?: muteConversation
        if (conversation == null && zangiContact?.contactNumbers != null && zangiContact?.contactNumbers?.isNotEmpty() == true
            && zangiContact?.contactNumbers?.get(0)?.conversations?.isNotEmpty() == true) {
            conversation = zangiContact?.contactNumbers?.get(0)?.conversations?.first()
        }
        if (zangiContact?.identifire == "") {
            openProfileImageActivityForNotAddedZangiContact()
            return
        }

        if (conversation != null) {
            openProfileImageActivityForZangiContact(conversation)
            return
        }

        openProfileImageActivityForNativeContact()
    }

    /**
     * The payload is the changed contact's identifier. It is matched against the shown contact,
     * then the chat number's contacts, then the recent number's contacts, and finally a stored
     * contact that shares a full number with the chat or the recent number. The first match is
     * adopted and reloaded.
     */
    private fun onContactChanged(o: Any?) {
        val contactIdentifire: String? = o as? String
        if (zangiContact != null && zangiContact!!.identifire == contactIdentifire) {
            this.contactListChanged(zangiContact!!.identifire)
            return
        }
        if (currentConversation?.contactNumber != null) {
            for (contact in currentConversation!!.contactNumber!!.contacts) {
                if (contact.identifire == contactIdentifire) {
                    zangiContact = contact
                    this.contactListChanged(contact.identifire)
                    return
                }
            }
        }
        if (zangiRecentGroup?.e164NumberOrConferenceId != null) {
            val contactNumber = StorageService.getContactNumber(zangiRecentGroup!!.e164NumberOrConferenceId, zangiRecentGroup!!.displayEmail)
            if (contactNumber != null) {
                for (contact in contactNumber.contacts) {
                    if (contact.identifire == contactIdentifire) {
                        zangiContact = contact
                        this.contactListChanged(contact.identifire)
                        return
                    }
                }
            }
        }
        val contact = StorageService.getContactByIdentifire(contactIdentifire) ?: return
        for (contactNumber in contact.contactNumbers) {
            if (currentConversation?.contactNumber?.fullNumber == contactNumber.fullNumber) {
                zangiContact = contact
                this.contactListChanged(contact.identifire)
                return
            }
            if (zangiRecentGroup?.e164NumberOrConferenceId == contactNumber.fullNumber) {
                zangiContact = contact
                this.contactListChanged(contact.identifire)
                break
            }
        }
    }

    // Moves the app bar and slides in the content while the opening animation runs.
    private fun applyCollapsingOffset(isOpen: Boolean, zangiContactInfo: ContactInfoFragmentView, collapsingOffset: Lazy<Int>, animation: ValueAnimator) {
        // isOpen is true when the screen came from a chat. The offset then goes from -START at
        // fraction 0 to -END at 1, so the header grows from toolbar height to preview height; with
        // 840 and 399, 0.5 gives -619. Otherwise internal contacts are snapped to preview height
        // on every frame.
        if (isOpen) {
            val animatedFraction = animation.animatedValue as Float

            val offset = ((animatedFraction - 1) * zangiContactInfo.COLLAPSING_TOOLAR_OFFSET_START - zangiContactInfo.COLLAPSING_TOOLAR_OFFSET_END * animatedFraction).toInt()

            val params = zangiContactInfo.appBarLayout?.layoutParams as CoordinatorLayout.LayoutParams
            (params.behavior as AppBarLayout.Behavior?)?.setTopAndBottomOffset(offset)
            zangiContactInfo.appBarLayout?.requestLayout()

            zangiContactInfo.nestedScrollView?.apply {
                val nestedScrollViewLayoutParams = layoutParams as CoordinatorLayout.LayoutParams
                // The top margin shrinks from the distance between the two offsets to 0, while the
                // content slides in from 100 dp to the right and fades in.
                val value = (collapsingOffset.value * (1 - animatedFraction)).toInt()
                nestedScrollViewLayoutParams.topMargin = value
                x = getDp(100) * (1f - animatedFraction)
            }
            zangiContactInfo.nestedScrollView?.alpha = animatedFraction

        } else {
            if (zangiContactInfo.isZangiContact()) {
                zangiContactInfo.openCordinatorLayout()
            }
        }
    }

    /**
     * Tapping the premium text opens the premium screen only when the text is not empty.
     */
    private fun invoke(zangiContactInfo: ContactInfoFragmentView, activity: FragmentActivity, view: View) {
        val s = premiumAccountTextView?.text
        if (!s.isNullOrEmpty()) {
            startActivity(Intent(activity, PremiumActivity::class.java))
        }
    }

    private fun onCallClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        // Internal subjects, or any subject when email display is on, call at once. Others first
        // get a dialog to enter an id number, and its save path receives createAudioCall as the
        // follow-up.
        if (zangiContactInfo.isZangiContact() || Constants.IS_DISPLAY_EMAIL_TURN_ON) {
            createAudioCall()
            return
        }
        openDialog(CallVideoChatButtonsEnum.CALL) { zangiContactInfo.createAudioCall() }
    }

    /**
     * Observer of the network call name: an empty or null name restores the default call-out
     * title, and anything else becomes the button text.
     */
    private fun onZangiOutTextChanged(zangiContactInfo: ContactInfoFragmentView, callout: String?) {
        if (android.text.TextUtils.isEmpty(callout)) {
            zangiOutButtonLayout?.text = zangiContactInfo.context?.getString(R.string.call_out)
        } else {
            zangiOutButtonLayout?.text = callout
        }
    }

    private fun onVideoClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        if (zangiContactInfo.isZangiContact() || Constants.IS_DISPLAY_EMAIL_TURN_ON) {
            createVideoCall()
            return
        }
        openDialog(CallVideoChatButtonsEnum.VIDEO) { zangiContactInfo.createVideoCall() }
    }

    private fun onChatClick(zangiContactInfo: ContactInfoFragmentView, activity: FragmentActivity, it: View) {
        // Internal subjects, or any subject when email display is on, go to the chat directly.
        // Others get the id-number dialog first, with createChat as its follow-up.
        if (zangiContactInfo.isZangiContact() || Constants.IS_DISPLAY_EMAIL_TURN_ON) {
            // Blocks the calling thread until chatEnabledCheck finishes; a hidden chat asks for
            // its PIN first.
            val isEnable: Boolean = runBlocking {
                chatEnabledCheck()
            }
            if (isEnable) {
                val passCode = runBlocking { conversationVisibilityPassCode() }
                ConversationManager.showEnterHideConversationPinDialog(context, passCode ?: "", { showForceKeypad(activity, it) }, CreateChatAction(this))
            } else {
                createChat()
            }
            return
        }
        openDialog(CallVideoChatButtonsEnum.CHAT) { zangiContactInfo.createChat() }
    }

    private fun onZangiOutClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            zangiContactInfo.showWhiteListPopUpIfNeeded { zangiContactInfo.zangiOut() }
        } else {
            zangiOut()
        }
    }

    private fun onInviteClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        onInviteToZangiClick(inviteToZangiLayout!!)
    }

    private fun onAddToContactClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        addToContactButtonAction()
    }

    private fun onCreateGroupClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        createGroup()
    }

    private fun onAddToFavoriteClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        addToFavorite()
    }

    private fun onConversationVisibilityClick(zangiContactInfo: ContactInfoFragmentView, activity: FragmentActivity, it: View) {
        // Hiding a chat is a premium feature; users without premium get the premium offer instead.
        if (PremiumManager.isPremium()) {
            conversationVisibilityClick()
        } else {
            PremiumManager.showDialogForPremium(activity, R.string.hide_conversation_not_premium_alert_text)
        }
    }

    /**
     * While stealth mode is on, the capture setting cannot change. Without premium, an active
     * capture block can only be turned off, and anything else offers premium. Premium users get
     * the full dialog.
     */
    private fun onPreventCaptureClick(zangiContactInfo: ContactInfoFragmentView, activity: FragmentActivity, it: View) {
        val conversation = zangiContactInfo.currentConversation ?: zangiContactInfo.muteConversation

        val isStealthModeOn = conversation?.isStealthModeOn() ?: false
        if (isStealthModeOn) {
            return
        } else if (!PremiumManager.isPremium()) {
            if (conversation != null && conversation.isPreventCaptureModeOn()) {
                ConversationManager.preventCaptureModeOff(conversation, activity)
            } else {
                ConversationManager.showPreventCaptureOpenPremiumActivityDialog(activity)
            }
        } else {
            ConversationManager.showPreventCaptureModeCurrentDialog(conversation, activity)
        }
    }

    /**
     * The chat falls back to the first conversation of the contact's first number. After a change,
     * contactListChanged reloads the screen so both stealth and capture rows update.
     */
    private fun onStealthModeClick(zangiContactInfo: ContactInfoFragmentView, activity: FragmentActivity, it: View) {
        var conversation = zangiContactInfo.currentConversation ?: zangiContactInfo.muteConversation

        if (conversation == null && zangiContactInfo.zangiContact?.contactNumbers != null && zangiContactInfo.zangiContact?.contactNumbers?.isNotEmpty() == true
            && zangiContactInfo.zangiContact?.contactNumbers?.get(0)?.conversations?.isNotEmpty() == true) {
            conversation = zangiContactInfo.zangiContact?.contactNumbers?.get(0)?.conversations?.first()
        }

        if (!PremiumManager.isPremium()) {
            ConversationManager.showStealthModeOpenPremiumActivityDialog(activity)
        } else {
            ConversationManager.showStealthModeCurrentDialog(conversation, activity, {
                zangiContactInfo.contactListChanged(zangiContactInfo.zangiContact?.identifire)
            })
        }
    }

    private fun onSharedMediaClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        openSharedMedia()
    }

    private fun onChatBackgroundClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        openChatBackgroundGallery()
    }

    private fun onMuteClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        // The recent group lets the mute dialog derive a chat id from its number when there is no
        // conversation.
        showMuteDialogList(currentConversation ?: muteConversation, zangiRecentGroup)
    }

    private fun onNotificationClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        showNotificationDialog()
    }

    private fun onGiftClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        // parentLayoutR is the root of the whole page and serves as the anchor for the gift flow.
        ZGiftPremiumManager.open(parentLayoutR, zangiContactInfo.zangiContact)
    }

    private fun onClearChatClick(zangiContactInfo: ContactInfoFragmentView, it: View) {
        clearChat()
    }

    private fun onReportClick(activity: FragmentActivity, it: View) {
        // The shown number: the first full number (the contact's or the chat's), else the recent's or the bare number.
        val number = numberList.firstOrNull { !it.fullNumber.isNullOrEmpty() }?.fullNumber ?: zangiRecentGroup?.displayNumber ?: contactInfo?.displayNumber
        ZReportContactManager.showReportDialog(activity, number)
    }

    /**
     * Clears a chat. It deletes the messages off the main thread, stamps the update time, empties
     * the last message, recounts badges and posts CONVERSATION_CHANGED. With sendMessage the peer
     * is asked to clear as well, and a toast reports the result.
     */
    private fun onDeleteChatButtonClick(conversation: Conversation, sendMessage: Boolean) {
        val allMessages = MessageDao.getAllMessages(conversation.conversationJid)
        StorageService.deleteMessagesAsync(allMessages)
        conversation.lastUpdateDate = MessagingService.timeForMessage()
        StorageService.setConversationLastMessage(conversation, null, null)
        BadgeManager.calculateMessageBadges()
        val intent = Intent()
        intent.putExtra("com.vrmessaging.vrapp.c_jid", conversation.conversationJid)
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED, intent)
        if (sendMessage) {
            MessagingService.sendClearChatMessage(conversation.conversationJid)
        }
        ClearChatManager.showToastMessageForClearChat(context!!, conversation, sendMessage)
    }

    /**
     * Invites every full number and email of the subject. The lists are copied because the
     * controller takes mutable lists.
     */
    private fun onInviteToZangiClick(view: ILoadingView) {
        val phoneNumbers = getFullNumbersFromContactNumbers()
        val emails = getEmailsFromContactNumbers()
        InviteController.showInviteShareMessage(phoneNumbers.toMutableList(), emails.toMutableList(), true, this, view)
    }

    private fun onlineStatusFunctionality(lastSeenList: ArrayList<LastActivity>) {
        val number = numberList
        mainThread {
            if (number.isEmpty()) {
                numbersInfoList?.visibility = View.GONE
            } else if (number.size == 1 && lastSeenList.isNotEmpty()) {
                val lastActivity = lastSeenList[0]
                setLastSeen(lastActivity.onlineStatus, lastActivity.isOnline, lastActivity.fullNumber)
            } else {
                numbersInfoList?.visibility = View.VISIBLE
            }
        }
    }

    private fun openChatBackgroundGallery() {
        // hasPermission returns whether access is already granted; the callback covers a grant
        // that comes later.
        val result = ZangiPermissionUtils.hasPermission(activity, 1007, true) { permissions: List<String>, granted: Boolean ->
            if (granted) {
                _openScreenChooseBackground()
            }
        }
        if (result) {
            _openScreenChooseBackground()
        }
    }

    /**
     * Snaps the header straight to preview height, without animation.
     */
    private fun openCordinatorLayout() {
        (appBarLayout?.layoutParams as CoordinatorLayout.LayoutParams).behavior?.let {
            (it as AppBarLayout.Behavior).setTopAndBottomOffset(-COLLAPSING_TOOLAR_OFFSET_END)
        }
    }

    /**
     * Dialog for a subject that is not yet internal. The typed text becomes an internal id number
     * and is saved through onIdNumberSaveClick, with OpenDialogSaveCallback running dialogCallBack
     * afterwards. The other link in the dialog sends an invite.
     */
    private fun openDialog(cvcbe: CallVideoChatButtonsEnum, dialogCallBack: () -> Unit) {
        val zangiNumberDialogUI = ZangiNumberDialogUI((context ?: MainApplication.mainContext)!!)
        val strRes = when(cvcbe) {
            CallVideoChatButtonsEnum.CALL -> R.string.titel_call
            CallVideoChatButtonsEnum.VIDEO -> R.string.answer_video
            CallVideoChatButtonsEnum.CHAT -> R.string.message_from_message
            else -> null
        }
        strRes?.let {
            zangiNumberDialogUI.callTextView.text = context?.getResources()?.getString(it)
        }
        val dialog = Dialog(context!!, R.style.CustomDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(zangiNumberDialogUI, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 380.dp))
        dialog.setCancelable(true)
        zangiNumberDialogUI.getCancelTextView().setOnClickListener { v -> dialog.dismiss() }
        zangiNumberDialogUI.sendConnectionLinkTextView.setOnClickListener {
            onInviteToZangiClick(inviteToZangiLayout!!)
        }

        zangiNumberDialogUI.callTextView.setOnClickListener {
            dialog.dismiss()
            val model = InfoNumberModel()
            model.fullNumber = zangiNumberDialogUI.fillOutEditText.getTextWithoutDividerIfNeeded().toString()
            model.number = zangiNumberDialogUI.fillOutEditText.getTextWithoutDividerIfNeeded().toString()
            model.isInternal = true
            model.isIdNumber = true

            // The typed number is mirrored into the id-number field, so the page shows what is
            // being saved.
            enterIdNumberView?.numberEditText?.setTextWithDividerIfNeeded(model.number)
            onIdNumberSaveClick(model, OpenDialogSaveCallback(this, Ref.ObjectRef<Any?>().apply { element = zangiNumberDialogUI }, dialogCallBack))
        }
        dialog.show()
    }

    /**
     * Opens the profile picture only when the stored avatar file exists and is not empty. The
     * activity is started as a new task, with ppUriSuffix passed as the file id.
     */
    private fun openProfileImageActivityForZangiContact(conversation: Conversation) {
        val pat = ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(conversation.conversationJid)
        val file = File(pat)
        if (!file.exists() || file.length() <= 0) {
            return
        }
        val intent = Intent(getActivity(), ProfileImageActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("HAS_DELETE_BUTTON_AND_TAKE_PHOTO_BUTTON", true)
        intent.putExtra("FiledUid", zangiContact?.ppUriSuffix)
        startActivity(intent)
    }

    /**
     * Same as the chat case, but the avatar file is found by the contact's ppUriSuffix.
     */
    private fun openProfileImageActivityForNotAddedZangiContact() {
        val pat = ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(zangiContact?.ppUriSuffix)
        val file = File(pat)
        if (!file.exists() || file.length() <= 0) {
            return
        }
        val intent = Intent(getActivity(), ProfileImageActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("HAS_DELETE_BUTTON_AND_TAKE_PHOTO_BUTTON", true)
        intent.putExtra("FiledUid", zangiContact?.ppUriSuffix)
        startActivity(intent)
    }

    /**
     * For a native contact both the photo file and a decoded bitmap are needed; without a bitmap
     * nothing opens.
     */
    private fun openProfileImageActivityForNativeContact() {
        val profileImagePath = zangiContact?.avatarUri?.path.let {
            ZangiProfileServiceImpl.getInstance().getProfileNativeContactAvatarDir(it ?: "")
        }
        val profiFile = File(profileImagePath)
        if (!profiFile.exists() || profiFile.length() <= 0) {
            return
        }
        val intent = Intent(getActivity(), ProfileImageActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("HAS_DELETE_BUTTON_AND_TAKE_PHOTO_BUTTON", true)
        zangiContact?.getAvatar(CONTACT_IMAGE_HEIGHT)?.let { bitmap ->
            intent.putExtra("PROFILE_IMAGE_NATIVE_CONTACT_BITMAP", bitmap)
            intent.putExtra("PROFILE_IMAGE_NATIVE_CONTACT_PAT", profileImagePath)
            intent.putExtra("FiledUid", zangiContact?.getPpUriSuffix())
            startActivity(intent)
        }
    }

    /**
     * Passes the contact's numbers in E.164 form to the media screen; numbers that cannot be
     * converted are dropped. A contact is required.
     */
    private fun openSharedMedia() {
        val zipCode = ZangiEngineUtils.getZipCode()
        val contact = zangiContact ?: return
        val userPhoneNumbers = ArrayList<String>()
        for (a in 0 until contact.contactNumbers.size) {
            userPhoneNumbers.add(zangiContact!!.contactNumbers[a].number)
        }

        val e164Convertedphone = userPhoneNumbers.mapNotNull {
            ZangiEngineUtils.getE164WithoutPlus(it, zipCode, false)
        }.toTypedArray()

        val intent = Intent(activity, SharedMediaActivity::class.java)
        intent.putExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA, e164Convertedphone)
        startActivity(intent)
        afterSharedMedia = true
    }

    /**
     * Enables the action buttons. When contacts are not sent to the server they are always on;
     * otherwise only for internal subjects. Call-out is set afterwards and overrides that: it
     * needs a short or long number, an own account without an email, and an entry without an
     * email.
     */
    private fun refreshCallButtons(isContact: Boolean) {
        if (isHaveShortNumber() && isContact) {
            val numbers = zangiContact?.contactNumbers
            // A contact with only short numbers and no number list keeps just the call button enabled
            if (numbers == null || numbers.isEmpty()) {
                setCallButtonEneble(false)
                callButtonLayout?.isEnabled = true
                return
            }
        }
        setCallButtonEneble(!Constants.IS_CONTACTS_SEND_TO_SERVER || isContact)
        zangiOutButtonLayout?.isEnabled = (this.isHaveShortNumber() || this.isHaveLongNumber()) && !AppUserManager.isHaveEmail() && isContactEnableFromOutCall()
    }

    private fun updateVisibilityOnResume() {
        val conversation = StorageService.getConversationItemByChat(conversationJid)
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_VISIBILITY_CHANGE, conversation?.visibilityStatus)
        makeChatVisibleLayout?.setNewTitle(context?.getString(conversationVisibilityTextResource))
    }

    private fun storeInstance() {
        sInstance = WeakReference(this)
    }
    /**
     * The bitmap is posted to the main handler, so it lands after the current work even on the
     * main thread, while the scale type and gradients change at once. A null bitmap shows the
     * placeholder immediately.
     */
    private fun refreshContactAvatar(fromGallery: Boolean, bitmap: Bitmap?) {

        bitmap?.let {
            if (fromGallery) {
                contactImage?.scaleType = ImageView.ScaleType.CENTER_CROP
                collapsingToolbarTopBackground?.let { it1 -> show(it1) }
                collapsingToolbarBottomBackground?.let { it1 -> show(it1) }
            } else {
                contactImage?.scaleType = ImageView.ScaleType.CENTER
                collapsingToolbarTopBackground?.let { it1 -> hide(it1) }
                collapsingToolbarBottomBackground?.let { it1 -> hide(it1) }
            }
            MainApplication.mainHandler.post {
                contactImage?.setImageBitmap(it)
            }
        } ?: run {
            // No avatar: fall back to the default placeholder image
            contactImage?.scaleType = ImageView.ScaleType.CENTER
            contactImage?.setImageResource(DrawableResources.ic_default_contact_avatar_big)
        }
    }

    // Hides the rows that need a conversation and picks the actions shown for the contact
    private fun refreshViewByContactInfo(isNotValidContact: Boolean? = false) {
        // Clears isRecentInfo, so updateView, which checks it after calling this, hides the recent
        // calls.
        isRecentInfo = false
        createGroupLayout?.let { hide(it) }
        createGroupDivider?.let { hide(it) }
        chatBackgroundLayout?.let { hide(it) }
        chatBackgroundDivider?.let { hide(it) }
        stealthModeLayout?.let { hide(it) }
        stealthModeDivider?.let { hide(it) }
        screenShotLayoutLayout?.let { hide(it) }
        screenShotDivider?.let { hide(it) }
        notificationPreviewLayout?.let { hide(it) }
        notificationPreviewDivider?.let { hide(it) }
        sharedMediaLayout?.let { hide(it) }
        sharedMediaDivider?.let { hide(it) }
        blockContactLayout?.let { hide(it) }
        blockContactDivider?.let { hide(it) }
        addToFavoriteLayout?.let { hide(it) }
        addToFavoriteDivider?.let { hide(it) }
        addToFavoriteLayout?.let { hide(it) }
        addToFavoriteDivider?.let { hide(it) }
        inviteToZangiLayout?.let { show(it) }
        inviteToZangiDivider?.let { show(it) }

        // isNotValidContact is true when a stored contact matches the info model; the rows then
        // offer delete and clear chat. Otherwise they offer to create a new contact.
        if (isNotValidContact == true) {
            createNewContactLayout?.let { hide(it) }
            createNewContactDivider?.let { hide(it) }
            deleteContactLayout?.let { show(it) }
            deleteContactDivider?.let { show(it) }
            clearChatLayout?.let { show(it) }
            clearChatDivider?.let { show(it) }

        } else {
            createNewContactLayout?.let { show(it) }
            createNewContactDivider?.let { show(it) }
            deleteContactLayout?.let { hide(it) }
            deleteContactDivider?.let { hide(it) }
            clearChatLayout?.let { hide(it) }
            clearChatDivider?.let { hide(it) }

        }
    }

    private fun registerBroadcastReceivers() {
        // Refreshes are skipped while a number in the list is being edited, so typed text is not
        // overwritten.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UPDATE_RECENT_ITEM, { _ ->
            if (this.infoNumberAdapter?.isInEditMode == true) {
                return@addObserver
            }
            Log.i(TAG, "update -> 1")

            if (zangiRecentGroup == null || zangiRecentGroup?.displayNumber == null) {
                return@addObserver
            }
            val recentGroupList = ZangiRecentService.getInstance().getRecentGroupList(false)

            // The stored group position is valid only while the number of groups is unchanged, so
            // a different count skips the update.
            if (this.recentGroupList == null || recentGroupList.size != this.recentGroupList?.size) {
                return@addObserver
            }
            if (ContactsManagerHelper.zangiRecentGroupPosition == null) {
                return@addObserver
            }
            val pos = ContactsManagerHelper.zangiRecentGroupPosition!!
            val list = recentGroupList[pos].zangiRecentList

            zangiRecentGroup?.zangiRecentList = list

            updateRecentCallList()
            recentAdapter?.update(recentCallsList!!)
        })

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.STEALTH_MODE_CHANGED, { _ ->
            updateStealtLayoutState()
            updateScreenShotLayoutState()
        })

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.PREVENT_CAPTURE_CHANGED, { _ ->
            updateScreenShotLayoutState()
        })

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.MUTE_CHANGED, { intent ->
            Log.i(TAG, "update -> 2")
            // The mute type and end time travel in the intent's extras, and the row shows them.
            val muteType = (intent as Intent).getSerializableExtra("com.vrmessaging.vrapp.MUTE_CHANGED_TYPE") as Mute.MuteType
            val muteTillWhen = intent.getLongExtra("com.vrmessaging.vrapp.MUTE_CHANGED_TILL_WHEN", 0)
            formatMuteTillText(muteType, muteTillWhen, notificationLayout, true)
        })

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.CONTACT_CHANGED, { intent ->
            onContactChanged(intent)
        })

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.INCOMING_SHARED_MEDIA_MESSAGE, { intent ->
            if (infoNumberAdapter?.isInEditMode == true) {
                return@addObserver
            }
            Log.i(TAG, "update -> 4")

            val jid = (intent as Intent).getStringExtra("conversationJid")
            // Only media that arrives in this screen's chat triggers a new count.
            if (currentConversation?.conversationJid == jid) {
                GetSharedMediaFilesCountAsync(WeakReference(sharedMediaLayout)).execute(zangiContact)
            }
        })

        // One observer for two notification types; both lead to contactListUpdated.
        NotificationCenter.addObserver(this, { obj ->
            val intent = obj as? Intent ?: return@addObserver
            if (infoNumberAdapter?.isInEditMode == true) {
                return@addObserver
            }
            Log.i(TAG, "update -> 5")

            contactListUpdated(intent)
        }, NotificationCenter.NotificationType.UPDATE_CONTACT_AFTER_NATIVE_CHANGE, NotificationCenter.NotificationType.UPDATE_SINGLE_CONTACT_AVATAR)
    }

    private fun scrollToBottom() {
        // An offset of 0 fully expands the header. onCreateView calls this just before returning
        // the root view.
        val layoutParams = appBarLayout?.layoutParams as CoordinatorLayout.LayoutParams
        (layoutParams.behavior as AppBarLayout.Behavior?)?.setTopAndBottomOffset(0)
    }

    private fun scrollToTop() {
        (appBarLayout)?.setExpanded(false, true)
    }

    /**
     * Asks for the presence of each full number of the contact, or of the info model when there is
     * no contact. Entries without a full number are skipped.
     */
    private fun sendRequestUserStatus() {
        if (zangiContact != null || contactInfo != null) {
            var list: List<ContactNumber>? = null
            if (zangiContact == null) {
                contactInfo?.let {
                    list = it.numbers
                }
            } else {
                list = zangiContact!!.contactNumbers
            }

            val contactNumbers = ArrayList<String>()
            list?.let { phones ->
                for (phone in phones) {
                    if (!TextUtils.isEmpty(phone.fullNumber)) {
                        contactNumbers.add(phone.fullNumber!!)
                    }
                }
            }

            MessagingService.requestUsersOnlineStatuses(contactNumbers)
        }
    }

    /**
     * Turns contact numbers into list models. An entry is highlighted when it is the open chat's
     * number, or, with no chat, when the recent number contains its full number, and only when
     * there are several entries. Entries with neither a number nor an email are left out. Example:
     * recent "+123", full number "123", two entries: highlighted.
     */
    internal fun setAdapterNumbers(numbers: List<ContactNumber>?) {
        numbers?.let {
            val tempNumbers: MutableList<InfoNumberModel> = ArrayList()
            for (contactNumber in it) {
                val isHighlighted = if(this.currentConversation != null) {
                    contactNumber.fullNumber == this.currentConversation!!.conversationJid
                } else this.zangiRecentGroup?.displayNumber != null && !contactNumber.fullNumber.isNullOrEmpty() && this.zangiRecentGroup!!.displayNumber!!.contains(contactNumber.fullNumber!!)

                if (!contactNumber.fullNumber.isNullOrEmpty() || !contactNumber.email.isNullOrEmpty()) {
                    val infoNumberModel = InfoNumberModel()
                    infoNumberModel.configure(contactNumber, false)
                    infoNumberModel.isHighlighted = isHighlighted && it.size > 1
                    tempNumbers.add(infoNumberModel)
                }
            }
            infoNumberAdapter?.setItems(tempNumbers)
        }
    }

    private fun setCallButtonEneble(enable: Boolean) {
        callButtonLayout?.isEnabled = enable
        videoCallButtonLayout?.isEnabled = enable
        chatButtonLayout?.isEnabled = enable
        zangiOutButtonLayout?.isEnabled = enable
    }

    internal fun setTitleText(titleView: LinearLayout, resID: Int) {
        (titleView.getChildAt(0) as? TextView)?.setText(resID)
    }

    /**
     * Only one such alert is shown at a time. failed goes to AlertScreen, whose buttons call back
     * into the clcick methods below, and each of those dismisses the alert.
     */
    private fun showAlert(failed: Boolean) {
        context ?: return

        if (alert != null && alert!!.isShowing) return
        val builder = AlertDialog.Builder(context!!, R.style.CustomAlertDialog)
        builder.setCancelable(true)
        val alertScreen = AlertScreen(context!!, getString(R.string.this_number_is_not_in_your_contacts), failed)
        alertScreen.setDelegate(this)

        builder.setView(alertScreen)

        alert = builder.create()
        alert?.show()
    }

    /**
     * The tapped row indexes adapter.zangiNumbers, so that list must not change while the sheet is
     * open. Nothing is shown when the activity is finishing.
     */
    private fun showBottomSheet(type: ActionType, title: String?, adapter: NumbersBottomSheetAdapter, showCheckBox: Boolean = false) {
        val bottomSheet = BottomSheetMenu()
        bottomSheet.setOnItemClickListener { position: Int ->
            buttonSheetAction(type, adapter.zangiNumbers[position].number, adapter.zangiNumbers[position].email, showCheckBox)
        }
        bottomSheet.setAdapter(adapter)
        bottomSheet.setTitle(title)

        activity?.let {
            if (!it.isFinishing) {
                bottomSheet.show(it.supportFragmentManager, "Numbers Bottom Sheet")
            }
        }
    }

    private fun clearChatDismiss(alert: AlertDialog, view: View) {
        alert.dismiss()
    }

    /**
     * conversationByContactNumber holds a conversation only when showClearChatDialog had to find
     * it through the contact's first number, and then that conversation is cleared here. Otherwise
     * CLEAR_CHAT is posted for the open chat, carrying the check box state.
     */
    private fun clearChatConfirm(alert: AlertDialog, conversationByContactNumber: Ref.ObjectRef<Conversation?>, keepMediaFile: CheckBox, view: View) {
        alert.dismiss()
        if (conversationByContactNumber.element != null) {
            onDeleteChatButtonClick(conversationByContactNumber.element!!, keepMediaFile.isChecked)
        } else {
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CLEAR_CHAT, keepMediaFile.isChecked)
        }
    }

    /**
     * Collapses the header to give the field room and focuses the field.
     */
    private fun showEnterInternalNumberView() {
        enterIdNumberView?.visibility = View.VISIBLE
        enterInternalNumberDevider?.visibility = View.VISIBLE
        enterInternalNumberBottomTextView?.visibility = View.VISIBLE
        enterIdNumberView?.getFocus()
        appBarLayout?.setExpanded(false)
    }

    /**
     * Shows the keyboard once right away and again 100 ms later, after focus and selection are
     * set, since the first request can come before the view is ready.
     */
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
                view.setSelection(view.getText().length)
            }
            imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }, 100)

        imm?.showSoftInput(view, 0)
    }

    /**
     * Offers three choices, matched by their text. On and Off store a value for each number; the
     * default choice deletes those values so the global setting applies. Storage runs on a new
     * thread, while the row text changes at once.
     */
    private fun showNotificationDialog() {
        AlertDialogUtils.showDialogList(context, Any(), AlertObject.FOR_WHICH_DIALOG_ENUM.NOTIFICATION_PREVIEW,
            object : AlertObject.DialogListItemClickDelegate {
                override fun choosedSelections(strList: List<String>) {}
                override fun dialogItemClick(itemStr: String) {
                    if(itemStr == context!!.getString(R.string.on)) {
                        notificationPreviewNumberList?.let {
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
                                    ConversationNotificationManager.deleteNotificationStatus("NOTIFICATION" + number)
                                }
                            }.start()

                            if (defaultTextId != null) {
                                notificationPreviewLayout?.setDescription(MainApplication.mainContext!!.getString(defaultTextId!!))
                            } else {
                                defaultTextId = if (ConversationNotificationManager.getDefaultNotificationStatus("com.vrmessaging.vrapp.SHOW_PREVIEW")!!) R.string.show_preview_default_on else R.string.show_preview_default_off
                                notificationPreviewLayout?.setDescription(MainApplication.mainContext!!.getString(defaultTextId!!))
                            }
                            AlertDialogUtils.dismissCurrentDialog()
                        }
                    }
                }
            })
    }

    /**
     * With one internal number: from a chat, going back returns to it. Otherwise a long number
     * opens its chat through MainActivity, or restarts MainActivity on the chat tab when no
     * instance is alive, and a short number opens by its raw form. Several numbers open a sheet.
     */
    private fun startChat() {
        var zangiContact = zangiContact
        if (zangiContact == null) {
            if (contactInfo == null) return
            zangiContact = Contact()
            zangiContact.addContactNumbers(contactInfo!!.numbers)
            zangiContact.setIdentifire(contactInfo!!.identifier)
        }
        if (zangiContact.onlyZangiNumbersList.isNullOrEmpty()) {
            return
        }
        if (zangiContact.onlyZangiNumbersList?.size == 1) {
            if (currentConversation != null) {
                activity?.onBackPressed()
            } else {
                if(!ZangiEngineUtils.isShortNumber(zangiContact.onlyZangiNumbersList?.get(0)?.number)) {
                    val mainActivity = MainActivity.getInstance()?.get()
                    if (mainActivity == null) {
                        val bundle = Bundle()
                        bundle.putSerializable("com.vrmessaging.vrapp.NAVIGATION_TYPE", ActivityNavigation.SHOW_CHAT)
                        bundle.putInt("com.vrmessaging.vrapp.CURRENT_TAB_POSITION", 0)
                        bundle.putString("com.vrmessaging.vrapp.c_jid", ZangiEngineUtils.getNumberFromJidWithPlus(ZangiEngineUtils.getNumberFromJidWithPlus(zangiContact.onlyZangiNumbersList?.get(0)?.fullNumber)))
                        val intent = Intent()
                        intent.putExtras(bundle)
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
            showBottomSheet(ActionType.MESSAGE, resources.getText(R.string.message_from_message) as String, NumbersBottomSheetAdapter(activity, zangiContact, NumbersBottomSheetAdapter.LOAD_TYPE.ALL, true, false))
        }
    }

    private fun startChatConfirm(di: DialogInterface, i: Int) {
        di.cancel()
        if (zangiContact != null && zangiContact!!.contactNumbers != null && zangiContact!!.contactNumbers!!.size == 1) {
            startConversation(zangiContact?.firstContactNumber?.fullNumber, true, true)
        } else {
            showBottomSheet(ActionType.MESSAGE, resources.getText(R.string.message_from_message) as String, NumbersBottomSheetAdapter(activity, zangiContact, NumbersBottomSheetAdapter.LOAD_TYPE.ALL, true, false))
        }
    }
    /**
     * NotificationCenter.removeObserver drops every observer registered for this screen at once.
     */
    private fun unRegisterBroadcastReceivers() {
        if (activity == null) {
            return
        }
        NotificationCenter.removeObserver(this)
    }

    /**
     * The argument tells whether the contact is internal: true hides the id-number field and false
     * shows it.
     */
    private fun updateEnterInternalNumberViewVisibility(show: Boolean) {
        if (!show) {
            showEnterInternalNumberView()
        } else {
            hideEnterInternalNumberView()
        }
    }

    /**
     * For an internal contact, shows the chat-related rows plus delete and clear chat, and hides
     * invite; for other contacts it does the reverse. Create new contact is hidden whenever a
     * stored contact matches, which reads contactForCheck and may trigger a lookup.
     */
    private fun updateFunctionalButtons(show: Boolean) {
        if (isHaveShortNumber() && show) {
            val numbers = zangiContact?.contactNumbers
            // A short-number contact without any numbers gets almost every action hidden
            if (numbers == null || numbers.isEmpty()) {
                if (createGroupLayout != null) {
                    createGroupLayout!!.hide()
                }
                if (createGroupDivider != null) {
                    createGroupDivider!!.hide()
                }
                if (chatBackgroundLayout != null) {
                    chatBackgroundLayout!!.hide()
                }
                if (chatBackgroundDivider != null) {
                    chatBackgroundDivider!!.hide()
                }

                if (notificationPreviewLayout != null) {
                    notificationPreviewLayout!!.hide()
                }
                if (notificationPreviewDivider != null) {
                    notificationPreviewDivider!!.hide()
                }
                if (sharedMediaLayout != null) {
                    sharedMediaLayout!!.hide()
                }
                if (sharedMediaDivider != null) {
                    sharedMediaDivider!!.hide()
                }
                if (blockContactLayout != null) {
                    blockContactLayout!!.hide()
                }
                if (blockContactDivider != null) {
                    blockContactDivider!!.hide()
                }
                if (inviteToZangiLayout != null) {
                    inviteToZangiLayout!!.hide()
                }
                if (inviteToZangiDivider != null) {
                    inviteToZangiDivider!!.hide()
                }

                if (contactForCheck != null) {
                    if (createNewContactLayout != null) {
                        createNewContactLayout!!.hide()
                    }
                    if (createNewContactDivider != null) {
                        createNewContactDivider!!.hide()
                    }
                }

                if (deleteContactLayout != null) {
                    deleteContactLayout!!.hide()
                }
                if (deleteContactDivider != null) {
                    deleteContactDivider!!.hide()
                }
                if (clearChatLayout != null) {
                    clearChatLayout!!.hide()
                }
                if (clearChatDivider != null) {
                    clearChatDivider!!.hide()
                }
                return
            }
        }
        if (show) {
            if (createGroupLayout != null) {
                createGroupLayout!!.show()
            }
            if (createGroupDivider != null) {
                createGroupDivider!!.show()
            }

            if (chatBackgroundLayout != null) {
                chatBackgroundLayout!!.show()
            }
            if (chatBackgroundDivider != null) {
                chatBackgroundDivider!!.show()
            }
            if (stealthModeLayout != null) {
                stealthModeLayout!!.show()
            }
            if (stealthModeDivider != null) {
                stealthModeDivider!!.show()
            }
            if (screenShotLayoutLayout != null) {
                screenShotLayoutLayout!!.show()
            }
            if (screenShotDivider != null) {
                screenShotDivider!!.show()
            }
            if (notificationPreviewLayout != null) {
                notificationPreviewLayout!!.show()
            }
            if (notificationPreviewDivider != null) {
                notificationPreviewDivider!!.show()
            }
            if (sharedMediaLayout != null) {
                sharedMediaLayout!!.show()
            }
            if (sharedMediaDivider != null) {
                sharedMediaDivider!!.show()
            }
            if (blockContactLayout != null) {
                blockContactLayout!!.show()
            }
            if (blockContactDivider != null) {
                blockContactDivider!!.show()
            }
            if (inviteToZangiLayout != null) {
                inviteToZangiLayout!!.hide()
            }
            if (inviteToZangiDivider != null) {
                inviteToZangiDivider!!.hide()
            }

            if (contactForCheck != null) {
                if (createNewContactLayout != null) {
                    createNewContactLayout!!.hide()
                }
                if (createNewContactDivider != null) {
                    createNewContactDivider!!.hide()
                }
            }

            if (deleteContactLayout != null) {
                deleteContactLayout!!.show()
            }
            if (deleteContactDivider != null) {
                deleteContactDivider!!.show()
            }
            if (clearChatLayout != null) {
                clearChatLayout!!.show()
            }
            if (clearChatDivider != null) {
                clearChatDivider!!.show()
            }
        } else {
            if (createGroupLayout != null) {
                createGroupLayout!!.hide()
            }
            if (createGroupDivider != null) {
                createGroupDivider!!.hide()
            }

            if (chatBackgroundLayout != null) {
                chatBackgroundLayout!!.hide()
            }
            if (chatBackgroundDivider != null) {
                chatBackgroundDivider!!.hide()
            }

            if (stealthModeLayout != null) {
                stealthModeLayout!!.hide()
            }
            if (stealthModeDivider != null) {
                stealthModeDivider!!.hide()
            }
            if (screenShotLayoutLayout != null) {
                screenShotLayoutLayout!!.hide()
            }
            if (screenShotDivider != null) {
                screenShotDivider!!.hide()
            }

            if (notificationPreviewLayout != null) {
                notificationPreviewLayout!!.hide()
            }
            if (notificationPreviewDivider != null) {
                notificationPreviewDivider!!.hide()
            }

            if (sharedMediaLayout != null) {
                sharedMediaLayout!!.hide()
            }
            if (sharedMediaDivider != null) {
                sharedMediaDivider!!.hide()
            }

            if (blockContactLayout != null) {
                blockContactLayout!!.hide()
            }
            if (blockContactDivider != null) {
                blockContactDivider!!.hide()
            }
            if (inviteToZangiLayout != null) {
                inviteToZangiLayout!!.show()
            }
            if (inviteToZangiDivider != null) {
                inviteToZangiDivider!!.show()
            }

            if (contactForCheck != null) {
                if (createNewContactLayout != null) {
                    createNewContactLayout!!.hide()
                }
                if (createNewContactDivider != null) {
                    createNewContactDivider!!.hide()
                }
            }

            if (deleteContactLayout != null) {
                deleteContactLayout!!.hide()
            }
            if (deleteContactDivider != null) {
                deleteContactDivider!!.hide()
            }
            if (clearChatLayout != null) {
                clearChatLayout!!.hide()
            }
            if (clearChatDivider != null) {
                clearChatDivider!!.hide()
            }
        }
    }

    /**
     * Rebuilt only for a Contact. Entries without a number are skipped, and a missing email
     * becomes an empty string.
     */
    private fun updateNumberList(contact: Any?) {
        if (contact is Contact) {
            allNumbersArray = ArrayList<NumberEmailPair>()

            for (number in contact.contactNumbers) {
                if (number.number != null) {
                    allNumbersArray?.add(NumberEmailPair(number.number ?: "", number.email ?: ""))
                }
            }
        }
    }

    /**
     * A contact not in the address book shows only add-contact. A matched stored contact shows
     * edit, plus the star when it is a favourite. No match shows add-contact. Before
     * onCreateOptionsMenu the menu is null and this does nothing; that method calls it again.
     */
    private fun updateOptionsMenu() {
        if (zangiContact != null) {
            if (zangiContact!!.identifire == "") {
                menu?.findItem(IdRes.favorite_button)?.isVisible = false
                menu?.findItem(IdRes.recent_add_contact_button)?.isVisible = true
                menu?.findItem(IdRes.edit_contact_button)?.isVisible = false
                menu?.findItem(IdRes.favorite_button)?.isVisible = false
                return
            }
        }
        if (contactForCheck != null) {
            if (menu?.findItem(IdRes.favorite_button) != null) {
                menu?.findItem(IdRes.favorite_button)?.isVisible = contactForCheck?.isFavorite() ?: false
            }
            menu?.findItem(IdRes.recent_add_contact_button)?.isVisible = false
            menu?.findItem(IdRes.edit_contact_button)?.isVisible = true
        } else {
            menu?.findItem(IdRes.favorite_button)?.isVisible = false
            menu?.findItem(IdRes.recent_add_contact_button)?.isVisible = true
            menu?.findItem(IdRes.edit_contact_button)?.isVisible = false
        }
    }

    /**
     * Keeps the recent entries whose status is in the listed set. An outgoing entry with end time
     * 0 is rewritten as canceled in the recent object itself. Entries with other statuses are
     * dropped.
     */
    private fun updateRecentCallList() {
        if (zangiRecentGroup != null) {
            recentCallsList?.clear()
            for (recent in zangiRecentGroup!!.getZangiRecentList()) {
                // An outgoing call that never ended is treated as canceled
                if (recent.getEndTime() == 0L && recent.getStatus() == RecentStatus.OUTGOING) {
                    recent.setStatus(RecentStatus.CANCELED)
                }
                if (recent.getStatus() == RecentStatus.OUTGOING || recent.getStatus() == RecentStatus.CANCELED || recent.getStatus() == RecentStatus.CALL_OUT) {
                    recentCallsList?.add(recent)
                    continue
                }
                if (recent.getStatus() == RecentStatus.INCOMING || recent.getStatus() == RecentStatus.MISSED || recent.getStatus() == RecentStatus.CALLBACK) {
                    recentCallsList?.add(recent)
                }
            }
        }
    }

    /**
     * Fills the screen from the info model: the rows depend on whether a stored contact matches,
     * then come the numbers list and the call buttons, which depend on whether any number is
     * internal.
     */
    private fun updateViaContactInfo() {
        val isZangi =
            ContactList.getContactByFullNumberOrEmail(contactInfo?.displayNumber, contactInfo?.email) != null
        refreshViewByContactInfo(isZangi)
        var isHaveZangiNumber = false
        if (contactInfo?.numbers != null) {
            for (n in if (contactInfo != null) contactInfo!!.numbers!! else null!!) {
                // isZangi is an Int, and 1 marks a number on the service; any such number
                // hides the invite row and enables the call buttons.
                if (n.isZangi == 1) {
                    isHaveZangiNumber = true
                }
            }
        }

        val zangiNumber = StorageService.getContactNumber(
            ZangiEngineUtils.getE164WithoutPlus(
                contactInfo?.displayNumber,
                ZangiEngineUtils.getZipCode(),
                false
            )
        )
        // The stored number's display form is replaced in memory by the info model's.
        if (zangiNumber != null) {
            zangiNumber.number = contactInfo?.displayNumber
        }

        val userProfile =
            ZangiProfileServiceImpl.getInstance().getUserProfile(contactInfo?.displayNumber)
        // A known profile supplies the first name.
        if (userProfile != null) {
            this.contactInfo?.fullName = userProfile.firstName
        }

        if (contactInfo?.numbers != null) {
            var displayName = contactInfo?.displayName ?: ""
            if (!TextUtils.isEmpty(displayName)) {
                contactName?.text = displayName
            }
            val zangiContact = Contact()
            zangiContact.addContactNumbers(contactInfo?.numbers)
            contactListDivider?.show()
            createAdapter(contactInfo?.numbers)
            updateNumberList(zangiContact)
        }

        refreshCallButtons(isHaveZangiNumber)
        if (isHaveZangiNumber) {
            inviteToZangiLayout?.hide()
            inviteToZangiDivider?.hide()
        }
    }

    /**
     * Builds a synthetic contact for the recent number. Its E.164 form, or the raw number when
     * conversion fails, loads the stored number, or else creates one; a conference gets an unsaved
     * placeholder. The synthetic contact takes the owner's names and identifier, or an empty
     * identifier when no one owns the number.
     */
    private fun updateViaRecent() {
        val zr = zangiRecentGroup
        if (zr != null) {
            zangiContact = Contact()
            val zangiNumbers = ArrayList<ContactNumber>()
            var e164Number: String? = ZangiEngineUtils.getE164WithoutPlus(
                zr.displayNumber, ZangiEngineUtils.getZipCode(), false
            )
            if (e164Number == null) {
                e164Number = zr.displayNumber
            }
            var contactNumber: ContactNumber? = StorageService.getContactNumber(e164Number)
            if (contactNumber == null) {
                contactNumber = if (!zr.isConferenceCall) {
                    ContactNumberDao.createContactNumberIfNeeded(e164Number, zr.displayEmail)
                } else {
                    val number = ContactNumber()
                    number.label = getString(ResourceStrings.title_mobile)
                    number.number = zr.displayNumber
                    number.fullNumber = zr.e164NumberOrConferenceId
                    number.email = zr.displayEmail
                    number
                }
            }

            val userProfile =
                ZangiProfileServiceImpl.getInstance().getUserProfile(zr.displayNumber)
            // Name order: the email when present and shown, else the number; then a profile's
            // first name; then the stored owner's names, joined as "first last" or the last name
            // alone.
            var contactName: String? =
                if (!TextUtils.isEmpty(zr.displayEmail) && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                    zr.displayEmail
                } else {
                    zr.displayNumber
                }

            if (userProfile != null) {
                zangiContact?.firstName = userProfile.firstName
                zangiContact?.lastName = userProfile.lastName
            }
            val firstContact = contactNumber.firstContact
            if (firstContact != null) {
                zangiContact?.firstName = firstContact.firstName
                zangiContact?.lastName = firstContact.lastName
                zangiContact?.identifire = firstContact.identifire
            } else {
                zangiContact?.identifire = ""
            }

            contactName = if (!TextUtils.isEmpty(zangiContact?.firstName)) {
                zangiContact?.firstName
            } else {
                contactName
            }

            if (!TextUtils.isEmpty(zangiContact?.lastName)) {
                contactName = if (!TextUtils.isEmpty(zangiContact?.firstName)) {
                    zangiContact?.firstName + " " + zangiContact?.lastName
                } else {
                    zangiContact?.lastName
                }
            }
            zangiContact?.ppUriSuffix = e164Number
            zangiContact?.displayNumber = contactName
            // A name that is only digits once "+" is dropped shows the email instead, when there
            // is an email, no profile display name, and email display is on.
            if (zr.displayEmail != null && zr.displayEmail != "" && ZangiFileUtils.isNumeric(
                    contactName?.replace("+", "")
                ) && TextUtils.isEmpty(userProfile?.displayName) && Constants.IS_DISPLAY_EMAIL_TURN_ON
            ) {
                contactName = zr.displayEmail
            }

            this.contactName?.text = contactName

            // Only a stored owner who is not yet a favourite can be added to favourites.
            if (firstContact == null || firstContact.isFavorite) {
                addToFavoriteLayout?.hide()
                addToFavoriteDivider?.hide()
            } else {
                addToFavoriteLayout?.show()
                addToFavoriteDivider?.show()
            }

            zangiNumbers.add(contactNumber)
            zangiContact?.addContactNumbers(zangiNumbers)
            val tmp: MutableList<ContactNumber> = ArrayList()
            tmp.add(contactNumber)
            createAdapter(tmp)
            contactListDivider?.show()
        }
    }

    /**
     * Shows a contact: name, favourites row, block state, numbers, buttons and rows, then asks the
     * server for each number's profile.
     */
    private fun updateViaZangiContact() {
        val e164Number: String? = ZangiEngineUtils.getE164WithoutPlus(
            zangiRecentGroup?.displayNumber,
            ZangiEngineUtils.getZipCode(),
            false
        )
        if (zangiContact != null && zangiContact?.contactNumbers != null) {
            var name: String = zangiContact?.name ?: ""
            var suffix = ""
            // A name that starts with "0" or "+", where ppUriSuffix ends with the rest of the
            // name, is a number rather than a name. For example, "+123456" with ppUriSuffix
            // "123456" takes the profile's name instead.
            if ((name.startsWith("0") || name.startsWith("+")) && name.length > 1) {
                suffix = name.substring(1)
            }

            // Take the name from the user profile when the contact has no name or its name is the profile number
            if (zangiContact?.ppUriSuffix != null && (TextUtils.isEmpty(name) || (!TextUtils.isEmpty(
                    suffix
                ) && zangiContact!!.ppUriSuffix!!.endsWith(
                    suffix
                )))
            ) {
                val userProfile =
                    ZangiProfileServiceImpl.getInstance().getUserProfile(zangiContact?.ppUriSuffix)
                if (userProfile != null) {
                    name = ZangiProfileServiceImpl.setNameByProfile(
                        userProfile,
                        zangiContact?.displayNumber
                    )
                }
            }

            val contactName = name
            if (!TextUtils.isEmpty(contactName?.trim())) {
                // A name equal to the recent number's E.164 form gets its "+" back, except for
                // dummy numbers.
                if (e164Number == contactName && !ContactsManager.isDummyNumber(contactName)) {
                    this.contactName?.text = "+$contactName"
                } else {
                    this.contactName?.text = contactName
                }
            } else if (zangiContact?.contactNumbers?.size != null && zangiContact?.contactNumbers?.size!! > 0) {
                val contactNumber = zangiContact?.firstContactNumber
                if (!TextUtils.isEmpty(contactNumber!!.email) && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                    this.contactName?.text = contactNumber.email
                } else {
                    this.contactName?.text = contactNumber.number
                }
            }

            hideKeyPad(parentLayoutV)

            if (!zangiContact!!.isFavorite) {
                if (ContactsManagerHelper.getContactByIdentifier(zangiContact!!.identifire) != null) {
                    addToFavoriteLayout?.show()
                    addToFavoriteDivider?.show()
                }
            } else {
                addToFavoriteLayout?.hide()
                addToFavoriteDivider?.hide()
            }

            // Block lookups run on a worker thread; only the title change goes back to the main
            // thread.
            asyncThread {
                if (isBlockedNumbers()) {
                    mainThread { updateBlockedState(true) }
                } else {
                    mainThread { updateBlockedState(false) }
                }
            }

            contactListDivider?.show()
            createAdapter(zangiContact?.contactNumbers)
            updateNumberList(zangiContact as Contact)
            refreshCallButtons(isZangiContact())
            updateFunctionalButtons(isZangiContact())
            updateEnterInternalNumberViewVisibility(isZangiContact())

            if (zangiContact != null && zangiContact?.contactNumbers != null) {
                for (contactNumber in zangiContact!!.contactNumbers!!) {
                    if (contactNumber.fullNumber != null && contactNumber.fullNumber != "") {
                        // Profile requests go out for each full number on the shared request
                        // executor.
                        ZangiProfileServiceImpl.GetUserProfileFromServerAsync(
                            contactNumber.fullNumber,
                            null
                        ).executeOnExecutor(
                            MainApplication.requestServiceExecutor
                        )
                    }
                }
            }
        }
    }

    /**
     * Runs on a worker thread started by updateView. A stored contact is tried first, then the
     * recent group, then the info model, and the result is posted to the main looper.
     */
    private fun updateViewWithContactAvatar(it: ContactInfoFragmentView, contactInfo: ModelForContactInfoFragment?) {
        if (it.context != null) {
            if (it.zangiContact != null && it.zangiContact?.identifire != "") {
                val pair = ContactsManagerHelper.getContactAvatar(it.zangiContact!!, it.CONTACT_IMAGE_HEIGHT, it.CONTACT_TILE_AVATAR_SIZE)
                it.avatarBitmap = pair.first
                it.isAvatarImage = pair.second ?: false
            } else if (it.zangiRecentGroup != null) {
                val pair = ContactsManagerHelper.getContactAvatar(it.zangiRecentGroup!!, it.CONTACT_IMAGE_HEIGHT, it.CONTACT_TILE_AVATAR_SIZE)
                it.avatarBitmap = pair.first
                it.isAvatarImage = pair.second ?: false
            } else {
                if (contactInfo != null) {
                    val pair = ContactsManagerHelper.getContactAvatar(contactInfo, it.CONTACT_IMAGE_HEIGHT, it.CONTACT_TILE_AVATAR_SIZE)
                    it.avatarBitmap = pair.first
                    it.isAvatarImage = pair.second ?: false
                }
            }

            Handler(Looper.getMainLooper()).post{
                it.refreshContactAvatar(it.isAvatarImage, it.avatarBitmap)
            }
        }
    }

    /**
     * Same as the contact version, for contacts without an identifier: the recent group's avatar
     * first, otherwise the info model's.
     */
    private fun updateViewWithRecentGroupAvatar(it: ContactInfoFragmentView, contactInfo: ModelForContactInfoFragment?) {
        if (it.context != null) {
            if (it.zangiRecentGroup != null) {
                val pair = ContactsManagerHelper.getContactAvatar(it.zangiRecentGroup!!, it.CONTACT_IMAGE_HEIGHT, it.CONTACT_TILE_AVATAR_SIZE)
                it.avatarBitmap = pair.first
                it.isAvatarImage = pair.second ?: false
            } else {
                if (contactInfo != null) {
                    val pair = ContactsManagerHelper.getContactAvatar(contactInfo, it.CONTACT_IMAGE_HEIGHT, it.CONTACT_TILE_AVATAR_SIZE)
                    it.avatarBitmap = pair.first
                    it.isAvatarImage = pair.second ?: false
                }
            }

            Handler(Looper.getMainLooper()).post{
                it.refreshContactAvatar(it.isAvatarImage, it.avatarBitmap)
            }
        }
    }

    private fun videoCall(){
        // 1009: permission request code for a video call
        val isPermissionOk = ZangiPermissionUtils.hasPermission(
            activity, 1009, true) { permission, grantResult ->
            if (grantResult) {
                _videoCall()
            }
        }

        if (isPermissionOk) {
            _videoCall()
        }
    }

    /**
     * A refused permission still offers call-out, through the dialog variant.
     */
    fun zangiOut(){
        // 1001: permission request code for an audio call
        val isPermissionOk = ZangiPermissionUtils.hasPermission(
            activity, 1001, true) { permission, grantResult ->
            if (grantResult) {
                _zangiOut()
            }else{
                _zangiOutWithNewDialog()
            }
        }

        if (isPermissionOk) {
            _zangiOut()
        }

    }

    /**
     * Only CONTACT_REGISTERED for a contact with numbers requests presence; any exception is
     * logged and dropped.
     */
    fun actionRegistrationEvent(args: RegistrationEventArgs) {
        isContactEdited = true
        try{
            Log.i(TAG, "Main Signal Receive " + args.eventType + "!!!!!!!!!!")
            val contact = zangiContact
            if (contact != null){
                when (args.eventType) {
                    RegistrationEventTypes.CONTACT_REGISTERED -> {
                        if (contact.contactNumbers.isNotEmpty()) {
                            sendRequestUserStatus()
                        }
                    }
                    else -> {
                    }
                }
            }
        }catch (e: Exception){
            Log.i(TAG, "mSignallingBroadcastReceiver exception message "+e.message+ "!!!!!!!!!!")
        }

    }

    /**
     * A blocked number gets the unblock alert. Otherwise the overlay shows and the server is asked
     * to call back.
     */
    fun callBack(zangiNumber: String) {
        val number = BlockContactServiceImpl.getInstance().getZangiBlockNumber(zangiNumber)
        if (number == null) {
            createProgressBar()
            showCallBackProgress(progressLayout, parentLayoutR, progressBar)
            val response = makeCallBack(zangiNumber, progressLayout, this.view)
            // makeCallBack returns true, so the overlay is hidden by its completion callback.
            if (!response) {
                hideCallBackProgress()
            }
        } else {
            CallHelper.blockedContactCallOrSendMessageAlert(this.activity, zangiNumber, object : ConversationView.blockNumberCallback{
                override fun callback(isBlocked: Boolean) {
                    if(isBlocked){
                        blockContactLayout?.let { blockContactButton ->
                            this@ContactInfoFragmentView.setTitleText(blockContactButton, ResourceStrings.block_contact)
                        }
                    }
                }
            })
        }
    }

    /**
     * True only for a non-empty answer in which every number is registered; an answer of
     * [registered, not registered] gives false.
     */
    fun checkNumberRequestResponse(responseData: Any?): Boolean {
        val checkNumbersResponse = CheckNumbersResponse(responseData as? List<*>)
        if (checkNumbersResponse.numbers.size == 0) {
            return false
        }

        val iterator: Iterator<*> = checkNumbersResponse.numbers.iterator()
        while (iterator.hasNext()) {
            val checkNumbersObjectResponse = iterator.next() as CheckNumbersObjectResponse
            if (!checkNumbersObjectResponse.registered) {
                return false
            }
        }

        return true
    }

    override fun clcickCreateNewConatc() {
        addToContactButtonAction()
        alert?.dismiss()
    }

    /**
     * Opens the contact picker to add the subject's number, and its email when email display is
     * on, to an existing contact. The number is passed in E.164 form when it converts.
     */
    override fun clcikAddToExistingContact() {
        val bundle = Intent()
        bundle.putExtra(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS, MultySelectType.ADD_TO_EXISTING_CONTACTS)
        bundle.putExtra("isExisting", true)
        var number: String?
        var email: String?
        when {
            zangiRecentGroup != null -> {
                number = zangiRecentGroup?.displayNumber
                email = if (Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                    zangiRecentGroup?.displayEmail
                } else {
                    null
                }
            }

            contactInfo != null -> {
                number = contactInfo?.displayNumber
                email = if (Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                    contactInfo?.email
                } else {
                    null
                }
            }

            else -> return
        }
        number = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false) ?: number
        bundle.putExtra("number", number)

        if (email != null) {
            bundle.putExtra("email", email)
        }
        getScreenService().showFragment(MultiSelectListFragment::class.java, bundle, null, false)
        alert?.dismiss()
    }

    override fun clcikBlockContact() {
        blockContact()
        alert?.dismiss()
    }

    /**
     * Plays the close animation once and then finishes without a window transition. The starting
     * app bar offset and bottom are captured before the animation starts, and hardware layers keep
     * the moving views cheap to redraw.
     */
    fun closeFragmentWithAnimator() {
        if (!isCloseAnimationStarted){
            isCloseAnimationStarted = true
            val animator = ValueAnimator.ofFloat(1F, 0F)

            val initialScroll = (((appBarLayout?.layoutParams) as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior?)?.topAndBottomOffset ?: 0

            animator.duration = ANIM_DURATION_END

            contactImage?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            parentLayoutV?.setLayerType(View.LAYER_TYPE_HARDWARE, null)

            val parentLayoutBottom: Int = appBarLayout?.bottom ?: 0
            animator.addUpdateListener { valueAnimator ->
                closeFragmentWithAnimatorUpdate(
                    initialScroll,
                    this,
                    parentLayoutBottom,
                    valueAnimator
                )
            }

            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {}
                override fun onAnimationEnd(p0: Animator) {
                    finishWithNoAnimation()
                }
                override fun onAnimationCancel(p0: Animator) {}
                override fun onAnimationRepeat(p0: Animator) {}
            })

            animator.start()
        }
    }

    /**
     * With nothing left to show the screen goes back; otherwise it reloads with the current
     * subject.
     */
    fun contactListUpdated(intent: Intent) {
        val contact:Contact? = zangiContact
        when {
            contact == null && zangiRecentGroup == null && contactInfo == null -> {
                back()
                return
            }
            else -> {
                isContactEdited = true
                updateView(contact, contactInfo, zangiRecentGroup, recentGroupList, true)
            }
        }
    }

    // A non-internal contact has its numbers checked; the screen shows the answer. Internal
    // contacts only request status, and only when they have numbers.
    fun getUserProfile(){
        if (!isZangiContact()){
            checkContactNumbersForZangi()
        } else if (getContactNumbersCount() > 0){
            sendRequestUserStatus()
        }
    }

    /**
     * Refreshes the buttons after a number became internal. Without a contact, any internal number
     * counts. Info-model screens leave the rows and the id field as updateViaContactInfo set them.
     */
    fun makeContactNumberInternal(){
        val numbers = numberList

        val isZangiNumber: Boolean = zangiContact == null && numbers.any { n ->  n.isZangi == 1}

        val isInternal = zangiContact?.isInternal ?: isZangiNumber

        refreshCallButtons(isInternal)
        contactInfo ?: let {
            updateFunctionalButtons(isInternal)
            updateEnterInternalNumberViewVisibility(isInternal)

        }
    }

    /**
     * A result with this request code that carries a number reloads the screen with that number's
     * stored contact, or with none.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == 2445 && intent != null) {
            val number = intent.getStringExtra("com.vrmessaging.vrapp.USER_PHONE_NUMBER")
            if (number != null) {
                val contact = StorageService.getContactNumber(number)?.firstContact

                updateView(contact, contactInfo, zangiRecentGroup, recentGroupList, true)
            }
        }
    }

    /**
     * After recreation the subject comes back from the keys written by onSaveInstanceState. The
     * contact is reloaded by identifier and the chat by id from storage; the recent group and the
     * info model come back as serialized. They go through the holder and fillData, as during
     * construction.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null){
            val number = savedInstanceState.getString("zangiContactFromBundle")
            number?.let {
                zangiContact = StorageService.getContactByIdentifire(number)
            }
            zangiRecentGroup = savedInstanceState.getSerializable("zangiRecentGroupFromBundle") as? ZangiRecentGroup
            currentConversation = StorageService.getConversationItemByChat(savedInstanceState.getString("currentConversationFromBundle"))
            isRecentInfo = savedInstanceState.getBoolean("isRecentInfoFromBundle")
            contactInfo = savedInstanceState.getSerializable("contactInfoFromBundle") as? ModelForContactInfoFragment?

            ContactsManagerHelper.zangiCurrentContact = zangiContact
            ContactsManagerHelper.zangiRecentGroup = zangiRecentGroup
            ContactsManagerHelper.currentConversation = currentConversation
            ContactsManagerHelper.isRecentInfo = isRecentInfo
            ContactsManagerHelper.contactInfo = contactInfo

            fillData()
        }
        currentConversation?.let {
            if (it.conversationJid?.contains("12025550100") == true || it.conversationJid?.contains("+12025550100") == true) {
                activity?.finish()
            }
        }

        // An avatar handed over by the opener skips the async load.
        if(avatarBitmap == null){
            configureAvatarAsync()
        }

        // The keyboard starts hidden; showKeyPad switches this mode when the id field needs the
        // keyboard.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    /**
     * Only entering is animated; a null exit animator leaves the default. When the animation ends,
     * the hardware layers are dropped.
     */
    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? {
        return if (enter) {
            parentLayoutV?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            var animator= ValueAnimator.ofFloat(0.0f,1.0f)
            val deltaCollapsingOffset = lazy { COLLAPSING_TOOLAR_OFFSET_START - COLLAPSING_TOOLAR_OFFSET_END }

            val isConversation = currentConversation != null

            animator.duration = ANIM_DURATION
            animator.addUpdateListener{ valueAnimator ->
                applyCollapsingOffset(isConversation, this, deltaCollapsingOffset, valueAnimator)
            }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {}

                override fun onAnimationEnd(p0: Animator) {
                    contactImage?.setLayerType(View.LAYER_TYPE_NONE, null)
                    parentLayoutV?.setLayerType(View.LAYER_TYPE_NONE, null)
                }

                override fun onAnimationCancel(p0: Animator) {}

                override fun onAnimationRepeat(p0: Animator) {}
            })
            animator
        }else{
            null
        }
    }

    /**
     * Clearing first keeps repeated calls from duplicating items. The menu is kept for
     * updateOptionsMenu and for the offset listener's favourite check.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()

        val viewMenu = ResourceLayouts.contact_info_page
        inflater.inflate(viewMenu, menu)

        this.menu = menu
        updateOptionsMenu()

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Resolved first, because the visibility row built below reads it for its title.
        conversationJid = conversationJidIfItExist
        storeInstance()
        (activity as AppCompatActivity?)?.apply hostActivity@{
            parentLayoutR = RelativeLayout(this).apply {
                layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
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
                addOnOffsetChangedListener(getAppBarLayoutOffsetChangeListener())
                // Internal subjects start expanded, after layout; others start collapsed to the
                // toolbar.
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
                // SCROLL together with EXIT_UNTIL_COLLAPSED lets the header scroll away but stop
                // at the pinned toolbar.
                appBarLayout.addView(this)
                (layoutParams as AppBarLayout.LayoutParams).scrollFlags =
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
            }
            this@ContactInfoFragmentView.collapsingToolbarLayout = collapsingToolbarLayout

            // Square photo, as tall as the display is wide, that moves with parallax; tapping it
            // opens the profile picture.
            val contactImage: ImageView = ImageView(this).apply {
                layoutParams = CollapsingToolbarLayout.LayoutParams(
                    CollapsingToolbarLayout.LayoutParams.MATCH_PARENT,
                    CONTACT_IMAGE_HEIGHT).apply {
                    collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
                }

                this.scaleType = ImageView.ScaleType.CENTER
                collapsingToolbarLayout.addView(this)
                visibility = View.VISIBLE
                setOnClickListener { onAvatarImageClick() }
            }
            this@ContactInfoFragmentView.contactImage = contactImage

            // Top and bottom gradients, 75 dp each, stay hidden until a real photo is shown.
            val collapsingToolbarTopBackground = View(this).apply {
                setBackgroundResource(DrawableResources.contact_info_toolbar_top_background)
                collapsingToolbarLayout.addView(this)
                (layoutParams as CollapsingToolbarLayout.LayoutParams).apply {
                    gravity = Gravity.TOP
                    collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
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
                        collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN
                    }
                // Sets the window's status bar colour; the toolbar sits below the status bar by
                // the status bar's height.
                window.statusBarColor = ContextCompat.getColor(context, ColorResources.contact_info_status_bar_color)
                params.setMargins(0, STATUS_BAR_HEIGHT, 0, 0)
                layoutParams = params
                // The host activity's action bar becomes this toolbar unless its theme has one
                // already; setHasOptionsMenu lets the fragment add its own menu items.
                if (supportActionBar == null) setSupportActionBar(this)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
                setHasOptionsMenu(true)
                this@hostActivity.title = null
                collapsingToolbarLayout.addView(this)
            }
            this@ContactInfoFragmentView.toolbarLayout = toolbarLayout

            // Holds the premium text, name and status, in that order; the offset listener places
            // the name just below the premium text.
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
                setOnClickListener { invoke(this@ContactInfoFragmentView, this@hostActivity, it) }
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
                // A few spaces keep the status line's height before any presence arrives.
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
                // ScrollingViewBehavior places the content below the app bar and passes its
                // scrolling on to the header.
                coordinatorLayout.addView(this)
                (layoutParams as CoordinatorLayout.LayoutParams).behavior = AppBarLayout.ScrollingViewBehavior()
                clipToPadding = false
                setBackgroundColor(ContextCompat.getColor(context, ColorsManger.background_color))
            }
            this@ContactInfoFragmentView.nestedScrollView = nestedScrollView

            val parentLayoutV = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                nestedScrollView.addView(this)
                val lp = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT)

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

            // The resource-id overload builds the three app buttons. Call-out uses the string
            // overload when a network call name is set.
            val callButtonLayout: Button?
            var videoCallButtonLayout: Button?
            val chatButtonLayout: Button?
            val zangiOutButtonLayout: Button?

            callButtonLayout = createCallButton(Button(this), DrawableResources.contact_info_call_button_selector, ResourceStrings.free_call)
            videoCallButtonLayout = createCallButton(Button(this), DrawableResources.contact_info_video_button_selector, ResourceStrings.video_call)
            chatButtonLayout = createCallButton(Button(context), DrawableResources.contact_info_chat_button_selector, ResourceStrings.message_from_message)
            val networkCallName = VirtualNetworkManager.networkCallName
            if (TextUtils.isEmpty(networkCallName.value))
                zangiOutButtonLayout = createCallButton(Button(this), DrawableResources.contact_info_zangiout_button_selector, ResourceStrings.call_out)
            else {
                val text = networkCallName.value as String
                zangiOutButtonLayout = createCallButton(Button(this), DrawableResources.contact_info_zangiout_button_selector, text)
            }
            // Observed with the fragment as the lifecycle owner, so the title follows later
            // changes to the name.
            networkCallName.observe(this@ContactInfoFragmentView) {
                onZangiOutTextChanged(this@ContactInfoFragmentView, it)
            }

            callButtonLayout.setOnClickListener { onCallClick(this@ContactInfoFragmentView, it) }
            videoCallButtonLayout.setOnClickListener { onVideoClick(this@ContactInfoFragmentView, it) }
            chatButtonLayout.setOnClickListener { onChatClick(this@ContactInfoFragmentView, this@hostActivity, it) }
            zangiOutButtonLayout.setOnClickListener { onZangiOutClick(this@ContactInfoFragmentView, it) }

            this@ContactInfoFragmentView.callButtonLayout = callButtonLayout
            this@ContactInfoFragmentView.videoCallButtonLayout = videoCallButtonLayout
            this@ContactInfoFragmentView.chatButtonLayout = chatButtonLayout
            this@ContactInfoFragmentView.zangiOutButtonLayout = zangiOutButtonLayout

            buttonsLayoutH?.addView(this@ContactInfoFragmentView.callButtonLayout)
            buttonsLayoutH?.addView(this@ContactInfoFragmentView.videoCallButtonLayout)
            buttonsLayoutH?.addView(this@ContactInfoFragmentView.chatButtonLayout)
            // The call-out button is always created and wired, but it is added to the row only
            // when call-out is enabled.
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
                try {
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                } catch (e: Exception) {
                    Log.e(TAG, "OS has bug in font")
                }
                hide(this)
            }
            this@ContactInfoFragmentView.recentOutgoingDate = recentOutgoingDate

            val recentRecycleView = RecyclerView(this)
            recentRecycleView.layoutManager = LinearLayoutManager(this)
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

            // Dividers are created hidden; updateView shows them when the lists have content.
            recentListDivider = createDividerView()?.apply { visibility = View.GONE }

            // The id-number field exists only on a contact screen without email display.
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
                // When the flag is off, the invite row and its divider stay null, and every show
                // and hide call on them goes through ?.
                InfoAdditionalItem(context, ResourceStrings.invite_btn_in_info, true).apply {
                    this@ContactInfoFragmentView.inviteToZangiLayout = this
                    parentLayoutV.addView(this)
                    setOnClickListener { onInviteClick(this@ContactInfoFragmentView, it) }
                }
                this@ContactInfoFragmentView.inviteToZangiDivider = createDividerView()
            }

            InfoAdditionalItem(context, ResourceStrings.create_new_contact, true).apply {
                this@ContactInfoFragmentView.createNewContactLayout = this
                parentLayoutV.addView(this)
                setOnClickListener { onAddToContactClick(this@ContactInfoFragmentView, it) }
            }

            this@ContactInfoFragmentView.createNewContactDivider = createDividerView()

            InfoAdditionalItem(context, ResourceStrings.create_group, true).apply {
                this@ContactInfoFragmentView.createGroupLayout = this
                parentLayoutV.addView(this)
                setOnClickListener { onCreateGroupClick(this@ContactInfoFragmentView, it) }
            }

            this@ContactInfoFragmentView.createGroupDivider = createDividerView()

            this@ContactInfoFragmentView.addToFavoriteLayout = InfoAdditionalItem(context, ResourceStrings.add_to_favorites, true).apply {
                setOnClickListener { onAddToFavoriteClick(this@ContactInfoFragmentView, it) }
                parentLayoutV.addView(this)
            }
            this@ContactInfoFragmentView.addToFavoriteDivider = createDividerView()

            val sharedMediaLayout: InfoAdditionalItem = InfoAdditionalItem(context, ResourceStrings.shared_media_text).apply {
                // Starts at 0 until GetSharedMediaFilesCountAsync fills in the count.
                setDescription("0")
                setOnClickListener { onSharedMediaClick(this@ContactInfoFragmentView, it) }
                parentLayoutV.addView(this)
            }
            this@ContactInfoFragmentView.sharedMediaLayout = sharedMediaLayout

            this@ContactInfoFragmentView.sharedMediaDivider = createDividerView()

            val chatBackgroundLayout: InfoAdditionalItem = InfoAdditionalItem(context, ResourceStrings.wallpaper_text).apply {
                setOnClickListener { onChatBackgroundClick(this@ContactInfoFragmentView, it) }
                parentLayoutV.addView(this)
            }
            this@ContactInfoFragmentView.chatBackgroundLayout = chatBackgroundLayout

            this@ContactInfoFragmentView.chatBackgroundDivider = createDividerView()

            notificationLayout = InfoAdditionalItem(context, ResourceStrings.notification_settings).apply {
                // Starts as On; MUTE_CHANGED and formatMuteTillText update it.
                val desc = resources.getString(ResourceStrings.on)
                setDescription(desc)
                setOnClickListener { onMuteClick(this@ContactInfoFragmentView, it) }
                parentLayoutV.addView(this)
            }
            notificationDivider = createDividerView()

            notificationPreviewLayout = InfoAdditionalItem(context, ResourceStrings.notification_preview_text).apply {
                // Reads the stored preview states now, which also fills
                // notificationPreviewNumberList for the dialog.
                setDescription(checkNotificationIsOn())
                setOnClickListener { onNotificationClick(this@ContactInfoFragmentView, it) }
                parentLayoutV.addView(this)
            }
            notificationPreviewDivider = createDividerView()

            makeChatVisibleLayout = InfoAdditionalItem(context, conversationVisibilityTextResource, false, true).apply {
                setOnClickListener { onConversationVisibilityClick(this@ContactInfoFragmentView, this@hostActivity, it) }
                parentLayoutV.addView(this)
            }
            makeChatVisibleDivider = createDividerView()

            screenShotLayoutLayout = InfoAdditionalItem(context, ResourceStrings.block_screenshots, false, true).apply {
                setOnClickListener { onPreventCaptureClick(this@ContactInfoFragmentView, this@hostActivity, it) }
                parentLayoutV.addView(this)
            }
            screenShotDivider = createDividerView()

            stealthModeLayout = InfoAdditionalItem(context, ResourceStrings.stealth_mode, false, true).apply {
                setOnClickListener { onStealthModeClick(this@ContactInfoFragmentView, this@hostActivity, it) }
                parentLayoutV.addView(this)
            }
            stealthModeDivider = createDividerView()

            giftPremiumLayout = InfoAdditionalItem(context, ResourceStrings.gift_premium, false, true).apply {
                setOnClickListener { onGiftClick(this@ContactInfoFragmentView, it) }
                parentLayoutV.addView(this)
            }
            giftPremiumDivider = createDividerView()

            // Clear chat, block, delete and report rows. Their dividers are built inline, with the
            // same size and colour as createDividerView's.
            this@ContactInfoFragmentView.clearChatLayout = createFunctionalButton(LinearLayout(context), ColorResources.contact_info_block_contact_color, ResourceStrings.clear_chat_text)?.apply {
                setOnClickListener { onClearChatClick(this@ContactInfoFragmentView, it) }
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
                setOnClickListener { blockContact() }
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
                setOnClickListener { deleteContact() }
                parentLayoutV.addView(this)
            }

            this@ContactInfoFragmentView.spamContactLayout = createFunctionalButton(LinearLayout(context), ColorResources.contact_info_block_contact_color, ResourceStrings.report_contact)?.apply {
                setOnClickListener { onReportClick(this@hostActivity, it) }
                parentLayoutV.addView(this)
            }
            this@ContactInfoFragmentView.spamContactDivider = createDividerView()

            this@ContactInfoFragmentView.deleteContactDivider = View(this).apply {
                parentLayoutV.addView(this)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dividerHeight).apply {
                    setMargins(25.getDp(), 0, 25.getDp(), 0)
                }
                setBackgroundColor(ContextCompat.getColor(context, ColorResources.contact_info_divider_color))
            }

            // The favourites row starts hidden when there is no contact or the contact is already
            // a favourite, and shown only for a stored contact.
            if (zangiContact == null || zangiContact?.isFavorite!!) {
                this@ContactInfoFragmentView.addToFavoriteDivider?.visibility = View.GONE
                this@ContactInfoFragmentView.addToFavoriteLayout?.visibility = View.GONE
            } else if (ContactsManagerHelper.getContactByIdentifier(zangiContact!!.identifire) != null) {
                this@ContactInfoFragmentView.addToFavoriteLayout?.visibility = View.VISIBLE
                this@ContactInfoFragmentView.addToFavoriteDivider?.visibility = View.VISIBLE
            }

            recentCallsList = ArrayList<ZangiRecent>()

            // Initial name: for a recent group, its name, else its number, or its email when that
            // number is all digits and email display is on; for the info model, its name or
            // number; for a contact, its name. An empty result becomes "unknown".
            if (zangiContact == null) {
                if (zangiRecentGroup != null) {
                    val recentGroup = zangiRecentGroup
                    if (!TextUtils.isEmpty(recentGroup?.displayName))
                        contactNameText = recentGroup?.displayName ?: ""
                    else {
                        contactNameText = recentGroup?.displayNumber ?: ""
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

            // Reads a stored profile picture from disk on the main thread; decodeFile returns null
            // when there is no such file.
            if (zangiContact != null) this@ContactInfoFragmentView.bitmap = BitmapFactory.decodeFile(ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(zangiContact?.ppUriSuffix), BitmapFactory.Options())
            else if (zangiRecentGroup != null) this@ContactInfoFragmentView.bitmap = BitmapFactory.decodeFile(ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(zangiRecentGroup?.displayNumber), BitmapFactory.Options())
            else if (contactInfo != null) this@ContactInfoFragmentView.bitmap = BitmapFactory.decodeFile(ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(contactInfo?.displayNumber), BitmapFactory.Options())

            if (this@ContactInfoFragmentView.bitmap != null && avatarBitmap == null) {
                avatarBitmap = this@ContactInfoFragmentView.bitmap
            }

            // Without any avatar the placeholder shows now; a real bitmap is applied later by the
            // avatar loaders.
            if (avatarBitmap == null) refreshContactAvatar(isAvatarImage, avatarBitmap)

        }
        scrollToBottom()
        return parentLayoutR
    }

    override fun onPause() {
        super.onPause()
        removeLastActivityModelDelegate(this)
    }

    /**
     * Undoes what onCreateView and onViewCreated set up: drops the holder's bitmap and the static
     * handle, stops the mute timer and unregisters the observers.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        ContactsManagerHelper.bitmap = null
        sInstance = WeakReference(null)
        ZangiMuteService.getInstance().stopMuteCheckTimer()
        unRegisterBroadcastReceivers()
    }

    override fun setIsContactInfoUpdate(isContactInfoUpdate: Boolean) {
        this.isContactInfoUpdate = isContactInfoUpdate
    }

    override fun onEditIdNumberClick(model: InfoNumberModel, completition: (Boolean) -> Unit) {
        onIdNumberSaveClick(model, completition)
        scrollToTop()
    }

    override fun onIdNumberSaveClick(model: InfoNumberModel, completition: (Boolean) -> Unit) {
        // For a non-empty id number, an unchanged number finishes at once. Any other number is
        // normalized, checked with the server, and saved only if it is registered.
        if (model.fullNumber != null && model.fullNumber != "") {
            // Nothing to save when the edited number is the same as the old one
            if (model.oldFullNumber != null) {
                val editNumber = ZangiEngineUtils.getE164WithoutPlus(model.fullNumber ?: "", ZangiEngineUtils.getZipCode(), false) ?: model.fullNumber ?: ""
                if (editNumber == model.oldFullNumber || "+" + editNumber == model.oldFullNumber) {
                    completition(true)
                    return
                }
            }

            val list = ArrayList<String>()
            val contactsManager = ContactsManager
            // Dummy numbers are sent as typed. Others get a "+" unless they start with "0" and are
            // then converted to E.164 with the local code, so "12345" is converted as "+12345" and
            // "012345" as written.
            val number = if (contactsManager.isDummyNumber(model.fullNumber!!)) model.fullNumber!! else ZangiEngineUtils.getE164WithoutPlus((if (!model.fullNumber!!.startsWith("0")) "+" + model.fullNumber!!.replace("+", "") else model.fullNumber!!), ZangiEngineUtils.getZipCode(), false) ?: model.fullNumber!!
            list.add(number)
            // The callback answers off the main thread; each outcome reaches the completion
            // through mainThread or IdNumberSaveCallback.
            CheckNumbersRequest(list, ArrayList()).sendRequestAsync { response, exception, code ->
                if (response != null) {
                    if (checkNumberRequestResponse(response)) {
                        contactsManager.createIdNumberAndSendServer(zangiContact?.identifire, list, model.oldFullNumber, IdNumberSaveCallback(completition, this))
                    } else {
                        mainThread(InvalidNumberAction(completition))
                    }
                } else {
                    mainThread(NotConnectedAction(completition))
                }
            }
        } else {
            // An empty number removes the old id number from the contact
            val number = zangiContact?.idNumbers
            if (number != null && number.size > 0) {
                for (contactNumber in number) {
                    if (contactNumber.fullNumber == model.oldFullNumber) {
                        // An internal contact that has only this number is removed entirely;
                        // otherwise only the id number is deleted.
                        if (zangiContact?.isInternal == true && (zangiContact?.contactNumbers?.size ?: 0) == 1) {
                            ContactsNativeManager.deleteCNContactByIdentifire(zangiContact!!.identifire, true, FinishIfSavedCallback)
                        } else {
                            val list = ArrayList<String>()
                            list.add(contactNumber.fullNumber!!)
                            ContactsManager.deleteIdNumber(zangiContact?.identifire, list) { success ->
                                mainThread {
                                    completition(success)
                                }
                            }
                        }
                    }
                }
            } else {
                completition(false)
            }
        }
    }

    override fun onInternalTextEditGotFocuse() {
        infoNumbersRecyclerView?.scrollBy(0, getDp(300))
    }

    /**
     * Blocked numbers do nothing, and short numbers go to makeCall. Internal numbers become an app
     * call, and other numbers that convert to E.164 become a call-out. A number that does not
     * convert clears the row's pressed background and stops.
     */
    override fun onItemClicked(model: InfoNumberModel?, view: View?) {
        val isShortNumber = ZangiEngineUtils.isShortNumber(model?.number)
        val num = ZangiEngineUtils.getE164WithoutPlus(model?.number, ZangiEngineUtils.getZipCode(), true)
        val blockedNumber = BlockContactServiceImpl.getInstance().getZangiBlockNumber(num)
        if (blockedNumber != null) {
            return
        } else if (isShortNumber) {
            CallHelper.makeCall(getActivity(), model?.number, num, model?.email ?: null, true)
        } else {
            CallHelper.callVideo(false)
            if (model?.isInternal == true) {
                CallHelper._makeCall(getActivity(), model.number, model.email)
            } else if (num == null) {
                view?.background = null
                return
            } else {
                CallHelper.CallOut(getActivity(), model?.number, model?.email)
            }
            // Internal calls and call-outs both reach this line, so the tapped raw number is always saved here.
            ZangiConfigurationService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", model?.number ?: null, true)
        }
    }

    override fun onItemEditMode() {
        scrollToTop()
    }

    /**
     * Shows the number or the email in a dialog that copies it to the clipboard. The email is
     * shown when there is no number, or in server mode.
     */
    override fun onItemLongCkicked(model: InfoNumberModel?) {
        if (model == null || model.number == null) {
            return
        }
        val emailOrPhoneNumber: String?
        val builder = AlertDialogUtils.getAlertDialog(getContext())
        builder.setCancelable(true)
        if (TextUtils.isEmpty(model.email)) {
            emailOrPhoneNumber = model.number
        } else {
            emailOrPhoneNumber = if (Constants.IS_CONTACTS_SEND_TO_SERVER || model.number == "" || model.number == null) {
                model.email
            } else {
                model.number
            }
        }

        builder.setTitle(emailOrPhoneNumber)
        builder.setItems(arrayOf(
                getContext()!!.getString(ResourceStrings.copy_title_message)
        )) { _, _ ->
            val clipboard: ClipboardManager = MainApplication.context?.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager

            val clip = ClipData.newPlainText("Contact", emailOrPhoneNumber ?: "")
            clipboard.setPrimaryClip(clip)
        }

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        dialog.window!!.setLayout(AlertDialogUtils.getAlertSize(), LinearLayout.LayoutParams.WRAP_CONTENT)
        AlertDialogUtils.setCurrentDialog(dialog)
    }

    override fun onItemMoreClicked(model: InfoNumberModel?) {
        if (ZangiNetworkService.isOnline()) {
            AlertDialogUtils.showRatesInfoDialog(getActivity(), this, model?.number, model?.email)
        } else {
            showCustomToast(getContext(), ResourceStrings.not_connected)
        }
    }

    /**
     * Edit opens the system editor in server mode and AddContact otherwise. Add-contact opens
     * AlertScreen with failed set to true when the block row offers to unblock, so the alert
     * reflects a blocked number.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == IdRes.edit_contact_button) {
            if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
                if (zangiContact != null) {
                    editInNative(zangiContact!!.identifire.toLong())
                } else if (contactForCheck != null) {
                    editInNative(contactForCheck!!.identifire.toLong())
                }
            } else {
                editContact()
            }
        } else if (id == IdRes.recent_add_contact_button) {
            val title = if (blockContactLayout != null) getTitleText(blockContactLayout!!) else null
            if (title == activity?.getString(ResourceStrings.block_contact)) {
                if (activity != null && !activity!!.isFinishing) showAlert(false)
            } else {
                if (activity != null && !activity!!.isFinishing) showAlert(true)
            }
        } else if (id == android.R.id.home) {
            hideKeyPad(enterIdNumberView?.numberEditText)
            activity!!.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Presence replies can arrive after the screen is detached; they are handled only while it is
     * added.
     */
    override fun onReciveStatus(activities: ArrayList<LastActivity>) {
        if (this.isAdded) {
            mainThread(OnlineStatusUpdateAction(activities, this, numberList))
        }
    }

    override fun onResume() {
        super.onResume()
        // Added again on every resume, since onPause removes it.
        LastActivityManager.addModel(this)
        if (afterSharedMedia) {
            afterSharedMedia = false
            GetSharedMediaFilesCountAsync(WeakReference(sharedMediaLayout)).execute(zangiContact)
        }
        if (updateConversationVisibilityText) {
            updateConversationVisibilityText = false
            MainApplication.mainHandler.postDelayed({
                ConversationManager.sharedIntance().updateConversationUIInfoIfNeeded(currentConversation)
            }, 500)
        }
        // Server profile and presence are requested again and the menu refreshed on every return
        // to the screen.
        getUserProfile()
        updateOptionsMenu()
    }

    /**
     * The keys must match the ones onCreate reads. The contact and the chat are stored by id and
     * reloaded from storage; the recent group and the info model are serialized.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (zangiContact != null) {
            outState.putString("zangiContactFromBundle", zangiContact!!.identifire)
        }
        if (zangiRecentGroup != null) {
            outState.putSerializable("zangiRecentGroupFromBundle", zangiRecentGroup)
        }
        if (currentConversation != null) {
            outState.putString("currentConversationFromBundle", currentConversation?.conversationJid)
        }
        outState.putBoolean("isRecentInfoFromBundle", isRecentInfo)
        if (contactInfo != null) {
            outState.putSerializable("contactInfoFromBundle", contactInfo)
        }
    }

    override fun onStart() {
        super.onStart()
        // Clears the flag that createGroup sets before opening group creation.
        ConversationManager.createGroupFromContactInfoPage = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ZangiMuteService.getInstance().startMuteCheckTimer(currentConversation)
        registerBroadcastReceivers()
        // Set before updateView, whose guard would otherwise skip this first full pass.
        isViewCreated = true
        updateView(zangiContact, contactInfo, zangiRecentGroup, recentGroupList, false)
        // Asks the server whether the contact's numbers are app users' and for their presence.
        getUserProfile()
    }

    /**
     * Finds the chat to clear: the open or muted chat, else the first conversation of the
     * contact's first number, which is remembered for clearChatConfirm. Without a chat, nothing
     * happens.
     */
    fun showClearChatDialog(activity: Activity?) {
        activity ?: return
        var conversationByContactNumber: Conversation? = null
        // Without a known conversation, fall back to the first conversation of the contact's first number
        val conversation = currentConversation ?: muteConversation
            ?: (zangiContact?.contactNumbers?.takeIf { it.isNotEmpty() })
                ?.let { zangiContact?.contactNumbers?.get(0)?.conversations?.takeIf { it.isNotEmpty() }?.firstOrNull().also { found -> conversationByContactNumber = found } }
        conversation ?: return

        val conversationName = conversation.contactNumber?.displayName
        val builder = AlertDialogUtils.getAlertDialog(activity)
        val view = activity.layoutInflater.inflate(LayoutRes.custom_clear_chat_dialog_layout, null)
        builder.setView(view)

        val dialogTitle = view.findViewById<TextView>(IdRes.title_id)
        val dialogNoButton = view.findViewById<TextView>(IdRes.cancel_btn)
        val dialogYesButton = view.findViewById<TextView>(IdRes.delete_btn)
        val deleteAlsoCheckbox = view.findViewById<CheckBox>(IdRes.delete_message_everywhere_check_box)

        // The chat's display name fills both the title and the check box text.
        dialogTitle.text = String.format(context!!.getString(ResourceStrings.are_you_sure_you_want_to_permanently_clear_history_text), conversationName)
        deleteAlsoCheckbox.text = String.format(context!!.getString(ResourceStrings.permanently_delete_also_text), conversationName)

        val dialog = builder.create()
        dialog.show()

        dialogNoButton.setOnClickListener { v -> clearChatDismiss(dialog, v) }

        dialogYesButton.setOnClickListener { v ->
            clearChatConfirm(dialog, Ref.ObjectRef<Conversation?>().apply { element = conversationByContactNumber }, deleteAlsoCheckbox, v)
        }
    }

    fun updateScreenShotLayoutState() {
        val activeConversation = currentConversation ?: muteConversation
        // Parsed as (chat and stealth on) or (chat and prevent capture on).
        if ((activeConversation != null && activeConversation.isStealthModeOn())
            || (activeConversation != null)
            && activeConversation.isPreventCaptureModeOn
        ) {
            screenShotLayoutLayout?.setDescription(resources.getString(ResourceStrings.on))
        } else {
            screenShotLayoutLayout?.setDescription(resources.getString(ResourceStrings.off))
        }
    }

    fun updateStealtLayoutState() {
        // Uses the same chat fallback as showClearChatDialog. With stealth on, the row shows the
        // remaining time; otherwise it shows Off.
        val activeConversation = currentConversation ?: muteConversation
            ?: zangiContact?.contactNumbers?.takeIf { it.isNotEmpty() }?.let { zangiContact?.contactNumbers?.get(0)?.conversations?.takeIf { it.isNotEmpty() }?.firstOrNull() }

        if (activeConversation != null && activeConversation.isStealthModeOn()) {
            stealthModeLayout?.setDescription(StealthManager.getCurrentActiveTimeText(activeConversation))
        } else {
            stealthModeLayout?.setDescription(resources.getString(ResourceStrings.off))
        }
    }

    override fun updateView(
        contact: Contact?,
        contactInfo: ModelForContactInfoFragment?,
        zangiRecentGroup: ZangiRecentGroup?,
        zangiRecentGroupList: List<ZangiRecentGroup>?,
        isLoadAsync: Boolean,
    ) {
        // Skipped until the view exists, and whenever there is nothing to show.
        if (activity == null && !this.isAdded) {
            return
        } else if (!isViewCreated) {
            return
        } else if (contact == null && contactInfo == null && zangiRecentGroup == null) {
            return
        }

        // The fields are replaced before the updateVia helpers run, since those helpers read them.
        this.zangiContact = contact
        this.zangiRecentGroup = zangiRecentGroup
        this.contactInfo = contactInfo

        if (isContactEdited) {
            contactForCheck = null
            updateOptionsMenu()
            isContactEdited = false
        }
        // A recent-only subject first gets a synthetic contact from updateViaRecent, which
        // updateViaZangiContact then shows.
        if (zangiContact == null && this.zangiRecentGroup != null) {
            updateViaRecent()
            updateViaZangiContact()
        } else if (zangiContact == null && contactInfo != null) {
            updateViaContactInfo()
        } else {
            // A contact with no numbers borrows the recent number.
            if (zangiContact != null && zangiContact!!.contactNumbers?.size == 0) {
                if (this.zangiRecentGroup != null) {
                    updateViaRecent()
                }
            }
            updateViaZangiContact()
        }
        // Recent calls show only on recent-info screens that have calls.
        if (isRecentInfo) {
            updateRecentCallList()
            recentAdapter?.update(recentCallsList!!)
            if (recentCallsList == null || recentCallsList!!.isEmpty()) {
                recentOutgoingDate?.hide()
                recentListDivider?.hide()
                recentRecycleView?.hide()
            } else if (this.zangiRecentGroup != null) {
                recentOutgoingDate?.show()
                recentListDivider?.show()
                recentRecycleView?.show()
                calculateAndSetRecentCallRecyclerHeight()
                recentOutgoingDate?.text =
                    DateTimeUtils.getDateWithMonthNameForRecentInfo(this.zangiRecentGroup!!.date)
            }
        } else {
            recentRecycleView?.hide()
            recentListDivider?.hide()
            recentOutgoingDate?.hide()
        }
        // Chat for the notification rows: the open one, or else the stored chat for the recent
        // number without "+".
        val conversation = currentConversation
            ?: if (!TextUtils.isEmpty(ZangiEngineUtils.getNumberFromJidWithoutPlus(this.zangiRecentGroup?.displayNumber))) {
                StorageService.getConversationItemByChat(ZangiEngineUtils.getNumberFromJidWithoutPlus(this.zangiRecentGroup?.displayNumber) ?: "")
            } else {
                null
            }
        muteConversation = conversation

        if (conversation != null) {
            Thread {
                this.updateViewWithConversationAvatar(null, conversation, this)
            }.start()

            // When the chat number has a stored owner, all of the owner's numbers replace the list
            // set above. Presence text is added when there are several numbers, and in that case
            // the chat's number is highlighted.
            val firstContact = ContactNumberDao.getContactNumber(conversation.conversationJid)?.firstContact
            if (firstContact != null) {
                val numbers = ArrayList<InfoNumberModel>()
                for (number in firstContact.contactNumbers) {
                    val isCurrentNumber = (number.fullNumber == conversation.conversationJid)
                    if (firstContact.contactNumbers.size > 1) number.setOnlineStatus(getStatus(number))
                    if (!number.number.isNullOrEmpty() || !number.email.isNullOrEmpty()) {
                        numbers.add(InfoNumberModel().also {
                            it.configure(number, false)
                            it.isHighlighted = isCurrentNumber && (firstContact.contactNumbers.size > 1)
                        })
                    }
                }
                infoNumberAdapter?.setItems(numbers)
            } else {
                val addressableNumbers =
                    if (currentConversation != null) currentConversation!!.contactNumber
                    else StorageService.getContactNumber(conversation.conversationJid)
                // With no stored number, a single row is made from the chat id with a "+" prefix
                // and marked internal.
                if (addressableNumbers == null) {
                    InfoNumberModel().also {
                        it.number = "+" + conversation.conversationJid
                        it.idNumber = false
                        it.status = "mobile"
                        it.fullNumber = conversation.conversationJid
                        it.email = conversation.displayEmail
                        it.contactNumber = addressableNumbers
                        it.isHighlighted = false
                        it.isInternal = true
                        infoNumberAdapter?.setItem(it)
                    }
                } else {
                    addressableNumbers.isZangi
                    // An empty email is filled from the chat, else from the recent group, else
                    // left empty.
                    if (TextUtils.isEmpty(addressableNumbers.getEmail())) {
                        addressableNumbers.email =
                            if (!TextUtils.isEmpty(conversation.displayEmail)) {
                                conversation.displayEmail
                            } else {
                                if (!TextUtils.isEmpty(this.zangiRecentGroup?.displayEmail)) this.zangiRecentGroup!!.displayEmail else ""
                            }
                    }
                    InfoNumberModel().also {
                        it.configure((addressableNumbers), false)
                        infoNumberAdapter?.setItem(it)
                    }
                }
            }
            // The notification settings rows need a chat, so they show only when one was found.
            notificationLayout?.show()
            notificationDivider?.show()
        } else {
            notificationLayout?.hide()
            notificationDivider?.hide()
        }
        updateStealtLayoutState()
        updateScreenShotLayoutState()
        // Stored contacts load their own avatar; contacts without an identifier load the recent
        // group's. With isLoadAsync false, the cached avatar is shown at once.
        if (zangiContact != null && zangiContact!!.getIdentifire() != "") {
            if (isLoadAsync) {
                Thread {
                    this.updateViewWithContactAvatar(this, contactInfo)
                }.start()
            } else {
                refreshContactAvatar(isAvatarImage, avatarBitmap)
            }
            GetSharedMediaFilesCountAsync(WeakReference(sharedMediaLayout)).execute(zangiContact)
        } else if (zangiContact != null && zangiContact!!.getIdentifire() == "") {
            if (isLoadAsync) {
                Thread {
                    this.updateViewWithRecentGroupAvatar(this, contactInfo)
                }.start()
            } else {
                refreshContactAvatar(isAvatarImage, avatarBitmap)
            }
            GetSharedMediaFilesCountAsync(WeakReference(sharedMediaLayout)).execute(zangiContact)
        }

        muteConversation = conversation
        val premiumConversation = currentConversation ?: conversation
        val premiumNumber = ContactNumberDao.getContactNumber(premiumConversation?.conversationJid)
        if (premiumNumber != null) {
            premiumNumber.isPremium()
        } else {
            zangiContact?.isPremium()
        }

        // The premium text is emptied on every pass, so tapping it opens nothing until something
        // sets it again.
        premiumAccountTextView?.text = ""
        premiumAccountTextView?.setHorizontalPaddings(0)
        premiumAccountTextView?.setVerticalPaddings(0)
        premiumAccountTextView?.background = null
    }

    /**
     * Text overload, used when the label is a ready string such as the network call name.
     */
    private fun createCallButton(button: Button, action: Int, actionName: String): Button {
        button.layoutParams = LinearLayout.LayoutParams(COLL_BOTTOM_LENGTH, 70.getDp())
        button.setDefaultSelectableBackground()
        // The drawable is loaded off the main thread; icon, text and colours are set on the UI thread.
        asyncThread(CreateCallButtonWithText(button, action, this, actionName))
        return button
    }

    private fun deleteContactLambda68(dialog: DialogInterface, which: Int) {
    }

    override fun onReceiveContactsOnlineStatuses(activities: ArrayList<LastActivity>) {}

    /** Runs when this screen was opened to add the contact to a group, after it was removed from it. */
    var removeContactFromGroup: (() -> Unit)? = null

    private fun startConversation(number: String?, isGroup: Boolean, fromInfo: Boolean) {
        // Only the number is used; a null number does nothing.
        number?.let { startConversation(it) }
    }

    /** The battery white-list question is a device setting the app can't ask here: the call goes on at once. */
    private fun showWhiteListPopUpIfNeeded(callBack: WhiteListRequestCallBack) {
        callBack.requestDone()
    }

    /**
     * Opens the group creation over the home screen's tabs with the shown contact, by the number chosen for it
     * ([number] or [email]), picked; this screen closes to show it. Nothing happens if the main activity is gone.
     */
    private fun showGroupCreationScreen(number: String?, email: String?, identifier: String?) {
        val mainScreen = MainActivity.sInstance.get() ?: return
        // The picked number and email must exactly match an entry of numberList, or nothing
        // happens; that entry supplies the full number and the app flag.
        val chosen = numberList.firstOrNull { it.number == number && it.email == email } ?: return
        val contact = Contact()
        contact.identifire = identifier
        contact.name = contactName?.text?.toString()
        contact.addContactNumber(ContactNumber().apply { this.number = number; fullNumber = chosen.fullNumber; this.email = email; zangi = chosen.zangi })
        val createGroupFragment = CreateGroupFragment()
        createGroupFragment.arguments = Bundle().apply { putParcelable("contact", contact) }
        mainScreen.addFragment(createGroupFragment, true)
        activity?.finish()
    }

    private fun inviteByEmail(email: String?, context: Context?) {
        InviteController.showInviteShareMessage(null, email, false, this, inviteToZangiLayout)
    }

    private fun inviteBySMS(number: String?) {
        InviteController.showInviteShareMessage(number, null, false, this, inviteToZangiLayout)
    }

    /** Asks before blocking [numbers]; the row then offers to unblock. */
    private fun blockContactAlertDialog(numbers: List<String>, titleView: TextView?) {
        val context = activity ?: return
        // The numbers are blocked with the local code, and the row's title switches at once to
        // offer unblocking.
        AlertDialogUtils.getAlertDialog(context).setMessage(ResourceStrings.block_contact_question)
            .setPositiveButton(ResourceStrings.block_contact) { _, _ ->
                BlockContactManager.blockContactNumber(numbers, ZangiEngineUtils.getZipCode() ?: "")
                titleView?.setText(ResourceStrings.unblock_contact)
            }
            .setNegativeButton(ResourceStrings.cancel, null).show()
    }

    private fun unblockContactAlertDialog(numbers: List<String>, titleView: TextView?) {
        val context = activity ?: return
        AlertDialogUtils.getAlertDialog(context).setMessage(ResourceStrings.unblock_contact_question)
            .setPositiveButton(ResourceStrings.unblock_contact) { _, _ ->
                BlockContactManager.unBlockContactNumber(numbers, ZangiEngineUtils.getZipCode() ?: "")
                titleView?.setText(ResourceStrings.block_contact)
            }
            .setNegativeButton(ResourceStrings.cancel, null).show()
    }

    /** Mutes the chat for an hour, 8 hours, 2 days or until unmuted, or unmutes it. */
    private fun showMuteDialogList(conversation: Conversation?, recentGroup: ZangiRecentGroup?) {
        val context = activity ?: return
        val jid = conversation?.conversationJid ?: ZangiEngineUtils.getNumberFromJidWithoutPlus(recentGroup?.displayNumber) ?: return
        val types = Mute.MuteType.values()
        val hours = longArrayOf(1, 8, 48)
        val items = arrayOf(getString(ResourceStrings.mute_1_hour), getString(ResourceStrings.mute_8_hours), getString(ResourceStrings.mute_2_days), getString(ResourceStrings.mute_forever), getString(ResourceStrings.on))
        AlertDialogUtils.getAlertDialog(context).setTitle(ResourceStrings.notification_settings)
            .setItems(items) { _, which ->
                // The last item unmutes: it is sent with no end time.
                val type = types[minOf(which, types.size - 1)]
                // which indexes both the texts and the MuteType values, capped at the last type.
                // Items 0 to 2 read hours[which], so item 3 must map to FOREVER because hours has
                // only three entries. Example: item 1 ends at now + 8 × 3,600,000 = now +
                // 28,800,000 ms.
                val till = when {
                    which == items.size - 1 -> 0L
                    type == Mute.MuteType.FOREVER -> Long.MAX_VALUE
                    else -> System.currentTimeMillis() + hours[which] * 3_600_000L
                }
                ZangiMuteService.getInstance().setMute(jid, till)
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.MUTE_CHANGED, Intent()
                    .putExtra("com.vrmessaging.vrapp.MUTE_CHANGED_TYPE", type).putExtra("com.vrmessaging.vrapp.MUTE_CHANGED_TILL_WHEN", till))
            }.show()
    }

    /** Shows on [item] whether the chat is muted and till when ([till] 0: not muted). */
    private fun formatMuteTillText(type: Mute.MuteType, till: Long, item: InfoAdditionalItem?, isInfo: Boolean) {
        item ?: return
        val context = context ?: return
        item.setDescription(when {
            // A type other than FOREVER with an end time shows that end time in the device's time
            // format.
            till <= 0L -> context.getString(ResourceStrings.on)
            type == Mute.MuteType.FOREVER -> context.getString(ResourceStrings.off)
            else -> context.getString(ResourceStrings.muted_until, android.text.format.DateFormat.getTimeFormat(context).format(Date(till)))
        })
    }

    /** Asks the server to call the user and [number] back; the progress hides once it answers. */
    private fun makeCallBack(number: String, layout: RelativeLayout?, view: View?): Boolean {
        CallHelper.requestCallBack(number) { hideCallBackProgress() }
        return true
    }

    private fun showCallBackProgress(progressLayout: RelativeLayout?, parentLayout: RelativeLayout?, progressBar: ZProgressBar?) {
        createProgressBar()
        this.progressLayout?.visibility = View.VISIBLE
    }

    /** Turns [view] and every view inside it on or off. */
    private fun enableDisableView(view: View?, enabled: Boolean) {
        view ?: return
        // Recurses into every child, so nested buttons are turned on or off too.
        view.isEnabled = enabled
        if (view is ViewGroup) for (i in 0 until view.childCount) enableDisableView(view.getChildAt(i), enabled)
    }

    private fun removeLastActivityModelDelegate(model: LastActivityModel) {
        LastActivityManager.removeModel(model)
    }

    private fun finishWithNoAnimation() {
        activity?.finish()
        // The close animation has already run, so the window transition is suppressed.
        activity?.overridePendingTransition(0, 0)
    }

    /** The status line under the name: online, or when [fullNumber] was last seen. */
    private fun setLastSeen(status: String?, isOnline: Boolean, fullNumber: String?) {
        contactStatus?.text = if (isOnline) getString(ResourceStrings.online) else status ?: ""
    }

    /** Whether [activity] is the presence of one of [numbers]; that number keeps it for getStatus. */
    internal fun containsNumber(numbers: List<ContactNumber>, activity: LastActivity): Boolean {
        // The activity id is compared without its leading "+"; only the first matching number
        // stores the activity.
        val number = numbers.firstOrNull { it.fullNumber != null && it.fullNumber == activity.getId()?.removePrefix("+") } ?: return false
        number.userLastActivity = activity
        return true
    }

    private fun updateBlockedState(isBlocked: Boolean) {
        if (isBlocked) ShowUnblockTitleAction(this).invoke() else ShowBlockTitleAction(this).invoke()
    }

    /** Whether opening the chat needs the hidden-chats PIN: the PIN is on and the chat is hidden. */
    private suspend fun chatEnabledCheck(): Boolean =
        conversationVisibilityIsEnable() && (StorageService.getConversationItemByChat(conversationJid ?: conversationJidIfItExist)?.visibilityStatus ?: 0) != 0

    /** Loads the avatar of the chat's number off the main thread and shows it. */
    private fun updateViewWithConversationAvatar(contactInfo: ModelForContactInfoFragment?, conversation: Conversation, it: ContactInfoFragmentView) {
        if (it.context == null) return
        // Avatar source: the chat number's stored owner, else the info model, else a new model
        // built from the chat id with "+".
        val host: Any = ContactNumberDao.getContactNumber(conversation.conversationJid)?.firstContact ?: contactInfo ?: ModelForContactInfoFragment("+" + conversation.conversationJid)
        val pair = ContactsManagerHelper.getContactAvatar(host, it.CONTACT_IMAGE_HEIGHT, it.CONTACT_TILE_AVATAR_SIZE)
        it.avatarBitmap = pair.first
        it.isAvatarImage = pair.second
        Handler(Looper.getMainLooper()).post { it.refreshContactAvatar(it.isAvatarImage, it.avatarBitmap) }
    }

    //   --------------------------------------------------------------------------------------
    //   Shared Files Count Async
    //   --------------------------------------------------------------------------------------

    class GetSharedMediaFilesCountAsync(
        private val viewRef: WeakReference<InfoAdditionalItem?>,
    ) : AsyncTask<Contact, Unit, String>() {

        // Counts the contact's shared media files, voice messages excluded
        override fun doInBackground(vararg contacts: Contact?): String {
            // With a single number, the count is taken for ppUriSuffix, or for the first full
            // number when that is null. With several numbers, it is the sum over each full number
            // without "+"; for example 2, 0 and 5 files give "7". No contact, or no numbers, gives
            // "0".
            var result = "0"
            if (contacts.isNotEmpty()) {
                if (contacts[0]?.contactNumbers != null && contacts[0]?.contactNumbers!!.size > 0) {
                    val number: String? = if (contacts[0]?.getPpUriSuffix() != null) {
                        contacts[0]?.getPpUriSuffix()
                    } else {
                        if (contacts[0]?.contactNumbers!!.size > 0) {
                            contacts[0]?.firstContactNumber?.fullNumber
                        } else {
                            ""
                        }
                    }
                    if (contacts[0]!!.contactNumbers.size == 1) {
                        val count = StorageService.getSharedMediaCountWithoutVoice(number)
                        result = count.toString()
                    } else if (contacts[0]?.contactNumbers!!.size > 1) {
                        var countAll = 0
                        for (cn in contacts[0]!!.contactNumbers) {
                            val nnn = ZangiEngineUtils.getNumberFromJidWithoutPlus(cn.getFullNumber())
                            countAll+=StorageService.getSharedMediaCountWithoutVoice(nnn)
                        }
                        result = countAll.toString()
                    }
                }
            }
            return result
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            // The row is held weakly, so if it is gone the count is simply dropped.
            val infoAdditionalItem = viewRef.get()
            if (infoAdditionalItem != null) {
                infoAdditionalItem.description = result
            }
        }
    }
}
