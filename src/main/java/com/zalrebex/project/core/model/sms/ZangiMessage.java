package com.zalrebex.project.core.model.sms;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalrebex.project.core.dataaccess.cursor.ZCursor;
import com.zalrebex.project.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.project.screens.sms.ZPinnedMessageType;

import java.util.ArrayList;
import java.util.List;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import com.zalrebex.project.core.fileWorker.MessageTransferStatus;
import com.zalrebex.project.core.services.impl.PathManager;
import java.io.File;
import java.io.FileOutputStream;

/** One chat message: its type, text, attached file and extra info. */
public class ZangiMessage {

    private MessageType messageType = MessageType.text;
    private String msg;
    private String msgInfo;
    private String filePath;
    private String extra;
    private boolean gif;
    private List<ContactMessageInfo> contactMessageInfo = new ArrayList<>();

    public ZangiMessage() {
    }

    /** The message of a `message` table row; all fields stay empty when the row has none (message_id null). */
    public ZangiMessage(ZCursor c) {
        msgId = c.getString(c.getColumnIndex("message_id"));
        if (msgId == null) {
            return;
        }
        chat = c.getString(c.getColumnIndex("message_chat"));
        from = c.getString(c.getColumnIndex("message_from"));
        to = c.getString(c.getColumnIndex("message_to"));
        email = c.getString(c.getColumnIndex("message_email"));
        String type = c.getString(c.getColumnIndex("message_type"));
        messageType = type == null ? MessageType.text : MessageType.valueOf(type);
        msg = c.getString(c.getColumnIndex("message_text"));
        msgInfo = c.getString(c.getColumnIndex("message_info"));
        extra = c.getString(c.getColumnIndex("message_extra"));
        filePath = c.getString(c.getColumnIndex("message_file_path"));
        time = c.getLong(c.getColumnIndex("message_time"));
        status = c.getInt(c.getColumnIndex("message_status"));
        rel = c.getString(c.getColumnIndex("message_rel"));
        incoming = c.getInt(c.getColumnIndex("message_incoming")) == 1;
        group = c.getInt(c.getColumnIndex("message_group")) == 1;
    }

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

    private String to;
    private String email;
    private String chat;
    private String from;
    private boolean incoming;
    private boolean group;
    private boolean edited;
    private boolean personal;
    private long time;
    private int status;
    private String msgId;
    private String rel;

    /** The number the message goes to. */
    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /** The sender's e-mail address. */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /** The id (jid) of the chat the message belongs to. */
    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    /** The sender's number. */
    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /** Whether the message was received, not sent by the user. */
    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    /** Whether the message belongs to a group chat. */
    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    /** Whether the message is a personal (private) reply within a group. */
    public boolean isPersonal() {
        return personal;
    }

    public void setPersonal(boolean personal) {
        this.personal = personal;
    }

    /** When the message was made, in ms. */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /** The delivery status code of the message. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    /** The id of the message this one relates to. */
    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    private long stealthTime;
    private boolean decrypted = true;
    private int existKey;

    /** How long a stealth (self-deleting) message stays, in seconds; 0 for others. */
    public long getStealthTime() {
        return stealthTime;
    }

    public void setStealthTime(long stealthTime) {
        this.stealthTime = stealthTime;
    }

    /** Whether the text could be decrypted. */
    public boolean isDecrypted() {
        return decrypted;
    }

    public void setDecrypted(boolean decrypted) {
        this.decrypted = decrypted;
    }

    /** 1 when the message came encrypted with a key this device has. */
    public int getIsExistKey() {
        return existKey;
    }

    public void setIsExistKey(int existKey) {
        this.existKey = existKey;
    }

    /** The largest file a user without premium may share: 400 MB. */
    public static final long MAX_FILE_SIZE = 400L * 1024 * 1024;

    private long id;
    private boolean mediaSeen;
    private ZPinnedMessageType pinnedType = ZPinnedMessageType.UNPIN;

    /** The message's row in the message table. */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** Whether the voice or video of the message was played. */
    public boolean getMediaSeen() {
        return mediaSeen;
    }

    public void setMediaSeen(boolean mediaSeen) {
        this.mediaSeen = mediaSeen;
    }

    public ZPinnedMessageType getPinnedType() {
        return pinnedType;
    }

    public void setPinnedType(ZPinnedMessageType pinnedType) {
        this.pinnedType = pinnedType;
    }

    /** Whether the attached file is larger than {@link #MAX_FILE_SIZE}. */
    public boolean isFileSizeLargeThanMaxSize() {
        long size = fileSize > 0 || filePath == null ? fileSize : new File(filePath).length();
        return size > MAX_FILE_SIZE;
    }

    private Uri uri;
    private long fileSize;
    private String ext;
    private String fileRemotePath;
    private ZangiFileInfo zangiFileInfo;
    private int partCount;
    private Bitmap thumbnail;
    private MessageTransferStatus transferStatus;

    /** The content URI the file came from (a share into the app). */
    @Nullable
    public Uri getUri() {
        return uri;
    }

    public void setUri(@Nullable Uri uri) {
        this.uri = uri;
    }

    /** Size of the attached file in bytes. */
    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /** Extension of the attached file, without the dot. */
    @Nullable
    public String getExt() {
        return ext;
    }

    public void setExt(@Nullable String ext) {
        this.ext = ext;
    }

    /** Where the file is kept on the server (for a GIF, its id). */
    @Nullable
    public String getFileRemotePath() {
        return fileRemotePath;
    }

    public void setFileRemotePath(@Nullable String fileRemotePath) {
        this.fileRemotePath = fileRemotePath;
    }

    @Nullable
    public ZangiFileInfo getZangiFileInfo() {
        return zangiFileInfo;
    }

    public void setZangiFileInfo(@Nullable ZangiFileInfo zangiFileInfo) {
        this.zangiFileInfo = zangiFileInfo;
    }

    /** In how many parts the file is uploaded. */
    public int getPartCount() {
        return partCount;
    }

    public void setPartCount(int partCount) {
        this.partCount = partCount;
    }

    /** The small picture of an image or video message. */
    @Nullable
    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(@Nullable Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Nullable
    public MessageTransferStatus getTransferStatus() {
        return transferStatus;
    }

    public void changeTransferStatus(MessageTransferStatus transferStatus) {
        this.transferStatus = transferStatus;
    }

    /** Makes the thumbnail of an image or video file and keeps it as TEMP_DIR/<msgId>.jpg. */
    public void createThumbnails() {
        if (filePath == null || !new File(filePath).exists()) {
            return;
        }
        Bitmap bitmap;
        if (messageType == MessageType.video) {
            bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            bitmap = BitmapFactory.decodeFile(filePath, options);
        }
        if (bitmap == null) {
            return;
        }
        thumbnail = bitmap;
        File dir = new File(PathManager.INSTANCE.getTEMP_DIR());
        if (msgId == null || !dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, msgId + ".jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        } catch (Exception ignored) {
        }
    }
}
