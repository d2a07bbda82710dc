package cn.jpush.im.android.api.content;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** An image or voice message's content: the server's media id and, once downloaded, the local file. */
public class MediaContent extends MessageContent {
    @Expose
    @SerializedName("media_id")
    private String mediaID;
    private String localPath;

    public String getMediaID() {
        return mediaID;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
