/*
 * Kinds of message content; unknown is also a listed kind.
 */
package cn.jpush.im.android.api.enums;

public enum ContentType {
    text, image, voice, location, video, file, custom, prompt, eventNotification, unknown
}
