/*
 * Routes a tapped entry of a conversation's options menu to the matching action on the
 * conversation screen, the messaging service, the call helpers or the pin manager. Each delegate
 * is built for one selected item: dataObject holds that item, and the two flags say whether it may
 * be cast to ZangiMessage or GiphyResult, so most branches check a flag before casting. For calls
 * and chats, contact and then contactNumber take priority over the message text as the target. The
 * separate message and pin setting are used only by the pin branches.
 */
package com.zalrebex.project.screens.sms

import android.text.TextUtils
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.utils.ShareManger
import com.zalrebex.project.voice.managers.VoiceManager
import resources.ResourceStrings

/**
 * All constructor values are read-only, so every call to onItemClick acts on the item and flags
 * given at construction.
 */
class ConversationViewActionMenuDelegate(
    private val isZangiMessage: Boolean,
    private val view: ConversationView,
    private val dataObject: Any?,
    private val isGiphyResult: Boolean,
    private val contact: Contact?,
    private val contactNumber: ContactNumber?,
    private val message: ZangiMessage,
    private val pinForEverywhereIsEnabled: Boolean
) : ZConversationOptionsMenuDelegate {
    /**
     * Types with no branch fall to the empty else and do nothing. A cast of dataObject to the
     * wrong type throws ClassCastException, which is why most branches test isZangiMessage or
     * isGiphyResult first.
     */
    override fun onItemClick(model: ZConversationOptionsMenuModel) {
        when (model.type) {
            ZOptionsMenuModelType.REACTIONS -> {
               if (isZangiMessage) view.conversationAdapter?.showReactionsMessageInfo(dataObject as ZangiMessage?)
            }

            ZOptionsMenuModelType.COPY -> {
                // This is a non-null cast, so a null dataObject throws here, unlike the nullable
                // casts used by REACTIONS, DELETE and EDIT.
                if (isZangiMessage) view.conversationAdapter?.copyToClipboard((dataObject as ZangiMessage).msg)
            }

            ZOptionsMenuModelType.SAVE_TO_GALLERY -> {
                if (isZangiMessage) view.saveFileToGallery(dataObject as ZangiMessage)
            }

            ZOptionsMenuModelType.DELETE -> {
                if (isZangiMessage) {
                    // The search view and bottom sheet are reset before the adapter deletes the
                    // message.
                    view.closeSerchViewAndBottomSheetBackToFirstState()
                    view.conversationAdapter
                        ?.deleteSelectedMessage(dataObject as ZangiMessage?, false)
                }
            }

            ZOptionsMenuModelType.DELETE_GIF -> {
                if (isGiphyResult) {
                    Log.i("====p", "delete_gif")
                }
            }

            ZOptionsMenuModelType.SAVE_GIF -> {
                if (isGiphyResult) {
                    ZangiMessagingService.getInstance().saveGif(dataObject as GiphyResult)
                }
            }

            ZOptionsMenuModelType.SEND_GIF -> {
                if (isGiphyResult) {
                    Log.i("====p", "send_gif")
                }
            }

            ZOptionsMenuModelType.EDIT -> {
               if (isZangiMessage) {
                   // The reset comes first, then the keypad opens on the bottom sheet's input, and
                   // then the adapter loads the message for editing.
                   view.closeSerchViewAndBottomSheetBackToFirstState()
                   view.showKeyPad(view.bottomSheet?.messageInput)
                   view.conversationAdapter?.editSelectedMessage(dataObject as ZangiMessage?)
               }

            }

            // run gives this branch a label, so the premium check can leave only this branch
            // through return@run.
            ZOptionsMenuModelType.FORWARD -> run {
                if (isZangiMessage) {
                    // When this returns true, the forward is skipped entirely.
                    if (ConversationManager.stealthModeExpiredGoToPremiumScreen()) {
                        return@run
                    }
                    // Any edit in progress is cleared on both the bottom sheet and the adapter
                    // before the forward starts.
                    view.bottomSheet?.editedMessage = null
                    view.conversationAdapter?.finishEdit()
                    view.conversationAdapter
                        ?.forwardSelectedMessage(dataObject as ZangiMessage?)
                }
            }

            ZOptionsMenuModelType.INFO -> {
                if (isZangiMessage) view.conversationAdapter?.showGroupMessageInfo(dataObject as ZangiMessage?)
            }

            // This branch is gated by dataObject being non-null rather than by isZangiMessage; the
            // flag is passed on to onManuReplyButtonClick instead.
            ZOptionsMenuModelType.REPLY -> {
                (dataObject as ZangiMessage?)?.let {
                    view.closeSerchViewAndBottomSheetBackToFirstState()
                    view.onManuReplyButtonClick(isZangiMessage,it)
                }
            }

            ZOptionsMenuModelType.CALL_OUT -> {
                // The message's msg and email fields are the call target.
                if (isZangiMessage) CallHelper.CallOut(
                    view.activity,
                    (dataObject as ZangiMessage).msg,
                    (dataObject as ZangiMessage).email
                )
            }

            ZOptionsMenuModelType.CALLBACK -> {
                // msg!! throws NullPointerException when the message has no msg value.
                if (isZangiMessage) view.callBack((dataObject as ZangiMessage).msg!!)
            }

            // The target is chosen in priority order: a known contact (its ppUriSuffix with the
            // message's email), else contactNumber (its fullNumber and email), else the message's
            // own msg and email. The false last argument is the only difference from VIDEO_CALL.
            ZOptionsMenuModelType.CALL_FROM_MESSAGE -> {
                if (isZangiMessage) {
                    if (contact != null) {
                        CallHelper.call(
                            view.activity,
                            contact.ppUriSuffix,
                            (dataObject as ZangiMessage).email,
                            "com.vrmessaging.vrapp.MAKE_CALL_RECIVER",
                            "com.vrmessaging.vrapp.VIDEO_CALL",
                            false
                        )
                    } else if (contactNumber != null) {
                        CallHelper.call(
                            view.activity,
                            contactNumber.fullNumber,
                            contactNumber.email,
                            "com.vrmessaging.vrapp.MAKE_CALL_RECIVER",
                            "com.vrmessaging.vrapp.VIDEO_CALL",
                            false
                        )
                    } else {
                        CallHelper.call(
                            view.activity,
                            (dataObject as ZangiMessage).msg,
                            (dataObject as ZangiMessage).email,
                            "com.vrmessaging.vrapp.MAKE_CALL_RECIVER",
                            "com.vrmessaging.vrapp.VIDEO_CALL",
                            false
                        )
                    }
                }
            }

            // The target is chosen in the same order as CALL_FROM_MESSAGE, with true as the last
            // argument.
            ZOptionsMenuModelType.VIDEO_CALL -> {
                if (isZangiMessage) {
                    if (contact != null) {
                        CallHelper.call(
                            view.activity,
                            contact.ppUriSuffix,
                            (dataObject as ZangiMessage).email,
                            "com.vrmessaging.vrapp.MAKE_CALL_RECIVER",
                            "com.vrmessaging.vrapp.VIDEO_CALL",
                            true
                        )
                    } else if (contactNumber != null) {
                        CallHelper.call(
                            view.activity,
                            contactNumber.fullNumber,
                            contactNumber.email,
                            "com.vrmessaging.vrapp.MAKE_CALL_RECIVER",
                            "com.vrmessaging.vrapp.VIDEO_CALL",
                            true
                        )
                    } else {
                        CallHelper.call(
                            view.activity,
                            (dataObject as ZangiMessage).msg,
                            (dataObject as ZangiMessage).email,
                            "com.vrmessaging.vrapp.MAKE_CALL_RECIVER",
                            "com.vrmessaging.vrapp.VIDEO_CALL",
                            true
                        )
                    }
                }
            }

            ZOptionsMenuModelType.MESSAGE_FROM_MESSAGE -> {
                // The else-if chain binds to the inner if, so all three cases run only when
                // isZangiMessage is true. The contact branch passes no email, and the
                // contactNumber branch passes its own.
                if (isZangiMessage) if (contact != null) {
                    CallHelper.StartChat(view.activity, contact.ppUriSuffix, null)
                } else if (contactNumber != null) {
                    CallHelper.StartChat(view.activity, contactNumber.fullNumber, contactNumber.email)
                } else {
                    CallHelper.StartChat(view.activity, (dataObject as ZangiMessage).msg, null)
                }
            }

            ZOptionsMenuModelType.ADD_CONTACT -> {
                if (isZangiMessage) {
                    // TextUtils.isEmpty treats null and "" alike, so a missing or empty msgInfo
                    // both give an empty name.
                    val name = if (TextUtils.isEmpty(
                            (dataObject as ZangiMessage).msgInfo
                        )
                    ) "" else (dataObject as ZangiMessage).msgInfo

                    // An active voice recording is stopped and its player prepared before the
                    // add-contact flow opens.
                    if (VoiceManager.isRecording()) {
                        VoiceManager.stopRecordAndPreparePlayer()

                    }
                    view.addContact(
                        (dataObject as ZangiMessage).msg,
                        (dataObject as ZangiMessage).email,
                        name
                    )
                }
            }

            ZOptionsMenuModelType.INVITE -> {
                if (isZangiMessage) view.sendInviteBySMS((dataObject as ZangiMessage).msg!!)
            }

            ZOptionsMenuModelType.SHARE_MEDIA -> {
               if (isZangiMessage) {
                   // A null activity means nothing happens. The bare return inside the inline
                   // apply exits onItemClick itself.
                   view.getActivity()?.apply {
                       // The share or dialog is dropped while the activity is finishing or
                       // destroyed.
                       if (isFinishing || isDestroyed) {
                           return
                       }
                       val shareMessage = dataObject as ZangiMessage
                       // Only non-premium users are held to the file size limit; they get the
                       // premium dialog instead of the share.
                       if (!PremiumManager.isPremium() && shareMessage.isFileSizeLargeThanMaxSize()) {
                           PremiumManager.showDialogForPremium(
                               ConversationManager.activity?.get(),
                               ResourceStrings.file_size_should_not_exceed_400mb_text
                           )
                           return
                       }
                       ShareManger.share(shareMessage, this)
                   }
               }
            }

            ZOptionsMenuModelType.MSG_ID -> {
                // The message id is copied, not its text, and this branch checks no flag before
                // the cast.
                view.conversationAdapter?.copyToClipboard((dataObject as ZangiMessage).msgId)
            }

            ZOptionsMenuModelType.PIN_MESSAGE -> {
                // Pin and unpin act on the message constructor argument rather than dataObject,
                // and they pass pinForEverywhereIsEnabled through.
                ZMessagePinManager.openMessagePinDialog(view.activity, view.conversation, message, pinForEverywhereIsEnabled)
            }

            ZOptionsMenuModelType.UNPIN_MESSAGE -> {
                ZMessagePinManager.unpinMessage(message, pinForEverywhereIsEnabled)
            }

            else -> {}
        }
    }
}
