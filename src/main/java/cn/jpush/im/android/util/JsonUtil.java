/*
 * Converts objects to and from JSON with one shared Gson that reads and writes only @Expose
 * fields. Both fromJson overloads end in the TypeToken one, which logs malformed input and returns
 * null instead of throwing.
 */
package cn.jpush.im.android.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

/** JSON through Gson; only the fields marked {@code @Expose} are read and written. */
public final class JsonUtil {
    private static final String TAG = "JsonUtil";
    /**
     * Built once and reused by every call; a Gson instance holds no per-call state, so several
     * threads can share it.
     */
    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private JsonUtil() {
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return fromJson(json, TypeToken.get(type));
    }

    public static <T> T fromJson(String json, TypeToken<T> type) {
        try {
            return GSON.fromJson(json, type.getType());
        } catch (JsonSyntaxException e) {
            Logger.warn(TAG, "bad json: " + e.getMessage());
            return null;
        }
    }
}
