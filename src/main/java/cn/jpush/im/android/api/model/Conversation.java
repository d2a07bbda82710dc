package cn.jpush.im.android.api.model;

/** A conversation with a user, a group or a chat room; the SDK's one kind is impl.ConversationImpl. */
public abstract class Conversation {
}
