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
import cd.k_2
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

// Screen with the details and actions of a contact or of a recent call group.
class ContactInfoFragmentView() : BaseScreen(), ContactInfoFragmentInt, InfoNumberAdapter.InfoNumberAdapterDelegate, AlertScreen.ALertScreenDelegate, LastActivityModel, EnterIdNumberView.EnterInternalNumberViewDelegate {

    private var enterIdNumberView: EnterIdNumberView? = null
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
    private var blockContactLayout: LinearLayout? = null
    private var recentRecycleView: RecyclerView? = null
    private var recentAdapter: RecentInfoAdapter? = null
    private var recentOutgoingDate: TextView? = null
    private var nameStatusLayout: LinearLayout? = null
    private var premiumAccountTextView: TextView? = null
    private var contactStatus: SimpleTextView? = null
    private var isAvatarImage = true
    private var collapsingToolbarTopBackground: View? = null
    private var collapsingToolbarBottomBackground: View? = null
    private var infoNumbersRecyclerView: RecyclerView? = null
    private var menu: Menu? = null
    private var infoNumbersLayoutManager: RecyclerView.LayoutManager? = null
    private var infoNumberAdapter: InfoNumberAdapter? = null
    /**
     * The image area is square and as tall as the screen is wide in pixels. Without an activity
     * the metrics stay at zero, and because the value is lazy that zero is kept for the life of
     * the screen.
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
    private var afterSharedMedia: Boolean = false
    private var makeChatVisibleLayout: InfoAdditionalItem? = null
    private var notificationLayout: InfoAdditionalItem? = null
    private var notificationDivider: View? = null
    private var muteConversation: Conversation? = null
    private var notificationPreviewLayout: InfoAdditionalItem? = null
    private var notificationPreviewDivider: View? = null
    private var notificationPreviewNumberList: ArrayList<String>? = arrayListOf()
    private var createGroupLayout: InfoAdditionalItem? = null
    private var createGroupDivider: View? = null
    private var chatBackgroundLayout: InfoAdditionalItem? = null
    private var chatBackgroundDivider: View? = null
    private var stealthModeLayout: InfoAdditionalItem? = null
    private var stealthModeDivider: View? = null
    private var addToFavoriteLayout: InfoAdditionalItem? = null
    private var addToFavoriteDivider: View? = null
    private var allNumbersArray: ArrayList<k_2>? = null
    private var giftPremiumLayout: InfoAdditionalItem? = null
    private var giftPremiumDivider: View? = null
    private var inviteToZangiLayout: InfoAdditionalItem? = null
    private var inviteToZangiDivider: View? = null
    private var screenShotLayoutLayout: InfoAdditionalItem? = null
    private var screenShotDivider: View? = null
    private var zangiBlockNumber: ZangiBlockNumber? = null
    private var updateConversationVisibilityText: Boolean = false
    private var conversationJid: String? = null

    init {
        // Registers the screen id and tab type as soon as the object is created, ahead of the data
        // loading in the second init block.
        setScreenId(TAG)
        setScreenType(BaseScreen.SCREEN_TYPE.TAB_INFO_T)
    }

    private var bitmap: Bitmap? = null
    private var zangiContact: Contact? = null

    private var contactInfo: ModelForContactInfoFragment? = null

    private var currentConversation: Conversation? = null

    private var zangiRecentGroup: ZangiRecentGroup? = null

    private var isRecentInfo: Boolean = false

    private var contactForCheck: Contact? = null

    private var avatarBitmap: Bitmap? = null

    private var recentGroupList: List<ZangiRecentGroup>? = null
    private var isContactInfoUpdate: Boolean = false

    private var isContactEdited: Boolean = false

    private var recentCallsList: ArrayList<ZangiRecent>? = null

    private var positionX: Float? = null
    private var defaultTextId: Int? = null
    private var isViewCreated: Boolean = false
    private var contactNameText: String? = ""
    private var isCloseAnimationStarted: Boolean = false
    /**
     * Scroll offset where collapsing ends, leaving the preview height visible. If the screen is
     * narrower than the preview height, this is negative.
     */
    private val COLLAPSING_TOOLAR_OFFSET_END by lazy { CONTACT_IMAGE_HEIGHT - CONTACT_IMAGE_PREVIEW_HEIGHT }

    private val TOOLBAR_HEIGHT by lazy {
        // Before the fragment is attached, the application context supplies the toolbar height. If
        // both contexts are null this throws.
        val toolbarContext = this.context ?: MainApplication.mainContext
        toolbarContext!!.getToolbarHeight().toFloat()
    }
    /**
     * Scroll offset where collapsing starts: image height minus toolbar and status bar. For
     * example, 1080 - 168 - 72 = 840 px.
     */
    private val COLLAPSING_TOOLAR_OFFSET_START by lazy { (CONTACT_IMAGE_HEIGHT - TOOLBAR_HEIGHT - STATUS_BAR_HEIGHT).toInt() }

    /**
     * These lazy values are measured on first read and then cached. Read before layout, they stay
     * at their zero fallback for good.
     */
    private val TEXT_VIEW_HEIGHT by lazy {
        premiumAccountTextView?.height?.toFloat() ?: 0f
    }
    private val TEXT_VIEW_WIDTH by lazy {
        contactName?.width?.toFloat() ?: 0f
    }
    private val TEXT_VIEW_X by lazy {
        contactName?.x ?: 0f
    }
    private val TEXT_VIEW_Y by lazy {
        premiumAccountTextView?.y ?: 0f
    }
    private val NAME_STATUS_LAYOUT_Y by lazy {
        nameStatusLayout?.y ?: 0f
    }

    /**
     * A quarter of the image height left after 32dp, capped at 100dp. At density 3 on a 1080 px
     * width: (1080 - 96) / 4 = 246, which is under the 300 cap.
     */
    private val COLL_BOTTOM_LENGTH by lazy {
        val res = (CONTACT_IMAGE_HEIGHT - getDp(32)) / 4
        if (res > getDp(100)) getDp(100) else res
    }

    private val STATUS_BAR_HEIGHT by lazy {
        // Looks up the platform status bar dimension by name. If it is not found, the value is 0,
        // so the offsets above then ignore the status bar.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0)
            resources.getDimensionPixelSize(resourceId)
        else 0
    }

    private val TEXTS_START_MARGIN = getDp(30)
    private final val TEXTS_END_MARGIN = getDp(56)

    private val TEXT_SIZE_START = 24f
    private val TEXT_SIZE_END = 17f
    private val TEXT_SIZE_STATUS = 13
    private val TEXT_SIZE_FUNCTIONAL_BUTTON = 16f

    private val TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY = 14f

    private val TEXT_SIZE_CALL_BUTTON = 10f

    private val CONTACT_TILE_AVATAR_SIZE = getDp(70)

    private val TOOLBAR_HEIGHT_FULL_SIZE by lazy {
        TOOLBAR_HEIGHT + STATUS_BAR_HEIGHT
    }

    private val CONTACT_IMAGE_PREVIEW_HEIGHT = getDp(227)

    private val TEXTS_START_MARGIN_BOTTOM = getDp(18)


    private val TEXTS_END_PADDING_BOTTOM = getDp(9.8f)

    private val ANIM_DURATION = 230L
    private val ANIM_DURATION_END = 230L
    private val dividerHeight by lazy {
        getDp(1)
    }

    /**
     * Copied once when the screen is constructed.
     */
    private val isCallOutEnabled = Constants.IS_CALL_OUT_ENABLED

    companion object {
        /**
         * Held weakly so this reference does not keep the screen alive; get() can return null once
         * the screen is collected.
         */
        @JvmStatic
        var sInstance: WeakReference<ContactInfoFragmentView> = WeakReference(null)

    }

    /**
     * Property initializers and init blocks run in textual order, so every field declared above
     * this block is already set to its default here; declaring one of them below would overwrite
     * what this block assigns.
     */
    init {
        val abContactManager = ContactsManagerHelper

        // The shared state is read into this screen before resetContactManager clears it; moving
        // the reset earlier would leave these fields with the cleared values.
        zangiContact = abContactManager.zangiCurrentContact
        zangiRecentGroup = abContactManager.zangiRecentGroup
        currentConversation = abContactManager.currentConversation
        isRecentInfo = abContactManager.isRecentInfo
        contactInfo = abContactManager.contactInfo
        fillData()
        checkUserHaveEmail(currentConversation, zangiRecentGroup, contactInfo)
        abContactManager.resetContactManager()
        if (abContactManager.bitmap != null) {
            avatarBitmap = abContactManager.bitmap
        }
        isCloseAnimationStarted = false
        recentGroupList = ZangiRecentService.getInstance().getRecentGroupList(false)
        updateView(zangiContact, contactInfo, zangiRecentGroup, recentGroupList, true)
    }

    private val colorStateList: ColorStateList? by lazy {
        // The enabled state must come first. A ColorStateList takes the first matching entry, and
        // each colors entry pairs with the state at the same index.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_enabled),  // enabled
            intArrayOf(-android.R.attr.state_enabled) // disabled
        )
        val colors = this.context?.let {
            intArrayOf(
                ContextCompat.getColor(it, ColorResources.contact_info_call_button_color),
                ContextCompat.getColor(it, ColorResources.color_gray)
            )
        }
        ColorStateList(states, colors)
    }

    private fun _openScreenChooseBackground() {
        val mContact = zangiContact
        val mRecentGroup = zangiRecentGroup
        val intent = Intent(activity, ScreenChooseBackground::class.java)
        // A contact with numbers takes priority over the recent group. With more than one Zangi
        // number the user picks one from a bottom sheet, with exactly one it opens directly, and
        // with none nothing happens.
        if (mContact != null && !mContact.contactNumbers.isEmpty()) {
            if (mContact.onlyZangiNumbersList.size > 1) {
                val adapter = NumbersBottomSheetAdapter(activity, mContact, NumbersBottomSheetAdapter.LOAD_TYPE.ALL, true, false)
                showBottomSheet(ActionType.CHAT_BACKGROUND, resources.getText(ResourceStrings.wallpaper_text) as String, adapter)
            } else if (mContact.onlyZangiNumbersList.size == 1) {
                // Short numbers cannot have an individual background, so a toast is shown instead
                // of opening the screen.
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
        // The audio path calls callAction whatever callVideo returns.
        CallHelper.callVideo(false)
        callAction(ActionType.FREE_CALL, resources.getText(ResourceStrings.free_call) as String)
    }

    private fun _videoCall() {
        // A video call is started only when callVideo(true) returns true.
        if (!CallHelper.callVideo(true)) {
            return
        }
        callAction(ActionType.FREE_VIDEO_CALL, resources.getText(ResourceStrings.video_call) as String)
    }


}
