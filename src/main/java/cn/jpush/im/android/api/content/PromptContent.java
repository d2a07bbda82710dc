package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import com.google.gson.annotations.Expose;

/** A line the SDK shows in place of a message, e.g. for a retracted one. */
public class PromptContent extends MessageContent {
    public enum PromptType {
        message_retract
    }

    @Expose
    private String promptText;
    @Expose
    private PromptType promptType;

    /**
     * Both the text shown and its kind are given here; the content type is always prompt.
     */
    public PromptContent(String promptText, PromptType promptType) {
        this.promptText = promptText;
        this.promptType = promptType;
        // Matches what fromJson sets for a parsed prompt.
        this.contentType = ContentType.prompt;
    }

    public String getPromptText() {
        return promptText;
    }
}
