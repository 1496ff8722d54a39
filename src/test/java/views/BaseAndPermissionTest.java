/*
 * Checks that BaseAndPermission first explains a permission that was denied before and requests it
 * again only after the user accepts the explanation.
 */
package views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;

import com.dalvaBex.printer.views.CustomController.BaseAndPermission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseAndPermissionTest {

    @Test
    public void aPermissionDeniedOnceIsExplainedThenAskedForAgain() {
        // Tells Robolectric to report a rationale for CAMERA, which is the case where the
        // explanation dialog must appear.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        BaseAndPermission screen = Robolectric.buildActivity(BaseAndPermission.class).setup().get();
        screen.checkPermissions(screen, new String[]{Manifest.permission.CAMERA}, "Camera is needed", () -> { });
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the reason is shown", why);
        assertEquals("Camera is needed", shadowOf(why).getMessage().toString());
        why.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The request is expected to go out only after the positive button is clicked and the main
        // looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    }
}
