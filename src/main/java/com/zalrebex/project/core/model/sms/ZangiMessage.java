package com.zalrebex.project.core.model.sms;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalrebex.project.core.model.sms.links.ContactMessageInfo;

import java.util.ArrayList;
import java.util.List;

/** One chat message: its type, text, attached file and extra info. */
public class ZangiMessage {

    private MessageType messageType = MessageType.text;
    private String msg;
    private String msgInfo;
    private String filePath;
    private String extra;
    private boolean gif;
    private List<ContactMessageInfo> contactMessageInfo = new ArrayList<>();

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    /** The text of the message. */
    @Nullable
    public String getMsg() {
        return msg;
    }

    public void setMsg(@Nullable String msg) {
        this.msg = msg;
    }

    /** Type-specific info: a file's ZangiFileInfo JSON, or "lat*lng" of a location. */
    @Nullable
    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(@Nullable String msgInfo) {
        this.msgInfo = msgInfo;
    }

    /** Local path of the attached file. */
    @Nullable
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(@Nullable String filePath) {
        this.filePath = filePath;
    }

    /** Extra data of the message, such as the id of a GIF. */
    @Nullable
    public String getExtra() {
        return extra;
    }

    public void setExtra(@Nullable String extra) {
        this.extra = extra;
    }

    /** Whether an image message is an animated GIF. */
    public boolean isGif() {
        return gif;
    }

    public void setGif(boolean gif) {
        this.gif = gif;
    }

    /** The numbers and e-mails of a contact message. */
    @NonNull
    public List<ContactMessageInfo> getContactMessageInfo() {
        return contactMessageInfo;
    }

    public void setContactMessageInfo(@NonNull List<ContactMessageInfo> contactMessageInfo) {
        this.contactMessageInfo = contactMessageInfo;
    }
}
