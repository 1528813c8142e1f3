/*
 * Hosts a gallery screen that picks images, videos, documents or audio files for a conversation
 * and then hands the picks on to an edit-and-send screen or back to the caller. The destination
 * type in the launch intent is mapped in onCreate to a WorkType, and show() turns each WorkType
 * into a fragment transaction, an activity launch or a result. Selections are stored in the shared
 * GallerySelectedManager and not in this activity. Each add or remove notifies the registered
 * SelectionChangeListeners, and one of them keeps the Done button and the count label in step. The
 * conversation id comes from the current chat first, then from ConversationManager, then from the
 * intent.
 */
package com.zalrebex.project.screens.sms.gallery

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zalrebex.project.R
import com.zalrebex.project.bottomPanel.AccessLimitView
import com.zalrebex.project.bottomPanel.ChatGalleryView
import com.zalrebex.project.bottomPanel.StoragePermissionBottomSheet
import com.zalrebex.project.core.fileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.services.impl.SoundService
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.sms.ConversationView
import com.zalrebex.project.screens.sms.gallery.enums.AdditionalSettingsKeys
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType
import com.zalrebex.project.screens.sms.gallery.enums.WorkType
import com.zalrebex.project.screens.sms.gallery.interfaces.GalleryScreenManager
import com.zalrebex.project.screens.sms.gallery.interfaces.SelectionChangeListener
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry
import com.zalrebex.project.screens.utils.ConversationBitmap
import com.zalrebex.project.utils.ChatUtils
import com.zalrebex.project.utils.ProgressDialogUtils
import com.zalrebex.project.utils.ProjectUtils
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Its fragments call back into it through GalleryScreenManager to move between pages, add or
 * remove selected items and read the destination type.
 */
class ZangiFileGalleryActivity : com.zalrebex.project.screens.sms.AppModeNotifierActivity(), GalleryScreenManager {
    val TAG: String = "ZangiFileGalleryActivity"

    /**
     * Set once in onCreate from the intent extra, and read by setBottomSelectionViewVisibility to
     * decide whether the selection bar may show.
     */
    private var mDestinationType: DestinationType? = null
    private var isFroGroup: Boolean = false
    private var mDestinationNumber: String? = null

    private var mDoneTv: TextView? = null
    private var mCountTv: TextView? = null
    private var mBottomSelectionView: View? = null
    /**
     * Starts false so that the first fragment shown is not put on the back stack; showFragment
     * sets it to true after its first call.
     */
    private var mAddToStack: Boolean = false
    /**
     * Banner shown only while storage access is partial; onResume keeps its visibility current.
     */
    private var accessLimitView: com.zalrebex.project.bottomPanel.AccessLimitView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Companion reference that finishInstance uses to close this screen from outside;
        // onDestroy clears it.
        sInstance = WeakReference<AppCompatActivity>(this)
        setContentView(R.layout.screen_gllery_activity)

        val shadow = findViewById<View>(R.id.toolbar_shadow)
        if (shadow != null) shadow.setVisibility(View.GONE)

        mBottomSelectionView = findViewById<View>(R.id.gallery_selection_view)

        val cancelTv = findViewById<TextView>(R.id.cancel_btn)
        mDoneTv = findViewById<View>(R.id.done_btn) as TextView
        mCountTv = findViewById<View>(R.id.count) as TextView

        accessLimitView = findViewById<View>(R.id.ask_permission_text) as AccessLimitView
        // Measured with an unspecified width and a height of at most ACCESS_LIMIT_VIEW_SIZE, then
        // given that height as a fixed layout height at full parent width.
        accessLimitView?.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(ChatGalleryView.ACCESS_LIMIT_VIEW_SIZE, View.MeasureSpec.AT_MOST))
        val layoutPar = accessLimitView?.layoutParams
        layoutPar?.height = ChatGalleryView.ACCESS_LIMIT_VIEW_SIZE
        layoutPar?.width = ViewGroup.LayoutParams.MATCH_PARENT
        accessLimitView?.setLayoutParams(layoutPar)
        accessLimitView?.setOnManageClickListener {
            var sheet = StoragePermissionBottomSheet()
            if (supportFragmentManager != null) {
                sheet.show(supportFragmentManager, sheet.tag)
            }
        }

        // Runs before the destination check, so the Done button starts disabled and the count
        // label shows zero even if the screen closes right away.
        onSelectionChangeFunctional(0)

        val i = intent
        var destinationType: DestinationType? = null
        if (i != null) {
            destinationType = i.getSerializableExtra(DESTINATION_ENUM_KEY) as DestinationType?
        }

        // Without a destination type there is nothing to show, so the screen closes before the
        // toolbar and listeners are set up.
        if (destinationType == null) {
            finish()
            return
        }

        setDestinationType(destinationType)

        val toolBar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolBar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Done path: a user without premium who has selected any file over the size limit gets a
        // dialog first. Its callback does nothing if every selected item is too large. Otherwise
        // it drops the oversized items and sends the rest. Any other case sends directly.
        if (mDoneTv != null) mDoneTv!!.setOnClickListener(
                View.OnClickListener {
                    var gallery = PremiumManager;
                    if (!gallery.isPremium() && hasSelectedItemsMaxFileSize()) {
                        gallery.showDialogForPremium(this, R.string.file_size_should_not_exceed_400mb_text) {
                            _, _ ->
                            if (!hasAllSelectedItemsAtLeastOneSmallSize()) {
                                return@showDialogForPremium
                            }
                            removeAllItemsWithMaxSizeThanMaxSize()
                            onDoneClick()
                        }
                        return@OnClickListener
                    }

                    onDoneClick()
                })
        if (cancelTv != null) cancelTv.setOnClickListener {
            finish()
        }


        // Recounts photos plus videos on every add or remove, so the label and the Done state
        // follow the shared selection, including changes made by fragments.
        registerUpdateEvent(object : SelectionChangeListener {
            override fun onSelectionChange(`object`: ObjectType?, add: Boolean) {

                val allItemsCount = getSelectedImagesCount() + getSelectedVideosCount()
                onSelectionChangeFunctional(allItemsCount)
            }
        })

        // Reseeds the label from the shared selection array, which may already hold items when the
        // screen opens.
        onSelectionChangeFunctional(GallerySelectedManager.gallerySelectedArray.size)
        setBottomSelectionViewVisibility(true)

        var workType: WorkType? = null
        // Maps the destination to the first page. Both picking destinations for images use the
        // folder list. The two add-description destinations put the taken media into the selection
        // first and then go straight to the edit screen.
        when (destinationType) {
            DestinationType.SELECT_IMAGE_AND_VIDEO -> {
                workType = WorkType.IMAGE_AND_VIDEO_TABS
            }

            DestinationType.SELECT_IMAGE -> {
                workType = WorkType.IMAGE_FOLDERS
            }

            DestinationType.SELECT_VIDEO -> workType = WorkType.VIDEO_FOLDERS
            DestinationType.SELECT_DOCUMENT -> workType = WorkType.FILES_DOCUMENTS
            DestinationType.SELECT_MEDIA_FILE -> workType = WorkType.FILES_MEDIA
            DestinationType.SELECT_IMAGE_FOR_PROFILE -> workType = WorkType.IMAGE_FOLDERS

            DestinationType.ADD_DESCRIPTION_TO_IMAGE -> {
                var path: String? = null
                val bundle = getIntent().getExtras()
                if (bundle != null) {
                    path = bundle.getString(TAKEN_MEDIA_PATH)
                }

                val photoEntry = PhotoEntry()
                photoEntry.path = path
                // This add can be refused when the selection limit is reached or no conversation
                // id is found. The flow still goes on to SEND_FILE without the entry.
                addSelectedImage(photoEntry)
                workType = WorkType.SEND_FILE
            }

            DestinationType.ADD_DESCRIPTION_TO_VIDEO -> {
                var takenMediaPath: String? = null
                val takenExtras = getIntent().getExtras()

                if (takenExtras != null) takenMediaPath = takenExtras.getString(TAKEN_MEDIA_PATH)
                val videoEntry = VideoEntry(takenMediaPath)
                // Falls back to 0 when the intent has no videoId extra.
                videoEntry.videoId = getIntent().getExtras()!!.getInt("videoId", 0)
                videoEntry.path = takenMediaPath

                addSelectedVideo(videoEntry)
                workType = WorkType.VIDEO_PREVIEW
            }

            else -> {}
        }

        // A null workType, when the destination matches no branch, reaches show(), which finishes
        // the activity.
        workType.let { show(it, null) }

        // Registers this screen with ConversationManager only while a conversation activity is
        // still alive.
        if (ConversationManager.activity?.get() != null) {
            ConversationManager.setGalleryActivity(WeakReference<ZangiFileGalleryActivity>(this@ZangiFileGalleryActivity))
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        sInstance = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.getItemId()

        // The toolbar Up arrow goes through onBackPressed, so it plays the same close sound as the
        // system back key.
        if (itemId == android.R.id.home) {
            onBackPressed()
        } else {
            if (ConversationManager.conversationScreenRef != null) {
                (ConversationManager.conversationScreenRef!!.get() as ConversationView).setForceDeleteReplyView(true)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun setDestinationType(destinationType: DestinationType?) {
        mDestinationType = destinationType
    }

    override fun getDestinationType(): DestinationType? {
        return mDestinationType
    }

    override fun setActionBarTitle(pageRes: Int) {
        supportActionBar?.setTitle(pageRes)
    }

    override fun setActionBarTitle(title: CharSequence?) {
        supportActionBar?.setTitle(title)
    }

    /**
     * Shows the page for a WorkType. If a fragment tagged with that type's name already exists,
     * the back stack is popped to it. Otherwise the type builds a new fragment, starts the edit
     * activity, or returns a result. A null type closes the screen.
     */
    override fun show(type: WorkType?, map: HashMap<AdditionalSettingsKeys, Any>?) {
        if (type == null) {
            finish()
            return
        }

        var fragmentManager = getSupportFragmentManager()
        var fragment = fragmentManager.findFragmentByTag(type.name)
        if (fragment != null) {
            // Already shown: pop back to its back stack entry, or to the first one
            val count = fragmentManager.backStackEntryCount
            var name: String? = null
            var popFlags = FragmentManager.POP_BACK_STACK_INCLUSIVE
            // Looks for a back-stack entry named after the type. If one is found, popping with
            // flags 0 keeps that entry and removes only what lies above it.
            for (i in 0 until count) {
                val entry = fragmentManager.getBackStackEntryAt(i)
                if (type.name == entry.name) {
                    name = entry.name
                    popFlags = 0
                    break
                }
            }

            // When no entry matches, the fragment is the root one, which was never put on the
            // stack. Popping entry 0 inclusive clears the whole stack and shows the root again.
            // Example: root IMAGE_FOLDERS with IMAGE_THUMBNAILS stacked, then show(IMAGE_FOLDERS),
            // leaves only the folders.
            if (name == null && fragmentManager.backStackEntryCount > 0 && fragmentManager.getBackStackEntryAt(0) != null) name =
                    fragmentManager.getBackStackEntryAt(0).name
            fragmentManager.popBackStack(name, popFlags)
            return
        }

        when (type) {
            WorkType.IMAGE_AND_VIDEO_TABS -> {
                fragment = ImageAndVideoGalleryFragment()
                fragment.setScreenManager(this)
                showFragment(type, fragment)
            }

            WorkType.IMAGE_FOLDERS -> {
                fragment = GalleryFoldersFragment()
                fragment.setScreenManager(this)
                showFragment(type, fragment)
                setActionBarTitle(R.string.albums_title)
            }

            WorkType.VIDEO_FOLDERS -> {
                fragment = VideoFilesFoldersFragment()
                fragment.setScreenManager(this)
                showFragment(type, fragment)
                setActionBarTitle(R.string.albums_title)
            }

            WorkType.IMAGE_THUMBNAILS -> {
                fragment = GalleryAlbumsThumbnailsFragment()
                // The thumbnail pages need map to hold the item list and a POSITION Int. A null
                // map or a missing position throws here.
                val photos: ArrayList<PhotoEntry>? = map!!.get(AdditionalSettingsKeys.PHOTOS) as ArrayList<PhotoEntry>?
                val position: Int = map!!.get(AdditionalSettingsKeys.POSITION) as Int
                fragment.setPhotos(photos)
                fragment.setPosition(position)
                fragment.setScreenManager(this)
                showFragment(type, fragment)
            }

            WorkType.VIDEO_THUMBNAILS -> {
                fragment = com.zalrebex.project.screens.sms.gallery.VideoFilesThumbnailsFragment()
                val videos: ArrayList<VideoEntry>? = map!!.get(AdditionalSettingsKeys.VIDEOS) as ArrayList<VideoEntry>?
                val position: Int = map!!.get(AdditionalSettingsKeys.POSITION) as Int
                (fragment as com.zalrebex.project.screens.sms.gallery.VideoFilesThumbnailsFragment).setVideos(videos)
                fragment.setPosition(position)
                fragment.setScreenManager(this)
                showFragment(type, fragment)
            }

            WorkType.FILES_DOCUMENTS -> {
                fragment = DocumentListFragment()
                fragment.setScreenManager(this)
                showFragment(type, fragment)
            }

            WorkType.FILES_MEDIA -> {
                fragment = AudioFileListFragment()
                fragment.setScreenManager(this)
                showFragment(type, fragment)
            }

            // Both SEND_FILE and VIDEO_PREVIEW hand off to the edit activity, and that call
            // finishes this screen.
            WorkType.SEND_FILE -> startZangiImageEditActivity()
            WorkType.VIDEO_PREVIEW -> startZangiImageEditActivity()
            // Returns the chosen image path to the caller as a string extra and as the intent's
            // data URI, then closes.
            WorkType.SET_RESULT_FOR_PROFILE -> {
                val data = map!!.get(AdditionalSettingsKeys.IMAGE_PATH) as String?
                val data2 = Intent()
                data2.putExtra("com.vrmessaging.vrapp.PHOTO_URI", data)
                data2.setData(Uri.parse(data))
                setResult(Activity.RESULT_OK, data2)
                finish()
            }

            else -> {}
        }
    }

    /**
     * Each call replaces the holder's content and tags the fragment with the WorkType name, which
     * is the tag show() later finds with findFragmentByTag.
     */
    private fun showFragment(type: WorkType, fragment: Fragment) {
        val fragmentManager = getSupportFragmentManager()
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_holder, fragment, type.name)
        // mAddToStack is false only on the very first call, so the first fragment shown skips the
        // back stack and every later one goes on it, named by its WorkType.
        if (mAddToStack) transaction.addToBackStack(type.name)
        mAddToStack = true
        transaction.commit()
    }

    override fun getSelectedImagesCount(): Int {
        // These accessors assume the manager's lists are non-null; the !! throws otherwise.
        return GallerySelectedManager.gallerySelectedPhotos!!.size
    }

    override fun getSelectedVideosCount(): Int {
        return GallerySelectedManager.gallerySelectedVideos!!.size
    }

    override fun getSelectedImages(): List<ImageVideoTransferModel> {
        return GallerySelectedManager.gallerySelectedPhotos!!
    }

    override fun getSelectedVideos(): List<ImageVideoTransferModel> {
        return GallerySelectedManager.gallerySelectedVideos!!
    }

    override fun getAllSelectedItemsCount(): Int {
        val imagesCount = getSelectedImagesCount()
        val videosCount = getSelectedVideosCount()
        return imagesCount + videosCount
    }

    /**
     * Returns true only when the photo was added. A null photo or a missing conversation id
     * returns false with no message. Being at the limit shows a toast with the maximum count and
     * returns false.
     */
    override fun addSelectedImage(photo: PhotoEntry?): Boolean {
        if (photo == null) return false

        val canAddFile = canAddFile()
        val conversationId = getConversationId() ?: return false

        if (canAddFile) {
            // Stores the item under the current conversation id and then tells every listener, the
            // count listener from onCreate among them.
            GallerySelectedManager.addToList(photo, conversationId)
            for (listener in selectionChangeListeners) listener.onSelectionChange(photo, true)
        } else {
            val toastMsg = getString(R.string.gallery_selected_items_limit)

            BaseScreen.showCustomToast(this, String.format(Locale.getDefault(), toastMsg, getMaxSelectionCount()))
        }

        return canAddFile
    }

    /**
     * Same rules as addSelectedImage, with the limit check run before the null check.
     */
    override fun addSelectedVideo(videoEntry: VideoEntry?): Boolean {
        val canAddFile = canAddFile()
        if (videoEntry == null) return false

        val conversationId = getConversationId() ?: return false

        if (canAddFile) {
            GallerySelectedManager.addToList(videoEntry, conversationId)
            for (listener in selectionChangeListeners) listener.onSelectionChange(videoEntry, true)
        } else {
            val toastMsg = getString(R.string.gallery_selected_items_limit)

            BaseScreen.showCustomToast(this, String.format(Locale.getDefault(), toastMsg, getMaxSelectionCount()))
        }

        return canAddFile
    }

    /**
     * Removal notifies listeners with add=false, whether or not the object was in the selection.
     */
    override fun removeSelectedImage(imageObject: ObjectType?) {
        GallerySelectedManager.removeFromList(imageObject)

        for (listener in selectionChangeListeners) listener.onSelectionChange(imageObject, false)
    }

    override fun removeSelectedVideo(videoEntry: VideoEntry?) {
        GallerySelectedManager.removeFromList(videoEntry)

        for (listener in selectionChangeListeners) listener.onSelectionChange(videoEntry, false)
    }

    /**
     * Loads and plays the close-panel sound before the default back handling pops a fragment or
     * finishes the activity.
     */
    override fun onBackPressed() {
        val closeSoundRawFile = R.raw.close_panel
        SoundService.initClosePanelSound(closeSoundRawFile)
        SoundService.startClosePanelSound()

        super.onBackPressed()
    }

    override fun isContainsGalleryObject(`object`: ObjectType?): Boolean {
        return GallerySelectedManager.isContains(`object`)
    }

    /**
     * Picks the id by priority: the messaging service's current chat, then ConversationManager's
     * current jid, then the DESTINATION_NUMBER_KEY extra. The last step returns whatever the extra
     * holds, null included, so the final null return is reached only when there is no intent.
     */
    private fun getConversationId(): String? {
        var conversationId: String? = null
        val currChat = com.zalrebex.project.core.services.impl.ZangiMessagingService.getInstance().getCurrChat()
        if (currChat != null) {
            conversationId = currChat.getConversationId()
            Log.i(TAG, "getConversationId currChat = " + conversationId)
            return conversationId
        }

        if (ConversationManager.getCurrentJid() != null) {
            conversationId = ConversationManager.getCurrentJid()
            Log.i(TAG, "getConversationId currentJid = " + conversationId)
            return conversationId
        }

        if (getIntent() != null) {
            conversationId = getIntent().getExtras()?.getString(DESTINATION_NUMBER_KEY)
            Log.i(TAG, "getConversationId intent = " + conversationId)
            return conversationId
        }

        Log.i(TAG, "getConversationId null")
        return null
    }

    /**
     * For document, media-file and profile-image destinations the bar stays hidden even when
     * visible is true. Other destinations follow the argument.
     */
    override fun setBottomSelectionViewVisibility(visible: Boolean) {
        val destinationType = getDestinationType()
        val check = (destinationType == DestinationType.SELECT_DOCUMENT || destinationType == DestinationType.SELECT_MEDIA_FILE || destinationType == DestinationType.SELECT_IMAGE_FOR_PROFILE)
        if (!check && visible) {
            mBottomSelectionView!!.setVisibility(View.VISIBLE)
        } else {
            mBottomSelectionView!!.setVisibility(View.GONE)
        }
    }

    override fun setForGroup(value: Boolean) {
        isFroGroup = value
    }

    override fun isForGroup(): Boolean {
        return isFroGroup
    }

    override fun setDestinationNumber(destinationNumber: String?) {
        mDestinationNumber = destinationNumber
    }

    override fun getDestinationNumber(): String? {
        return mDestinationNumber
    }

    override fun clearAllSelectedItems() {
        GallerySelectedManager.clearAll()
    }

    override fun back() {
        onBackPressed()
    }

    /**
     * Pops every back-stack entry, entry 0 included, to return to the root fragment. It requires
     * at least one entry, since getBackStackEntryAt(0) throws on an empty stack.
     */
    override fun goBackFirstScreen() {
        val fragmentManager = getSupportFragmentManager()
        val allFragmentName = fragmentManager.getBackStackEntryAt(0)

        fragmentManager.popBackStack(allFragmentName.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * Premium users have no count limit. Otherwise, with a maximum of 10, nine selected items
     * still allow one more and ten selected items refuse the add.
     */
    private fun canAddFile(): Boolean {
        val maxSelectionCount = getMaxSelectionCount()
        return getAllSelectedItemsCount() < maxSelectionCount || PremiumManager.isPremium()
    }

    /**
     * Runs on every return to the screen, so coming back from system settings updates the
     * partial-access banner. When the permission bottom sheet flag is set and access is not
     * denied, it posts a notification asking the image and video lists to reload.
     */
    override fun onResume() {
        super.onResume()
        val status = com.zalrebex.project.managers.CheckStoragePermissionManager.getStorageAccess(this)
        if (status != com.zalrebex.project.managers.CheckStoragePermissionManager.StorageAccess.Denied) {
            if (status == com.zalrebex.project.managers.CheckStoragePermissionManager.StorageAccess.Partial) {
                accessLimitView?.setVisibility(View.VISIBLE)
            } else {
                accessLimitView?.setVisibility(View.GONE)
            }

            if (com.zalrebex.project.managers.CheckStoragePermissionManager.isStoragePermissionBottomSheetShow()) {
                NotificationCenter.postNotificationName(com.zalrebex.project.core.utils.NotificationCenter.NotificationType.UPDATE_IMAGE_AND_VIDEO_LIST_BY_PERMISSION, null)
            }
        } else {
            accessLimitView?.setVisibility(View.GONE)
        }
    }

    /**
     * True as soon as any one selected item is within the size limit; an empty selection gives
     * false.
     */
    private fun hasAllSelectedItemsAtLeastOneSmallSize(): Boolean {
        for (model in GallerySelectedManager.gallerySelectedArray) {
            if (!model.isFileSizeLargeThanMaxSize()) return true
        }

        return false
    }

    /**
     * Oversized items are gathered first and removed afterwards so the array is not changed while
     * it is being iterated.
     */
    private fun removeAllItemsWithMaxSizeThanMaxSize() {
        val removeItems = java.util.ArrayList<ImageVideoTransferModel>()

        for (model in GallerySelectedManager.gallerySelectedArray) if (model.isFileSizeLargeThanMaxSize()) removeItems.add(model)

        GallerySelectedManager.gallerySelectedArray.removeAll(removeItems)
    }

    /**
     * Does nothing on an empty selection. Otherwise the progress dialog covers the hand-off to
     * SEND_FILE, which starts the edit activity and finishes this screen, and the dialog is
     * dismissed right after.
     */
    private fun onDoneClick() {
        if (!GallerySelectedManager.gallerySelectedArray.isEmpty()) {
            ProgressDialogUtils.showDialog(this, "", getString(R.string.please_wait), true)

            show(WorkType.SEND_FILE, null)
            ProgressDialogUtils.dismissCurrentDialog()
        }
    }

    /**
     * Enables Done only when at least one item is selected. Premium users see the bare count, for
     * example "3"; others see count over maximum, for example "3/10" with a maximum of 10.
     */
    private fun onSelectionChangeFunctional(num: Int) {

        if (mDoneTv != null) mDoneTv!!.setEnabled(num > 0)

        val maxCount = getMaxSelectionCount()

        var selected: String
        if (PremiumManager.isPremium()) {
            selected = "" + num
        } else {
            selected = String.format(Locale.getDefault(), "%d/%d", num, maxCount)
        }
        val count = mCountTv
        if (count != null) {count.setText(selected)}
    }

    /**
     * When ZangiImageEditActivity itself started this screen for a result, the screen only returns
     * RESULT_OK with an empty bundle and closes. Otherwise it opens that activity with the
     * conversation id and a group flag, and closes.
     */
    private fun startZangiImageEditActivity() {
        val bundle = Bundle()
        if (getCallingActivity() != null) {
            val callingActivity = getCallingActivity()
            if (callingActivity!!.getClassName() == ZangiImageEditActivity::class.java.getName()) {
                val data = Intent()
                data.putExtras(bundle)
                setResult(Activity.RESULT_OK, data)
                finish()
                return
            }
        }

        val id = getConversationId()
        if (id != null) bundle.putString(DESTINATION_NUMBER_KEY, id)

        bundle.putBoolean(IS_FOR_GROUP, isGroup(id))
        getScreenService().openZangiImageEditActivity(this, bundle, false)
        finish()
    }

    /**
     * True when the id contains "gid" or "pid"; a null id gives false.
     */
    private fun isGroup(jid: String?): Boolean {
        return jid != null && jid.contains("gid") || jid != null && jid.contains("pid")
    }

    override fun getMaxSelectionCount(): Int {
        return ProjectUtils.getMaxCountForSendMedia()
    }

    /**
     * True if any selected item exceeds the maximum file size. The Done handler uses it to decide
     * whether to show the premium dialog.
     */
    override fun hasSelectedItemsMaxFileSize(): Boolean {
        for (model in GallerySelectedManager.gallerySelectedArray) if (model.isFileSizeLargeThanMaxSize()) return true
        return false
    }

    /**
     * The initializer runs during construction, before onCreate registers the count listener, even
     * though it appears later in the class.
     */
    private val selectionChangeListeners: MutableList<SelectionChangeListener> = ArrayList<SelectionChangeListener>()


    /**
     * No duplicate check is made, so registering the same listener twice makes it get every change
     * twice.
     */
    override fun registerUpdateEvent(_listener: SelectionChangeListener) {
        selectionChangeListeners.add(_listener)
    }

    override fun unregisterUpdateEvent(_listener: SelectionChangeListener) {
        selectionChangeListeners.remove(_listener)
    }


    private class GetThumnail(filePath: String, isVideo: Boolean) : AsyncTask<Void, Void, Void?>() {
        private val filePath: String
        private val isVideo: Boolean

        init {
            this.filePath = filePath
            this.isVideo = isVideo
        }

        override fun doInBackground(vararg params: Void?): Void? {
            var bitmapToShow: ConversationBitmap? = null
            bitmapToShow = CacheManager.getBitmapFromMemCache(filePath)

            if (bitmapToShow?.bitmap == null) {
                val bitmap = ChatUtils.createThumbnails(filePath, isVideo)

                CacheManager.addBitmap(filePath, bitmap)
            }

            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
        }
    }


    companion object {
        var sInstance: WeakReference<AppCompatActivity>? = null

        val HAVE_SELECTED_LIST: String = "HAVE_SELECTED_LIST"
        val DESTINATION_ENUM_KEY: String = "DESTINATION_ENUM_KEY"
        val DESTINATION_NUMBER_KEY: String = "DESTINATION_NUMBER_KEY"
        val IS_FOR_GROUP: String = "IS_FOR_GROUP"
        val TAKEN_MEDIA_PATH: String = "TAKEN_MEDIA_PATH"
        val IS_FROM_IMAGE_BROWSER_PAGE: String = "IS_FROM_IMAGE_BROWSER_PAGE"
        val IS_FROM_TAKE_PHOTO_AND_VIDEO_PAGE: String = "IS_FROM_TAKE_PHOTO_AND_VIDEO_PAGE"
        val ITEM_POSITION: String = "ITEM_POSITION"

        /**
         * Finishes the instance saved in onCreate if it is still alive. It does nothing when no
         * instance was saved or the reference has been cleared.
         */
        fun finishInstance() {
            if (sInstance != null) {
                if (sInstance!!.get() != null) {
                    var instance = sInstance!!.get()
                    var activity = instance as AppCompatActivity
                    activity.finish()
                }
            }
        }
    }
}
