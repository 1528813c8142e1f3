/*
 * Builds one avatar cell for a horizontal forward-target list. The init block stacks a single
 * clickable avatar inside a fixed-height vertical layout. configureItem stores the row position,
 * then loads the avatar from either the item's conversation or its contact. A tap reports the
 * stored position through a weakly held delegate.
 */
package com.zalrebex.project.items

import android.content.Context
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.AvatarImageView
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.utils.ForwardItemInfo
import res.IdRes
import java.lang.ref.WeakReference

class ForwardHorizontalListItem(context: Context?) : LinearLayout(context) {
    private lateinit var avatarImageView: AvatarImageView
    /**
     * Held weakly, so a cleared or unset delegate makes taps do nothing.
     */
    var delegate: WeakReference<ForwardHorizontalListItemDelegate>? = null
    /**
     * Set by configureItem and read only when the avatar is tapped.
     */
    private var position = 0

    interface  ForwardHorizontalListItemDelegate {
        fun onHorizontalItemClick(position: Int)
    }

    init {
        orientation = VERTICAL
        // Fixed 44dp height; width wraps the avatar plus its 6dp side margins.
        layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDp(44))
        createAvatarImageView()
    }

    private fun createAvatarImageView() {
        avatarImageView = AvatarImageView(context).apply {
            id = IdRes.avatar_icon
            setClickable(false)
            setSaveEnabled(true)
            val params = RelativeLayout.LayoutParams(AvatarManager.getAvatarSize(AvatarSizeType.SMALL), AvatarManager.getAvatarSize(AvatarSizeType.SMALL))
            params.leftMargin = getDp(6)
            params.rightMargin = getDp(6)
            params.topMargin = getDp(2)
            params.bottomMargin = getDp(7)
            layoutParams = params

            // Reads position at tap time, so a reused cell reports the position from its most
            // recent configureItem call.
            setOnClickListener {
                this@ForwardHorizontalListItem.delegate?.get()?.onHorizontalItemClick(this@ForwardHorizontalListItem.position)
            }
        }

        addView(avatarImageView)
    }

    private fun fillChatContact(conversation: Conversation) {
        // System-message conversations load nothing, so any avatar set by an earlier configureItem
        // stays visible.
        if (conversation.isSystemMessage) {
            return
        }
        val contact = ContactList.getContactByFullNumberOrEmail(conversation.conversationJid, conversation.displayEmail)
        // Groups always load by conversationJid. One-to-one chats prefer the matched contact's
        // identifire and fall back to e164number when no contact or identifier exists.
        if (conversation.isGroup) {
            avatarImageView.loadAvatar(conversation.conversationJid, true)
        } else {
            if (contact?.identifire != null) {
                avatarImageView.loadAvatar(contact.identifire)
            } else {
                avatarImageView.loadAvatar(conversation.e164number)
            }
        }
    }

    fun configureItem(item: ForwardItemInfo, position: Int) {
        this.position = position
        val cnv = item.conversation
        // The conversation takes precedence; the contact is used only when no conversation is set,
        // and nothing loads if both are null.
        if (cnv == null) {
            val cont = item.contact
            if (cont != null) {
                var number: String? = null
                // Number fallback order is ppUriSuffix, then the first number's fullNumber, then
                // its raw number converted with getE164WithoutPlus using the current zip code. If
                // none applies, number stays null.
                if (!TextUtils.isEmpty(cont.ppUriSuffix)) {
                    number = cont.ppUriSuffix
                } else if (cont.getContactNumbers()!!.size > 0) {
                    if (!TextUtils.isEmpty(cont.firstContactNumber!!.fullNumber)) {
                        number = cont.firstContactNumber!!.fullNumber
                    } else if (!TextUtils.isEmpty(cont.firstContactNumber!!.number)) {
                        number = ZangiEngineUtils.getE164WithoutPlus(cont.firstContactNumber!!.number, ZangiEngineUtils.getZipCode(), true)
                    }
                }
                // A non-empty identifire wins over any number found above; an empty string counts
                // as missing.
                if (cont.identifire != null && cont.identifire != "") {
                    avatarImageView.loadAvatar(cont.identifire!!)
                } else {
                    avatarImageView.loadAvatar(number)
                }
            }
        } else {
            fillChatContact(cnv)
        }

    }
}
