package page1;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part: Android keeps an app's external files in {@code <ext>/Android/data/<package>/files}, and the
 * screens' paths (storage root + "/files/...") rest on that; Robolectric leaves out the "files" folder.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class AndroidExternalFilesDir extends ShadowContextImpl {
    @Implementation
    @Override
    protected File getExternalFilesDir(String type) {
        File dir = new File(super.getExternalFilesDir(null), "files");
        if (type != null) {
            dir = new File(dir, type);
        }
        dir.mkdirs();
        return dir;
    }
}
