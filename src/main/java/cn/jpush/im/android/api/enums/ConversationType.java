/*
 * Whom a conversation is with: a user, a group or a chat room.
 */
package cn.jpush.im.android.api.enums;

public enum ConversationType {
    single, group, chatroom
}
