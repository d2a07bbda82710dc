/*
 * Carries one message in two layers. The @Expose fields mirror the message JSON under their
 * serialized names. The plain fields hold local state such as the local id, the server id,
 * direction, status, read flag and receipt counts. Most members just read or write a field. There
 * are three exceptions: getFromUser looks the sender up by name and app key, isAtMe checks the at
 * list for the logged-in uid, and setContentJson turns content into the JSON body and sets the
 * version.
 */
package cn.jpush.im.android.impl;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.android.conversation.UserInfoManager;
import cn.jpush.im.android.util.JsonUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The SDK's message. The fields marked {@code @Expose} are those of the message JSON that the server
 * carries; the others are set when the message is received, sent or saved.
 */
public class LocalMessage extends Message {
    /**
     * Stays 0 until setContentJson sets it to 1.
     */
    @Expose
    private int version;
    @Expose
    @SerializedName("target_type")
    private ConversationType targetType;
    @Expose
    @SerializedName("target_id")
    private String targetID;
    @Expose
    @SerializedName("target_name")
    private String targetName;
    @Expose
    @SerializedName("target_appkey")
    private String targetAppKey;
    @Expose
    @SerializedName("from_id")
    private String fromID;
    @Expose
    @SerializedName("from_name")
    private String fromName;
    @Expose
    @SerializedName("from_appkey")
    private String fromAppKey;
    @Expose
    @SerializedName("set_from_name")
    private int fromNameFlag;
    @Expose
    @SerializedName("sui_mtime")
    private int senderUserInfoMTime;
    /**
     * Left null when the JSON has no at_list; isAtMe guards for that.
     */
    @Expose
    @SerializedName("at_list")
    private List<Long> atList;
    @Expose
    @SerializedName("at_all")
    private boolean atAll;
    @Expose
    @SerializedName("msg_type")
    private String contentTypeName;
    /**
     * Held as a parsed JSON tree, not a string, so it nests as an object in the message JSON
     * rather than as an escaped string.
     */
    @Expose
    @SerializedName("msg_body")
    private JsonElement contentJson;

    /** The JSON of a message whose content type this SDK does not know. */
    public String rawJson;
    /**
     * Local id; its setter is package-private, so only code in this package assigns it.
     */
    private int id;
    /**
     * Boxed but starts at 0, so it reads 0 until setServerMessageId is called; that setter accepts
     * any Long, null included.
     */
    private Long serverMessageId = 0L;
    private long createTime;
    private ContentType contentType;
    private MessageContent content;
    private MessageDirect direct;
    private MessageStatus status;
    private MessageSendingOptions sendingOptions;
    private int unreceiptCnt;
    private long unreceiptMtime;
    private int readFlag;
    private Object targetInfo;

    @Override
    public int getId() {
        return id;
    }

    /**
     * Package-private, unlike most setters here.
     */
    void setId(int id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public ConversationType getTargetType() {
        return targetType;
    }

    public void setTargetType(ConversationType targetType) {
        this.targetType = targetType;
    }

    @Override
    public String getTargetID() {
        return targetID;
    }

    public void setTargetID(String targetID) {
        this.targetID = targetID;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    @Override
    public String getTargetAppKey() {
        return targetAppKey;
    }

    public void setTargetAppKey(String targetAppKey) {
        this.targetAppKey = targetAppKey;
    }

    public String getFromID() {
        return fromID;
    }

    public void setFromID(String fromID) {
        this.fromID = fromID;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getFromAppKey() {
        return fromAppKey;
    }

    public void setFromAppKey(String fromAppKey) {
        this.fromAppKey = fromAppKey;
    }

    public int getFromNameFlag() {
        return fromNameFlag;
    }

    public int getSenderUserInfoMTime() {
        return senderUserInfoMTime;
    }

    /** The sender, when the SDK knows it. */
    public UserInfo getFromUser() {
        // No sender object is kept in the message: each call asks UserInfoManager again, using
        // fromID as the user name together with fromAppKey.
        return UserInfoManager.getUserByName(fromID, fromAppKey);
    }

    public boolean isAtMe() {
        // False when no at_list came with the message. atAll is separate: an @all message whose
        // at_list lacks the uid still gives false here.
        return atList != null && atList.contains(ClientConfig.getUid());
    }

    public boolean isAtAll() {
        return atAll;
    }

    public String getContentTypeName() {
        return contentTypeName;
    }

    public void setContentTypeName(String contentTypeName) {
        this.contentTypeName = contentTypeName;
    }

    public JsonElement getContentJson() {
        return contentJson;
    }

    @Override
    public Long getServerMessageId() {
        return serverMessageId;
    }

    public void setServerMessageId(Long serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    @Override
    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @Override
    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    @Override
    public MessageContent getContent() {
        return content;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    /** Puts the content into the message JSON as its body, in version 1 of that JSON. */
    void setContentJson(MessageContent content) {
        version = 1;
        // Converts the content to a JSON string through JsonUtil, then parses it back into a tree.
        // The content field itself is untouched, so setContent must be called separately to keep
        // both in step.
        contentJson = JsonParser.parseString(JsonUtil.toJson(content));
    }

    public MessageDirect getDirect() {
        return direct;
    }

    public void setDirect(MessageDirect direct) {
        this.direct = direct;
    }

    @Override
    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public MessageSendingOptions getSendingOptions() {
        return sendingOptions;
    }

    public void setMessageSendingOptions(MessageSendingOptions sendingOptions) {
        this.sendingOptions = sendingOptions;
    }

    public int getUnreceiptCnt() {
        return unreceiptCnt;
    }

    public void setUnreceiptCnt(int unreceiptCnt) {
        this.unreceiptCnt = unreceiptCnt;
    }

    public long getUnreceiptMtime() {
        return unreceiptMtime;
    }

    public void setUnreceiptMtime(long unreceiptMtime) {
        this.unreceiptMtime = unreceiptMtime;
    }

    public int getReadFlag() {
        return readFlag;
    }

    public void setReadFlag(int readFlag) {
        this.readFlag = readFlag;
    }

    public Object getTargetInfo() {
        return targetInfo;
    }

    public void setTargetInfo(Object targetInfo) {
        this.targetInfo = targetInfo;
    }
}
