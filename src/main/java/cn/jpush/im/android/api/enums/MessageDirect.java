/*
 * Whether a message was sent from here or received.
 */
package cn.jpush.im.android.api.enums;

public enum MessageDirect {
    send, receive
}
