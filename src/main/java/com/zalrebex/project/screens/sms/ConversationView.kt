/*
 * Shows one chat and its input, with the whole layout built in code: a toolbar, a pinned bar, a
 * voice panel, the message list and a bottom input sheet. onCreateView loads the chat, clears its
 * unread count and points ConversationManager at this screen. It then registers a chat-change
 * observer and a DELIVERED receiver, and both of these call reload. reload reads the messages from
 * StorageService again, refills ZMessagePinManager and resets the adapter, so the list and the
 * pins always follow the store. Typed text goes through sendMessage, outgoing and send, and
 * checkOutgoingSms and markOutgoingSms decide whether it also goes out as an SMS. onDestroyView
 * removes the observer, the receiver and the manager references again.
 */
package com.zalrebex.project.screens.sms

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.databind.ObjectMapper
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.Requests.CheckNumbersRequest
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.fileWorker.FileTransferGalleryHelper
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.gifs.IMediaSearchPresenterWrapperDelegate
import com.zalrebex.project.core.gifs.MediaSearchPresenterWrapper
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.services.BadgeManager
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.Stealth
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.model.sms.links.ContactMessageInfo
import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.CheckNumbersResponse
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.StealthTimeEnum
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.YoutubePlayerFragment
import com.zalrebex.project.screens.settings.premium.PremiumActivity
import com.zalrebex.project.screens.settings.premium.ZGiftPremiumManager
import com.zalrebex.project.screens.sms.gallery.ZangiFileGalleryActivity
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType
import com.zalrebex.project.screens.sms.groupchat.GroupInfoFragmentView
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.items.conversationAdapterItems.VoiceItem
import com.zalrebex.project.voice.managers.MediaAutoPlayNextManager
import com.zalrebex.project.voice.managers.VoiceManager
import resources.IdRes
import resources.ResourceStrings
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * The chat screen: the messages of the chat [CONVERSATION_JID] (argument), a toolbar with the chat's name, status and
 * menu, and the input that sends a typed message (as an SMS in a chat marked for SMS).
 */
class ConversationView : BaseScreen() {

    /** Told whether the number is blocked, before a call or message to it. */
    interface blockNumberCallback {
        fun callback(isBlocked: Boolean)
    }

    /**
     * Null until onCreateView; reload and markOutgoingSms replace it with the stored copy, and the
     * same object is handed to ConversationManager.currentConversation.
     */
    var conversation: Conversation? = null
    /**
     * Its items are the loaded messages that the pinned count, the next voice message, the reply
     * target and the shared media list are all read from.
     */
    var conversationAdapter: ConversationAdapter? = null
    /**
     * Holds the input, the message being answered (replyMessage) and the message being edited
     * (editedMessage).
     */
    var bottomSheet: ChatBottomSheet? = null
    var voiceItemTopPanel: VoiceTopPanel? = null
    /**
     * Its completion listener is set in init, so a GIF fetched by getGifsById arrives in
     * gifDelegate and then in sendGif.
     */
    private val gifSearch = MediaSearchPresenterWrapper()
    /**
     * obj is cast to GiphyResult, and path goes on to sendGif, which treats null as a failed
     * fetch.
     */
    private val gifDelegate = object : IMediaSearchPresenterWrapperDelegate {
        override fun onCompleted(path: String?, obj: Any?) = sendGif(path, obj as GiphyResult)
    }

    /**
     * Runs at construction, before any view exists, so the listener is in place before the first
     * search.
     */
    init {
        gifSearch.setListener(gifDelegate)
    }

    /** The bar over the messages while some are pinned; a tap offers to unpin them all. */
    var pinnedBar: TextView? = null
    /**
     * The message list; null before onCreateView, so its callers use safe calls.
     */
    private var list: RecyclerView? = null
    /**
     * Shows either the number or the e-mail; phoneOrEmailStatusClick switches it.
     */
    private var statusView: TextView? = null
    /**
     * -1 means no message to scroll to; setScrollMsgID sets it and scrollByMsgId clears it once
     * that id is reached.
     */
    private var scrollMsgId = -1L
    /**
     * One-shot flag: onResume consumes it and drops the reply.
     */
    private var forceDeleteReplyView = false
    /**
     * True while the status line shows the e-mail instead of the number.
     */
    private var showEmailStatus = false
    /**
     * Each DELIVERED broadcast reloads the whole chat from the store; it is registered in
     * onCreateView and unregistered in onDestroyView.
     */
    private val delivered = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = reload()
    }

    /** The chat's id, in the form ConversationDao.createAndGetConversation gives it: a leading "+" strips every "+". */
    private val jid: String
        get() = arguments?.getString(CONVERSATION_JID)?.let { if (it.startsWith("+")) it.replace("+", "") else it } ?: ""

    /**
     * Builds the screen top to bottom; the adapter and list must exist before the first reload,
     * which is why reload comes after them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // An unknown chat gets an unsaved Conversation that carries only its jid, so the screen
        // works before the first message is stored.
        conversation = StorageService.getConversationItemByChat(jid) ?: Conversation().apply { conversationJid = jid }
        // Only a chat with unread messages is written and has its badges counted again; opening a
        // read chat touches neither.
        conversation?.takeIf { it.unreadMsgCount > 0 }?.let {
            it.unreadMsgCount = 0
            ConversationDao.updateConversationUnreadMessageCount(it)
            BadgeManager.calculateMessageBadges()
        }
        // Other code reaches the open chat through these references; onDestroyView clears them
        // only while they still point at this screen.
        ConversationManager.currentConversation = conversation
        ConversationManager.activity = WeakReference(requireActivity())
        ConversationManager.conversationScreenRef = WeakReference(this)

        val adapter = ConversationAdapter(this)
        conversationAdapter = adapter
        val messages = RecyclerView(context).apply {
            // stackFromEnd keeps a short chat at the bottom, next to the input.
            layoutManager = LinearLayoutManager(context).apply { stackFromEnd = true }
            this.adapter = adapter
            // On each scroll this looks for the row of the voice message now playing;
            // findViewByPosition gives null when that row is not laid out, and
            // showVoicePanelIfNeeded decides the panel from that.
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val playing = MediaAutoPlayNextManager.getMessage()
                    val itemView = playing?.let { recyclerView.layoutManager?.findViewByPosition(adapter.getPositionById(it.id)) }
                    showVoicePanelIfNeeded(itemView, this@ConversationView)
                }
            })
        }
        list = messages
        // Hidden until updatePinnedBar finds a pinned message.
        val pinned = TextView(context).apply {
            visibility = View.GONE
            setPadding(16.getDp(), 8.getDp(), 16.getDp(), 8.getDp())
            setOnClickListener { showUnpinAllDialog() }
        }
        pinnedBar = pinned
        // A full reset (notifyDataSetChanged in setAdapterItems) and any changed or removed range
        // count the pins again; inserted ranges do not.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = updatePinnedBar()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = updatePinnedBar()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updatePinnedBar()
        })
        val panel = VoiceTopPanel(context)
        voiceItemTopPanel = panel
        // The panel's button plays or pauses the message the panel holds; an empty panel does
        // nothing.
        panel.mPlayMediaButton.setOnClickListener { panel.message?.let { playVoice(it) } }
        // The sheet gets the send and attach actions as its two callbacks.
        val sheet = ChatBottomSheet(context, { sendMessage() }) { attachClick() }
        bottomSheet = sheet
        sheet.recordButton.setOnClickListener { recordClick() }
        sheet.gifButton.setOnClickListener { showGifSearch() }
        // Restores the draft that onBack stores in incompleteText.
        sheet.messageInput.setText(conversation?.incompleteText)

        // The message list takes weight 1 with height 0, so it fills whatever the toolbar, bars
        // and sheet leave.
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(createToolbar(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(pinned)
            addView(panel)
            addView(messages, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(sheet)
        }
        // A null chat stands for any chat, so it reloads too.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.CONVERSATION_CHANGED) { chat ->
            if (chat == null || chat == jid) reload()
        }
        // onDestroyView unregisters this receiver through the activity.
        registerBroadcast(delivered, IntentFilter(ZangiMessagingService.DELIVERED))
        // The first load, which also scrolls to the newest message.
        reload()
        // The voice message still playing from an earlier visit shows in the panel until its row is in sight.
        showVoicePanelIfNeeded(null, this)
        // Only a one-to-one chat whose jid is all digits is checked; e.g. "37412345678" is
        // checked, an e-mail jid is not. isNotEmpty is needed because all{} is true for an empty
        // string.
        if (conversation?.isGroup != true && jid.isNotEmpty() && jid.all { it.isDigit() }) checkOutgoingSms()
        // A clickable root consumes the taps that would otherwise reach the screen underneath, and
        // the white background hides that screen.
        return FrameLayout(context).apply {
            id = IdRes.drawer_layout
            setBackgroundColor(Color.WHITE)
            isClickable = true
            addView(column)
        }
    }

    /** The pinned bar shows how many of the chat's messages are pinned, while any is. */
    private fun updatePinnedBar() {
        // Counts the pinned messages among the loaded ones; the text is set even when the bar is
        // hidden.
        val bar = pinnedBar ?: return
        val count = conversationAdapter?.items.orEmpty().count { it.pinnedType != ZPinnedMessageType.UNPIN }
        bar.visibility = if (count > 0) View.VISIBLE else View.GONE
        bar.text = bar.context.getString(ResourceStrings.pinned_bar, count)
    }

    /** Unpins every pinned message (in a chat with one person, for them too), or only those the user pinned. */
    private fun showUnpinAllDialog() {
        // activity is null once the screen is detached; then no dialog shows.
        val context = activity ?: return
        AlertDialog.Builder(context).setTitle(ResourceStrings.unpin_all_title)
            .setPositiveButton(ResourceStrings.unpin_all) { _, _ -> unpinAllPinnedMessages(conversation?.isGroup != true, this) }
            .setNeutralButton(ResourceStrings.unpin_only_mine) { _, _ -> unpinAllPinnedMessagesPinnedOnlyByMe(false, this) }
            .setNegativeButton(ResourceStrings.cancel, null)
            .show()
    }

    /**
     * Called from onCreateView, while attached, so requireContext has a context.
     */
    private fun createToolbar(): Toolbar {
        val context = requireContext()
        val toolbar = Toolbar(context)
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        // The back arrow goes through ConversationViewOnBack rather than calling onBack directly.
        toolbar.setNavigationOnClickListener { ConversationViewOnBack(this).invoke() }
        val name = TextView(context).apply {
            textSize = 18f
            text = displayName()
            setOnClickListener { ToolBarClickCallback(this@ConversationView).invoke() }
        }
        // A user whose profile isn't known yet: the title follows once the server's profile is read.
        if (conversation?.isGroup != true && name.text == jid) {
            // The answer may come after the screen is gone; isAdded keeps the title from being set
            // then.
            ZangiProfileServiceImpl.GetUserProfileFromServerAsync(jid) { if (isAdded) name.text = displayName() }.execute()
        }
        // A group has no number or e-mail to show under its name.
        val status = TextView(context).apply {
            // Starts on the number; phoneOrEmailStatusClick can switch it to the e-mail.
            text = jid
            if (conversation?.isGroup == true) visibility = View.GONE
            setOnClickListener { PhoneOrEmailStatusClickCallback(this@ConversationView).invoke() }
        }
        statusView = status
        toolbar.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(name)
            addView(status)
        })
        // A group whose group object is loaded calls through ConversationViewCallMenuClick; any
        // other chat, including a group without its group object, uses the lambda below.
        val group = conversation?.group
        val call: () -> Unit = if (conversation?.isGroup == true && group != null) ConversationViewCallMenuClick(group, this) else {
            // A number that isn't an app user's (an SMS chat) is called out, as its contact card does.
            { activity?.let { if (conversation?.isOutgoingSMS == true) CallHelper.zangiOut(it, jid, null) else { CallHelper.callVideo(false); CallHelper._makeCall(it, jid, null) } } }
        }
        // The order of this list is the order of the toolbar menu.
        val items = listOf(
            ResourceStrings.call to call,
            ResourceStrings.add_contact to ConversationViewAddContactMenuClick(this),
            ResourceStrings.shared_media to ConversationViewSharedMediaMenuClick(this),
            ResourceStrings.stealth_mode to { showStealthModeDialog() }
        )
        // Each item returns true, which marks the click as handled.
        for ((title, action) in items) {
            toolbar.menu.add(title).setOnMenuItemClickListener {
                action()
                true
            }
        }
        return toolbar
    }

    override fun onResume() {
        super.onResume()
        // A group deleted on its info screen has left the store: its chat closes too.
        if (conversation?.isGroup == true && StorageService.getConversationItemByChat(jid) == null) onBack()
        // Dropping the reply here, not when the flag is set, happens only once the chat shows
        // again.
        if (forceDeleteReplyView) {
            forceDeleteReplyView = false
            bottomSheet?.replyMessage = null
        }
    }

    /**
     * Undoes what onCreateView registered, before the base class tears down the view.
     */
    override fun onDestroyView() {
        NotificationCenter.removeObserver(this)
        activity?.unregisterReceiver(delivered)
        // A newer chat screen may already have taken these references; the identity check leaves
        // its references in place.
        if (ConversationManager.conversationScreenRef?.get() === this) {
            ConversationManager.conversationScreenRef = null
            ConversationManager.currentConversation = null
        }
        super.onDestroyView()
    }

    /**
     * Falls back to the in-memory chat when nothing is stored yet. The pin manager is emptied and
     * refilled from the same messages, so it matches the list, and passing false scrolls to the
     * newest message.
     */
    private fun reload() {
        conversation = StorageService.getConversationItemByChat(jid) ?: conversation
        ConversationManager.currentConversation = conversation
        val messages = StorageService.getMessages(jid)
        ZMessagePinManager.reset()
        ZMessagePinManager.pinnedMessages.addAll(messages.filter { it.pinnedType != ZPinnedMessageType.UNPIN })
        setAdapterItems(messages, false)
    }

    /** The chat's title, named as its row in the chats tab. */
    private fun displayName(): String = conversation?.let { ScreenTabChats.displayName(it) } ?: jid

    /** Sends the typed text: a new message, or the new text of the message being edited. */
    fun sendMessage() {
        // Whitespace-only input is trimmed to empty and ignored, and the input is left as it is.
        val sheet = bottomSheet ?: return
        val text = sheet.messageInput.text.toString().trim()
        if (text.isEmpty()) return
        val messaging = ZangiMessagingService.getInstance()
        val edited = sheet.editedMessage
        // An edit changes the stored message and sends it again under the same msgId; it never
        // goes out as SMS and never carries a reply.
        if (edited != null) {
            edited.msg = text
            edited.isEdited = true
            messaging.updateMessage(edited)
            messaging.sendMessagePacket(edited)
            conversationAdapter?.finishEdit()
            return
        }
        // A reply carries the answered message's msgId in rel.
        val message = outgoing(MessageType.text, text)
        message.rel = sheet.replyMessage?.msgId
        sheet.messageInput.setText("")
        sheet.replyMessage = null
        // In an SMS chat the message is stored and shown but not sent over the link;
        // SendMessageGsmTask sends the text as an SMS instead.
        val sms = conversation?.isOutgoingSMS == true
        send(message, !sms)
        if (sms) {
            // Runs after send, when the chat may have just been stored, so the SMS flag can be
            // written to it.
            markOutgoingSms(true)
            SendMessageGsmTask(jid, text, this, message).execute()
        }
    }

    /** A new message of the user's in this chat: of [type], with [text]. */
    private fun outgoing(type: MessageType, text: String?): ZangiMessage {
        // A random UUID gives each message a new msgId; chat and to are both the jid.
        val message = ZangiMessage()
        message.messageType = type
        message.msgId = UUID.randomUUID().toString()
        message.chat = jid
        message.to = jid
        message.from = AppUserManager.getUserNumber()
        message.email = conversation?.displayEmail
        message.isGroup = conversation?.isGroup == true
        message.msg = text
        message.time = System.currentTimeMillis()
        // 0 when the chat has no stealth setting; otherwise the stealth duration in seconds.
        message.stealthTime = conversation?.stealth?.stealthDuration?.seconds ?: 0
        return message
    }

    /** Stores [message] and shows it in the chat; [overLink]: also hands it to the messaging link. */
    private fun send(message: ZangiMessage, overLink: Boolean = true) {
        // The message is stored unencrypted (DO_NOT_ENCRYPT), then added to the chat view, and
        // only then sent.
        val messaging = ZangiMessagingService.getInstance()
        messaging.storeOutgoingMessage(message, CryptType.DO_NOT_ENCRYPT)
        messaging.addToChat(message)
        if (overLink) messaging.sendMessagePacket(message)
    }

    /** The record button: the first tap records a voice message (once the microphone is allowed), the second sends it. */
    fun recordClick() {
        val activity = activity ?: return
        // A second tap stops the recording and sends it; with no recorded file nothing is sent,
        // but the button still turns off.
        if (VoiceManager.isRecording()) {
            VoiceManager.stopRecordAndPreparePlayer()
            VoiceManager.recordedFile?.let { send(outgoing(MessageType.voice, "").apply { filePath = it }) }
            bottomSheet?.recordButton?.isActivated = false
            return
        }
        // Without the microphone permission this returns, and the callback calls recordClick again
        // once the permission is granted.
        if (!ZangiPermissionUtils.hasPermission(activity, ZangiPermissionUtils.MICROPHONE, true) { _, granted -> if (granted) recordClick() }) return
        // Each recording gets a new random .m4a name under the voice folder.
        VoiceManager.startRecord(PathManager.ZANGI_DIR + "/voice/" + UUID.randomUUID() + ".m4a")
        bottomSheet?.recordButton?.isActivated = true
    }

    /**
     * The GIF search: the GIFs the service finds for the typed words; a tap fetches one and sends it, a long press opens
     * its menu (save, send, delete).
     */
    private fun showGifSearch() {
        // activity is null when detached; then no dialog shows.
        val context = activity ?: return
        val input = EditText(context).apply { setHint(ResourceStrings.gif_search_hint) }
        // results and the adapter's titles share indexes, so a tapped position picks the matching
        // GiphyResult.
        val results = ArrayList<GiphyResult>()
        val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
        val list = ListView(context).apply { this.adapter = adapter }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val text = s.toString()
                // Each edit starts a search; an answer for text that no longer matches the input
                // is dropped, so a slow older search cannot replace newer results.
                gifSearch.mediaSearchPresenter.getSearchGifsWithText(text, 0) { found ->
                    if (input.text.toString() != text) return@getSearchGifsWithText
                    results.clear()
                    results.addAll(found)
                    adapter.clear()
                    adapter.addAll(found.map { it.title })
                }
            }
        })
        val dialog = AlertDialog.Builder(context).setView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(input)
            addView(list)
        }).setNegativeButton(ResourceStrings.cancel, null).show()
        // The dialog closes at once; the fetched file arrives later through gifDelegate.
        list.setOnItemClickListener { _, _, position, _ ->
            gifSearch.getGifsById(results[position].id, results[position])
            dialog.dismiss()
        }
        // Returning true keeps the long press from also counting as a tap; the menu delegate gets
        // an empty ZangiMessage because the GIF is not a message.
        list.setOnItemLongClickListener { _, _, position, _ ->
            val models = GIF_MENU.map { ZConversationOptionsMenuModel(it.key, getString(it.value)) }
            val delegate = ConversationViewActionMenuDelegate(false, this, results[position], true, null, null, ZangiMessage(), false)
            AlertDialog.Builder(context).setItems(models.map { it.title }.toTypedArray()) { _, which -> delegate.onItemClick(models[which]) }.show()
            true
        }
    }

    /** Sends the fetched GIF [gif] (its file at [path]) to the chat. */
    private fun sendGif(path: String?, gif: GiphyResult) {
        // A null path means the fetch failed; nothing is sent.
        if (path == null) {
            showInfoMessage(ResourceStrings.error_message)
            return
        }
        // A GIF is sent as an image message with isGif set, its title as the text and its id in
        // extra; thumbnails are made before send stores it.
        val message = outgoing(MessageType.image, gif.title)
        message.filePath = path
        message.isGif = true
        message.extra = gif.id
        message.createThumbnails()
        send(message)
    }

    /** Plays the voice [message], or pauses it or goes on with it; played, it is seen, and then the next voice message plays. */
    private fun playVoice(message: ZangiMessage) {
        // When playback ends, the row is refreshed and the next voice message after this one in
        // list order plays. E.g. items [text1, voice1, text2, voice2] with voice1 ending gives
        // after = [text2, voice2], so voice2 plays.
        val played = MediaAutoPlayNextManager.playOrPause(message) {
            updateVoiceItemIfNeeded(message.id)
            val after = conversationAdapter?.items.orEmpty().dropWhile { it.msgId != message.msgId }.drop(1)
            after.firstOrNull { it.messageType == MessageType.voice }?.let { playVoice(it) }
        }
        // A false result from playOrPause shows the error and marks nothing as seen.
        if (!played) {
            showInfoMessage(ResourceStrings.error_message)
            return
        }
        ConversationViewMessageSeen(this, message).invoke()
        // If the message's row is not on screen, the top panel shows it with PLAY_TAG while it
        // plays and PAUSE_TAG otherwise.
        val row = list?.layoutManager?.findViewByPosition(conversationAdapter?.getPositionById(message.id) ?: -1)
        if (row == null) showVoicePanelOrChangePlayOrPauseMode(message, if (MediaAutoPlayNextManager.isPlaying) VoiceItem.PLAY_TAG else VoiceItem.PAUSE_TAG)
    }

    /** Asks the server whether the chat's number is an app user's; a chat with any other number sends as SMS. */
    private fun checkOutgoingSms() {
        // An unregistered number marks the chat as SMS and a registered one clears the mark; a
        // response without a first number changes nothing.
        CheckNumbersRequest(listOf(jid), emptyList()).sendRequestAsync { response, _, _ ->
            val registered = CheckNumbersResponse(response as? List<*>).numbers.firstOrNull()?.registered ?: return@sendRequestAsync
            mainThread { markOutgoingSms(!registered) }
        }
    }

    /** Keeps whether the chat sends as SMS on the chat, stored once the chat is (its first message stores it). */
    private fun markOutgoingSms(sms: Boolean) {
        // Prefers the stored chat over the in-memory one. An unchanged flag writes nothing, and a
        // chat not stored yet (conversationFildId not above 0) keeps the flag only in memory.
        val stored = StorageService.getConversationItemByChat(jid) ?: conversation ?: return
        conversation = stored
        if (stored.isOutgoingSMS == sms) return
        stored.isOutgoingSMS = sms
        if (stored.conversationFildId > 0) ConversationDao.update(stored)
    }

    /** Opens the app's gallery for the pictures and videos to send in this chat; its send page sends them. */
    fun attachClick() {
        // The gallery gets the chat's jid as its destination, so the files it sends go to this
        // chat.
        val context = activity ?: return
        context.startActivity(Intent(context, ZangiFileGalleryActivity::class.java)
            .putExtra(ZangiFileGalleryActivity.DESTINATION_ENUM_KEY, DestinationType.SELECT_IMAGE_AND_VIDEO)
            .putExtra(ZangiFileGalleryActivity.DESTINATION_NUMBER_KEY, jid))
    }

    /** A tap on a message: a gift's info, a voice message plays, else to the message it answers, else its YouTube video or its link. */
    fun messageClick(message: ZangiMessage) {
        // The checks run in order: a gift, then a voice message, then the message it answers, then
        // a link.
        if (message.messageType == MessageType.premium_gift) {
            ZGiftPremiumManager.showGiftInfoDialog(activity, message, { startActivity(Intent(activity, PremiumActivity::class.java)) })
            return
        }
        if (message.messageType == MessageType.voice) {
            playVoice(message)
            return
        }
        // The answered message is searched only among the loaded items; if found, the scroll runs
        // over all stored messages.
        val replied = message.rel?.let { rel -> conversationAdapter?.items?.firstOrNull { it.msgId == rel } }
        if (replied != null) {
            scrollToLoadedMessage(StorageService.getMessages(jid), this, replied.id)
            return
        }
        // Only the first link in the text counts; a message without one does nothing.
        val link = LINK.find(message.msg ?: "")?.value ?: return
        // A YouTube link keeps the screen on while the player runs; any other link goes to the
        // adapter.
        if (link.contains("youtube.com") || link.contains("youtu.be")) {
            setYoutubeVideoPlayingMode(true)
            YoutubePlayerFragment.play(link, ConversationViewYoutubePlayerListener(this, message))
        } else {
            conversationAdapter?.linkClickFunctional(link, message)
        }
    }

    /** The long-press menu of [message]. */
    fun showMessageMenu(message: ZangiMessage) {
        // The list of types decides both which items appear and their order.
        val context = activity ?: return
        val types = ArrayList<ZOptionsMenuModelType>()
        types.add(ZOptionsMenuModelType.REPLY)
        if (message.messageType == MessageType.text) types.add(ZOptionsMenuModelType.COPY)
        // EDIT is offered only for the user's own text messages in a chat that does not send as
        // SMS.
        if (message.messageType == MessageType.text && !message.isIncoming && conversation?.isOutgoingSMS != true) types.add(ZOptionsMenuModelType.EDIT)
        types.add(ZOptionsMenuModelType.FORWARD)
        // Shows PIN or UNPIN according to the message's current pin state.
        types.add(if (message.pinnedType == ZPinnedMessageType.UNPIN) ZOptionsMenuModelType.PIN_MESSAGE else ZOptionsMenuModelType.UNPIN_MESSAGE)
        types.add(ZOptionsMenuModelType.REACTIONS)
        types.add(ZOptionsMenuModelType.INFO)
        if (message.filePath != null) types.add(ZOptionsMenuModelType.SAVE_TO_GALLERY)
        types.add(ZOptionsMenuModelType.SHARE_MEDIA)
        types.add(ZOptionsMenuModelType.DELETE)
        types.add(ZOptionsMenuModelType.MSG_ID)
        // A contact message adds card items: call, video call, message and add contact for an app
        // user, or call out, callback, invite and add contact for any other number.
        val card = contactCard(message)
        val cardTypes = when {
            card == null -> emptyList()
            card.second -> listOf(ZOptionsMenuModelType.CALL_FROM_MESSAGE, ZOptionsMenuModelType.VIDEO_CALL, ZOptionsMenuModelType.MESSAGE_FROM_MESSAGE, ZOptionsMenuModelType.ADD_CONTACT)
            else -> listOf(ZOptionsMenuModelType.CALL_OUT, ZOptionsMenuModelType.CALLBACK, ZOptionsMenuModelType.INVITE, ZOptionsMenuModelType.ADD_CONTACT)
        }
        types.addAll(cardTypes)
        // getValue throws for a type missing from MENU_TITLES; every type added above has an entry
        // there.
        val models = types.map { ZConversationOptionsMenuModel(it, getString(MENU_TITLES.getValue(it))) }
        val contact = ContactList.getContactByFullNumberOrEmail(jid, conversation?.displayEmail)
        // Handles the message's own items, with the chat's contact and number.
        val delegate = ConversationViewActionMenuDelegate(true, this, message, false, contact, conversation?.contactNumber, message, conversation?.isGroup != true)
        // The card's items act on the contact the message carries: its number in msg, its name in msgInfo.
        val cardDelegate = card?.let { ConversationViewActionMenuDelegate(true, this, it.first, false, null, null, message, conversation?.isGroup != true) }
        // Card items go to cardDelegate, which is non-null whenever cardTypes is non-empty;
        // ADD_CONTACT is among them, so it adds the card's contact and not the chat's.
        AlertDialog.Builder(context).setItems(models.map { it.title }.toTypedArray()) { _, which ->
            (if (models[which].type in cardTypes) cardDelegate!! else delegate).onItemClick(models[which])
        }.show()
    }

    /** The first contact of a contact message as the menu's card items take it, and whether it is an app user's. */
    private fun contactCard(message: ZangiMessage): Pair<ZangiMessage, Boolean>? {
        // msgInfo is read as a JSON array of ContactMessageInfo. A null, empty or unparsable value
        // gives no card, and only the first contact is used; its number is fullNumber, or number
        // when that is null.
        if (message.messageType != MessageType.contact) return null
        val info = try {
            ObjectMapper().readValue(message.msgInfo ?: return null, Array<ContactMessageInfo>::class.java).firstOrNull()
        } catch (e: Exception) {
            null
        } ?: return null
        val card = ZangiMessage()
        card.msgId = message.msgId
        card.msg = info.fullNumber ?: info.number
        card.email = info.email
        card.msgInfo = message.msg
        return card to info.isZangi
    }

    /**
     * Saves the draft, hides the keyboard and leaves the screen.
     */
    fun onBack() {
        hideKeyPad(bottomSheet?.messageInput)
        conversation?.let {
            // While a message is being edited the draft counts as "", so the edited text is not
            // kept as a draft. It is written only for a stored chat and only when it changed.
            val draft = bottomSheet?.messageInput?.text?.toString().takeIf { bottomSheet?.editedMessage == null } ?: ""
            if (it.conversationFildId > 0 && draft != (it.incompleteText ?: "")) {
                it.incompleteText = draft
                ConversationDao.updateIncompleteText(it)
            }
        }
        // Not added means the screen has already left, so there is no back stack to pop.
        if (isAdded) parentFragmentManager.popBackStack()
    }

    /**
     * Passes an empty name, so the new contact form starts with the number and e-mail only.
     */
    fun addContactMenuClick() {
        addContact(jid, conversation?.displayEmail, "")
    }

    /** Lists the files sent in the chat. */
    fun sharedMediaMenuClick() {
        val context = activity ?: return
        // Lists the loaded messages that have a file, by the part after the last '/'; e.g.
        // "/data/voice/a.m4a" shows as "a.m4a". Tapping a name does nothing.
        val files = conversationAdapter?.items.orEmpty().filter { it.filePath != null }
        val builder = AlertDialog.Builder(context).setTitle(ResourceStrings.shared_media).setPositiveButton(ResourceStrings.ok, null)
        if (files.isEmpty()) builder.setMessage(ResourceStrings.no_shared_media) else builder.setItems(files.map { it.filePath!!.substringAfterLast('/') }.toTypedArray(), null)
        builder.show()
    }

    private fun showStealthModeDialog() {
        val context = activity ?: return
        AlertDialog.Builder(context).setTitle(ResourceStrings.stealth_mode).setMessage(ResourceStrings.stealth_mode_text)
            .setPositiveButton(ResourceStrings.turn_on) { _, _ -> ConversationViewStealthModePositive(this).invoke() }
            .setNegativeButton(ResourceStrings.turn_off) { _, _ -> ConversationViewStealthModeNegative(this).invoke() }
            .show()
    }

    /** Turns stealth mode on (messages delete themselves after a day); a premium feature. */
    fun onStealthModePositiveCallback() {
        // Without premium this opens the premium screen and leaves stealth as it was.
        val activity = activity ?: return
        if (!PremiumManager.isPremium) {
            activity.startActivity(Intent(activity, PremiumActivity::class.java))
            return
        }
        val conversation = conversation ?: return
        // Turning it on always sets DAY_1; this dialog offers no other duration.
        conversation.stealth = Stealth(conversation.conversationJid, StealthTimeEnum.DAY_1)
        ConversationDao.updateConversationStealthTime(conversation)
    }

    fun onStealthModeNegativeCallback() {
        // Writes only when stealth was on.
        val conversation = conversation ?: return
        if (conversation.stealth == null) return
        conversation.stealth = null
        ConversationDao.updateConversationStealthTime(conversation)
    }

    /** Shows who the chat is with: the group info screen for a group. */
    fun toolBarClick() {
        // A group opens GroupInfoFragmentView in BaseFragmentActivity with the same jid argument;
        // any other chat gets a dialog.
        val context = activity ?: return
        if (conversation?.isGroup == true) {
            startActivity(Intent(context, BaseFragmentActivity::class.java).putExtra(BaseFragmentActivity.FRAGMENT_CLASS, GroupInfoFragmentView::class.java.name)
                .putExtra(CONVERSATION_JID, jid))
            return
        }
        // listOfNotNull drops a null e-mail, but an empty one still adds an empty line.
        val text = listOfNotNull(jid, conversation?.displayEmail).joinToString("\n")
        AlertDialog.Builder(context).setTitle(displayName()).setMessage(text).setPositiveButton(ResourceStrings.ok, null).show()
    }

    /** The status under the name switches between the number and the e-mail of the chat. */
    fun phoneOrEmailStatusClick() {
        val email = conversation?.displayEmail
        showEmailStatus = !showEmailStatus && !email.isNullOrEmpty()
        statusView?.text = if (showEmailStatus) email else jid
    }

    fun updateVoiceItemIfNeeded(id: Long) {
        // -1 when there is no adapter; a negative position refreshes nothing.
        val position = conversationAdapter?.getPositionById(id) ?: -1
        if (position >= 0) notifyConversationItemChanged(position)
    }

    /** While a video plays the screen stays on. */
    fun setYoutubeVideoPlayingMode(isPlaying: Boolean) {
        view?.keepScreenOn = isPlaying
    }

    /** Shows [messages]; the list goes to the newest unless [keepPosition] (the caller scrolls). */
    fun setAdapterItems(messages: List<ZangiMessage>, keepPosition: Boolean) {
        // Copies messages into a new mutable list, so later changes to the caller's list do not
        // reach the adapter.
        val adapter = conversationAdapter ?: return
        adapter.items = messages.toMutableList()
        adapter.notifyDataSetChanged()
        // Scrolls to the last index; e.g. 10 messages go to position 9. An empty chat does not
        // scroll.
        if (!keepPosition && messages.isNotEmpty()) list?.scrollToPosition(messages.size - 1)
    }

    fun setScrollMsgID(id: Long) {
        scrollMsgId = id
    }

    /**
     * A negative position (message not loaded) does not scroll, but the pending scrollMsgId still
     * clears when the ids match.
     */
    fun scrollByMsgId(id: Long) {
        val position = conversationAdapter?.getPositionById(id) ?: -1
        if (position >= 0) list?.scrollToPosition(position)
        if (id == scrollMsgId) scrollMsgId = -1
    }

    /**
     * A finishing activity gets no dialog.
     */
    fun noBalanceAlert(@StringRes message: Int, @StringRes title: Int) {
        val context = activity ?: return
        if (context.isFinishing) return
        AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(ResourceStrings.ok, null).show()
    }

    /** Copies the file of [message] into the phone's gallery. */
    fun saveFileToGallery(message: ZangiMessage) {
        // A null path or a missing file shows the error. Otherwise images, videos and other files
        // each go to their own helper, and the saved notice shows after the helper returns.
        val path = message.filePath
        if (path == null || !java.io.File(path).exists()) {
            showInfoMessage(ResourceStrings.error_message)
            return
        }
        when (message.messageType) {
            MessageType.image -> FileTransferGalleryHelper.saveImageToGalleryIfNeeded(context, true, message, path)
            MessageType.video -> FileTransferGalleryHelper.saveVideoToGalleryIfNeeded(context, true, message, path)
            else -> FileTransferGalleryHelper.saveFileToGalleryIfNeeded(context, true, message, path)
        }
        showInfoMessage(ResourceStrings.saved_to_gallery)
    }

    /** The input goes back to a plain new message: no reply, no edit. */
    fun closeSerchViewAndBottomSheetBackToFirstState() {
        // An edit in progress ends through the adapter's finishEdit.
        bottomSheet?.replyMessage = null
        if (bottomSheet?.editedMessage != null) conversationAdapter?.finishEdit()
    }

    /**
     * Sets the message being answered and opens the keyboard on the input.
     */
    fun onManuReplyButtonClick(isZangiMessage: Boolean, message: ZangiMessage) {
        bottomSheet?.replyMessage = message
        showKeyPad(bottomSheet?.messageInput)
    }

    /** Asks the server to call the user and [number] back. */
    fun callBack(number: String) {
        CallHelper.requestCallBack(number)
    }

    /** Opens the phone book's new contact with [number], [email] and [name]. */
    fun addContact(number: String?, email: String?, name: String?) {
        // ACTION_INSERT on the contacts URI opens the new-contact form; empty e-mail and name are
        // left out, and with no contacts app the error shows.
        val context = activity ?: return
        val intent = Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number)
        if (!email.isNullOrEmpty()) intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email)
        if (!name.isNullOrEmpty()) intent.putExtra(ContactsContract.Intents.Insert.NAME, name)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showInfoMessage(ResourceStrings.error_message)
        }
    }

    /** Opens the SMS app with an invitation to [number]. */
    fun sendInviteBySMS(number: String) {
        // The smsto: URI addresses number, and sms_body fills in the invitation text; with no SMS
        // app the error shows.
        val context = activity ?: return
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number")).putExtra("sms_body", getString(ResourceStrings.invite_sms_text))
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showInfoMessage(ResourceStrings.error_message)
        }
    }

    /** Set when another screen opened over the chat drops the reply: it goes when the chat shows again. */
    fun setForceDeleteReplyView(forceDelete: Boolean) {
        forceDeleteReplyView = forceDelete
    }

    fun showVoicePanelOrChangePlayOrPauseMode(message: ZangiMessage?, tag: String) {
        voiceItemTopPanel?.show(message, tag)
    }

    /**
     * Hides the panel when no message is given, when the panel holds none, or when it holds the
     * same msgId; another message keeps it shown.
     */
    fun hideVoicePanel(message: ZangiMessage?) {
        val panel = voiceItemTopPanel ?: return
        if (message == null || panel.message == null || panel.message?.msgId == message.msgId) panel.visibility = View.GONE
    }

    companion object {
        /** The argument naming the chat (its jid). */
        const val CONVERSATION_JID = "com.vrmessaging.vrapp.c_jid"

        internal val LINK = Regex("(https?://|www\\.)\\S+", RegexOption.IGNORE_CASE)

        /**
         * Maps each type that showMessageMenu can add to its title.
         */
        private val MENU_TITLES = mapOf(
            ZOptionsMenuModelType.REPLY to ResourceStrings.reply,
            ZOptionsMenuModelType.COPY to ResourceStrings.copy,
            ZOptionsMenuModelType.EDIT to ResourceStrings.edit,
            ZOptionsMenuModelType.FORWARD to ResourceStrings.forward_title,
            ZOptionsMenuModelType.PIN_MESSAGE to ResourceStrings.pin_message_title,
            ZOptionsMenuModelType.UNPIN_MESSAGE to ResourceStrings.unpin_message,
            ZOptionsMenuModelType.REACTIONS to ResourceStrings.message_reactions,
            ZOptionsMenuModelType.INFO to ResourceStrings.message_info,
            ZOptionsMenuModelType.SAVE_TO_GALLERY to ResourceStrings.save_to_gallery,
            ZOptionsMenuModelType.SHARE_MEDIA to ResourceStrings.share_media,
            ZOptionsMenuModelType.DELETE to ResourceStrings.delete,
            ZOptionsMenuModelType.MSG_ID to ResourceStrings.menu_message_id,
            ZOptionsMenuModelType.CALL_FROM_MESSAGE to ResourceStrings.call,
            ZOptionsMenuModelType.VIDEO_CALL to ResourceStrings.video_call,
            ZOptionsMenuModelType.MESSAGE_FROM_MESSAGE to ResourceStrings.message_from_message,
            ZOptionsMenuModelType.CALL_OUT to ResourceStrings.menu_call_out,
            ZOptionsMenuModelType.CALLBACK to ResourceStrings.menu_callback,
            ZOptionsMenuModelType.INVITE to ResourceStrings.invite_btn_in_info,
            ZOptionsMenuModelType.ADD_CONTACT to ResourceStrings.add_contact
        )

        /** The long-press menu of a GIF search result. */
        private val GIF_MENU = mapOf(
            ZOptionsMenuModelType.SAVE_GIF to ResourceStrings.save_gif,
            ZOptionsMenuModelType.SEND_GIF to ResourceStrings.send,
            ZOptionsMenuModelType.DELETE_GIF to ResourceStrings.delete
        )

        /**
         * Puts jid under CONVERSATION_JID; the jid property strips every "+" when it starts with
         * one.
         */
        fun newInstance(jid: String): ConversationView =
            ConversationView().apply { arguments = Bundle().apply { putString(CONVERSATION_JID, jid) } }
    }
}
