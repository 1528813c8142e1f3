/*
 * Models one notification entry and builds it from one of four sources: a stored database row, a
 * live call session, a missed-call recent entry, or a chat message. Each constructor fills the
 * same public fields, and the call and message constructors also produce the displayed body text
 * through their own private getNotificationBody overloads. The fields not set by a given
 * constructor keep their declared defaults. The message constructor queries several DAOs while it
 * runs and throws when the message has no id. The contact record is resolved only when the
 * contactNumber property is first read.
 */
package com.zalrebex.project.core.dataBase

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.dataaccess.cursor.ZCursor
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.dataaccess.dao.ConversationVisibilityStatusDao
import com.zalrebex.project.core.dataaccess.dao.GroupDao
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.MessageTypeHelper
import com.zalrebex.project.core.model.sms.Stealth
import com.zalrebex.project.core.model.sms.StealthDao
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.BadgeManager
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.EventUserHelper
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.StealthTimeEnum
import com.zalrebex.project.screens.settings.premium.ZGiftPremiumManager
import resources.ResourceStrings

class ZNotification {
    /**
     * Only the cursor constructor assigns id, so a notification built from a call, recent entry or
     * message keeps -1.
     */
    var id: Int = -1
    var msgId: String = ""
    var from: String = ""
    /**
     * The call and recent constructors never set type, so their notifications report text.
     */
    var type: MessageType = MessageType.text
    var conversationId: String = ""
    var name: String = ""
    var msg: String? = null
    /**
     * Only the cursor and message constructors set stealthTime; the other two leave it 0.
     */
    var stealthTime: Long = 0
    var time: Long = 0
    var rel: String? = null
    var isGroup: Boolean = false
    var isStealthModeOn: Boolean = false
    /**
     * Only the message constructor computes isHidden; rows read from a cursor always start as
     * false.
     */
    var isHidden = false

    // Looked up lazily from the contacts database on first access
    var contactNumber: ContactNumber? = null
        get() {
            // A non-null lookup is cached in the backing field, but a null result is not, so each
            // read repeats the DAO query until a contact is found. The key is whatever from holds
            // at the time of that read.
            if (field == null) field = ContactNumberDao.getContactNumber(from)
            return field
        }
    var isEdited: Boolean = false
    /**
     * Only the call constructor sets isInCall.
     */
    var isInCall: Boolean = false

    /**
     * Columns are resolved by name on every call. Integer flags count as true only when the stored
     * value is 1. Null text becomes empty for msgId, from, conversationId and name, while msg and
     * rel may stay null. isHidden, isEdited and isInCall are not read from the row.
     */
    constructor(cursor: ZCursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("tableZNotificationId"))
        this.msgId = cursor.getString(cursor.getColumnIndex("tableZNotificationMsgId")).orEmpty()
        this.from = cursor.getString(cursor.getColumnIndex("tableZNotificationFrom")).orEmpty()
        // The stored integer is decoded back into a MessageType by MessageTypeHelper.
        this.type =
            MessageTypeHelper.messageTypeFromInt((cursor.getInt(cursor.getColumnIndex("tableZNotificationType"))))
        this.msg = cursor.getString(cursor.getColumnIndex("tableZNotificationMsg"))
        this.stealthTime = cursor.getLong(cursor.getColumnIndex("tableZNotificationStealthTime"))
        this.time = cursor.getLong(cursor.getColumnIndex("tableZNotificationTime"))
        this.rel = cursor.getString(cursor.getColumnIndex("tableZNotificationRel"))
        this.isGroup =
            cursor.getInt(cursor.getColumnIndex("tableZNotificationIsGroup")) == 1
        this.conversationId =
            cursor.getString(cursor.getColumnIndex("tableZNotificationConversationId"))
                .orEmpty()
        this.name = cursor.getString(cursor.getColumnIndex("tableZNotificationName")).orEmpty()
        this.isStealthModeOn =
            cursor.getInt(cursor.getColumnIndex("tableZNotificationIsStealthModeOn")) == 1
    }

    /**
     * isInCall is true for an accepted call or any outgoing call, so only an incoming call that is
     * still ringing gives false. replace removes every "+" in the number, not just a leading one.
     */
    constructor(call: AVSession) {
        this.isInCall = call.isAccepted || !call.isIncoming
        this.from = call.contactNumber.replace("+", "")
        this.msg = this.getNotificationBody(call)
        this.time = call.startTime
        // Call notifications key their conversation on the cleaned number itself.
        this.conversationId = this.from
        val number = ContactNumberDao.getContactNumber(this.conversationId)
        // Without a saved contact, the bare number is shown as the name.
        this.name = number?.displayName ?: this.from
    }

    /**
     * The constructor strips only a single leading "+" from the display number, unlike the call
     * constructor, which removes all of them.
     */
    constructor(recent: ZangiRecent) {
        this.isGroup = recent.isConferenceCall

        this.from =
            if (recent.displayNumber.startsWith("+")) recent.displayNumber.substring(
                1,
                recent.displayNumber.length
            ) else recent.displayNumber

        // Conference recents take their name from the group; one-to-one recents use the contact's
        // display name, or the number when there is no contact.
        if (this.isGroup) {
            this.name = recent.group.name
        } else {
            val number = ContactNumberDao.getContactNumber(this.from)
            this.name = number?.displayName ?: this.from
        }

        val missedCallsCount = BadgeManager.missedCallsCount

        // With several missed calls, the generic title is shown with the count, for example 3
        // gives the title followed by " (3)". A count of 1 or 0 falls through to the single-call
        // text, which differs for conference and one-to-one calls.
        this.msg = if (missedCallsCount > 1) {
            MainApplication.mainContext.getString(ResourceStrings.missed_calls_title) +
                    " (" + missedCallsCount + ")"
        } else {
            if (this.isGroup) {
                MainApplication.mainContext.getString(ResourceStrings.missed_conference_calls_title)
            } else {
                MainApplication.mainContext.getString(ResourceStrings.missed_call_title)
            }
        }

        // A group recent gets an empty conversationId unless its group has a conversation with a
        // non-null id.
        if (this.isGroup) {
            this.conversationId = ""
            val conversation: Conversation? = recent.group.conversation
            if (conversation != null) {
                val conversationId: String? = conversation.conversationId
                if (conversationId != null) {
                    this.conversationId = conversationId
                }
            }
        } else {
            this.conversationId = this.from
        }
    }

    /**
     * Acceptance is checked before direction, so an accepted incoming video call shows the in-call
     * text. Outgoing calls get the same text whether or not they started as video.
     */
    private fun getNotificationBody(session: AVSession): String {
        if (session.isAccepted) {
            return MainApplication.mainContext.getString(ResourceStrings.string_incall)
        }

        return if (session.isIncoming) {
            if (session.isCallStartFromVideo) {
                MainApplication.mainContext.getString(ResourceStrings.string_video_call_incoming)
            } else {
                MainApplication.mainContext.getString(ResourceStrings.string_call_incoming)
            }
        } else {
            MainApplication.mainContext.getString(ResourceStrings.string_call_outgoing)
        }
    }

    /**
     * The id is logged before the null check, so a failing message appears in the log with a null
     * id right before the exception.
     */
    @Throws(Exception::class)
    constructor(message: ZangiMessage) {
        Log.i("ZNotification", "start to create ZNotification " + message.getMsgId())
        if (message.getMsgId() != null) {
            this.msgId = message.getMsgId()
        } else {
            throw Exception("no msgId")
        }
        if (message.from != null) {
            this.from = message.from
        } else {
            this.from = ""
        }
        this.type = message.messageType
        this.stealthTime = message.stealthTime
        this.time = message.time

        this.rel = message.rel

        this.isGroup = message.isGroup
        // A null chat leaves conversationId empty.
        this.conversationId = if (message.chat != null) message.chat else ""

        // A null chat is looked up as an empty key. Stealth counts as on only when a record exists
        // and its duration is anything other than OFF.
        val stealth: Stealth? = StealthDao.getStealth(message.chat ?: "")
        this.isStealthModeOn = (stealth != null) && stealth.stealthDuration != StealthTimeEnum.OFF

        Log.i(
            "ZNotification",
            "get Stealth finish isStealthModeOn = " + this.isStealthModeOn + " " + message.getMsgId()
        )

        // The stealth flag is computed first because the body text depends on it.
        this.msg = this.getNotificationBody(message, this.isStealthModeOn)

        if (message.isGroup) {
            val group = GroupDao.getGroupByUId(message.chat ?: "")
            // The fallback text "Group" is used both when the group is not found and when its name
            // is null.
            this.name = if (group != null) group.name ?: "Group" else "Group"
        } else {
            this.name = ContactNumber.getNumberName(message.chat ?: "", null)
        }
        Log.i(
            "ZNotification",
            "get conversation display name " + this.name + " end " + message.getMsgId()
        )

        // A missing record or a status of 0 means visible; any other status marks the notification
        // hidden.
        val visibilityStatus = ConversationVisibilityStatusDao.get(message.chat)
        this.isHidden = (visibilityStatus?.visibilityStatus ?: 0) != 0
        Log.i(
            "ZNotification",
            "finish to create ZNotification isHidden = " + this.isHidden + " " + message.getMsgId()
        )
    }

    /**
     * Builds the body in two passes. The first pass runs only for group messages: event types
     * become localized sentences built with EventUserHelper, and ordinary group messages get a
     * sender-name prefix. The second pass runs for every message, and its branches overwrite
     * whatever the first pass produced. For example, a group image loses its prefix and shows the
     * image text. The last two branches are reached only when no type matched earlier. So with
     * stealth on, even a group leave sentence is replaced by the generic message text.
     */
    private fun getNotificationBody(message: ZangiMessage, isStealthModeOn: Boolean): String? {
        Log.i("ZNotification", "notification body start " + message.getMsgId())
        var body = message.msg
        if (body == null) body =
            ""

        if (message.isGroup) {
            Log.i("ZNotification", "notification 1")
            // A leave is detected either by type or by the English phrase in the text. Any group
            // message whose text contains that phrase is therefore rendered as a leave event.
            if (message.messageType == MessageType.leave || body.contains("has left the group")) {
                val helper = EventUserHelper(message)
                // Leave checks only whether the acting user is me. Join and kick first check
                // whether the affected user is me, then whether the actor is.
                body = if (helper.isActionUserMe) {
                    MainApplication.mainContext.getString(ResourceStrings.member_you_left)
                } else {
                    String.format(
                        MainApplication.mainContext.getString(ResourceStrings.member_left),
                        helper.userDisplayName
                    )
                }
            } else if (message.messageType == MessageType.join || body.contains("has joined the group")) {
                val helper = EventUserHelper(message)
                body = if (helper.isUserMe) {
                    String.format(
                        MainApplication.mainContext.getString(ResourceStrings.member_you_added),
                        helper.actionDisplayName
                    )
                } else if (helper.isActionUserMe) {
                    String.format(
                        MainApplication.mainContext.getString(ResourceStrings.member_added_you),
                        helper.userDisplayName
                    )
                } else {
                    // The member_added and member_kicked formats receive two arguments, the
                    // affected user's name first and then the actor's name.
                    String.format(
                        MainApplication.mainContext.getString(ResourceStrings.member_added),
                        helper.userDisplayName,
                        helper.actionDisplayName
                    )
                }
            } else if (message.messageType == MessageType.group_create) {
                val helper = EventUserHelper(message)
                // The user's name is passed even to the "you" variant. String.format ignores
                // arguments that the format does not use.
                body = String.format(
                    if (helper.isUserMe) MainApplication.mainContext.getString(ResourceStrings.you_create_group) else MainApplication.mainContext.getString(
                        ResourceStrings.user_create_group
                    ),
                    helper.userDisplayName
                )
            } else if (message.messageType == MessageType.group_delete) {
                val helper = EventUserHelper(message)
                body = String.format(
                        if (helper.isUserMe) MainApplication.mainContext.getString(ResourceStrings.you_delete_group) else MainApplication.mainContext.getString(
                            ResourceStrings.user_delete_group
                        ),
                        helper.userDisplayName
                    )
            } else if (message.messageType == MessageType.changename) {
                val helper = EventUserHelper(message)
                body = if (helper.isUserMe) {
                    MainApplication.mainContext
                        .getString(ResourceStrings.you_changed_name)
                } else {
                    String.format(
                        MainApplication.mainContext.getString(ResourceStrings.member_changed_name),
                        helper.userDisplayName
                    )
                }
            } else if (message.messageType == MessageType.change_avatar) {
                val helper = EventUserHelper(message)
                body = if (helper.isUserMe) {
                    MainApplication.mainContext
                        .getString(ResourceStrings.you_changed_avatar)
                } else {
                    String.format(
                        MainApplication.mainContext.getString(ResourceStrings.member_changed_avatar),
                        helper.userDisplayName
                    )
                }
            } else if (message.messageType == MessageType.kick) {
                val helper = EventUserHelper(message)
                body = if (helper.isUserMe) {
                    String.format(
                        MainApplication.mainContext.getString(ResourceStrings.member_you_kicked),
                        helper.actionDisplayName
                    )
                } else if (helper.isActionUserMe) {
                    String.format(
                        MainApplication.mainContext.getString(ResourceStrings.member_kicked_you),
                        helper.userDisplayName
                    )
                } else {
                    String.format(
                        MainApplication.mainContext.getString(ResourceStrings.member_kicked),
                        helper.userDisplayName,
                        helper.actionDisplayName
                    )
                }
            } else if (message.messageType == MessageType.start_group_call) {
                val helper = EventUserHelper(message)
                body = if (helper.isUserMe) {
                    MainApplication.mainContext
                        .getString(ResourceStrings.you_started_group_call)
                } else {
                    String.format(
                        MainApplication.mainContext.getString(ResourceStrings.member_started_group_call),
                        helper.userDisplayName
                    )
                }
            } else if (message.messageType == MessageType.join_group_call) {
                val helper = EventUserHelper(message)
                body = if (helper.isUserMe) {
                    MainApplication.mainContext
                        .getString(ResourceStrings.you_joined_group_call)
                } else {
                    String.format(
                        MainApplication.mainContext.getString(ResourceStrings.member_joined_group_call),
                        helper.userDisplayName
                    )
                }
            } else if (message.messageType == MessageType.leave_group_call) {
                val helper = EventUserHelper(message)
                body = if (helper.isUserMe) {
                    MainApplication.mainContext
                        .getString(ResourceStrings.you_leave_group_call)
                } else {
                    String.format(
                        MainApplication.mainContext.getString(ResourceStrings.member_leave_group_call),
                        helper.userDisplayName
                    )
                }
            } else if (message.messageType == MessageType.end_group_call) {
                // Ending a group call is shown without naming anyone.
                body =
                    MainApplication.mainContext.getString(ResourceStrings.end_group_call)
            } else {
                // For a plain group message, the sender's contact name is added as a prefix, for
                // example "Name: hello". When the sender has no contact, the text stays
                // unprefixed.
                val number = ContactNumberDao.getContactNumber(message.from)
                if (number != null) {
                    body = number.displayName + ": " + body
                }
            }
        }
        Log.i("ZNotification", "notification 14")

        if (message.messageType == MessageType.reaction) {
            Log.i("ZNotification", "notification 2")
            // Reactions are built from the raw msg and rel, not from the body produced by the
            // first pass.
            body = MessageReaction.getReactionDisplayText(message.msg ?: "", message.rel ?: "")
        } else if (message.messageType == MessageType.location) {
            Log.i("ZNotification", "notification 3")
            body = MainApplication.mainContext.getString(ResourceStrings.location_message)
        } else if (message.messageType == MessageType.image) {
            Log.i("ZNotification", "notification 3")
            // Images split into GIF and still-image texts through isGif.
            body = if (message.isGif()) {
                MainApplication.mainContext.getString(ResourceStrings.gif_message)
            } else {
                MainApplication.mainContext.getString(ResourceStrings.image_message)
            }
        } else if (message.messageType == MessageType.video) {
            Log.i("ZNotification", "notification 5")
            body = MainApplication.mainContext.getString(ResourceStrings.video_message)
        } else if (message.messageType == MessageType.voice) {
            Log.i("ZNotification", "notification 6")
            body = MainApplication.mainContext.getString(ResourceStrings.voice_message)
        } else if (message.messageType == MessageType.sticker) {
            Log.i("ZNotification", "notification 7")
            body = MainApplication.mainContext.getString(ResourceStrings.sticker_message)
        } else if (message.messageType == MessageType.contact) {
            Log.i("ZNotification", "notification 8")
            body = MainApplication.mainContext.getString(ResourceStrings.contact_message)
        } else if (message.messageType == MessageType.file) {
            Log.i("ZNotification", "notification 9")
            body = MainApplication.mainContext.getString(ResourceStrings.file_message)
        } else if (message.messageType == MessageType.stealth_message) {
            Log.i("ZNotification", "notification 10")
            body = MainApplication.mainContext.getString(ResourceStrings.send_you_message_text)
        } else if (message.messageType == MessageType.delete) {
            Log.i("ZNotification", "notification 11")
            // Deletion text is built for one-to-one and group messages alike.
            val helper = EventUserHelper(message)
            body = if (helper.isUserMe) {
                MainApplication.mainContext
                    .getString(ResourceStrings.you_deleted_message)
            } else {
                String.format(
                    MainApplication.mainContext.getString(ResourceStrings.deleted_message),
                    helper.userDisplayName
                )
            }
        } else if (message.messageType == MessageType.premium_gift) {
            Log.i("ZNotification", "notification 12")
            // Both gift parts are joined by a newline, and null parts become empty, so if both are
            // missing the body is just "\n".
            body =
                (ZGiftPremiumManager.getGiftPremiumEventMessage(message) ?: "") + "\n" +
                        (ZGiftPremiumManager.getGiftPremiumDisplayMessage(message) ?: "")
        } else if ((!message.isDecrypted && !message.isGroup && message.isExistKey == 1)) {
            Log.i("ZNotification", "notification 13")
            body = MainApplication.mainContext.getString(ResourceStrings.send_you_message_text)
        } else if (isStealthModeOn) {
            Log.i("ZNotification", "notification 14")
            body = MainApplication.mainContext.getString(ResourceStrings.send_you_message_text)
        }
        Log.i("ZNotification", "notification body end " + message.getMsgId())
        // Because a null msg was replaced by an empty string at the start, message types without a
        // special branch return that empty string rather than null.
        return body
    }
}
