package com.zalrebex.project.screens.contacts

import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import com.zalrebex.project.adapter.InfoNumberAdapter
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.hide
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.show
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.items.InfoAdditionalItem
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.interfaces.ContactInfoFragmentInt
import numbers.NumberEmailPair
import resources.IdRes

/**
 * Contact info screen. It toggles the action rows, the options menu, the number list and the
 * recent-call list from the contact fields below.
 */
class ContactInfoFragmentView : BaseScreen(), ContactInfoFragmentInt, InfoNumberAdapter.InfoNumberAdapterDelegate,
    AlertScreen.ALertScreenDelegate, LastActivityModel, EnterIdNumberView.EnterInternalNumberViewDelegate {
    /**
     * While this is null, updateRecentCallList collects nothing, because every clear and add is a
     * safe call.
     */
    private var recentCallsList: ArrayList<ZangiRecent>? = null
    private var contactForCheck: Contact? = null
    var zangiContact: Contact? = null
    private var zangiRecentGroup: ZangiRecentGroup? = null

    /**
     * Rebuilt from scratch by updateNumberList, and only when it is passed a Contact.
     */
    private var allNumbersArray: ArrayList<NumberEmailPair>? = null

    private var clearChatLayout: LinearLayout? = null
    private var clearChatDivider: View? = null

    private var deleteContactLayout: LinearLayout? = null
    private var deleteContactDivider: View? = null

    private var menu: Menu? = null

    private var createGroupLayout: InfoAdditionalItem? = null
    private var createGroupDivider: View? = null

    var blockContactLayout: LinearLayout? = null
    private var blockContactDivider: View? = null

    private var chatBackgroundLayout: InfoAdditionalItem? = null
    private var chatBackgroundDivider: View? = null

    private var stealthModeLayout: InfoAdditionalItem? = null
    private var stealthModeDivider: View? = null

    private var screenShotLayoutLayout: InfoAdditionalItem? = null
    private var screenShotDivider: View? = null

    private var notificationPreviewLayout: InfoAdditionalItem? = null
    private var notificationPreviewDivider: View? = null

    private var sharedMediaLayout: InfoAdditionalItem? = null
    private var sharedMediaDivider: View? = null

    private var inviteToZangiLayout: InfoAdditionalItem? = null
    private var inviteToZangiDivider: View? = null

    private var createNewContactLayout: InfoAdditionalItem? = null
    private var createNewContactDivider: View? = null

    private fun unRegisterBroadcastReceivers() {
        // Detached from an activity, the observer is not removed and stays registered with
        // NotificationCenter.
        if (activity == null) {
            return
        }
        NotificationCenter.removeObserver(this)
    }

    private fun updateEnterInternalNumberViewVisibility(show: Boolean) {
        // The flag works in reverse: false shows the internal-number entry view and true hides it.
        if (!show) {
            showEnterInternalNumberView()
        } else {
            hideEnterInternalNumberView()
        }
    }

    private fun updateFunctionalButtons(show: Boolean) {
        // This path applies only when showing. A short-number contact that has at least one number
        // falls through to the normal show branch.
        if (isHaveShortNumber() && show) {
            val numbers = zangiContact?.contactNumbers
            // A short-number contact without any numbers gets almost every action hidden
            if (numbers == null || numbers.isEmpty()) {
                // The stealth mode and screenshot rows are not touched here, so they keep whatever
                // visibility they had.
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

                if (getContactForCheck() != null) {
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
        // Every row is paired with its divider, and both must change together so that no divider
        // is left standing alone.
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
            // The invite row is the reverse of the others. It is hidden when actions are shown and
            // shown when they are hidden.
            if (inviteToZangiLayout != null) {
                inviteToZangiLayout!!.hide()
            }
            if (inviteToZangiDivider != null) {
                inviteToZangiDivider!!.hide()
            }

            // The create-new-contact row is only ever hidden, and only when a contact for check
            // exists. Otherwise it keeps its current visibility in all three branches.
            if (getContactForCheck() != null) {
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

            if (getContactForCheck() != null) {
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

    private fun updateNumberList(contact: Any?) {
        // Any other type, or null, leaves allNumbersArray as it was.
        if (contact is Contact) {
            allNumbersArray = ArrayList<NumberEmailPair>()

            for (number in contact.contactNumbers) {
                // Entries without a number are skipped. A missing email is stored as "", so every
                // pair holds non-null strings.
                if (number.number != null) {
                    allNumbersArray?.add(NumberEmailPair(number.number ?: "", number.email ?: ""))
                }
            }
        }
    }

    private fun updateOptionsMenu() {
        if (zangiContact != null) {
            // An empty identifire gets the add-contact menu and returns early, so the
            // getContactForCheck branch below is never reached for it.
            if (zangiContact!!.identifire == "") {
                menu?.findItem(IdRes.favorite_button)?.isVisible = false
                menu?.findItem(IdRes.recent_add_contact_button)?.isVisible = true
                menu?.findItem(IdRes.edit_contact_button)?.isVisible = false
                menu?.findItem(IdRes.favorite_button)?.isVisible = false
                return
            }
        }
        // While menu is null, every update below is a no-op.
        if (getContactForCheck() != null) {
            if (menu?.findItem(IdRes.favorite_button) != null) {
                // Favorite is visible only for a contact marked favorite, and the null fallback
                // hides it.
                menu?.findItem(IdRes.favorite_button)?.isVisible = getContactForCheck()?.isFavorite() ?: false
            }
            menu?.findItem(IdRes.recent_add_contact_button)?.isVisible = false
            menu?.findItem(IdRes.edit_contact_button)?.isVisible = true
        } else {
            menu?.findItem(IdRes.favorite_button)?.isVisible = false
            menu?.findItem(IdRes.recent_add_contact_button)?.isVisible = true
            menu?.findItem(IdRes.edit_contact_button)?.isVisible = false
        }
    }

    private fun updateRecentCallList() {
        if (zangiRecentGroup != null) {
            // The list is refilled in the group's order. Without a group, the previous contents
            // are left untouched.
            recentCallsList?.clear()
            for (recent in zangiRecentGroup!!.getZangiRecentList()) {
                // An outgoing call that never ended is treated as canceled
                if (recent.getEndTime() == 0L && recent.getStatus() == RecentStatus.OUTGOING) {
                    // The new status is set on the recent object itself, before filtering, so it
                    // is kept as a canceled call.
                    recent.setStatus(RecentStatus.CANCELED)
                }
                // Outgoing, canceled and call-out entries are kept. The continue only skips the
                // incoming check below.
                if (recent.getStatus() == RecentStatus.OUTGOING || recent.getStatus() == RecentStatus.CANCELED || recent.getStatus() == RecentStatus.CALL_OUT) {
                    recentCallsList?.add(recent)
                    continue
                }
                // Incoming, missed and callback entries are kept as well. Any status outside these
                // six is dropped from the list.
                if (recent.getStatus() == RecentStatus.INCOMING || recent.getStatus() == RecentStatus.MISSED || recent.getStatus() == RecentStatus.CALLBACK) {
                    recentCallsList?.add(recent)
                }
            }
        }
    }

}
