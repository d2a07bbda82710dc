/*
 * Base of all message contents: a content type and a map of extras. fromJson picks the concrete
 * class from the content type, lets JsonUtil fill it from the body JSON, and then stamps the type
 * and repairs the extras.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.util.JsonUtil;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

/** A message's content; read from the message JSON's body by its content type. */
public abstract class MessageContent {
    /**
     * Reading JSON can leave this null, so fromJson puts an empty map back.
     */
    @Expose
    protected Map<String, Object> extras = new HashMap<>();
    /**
     * This field is not exposed to JSON; it is set by constructors or by fromJson from its type
     * argument.
     */
    protected ContentType contentType;

    public ContentType getContentType() {
        return contentType;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setStringExtra(String key, String value) {
        extras.put(key, value);
    }

    public void setNumberExtra(String key, Number value) {
        extras.put(key, value);
    }

    public void setBooleanExtra(String key, Boolean value) {
        extras.put(key, value);
    }

    /**
     * Merges into the existing extras: keys already present are overwritten and the other keys are
     * kept.
     */
    public void setExtras(Map<String, String> values) {
        extras.putAll(values);
    }

    /** The content of the given type in {@code json}; null for a type without a content class. */
    public static MessageContent fromJson(JsonElement json, ContentType type) {
        Class<? extends MessageContent> contentClass;
        // Only text, prompt, image and voice get a class; image and voice share MediaContent, so
        // type voice gives a MediaContent whose contentType is voice.
        switch (type) {
            case text:
                contentClass = TextContent.class;
                break;
            case prompt:
                contentClass = PromptContent.class;
                break;
            case image:
            case voice:
                contentClass = MediaContent.class;
                break;
            default:
                return null;
        }
        // The element is turned back into JSON text for JsonUtil; a null result is passed on to
        // the caller as null.
        MessageContent content = JsonUtil.fromJson(json.toString(), contentClass);
        if (content != null) {
            // The type argument overrides anything in the JSON, which is how one class can serve
            // both the image and the voice type.
            content.contentType = type;
            if (content.extras == null) {
                content.extras = new HashMap<>();
            }
        }
        return content;
    }
}
