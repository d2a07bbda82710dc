/*
 * Read-only view of a message that a subclass supplies: its local and server ids, target, content
 * and its type, creation time and status.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageStatus;

/** A message of a conversation; the SDK's one kind is impl.LocalMessage. */
public abstract class Message {
    public abstract int getId();

    /**
     * Boxed, so unlike the int returned by getId it can be null.
     */
    public abstract Long getServerMessageId();

    public abstract ConversationType getTargetType();

    public abstract String getTargetID();

    public abstract String getTargetAppKey();

    public abstract ContentType getContentType();

    public abstract MessageContent getContent();

    public abstract long getCreateTime();

    public abstract MessageStatus getStatus();
}
