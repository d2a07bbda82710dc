/*
 * Outcome of sending or of receiving a message.
 */
package cn.jpush.im.android.api.enums;

public enum MessageStatus {
    send_success, send_fail, receive_success, receive_fail
}
