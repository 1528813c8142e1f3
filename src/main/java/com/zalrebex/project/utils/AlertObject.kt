/*
 * Builds the content view of a list-style dialog for one of six modes and keeps the state that
 * view needs while the dialog is open. The constructor first fills mTextList with localized labels
 * for the chosen mode, then calls the matching builder. Each builder puts one row per label into
 * mMainLayout and sends that row's label to the delegate when it is clicked. In the cache-clearing
 * mode, rows are checkboxes backed by choosedList and by per-type sizes read from a
 * ConversationSize, and the button given to setPositiveButton shows the total size of the checked
 * types. The data-storage-time mode marks the stored duration with an icon and dismisses the
 * current dialog after a pick.
 */
package com.zalrebex.project.utils

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.setPaddings
import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.model.sms.LiveDuration
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.info.ConversationSize
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.setSafeMarginEnd

import java.util.Locale

import resources.ColorResources
import resources.DimenResources
import resources.DrawableResources
import resources.IdRes
import resources.ResourceStrings
import resources.StyleResources

/**
 * Holds the mode, the payload and the delegate, and exposes the built view through mMainLayout.
 * Callers attach the dialog buttons afterwards through setPositiveButton and setNegativeButton.
 */
class AlertObject(_context: Context, _data: Any, _delegate: DialogListItemClickDelegate, _alertEnum: FOR_WHICH_DIALOG_ENUM) {

    /**
     * Picks both the label list built in getDialogListFromEnum and the view builder called from
     * init.
     */
    enum class FOR_WHICH_DIALOG_ENUM {
        DATA_STORAGE_TIME,
        CACHE_USAGE_MEDIA_TYPE,
        DELETE_USER_HISTORE,
        DELETE_MESSAGE,
        SAME_CONTACT,
        NOTIFICATION_PREVIEW
    }

    private val mContext: Context
    private val mAlertEnum: FOR_WHICH_DIALOG_ENUM
    /**
     * Labels of the media types currently checked. It is filled only in CACHE_USAGE_MEDIA_TYPE
     * mode and starts with all four types, to match checkboxes that start checked.
     */
    var choosedList: ArrayList<String>? = null
    var mDelegate: DialogListItemClickDelegate? = null
    /**
     * Row labels in display order. Each builder creates exactly one row per entry.
     */
    var mTextList: List<String>? = null
    /**
     * Readable sizes parallel to mTextList, so the size at index i belongs to the row at index i.
     * It is set only in cache mode.
     */
    var mSizesList: List<String>? = null

    /**
     * Root of the built content. It is replaced by whichever builder init calls.
     */
    var mMainLayout: LinearLayout? = null
    private var mPositiveButton: Button? = null
    private var mNegativeButton: Button? = null
    /**
     * relativeLayout, casheSize and checkBoxView hold the views of the row built most recently and
     * are overwritten on each row. createText reads the last two to anchor its layout rules.
     */
    private lateinit var relativeLayout: RelativeLayout
    private lateinit var casheSize: TextView
    private lateinit var checkBoxView: AppCompatCheckBox
    /**
     * Mode payload. In cache mode it is expected to be a ConversationSize, and otherwise the size
     * lookups give an empty list and a zero total.
     */
    var data: Any? = null
    private var frame: FrameLayout? = null

    /**
     * Every method has an empty default body, so an implementer overrides only the callbacks it
     * needs. The row click handlers shown here pass the row's label text, not its index.
     */
    interface DialogListItemClickDelegate {
        fun dialogItemClick(index: Int) {}

        fun choosedSelections(_strList: List<String>) {}

        fun dialogItemClick(_itemStr: String) {}
    }

    /**
     * The order of steps matters. mContext must be set before getDialogListFromEnum, because its
     * DELETE_USER_HISTORE branch reads mContext rather than its argument. mTextList must exist
     * before any builder runs, since every builder iterates it.
     */
    init {
        mContext = _context
        data = _data
        mAlertEnum = _alertEnum
        mTextList = getDialogListFromEnum(mContext, _alertEnum)
        mDelegate = _delegate
        when (mAlertEnum) {
            FOR_WHICH_DIALOG_ENUM.DATA_STORAGE_TIME -> {
                createVerticalListFromCheck(mContext)
            }
            FOR_WHICH_DIALOG_ENUM.CACHE_USAGE_MEDIA_TYPE -> {
                // This must come before the builder, because createCasheSizeText indexes
                // mSizesList with each row's position.
                mSizesList = sizesList
                createVerticalListFromCheckBoxs(mContext)
            }
            FOR_WHICH_DIALOG_ENUM.DELETE_USER_HISTORE -> createDeleteUserHistoryView(mContext)
            FOR_WHICH_DIALOG_ENUM.DELETE_MESSAGE -> createDeleteMessageView(mContext)
            FOR_WHICH_DIALOG_ENUM.SAME_CONTACT -> createSaveMessageView(mContext)
            FOR_WHICH_DIALOG_ENUM.NOTIFICATION_PREVIEW -> createNotificationPreviewView(mContext)
        }
    }

    /**
     * Vertical list of full-width, single-line rows, one per notification preview option, built by
     * createNotificationText.
     */
    private fun createNotificationPreviewView(context: Context) {
        mMainLayout = LinearLayout(context)
        mMainLayout!!.orientation = LinearLayout.VERTICAL
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        mMainLayout?.layoutParams = params
        mMainLayout?.setBackgroundResource(DrawableResources.list_item_or_button_click_riple_hover)

        for (prop in mTextList!!) {
            mMainLayout?.addView(createNotificationText(prop))
        }
    }

    /**
     * Each row reports its own label through dialogItemClick(String). All rows share one view id,
     * so the id cannot tell rows apart.
     */
    private fun createNotificationText(prop: String): TextView {
        val textView = TextView(mContext)
        textView.id = IdRes.dialog_data_storage_text_id
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER_VERTICAL

        textView.layoutParams = params

        // Paddings come from dimension resources of the application context, not mContext. Each
        // side falls back to 0 only when resources is null.
        val start: Int = MainApplication.mainContext.resources?.getDimensionPixelOffset(DimenResources.alert_dialog_padding) ?: 0
        val top: Int = MainApplication.mainContext.resources?.getDimensionPixelOffset(DimenResources.settings_pages_row_top_margin) ?: 0
        val end: Int = MainApplication.mainContext.resources?.getDimensionPixelOffset(DimenResources.settings_pages_right_margin_for_text) ?: 0
        val bottom: Int = MainApplication.mainContext.resources?.getDimensionPixelOffset(DimenResources.settings_pages_row_top_margin) ?: 0
        textView.setPadding(start, top, end, bottom)

        textView.setOnClickListener {
            mDelegate?.dialogItemClick(prop)
        }
        textView.isClickable = true

        textView.setBackgroundResource(DrawableResources.list_item_or_button_click_riple_hover)
        textView.gravity = Gravity.CENTER_VERTICAL
        textView.maxLines = 1
        textView.textSize = 16f
        textView.setTextColor(ContextCompat.getColor(mContext, ColorResources.def_text_color))
        textView.text = prop
        textView.setTypeface(Typeface.SANS_SERIF)
        return textView
    }

    /**
     * End-aligned, bold, uppercased action rows, with keep history, delete history and cancel in
     * that order. Each click forwards the row's current text.
     */
    private fun createDeleteUserHistoryView(context: Context) {
        mMainLayout = LinearLayout(context)
        mMainLayout!!.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mMainLayout?.orientation = LinearLayout.VERTICAL
        mMainLayout?.setBackgroundResource(DrawableResources.custom_dialog_button_click_riple_hover)

        for (prop in mTextList!!) {
            val textView = TextView(context)
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            textView.layoutParams = params
            textView.setBackgroundResource(DrawableResources.custom_dialog_button_click_riple_hover)
            textView.setPaddings(16.getDp())
            textView.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            // These params are changed after being assigned to the view. This still takes effect
            // because the view holds this same params object and has not been laid out yet.
            params.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            textView.setTextColor(ContextCompat.getColor(MainApplication.mainContext, ColorResources.app_main_blue_color))
            textView.text = prop
            textView.setTypeface(Typeface.DEFAULT_BOLD)
            textView.setOnClickListener {
                mDelegate?.dialogItemClick(textView.text.toString())
            }
            mMainLayout?.addView(textView)
        }
    }

    /**
     * Delete options list with rows 50 high, built from getDialogListFromEnum. It has one row when
     * the current user may only delete locally and two otherwise.
     */
    private fun createDeleteMessageView(context: Context) {
        mMainLayout = LinearLayout(context)
        mMainLayout!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mMainLayout?.orientation = LinearLayout.VERTICAL
        mMainLayout?.setBackgroundResource(DrawableResources.list_item_or_button_click_riple_hover)

        for (prop in mTextList!!) {
            val textView = TextView(context)
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 50.getDp())
            // Only the start padding is set to 25 through getDp; the view's existing top, right
            // and bottom padding is kept.
            textView.setPadding(25.getDp(), textView.paddingTop, textView.paddingRight, textView.paddingBottom)
            textView.layoutParams = params
            textView.gravity = Gravity.CENTER_VERTICAL
            textView.maxLines = 1
            textView.textSize = 16f
            textView.setTextColor(ContextCompat.getColor(context, ColorResources.primary_text_color_in_settings_page))
            textView.text = prop
            textView.setTypeface(Typeface.SANS_SERIF)
            textView.setOnClickListener {
                mDelegate?.dialogItemClick(textView.text.toString())
            }
            mMainLayout?.addView(textView)
        }
    }

    /**
     * Same row styling as the delete-message list, but the 25 start offset is a margin on the
     * layout params, not padding.
     */
    private fun createSaveMessageView(context: Context) {
        mMainLayout = LinearLayout(context)
        mMainLayout!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mMainLayout?.orientation = LinearLayout.VERTICAL
        mMainLayout?.setBackgroundResource(DrawableResources.list_item_or_button_click_riple_hover)

        for (prop in mTextList!!) {
            val textView = TextView(context)
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 50.getDp())
            params.marginStart = 25.getDp()
            textView.layoutParams = params
            textView.gravity = Gravity.CENTER_VERTICAL
            textView.maxLines = 1
            textView.textSize = 16f
            textView.setTextColor(ContextCompat.getColor(MainApplication.mainContext, ColorResources.primary_text_color_in_settings_page))
            textView.text = prop
            textView.setTypeface(Typeface.SANS_SERIF)
            textView.setOnClickListener {
                mDelegate?.dialogItemClick(textView.text.toString())
            }
            mMainLayout?.addView(textView)
        }
    }

    /**
     * Cache-clearing content. Each row is a RelativeLayout holding a checkbox at the start, the
     * size text at the end, and the label between them.
     */
    private fun createDialog() {
        mMainLayout = LinearLayout(mContext).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(DrawableResources.list_item_or_button_click_riple_hover)
        }
        mMainLayout!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // The index i links each row to its entry in mSizesList.
        mTextList!!.forEachIndexed { i, strItem ->
            relativeLayout = RelativeLayout(mContext).apply {
                layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                // The order of these calls is needed. createText adds rules relative to
                // checkBoxView and casheSize, which the first two calls assign, so calling it
                // first would read an uninitialized lateinit on the first row.
                addView(createCheckBox(strItem))
                addView(createCasheSizeText(i))
                addView(createText(strItem))
            }
            mMainLayout!!.addView(relativeLayout)
        }
    }

    /**
     * Right-aligned size label for row i, with a 21 end margin and a 50 height. It is also stored
     * in casheSize so that the label beside it can be anchored to its start.
     */
    private fun createCasheSizeText(i: Int): TextView {
        casheSize = TextView(mContext).apply {
            id = IdRes.dialog_data_storage_chashe_size_id
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 50.getDp())
            params.setSafeMarginEnd(21.getDp())
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
            layoutParams = params
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            textSize = 14f
            setTextColor(ContextCompat.getColor(mContext, ColorResources.additional_text_color_in_settings_page))
            // This throws if mSizesList has fewer entries than mTextList, which is what happens
            // when data is not a ConversationSize.
            text = mSizesList!![i]
            typeface = Typeface.SANS_SERIF
        }
        return casheSize
    }

    /**
     * Single-line label placed between the checkbox and the size text. It is ellipsized at the
     * end, so a long label is cut short instead of overlapping the size.
     */
    private fun createText(text: String): TextView {
        val tv = TextView(mContext).apply {
            id = IdRes.dialog_data_storage_text_id
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 50.getDp())
            params.marginStart = 12.getDp()
            params.addRule(RelativeLayout.END_OF, checkBoxView.id)
            params.addRule(RelativeLayout.START_OF, casheSize.id)
            layoutParams = params
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            textSize = 15f
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(ContextCompat.getColor(mContext, ColorResources.primary_text_color_in_settings_page))
            this.text = text
            typeface = Typeface.SANS_SERIF
        }

        return tv
    }

    /**
     * The checkbox is themed through a ContextThemeWrapper over the application context with
     * CheckBoxStyle. It starts checked, matching the fully filled choosedList.
     */
    private fun createCheckBox(text: String): AppCompatCheckBox {
        val cb = AppCompatCheckBox(ContextThemeWrapper(MainApplication.mainContext, StyleResources.CheckBoxStyle)).apply {
            id = IdRes.dialog_check_box
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 50.getDp())
            params.marginStart = 18.getDp()
            layoutParams = params
            isChecked = true
            setOnClickListener {
                // Toggle the media type and refresh the size shown on the positive button
                if (mPositiveButton != null) {
                    // The row's label toggles in choosedList. For example, unchecking videos
                    // leaves photos, voice and files, so the button shows imagesSize plus
                    // voiceSize plus filesSize. These updates happen only while a positive button
                    // is attached.
                    if (choosedList!!.contains(text)) choosedList!!.remove(text) else choosedList!!.add(text)
                    val s = ZangiEngineUtils.fileSizeToReadableStr(getClearSizeByChooseList())
                    mPositiveButton?.text = "${mContext.getString(ResourceStrings.clear_cache).uppercase(Locale.getDefault())} ($s)"
                }
            }

        }
        checkBoxView = cb
        return checkBoxView
    }

    /**
     * Preselects all four media types, using the same resource strings as the row labels. This
     * lets getClearSizeByChooseList and the toggle match them by string equality.
     */
    private fun createVerticalListFromCheckBoxs(context: Context) {
        choosedList = ArrayList()

        choosedList?.add(context.resources.getString(ResourceStrings.photos))
        choosedList?.add(context.resources.getString(ResourceStrings.videos))
        choosedList?.add(context.resources.getString(ResourceStrings.voice))
        choosedList?.add(context.resources.getString(ResourceStrings.files))

        createDialog()
    }

    /**
     * Single-choice list of media keep durations. The label whose duration equals the stored
     * setting gets a check icon at the row end.
     */
    private fun createVerticalListFromCheck(context: Context) {
        mMainLayout = LinearLayout(context)
        // Reads the stored duration, defaulting to the FOREVER value. With no saved setting, the
        // forever row is therefore the one marked.
        val msel = ZangiConfigurationService.getLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value!!.toLong())
        var s: String? = ""
        // Maps the stored number back to its localized label so that it can be compared to each
        // row's text. Each branch also skips an entry whose value is null.
        if (LiveDuration.KeepMediaEnums.THREE_DAY.value != null && msel == LiveDuration.KeepMediaEnums.THREE_DAY.value) {
            s = context.resources.getString(ResourceStrings.three_days)
        } else if (LiveDuration.KeepMediaEnums.ONE_WEEK.value != null && msel == LiveDuration.KeepMediaEnums.ONE_WEEK.value) {
            s = context.resources.getString(ResourceStrings.one_week)
        } else if (LiveDuration.KeepMediaEnums.ONE_MONTH.value != null && msel == LiveDuration.KeepMediaEnums.ONE_MONTH.value) {
            s = context.resources.getString(ResourceStrings.one_month)
        } else if (LiveDuration.KeepMediaEnums.FOREVER.value != null && msel == LiveDuration.KeepMediaEnums.FOREVER.value) {
            s = context.resources.getString(ResourceStrings.forever)
        }

        mMainLayout!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mMainLayout?.orientation = LinearLayout.VERTICAL
        mMainLayout?.setBackgroundResource(DrawableResources.list_item_or_button_click_riple_hover)

        for (prop in mTextList!!) {
            val layout = RelativeLayout(context)
            layout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            val textView = TextView(context)
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 50.getDp())
            params.marginStart = 30.getDp()
            params.addRule(RelativeLayout.ALIGN_PARENT_START)
            textView.layoutParams = params
            textView.gravity = Gravity.CENTER_VERTICAL
            textView.maxLines = 1
            textView.textSize = 18f
            textView.setTextColor(ContextCompat.getColor(MainApplication.mainContext, ColorResources.color_black))
            textView.text = prop
            textView.setTypeface(Typeface.SANS_SERIF)
            textView.setOnClickListener {
                mDelegate?.dialogItemClick(textView.text.toString())
                // The pick is reported before the dialog is dismissed, so the delegate receives it
                // even though the view is then torn down.
                AlertDialogUtils.dismissCurrentDialog()
            }
            layout.addView(textView)
            // Mark the currently stored duration with a check icon
            if (s == prop) {
                val img = ImageView(context)
                val lp = RelativeLayout.LayoutParams(50.getDp(), 50.getDp())
                lp.setSafeMarginEnd(20.getDp())
                lp.addRule(RelativeLayout.ALIGN_PARENT_END)
                img.layoutParams = lp
                img.setImageResource(DrawableResources.roaming_set)
                img.scaleType = ImageView.ScaleType.CENTER_INSIDE
                layout.addView(img)
            }
            mMainLayout?.addView(layout)
        }
    }

    /**
     * Returns the localized labels for a mode in display order. Every builder and the size lookups
     * depend on this order.
     */
    private fun getDialogListFromEnum(context: Context, _alertEnum: FOR_WHICH_DIALOG_ENUM): List<String> {
        val list: MutableList<String> = ArrayList()
        when (_alertEnum) {
            FOR_WHICH_DIALOG_ENUM.DATA_STORAGE_TIME -> {
                list.add(0, context.getString(ResourceStrings.three_days))
                list.add(1, context.getString(ResourceStrings.one_week))
                list.add(2, context.getString(ResourceStrings.one_month))
                list.add(3, context.getString(ResourceStrings.forever))
            }
            FOR_WHICH_DIALOG_ENUM.CACHE_USAGE_MEDIA_TYPE -> {
                list.add(0, context.getString(ResourceStrings.photos))
                list.add(1, context.getString(ResourceStrings.videos))
                list.add(2, context.getString(ResourceStrings.voice))
                list.add(3, context.getString(ResourceStrings.files))
            }
            FOR_WHICH_DIALOG_ENUM.DELETE_USER_HISTORE -> {
                // These labels are uppercased with the default locale, so a delegate comparing
                // clicked text must compare against uppercased strings.
                list.add(0, mContext.getString(ResourceStrings.keep_history).uppercase(Locale.getDefault()))
                list.add(1, mContext.getString(ResourceStrings.delete_history).uppercase(Locale.getDefault()))
                list.add(2, mContext.getString(ResourceStrings.cancel).uppercase(Locale.getDefault()))
            }
            FOR_WHICH_DIALOG_ENUM.DELETE_MESSAGE -> {
                list.add(0, context.getString(ResourceStrings.delete_for_me))
                val gr = ConversationManager.currentConversation?.group
                // In a group, deleting everywhere is offered only when the current user is listed as owner
                if (gr != null) {
                    // The current user counts as owner only if actualMembers contains a
                    // GroupMember built from their username with the OWNER role, so the result
                    // depends on how GroupMember defines equality. If actualMembers is null, the
                    // comparison yields null rather than false, and the everywhere option is still
                    // added.
                    if (ConversationManager.currentConversation?.group?.actualMembers?.contains(GroupMember(SearchUtils.getUsername(), MemberRole.OWNER)) == false) {
                        return list
                    }
                }
                list.add(1, context.getString(ResourceStrings.delete_message_everywhere))
            }
            FOR_WHICH_DIALOG_ENUM.NOTIFICATION_PREVIEW -> {
                // The first row shows the default state, which depends on the stored preview
                // setting (true when unset). The explicit on and off choices follow it.
                if (StorageService.getBooleanSetting("com.vrmessaging.vrapp.SHOW_PREVIEW", true)) {
                    list.add(0, context.getString(ResourceStrings.show_preview_default_on))
                } else {
                    list.add(0, context.getString(ResourceStrings.show_preview_default_off))
                }
                list.add(1, context.getString(ResourceStrings.on))
                list.add(2, context.getString(ResourceStrings.off))
            }
            else -> {}
        }
        return list
    }

    /**
     * Builds readable sizes in the same order as the cache labels: photos, videos, voice, files.
     * For that reason voiceSize (size4) goes to index 2 and filesSize (size3) to index 3. It
     * returns an empty list when data is not a ConversationSize.
     */
    private val sizesList: List<String>
        get() {
            val sizeList: MutableList<String> = ArrayList()
            var size1: Long = 0
            var size2: Long = 0
            var size3: Long = 0
            var size4: Long = 0
            if (data != null && data is ConversationSize) {
                size1 = (data as ConversationSize).imagesSize
                size2 = (data as ConversationSize).videosSize
                size3 = (data as ConversationSize).filesSize
                size4 = (data as ConversationSize).voiceSize
                sizeList.add(0, ZangiEngineUtils.fileSizeToReadableStr(size1))
                sizeList.add(1, ZangiEngineUtils.fileSizeToReadableStr(size2))
                sizeList.add(2, ZangiEngineUtils.fileSizeToReadableStr(size4))
                sizeList.add(3, ZangiEngineUtils.fileSizeToReadableStr(size3))
            }
            return sizeList
        }

    /**
     * Sums the byte sizes of the checked types by matching each label in choosedList against the
     * localized type names. For example, with photos at 2,000,000 and voice at 500,000 checked,
     * the result is 2,500,000. It returns 0 when data is not a ConversationSize.
     */
    private fun getClearSizeByChooseList(): Long {
        var sizes: Long = 0
        if (data != null && data is ConversationSize) {
            val size1 = (data as ConversationSize).imagesSize
            val size2 = (data as ConversationSize).videosSize
            val size3 = (data as ConversationSize).filesSize
            val size4 = (data as ConversationSize).voiceSize
            for (item in choosedList!!) {
                if (item == mContext.getString(ResourceStrings.photos)) {
                    sizes += size1
                } else if (item == mContext.getString(ResourceStrings.videos)) {
                    sizes += size2
                } else if (item == mContext.getString(ResourceStrings.files)) {
                    sizes += size3
                } else if (item == mContext.getString(ResourceStrings.voice)) {
                    sizes += size4
                }
            }
        }
        return sizes
    }

    /**
     * Only stores the reference; nothing here changes the button.
     */
    fun setNegativeButton(negativeButton: Button) {
        mNegativeButton = negativeButton
    }

    /**
     * Attaching the button also enables the checkbox handlers to update choosedList and the label.
     * In cache mode the button text is set right away to the uppercased clear_cache string
     * followed by the readable total of the checked types in parentheses.
     */
    fun setPositiveButton(positiveButton: Button) {
        mPositiveButton = positiveButton
        if (mPositiveButton != null) {
            when (mAlertEnum) {
                FOR_WHICH_DIALOG_ENUM.CACHE_USAGE_MEDIA_TYPE -> {
                    val s = ZangiEngineUtils.fileSizeToReadableStr(getClearSizeByChooseList())
                    // On attach every type is still checked, so the total shown is the sum of all
                    // four sizes.
                    val s1 = "${mContext.getString(ResourceStrings.clear_cache).uppercase(Locale.getDefault())} ($s)"
                    mPositiveButton!!.text = s1
                }
                else -> {}
            }
        }
    }
}
