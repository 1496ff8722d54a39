package app.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The logged-in user of the label printing part ({"username": ..., "userType": ...}), kept beside
 * its label settings as a serialized String under the storage root.
 */
public final class UserInfoStore {
    private UserInfoStore() {
    }

    /** The saved user; an empty object when none is saved or it can't be read. */
    public static JSONObject getUserInfo(Context context) throws JSONException {
        String path = context.getExternalFilesDir(null).getParent() + "/zywell/local/userInfo";
        try {
            String saved = FileUtils.readSerializedString(path);
            return saved == null ? new JSONObject() : new JSONObject(saved);
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
