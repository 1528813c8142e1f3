/*
 * Builds one horizontal row in code, shaped by its ViewType: titles get no avatar and smaller
 * text, while contact, favorite, chat and personal rows get a check box. configureItem fills the
 * row from a ForwardItemInfo and keeps its position. A click passes that position and the row to a
 * delegate that is held weakly. The check box takes no touches of its own; its state changes
 * through isChecked, either by the row's own click for chat and personal rows or by the caller.
 */
package com.zalrebex.project.items

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.utils.AvatarImageView
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.utils.ForwardItemInfo
import java.lang.ref.WeakReference

/** One row of the forward picker: a contact or chat with its avatar, name and check box, or a title. */
class ForwardListItem(context: Context, private val type: ForwardItemInfo.ViewType) : LinearLayout(context) {

    interface ForwardListItemDelegate {
        fun onItemClicked(position: Int, item: ForwardListItem)
    }

    /**
     * Held weakly, so the row doesn't keep its listener alive; once the listener is gone, a click
     * only toggles chat and personal rows.
     */
    var delegate: WeakReference<ForwardListItemDelegate>? = null
    /**
     * Set by configureItem on every bind, since rows are reused and clicks must report the current
     * index.
     */
    private var position = 0
    private val avatar = AvatarImageView(context)
    private val name = TextView(context)
    private val checkBox = CheckBox(context)

    /**
     * Reads and writes the check box even on rows that never added it, so the state is kept though
     * not shown.
     */
    var isChecked: Boolean
        get() = checkBox.isChecked
        set(value) {
            checkBox.isChecked = value
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
        if (type != ForwardItemInfo.ViewType.TITLE_TYPE) {
            val size = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
            addView(avatar, LayoutParams(size, size).apply { rightMargin = getDp(12) })
        }
        name.textSize = if (type == ForwardItemInfo.ViewType.TITLE_TYPE) 14f else 16f
        // Zero width with weight 1 lets the name take all the space left between the avatar and
        // the check box.
        addView(name, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The check box takes neither clicks nor focus, so a tap anywhere on the row reaches the
        // row's click listener.
        checkBox.isClickable = false
        checkBox.isFocusable = false
        if (type == ForwardItemInfo.ViewType.CONTACT_TYPE || type == ForwardItemInfo.ViewType.FAVORITE_TYPE ||
            type == ForwardItemInfo.ViewType.CHAT_TYPE || type == ForwardItemInfo.ViewType.PERSONAL_TYPE) {
            addView(checkBox)
        }
        setOnClickListener {
            // Chat and personal rows carry their own state; contact rows are checked by the adapter once a number is picked.
            if (type == ForwardItemInfo.ViewType.CHAT_TYPE || type == ForwardItemInfo.ViewType.PERSONAL_TYPE) {
                isChecked = !isChecked
            }
            // Called after the toggle above, so the delegate sees the new checked state.
            delegate?.get()?.onItemClicked(position, this)
        }
    }

    fun getType(): ForwardItemInfo.ViewType = type

    fun configureItem(info: ForwardItemInfo, position: Int) {
        this.position = position
        // Set before the content, so a reused row doesn't keep the previous item's tick.
        isChecked = info.checkBoxFlag
        val contact = info.contact
        val conversation = info.conversation
        // A contact wins over a conversation; a row with neither shows the info's content type
        // name.
        when {
            contact != null -> {
                name.text = contact.contactName
                // Falls back to ppUriSuffix when the identifier is null.
                avatar.loadAvatar(contact.identifire ?: contact.ppUriSuffix)
            }
            conversation != null -> {
                val jid = conversation.conversationJid
                // Shows the phone-book name when the jid or display email matches a contact, else
                // the raw jid.
                name.text = ContactList.getContactByFullNumberOrEmail(jid, conversation.displayEmail)?.contactName ?: jid
                avatar.loadAvatar(jid, conversation.isGroup)
            }
            else -> name.text = info.contentTypeName
        }
    }
}
