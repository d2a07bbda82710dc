/*
 * Content of a plain-text message; the text is exposed to JSON, and the constructor fixes the type
 * to text.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import com.google.gson.annotations.Expose;

public class TextContent extends MessageContent {
    @Expose
    private String text;

    public TextContent(String text) {
        this.text = text;
        this.contentType = ContentType.text;
    }

    public String getText() {
        return text;
    }
}
