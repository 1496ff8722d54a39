/*
 * Checks the launch path screen by screen with Robolectric. It covers the splash's delayed
 * hand-off to MainActivity and the move of an old settings folder, MainActivity's four pages and
 * the start of the print service, and label mode with the storage permission missing. It also
 * covers the label/thermal chooser restoring a saved login from JSON files, ignoring an unreadable
 * one, and exiting on a second back press. Each test works on the shared Robolectric application,
 * whose started-activity and started-service queues it reads in order.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.CustomViewPager;
import com.dalvaBex.printer.views.MainInterface.LabelOrThActivity;
import com.dalvaBex.printer.views.MainInterface.MainActivity;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;
import com.dalvaBex.printer.views.MainInterface.startActivity;
import com.dalvaBex.printer.views.ThermalPrint.ThermalPrintService;

import java.io.File;
import java.nio.file.Files;

import app.printer.settings.PrinterSettingsFragment;
import app.printing.PrintMenuFragment;
import app.util.FileUtils;
import storage.AppStorage;
import ui.menu.MenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The start: splash, the main screen with its four pages, and the label/thermal start screen. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {
    /**
     * The same application object whose shadow records started activities, services and granted
     * permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void splashMovesTheOldSharedFolderThenOpensTheMainScreen() throws Exception {
        // The settings file is placed under the external storage root, where the splash is
        // expected to find it and move it.
        File old = new File(Environment.getExternalStorageDirectory(), "zywell/thermalSettings/thermalSettings");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "saved".getBytes());
        ActivityController<startActivity> splash = Robolectric.buildActivity(startActivity.class).setup();

        // Nothing may start at 3.9 s, and the next screen must be started once a further 0.2 s
        // have passed, so the splash delay lies between 3.9 and 4.1 s.
        ShadowLooper.idleMainLooper(3900, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        // The splash is expected to record a version code of 53 in the default shared preferences.
        assertEquals(53, PreferenceManager.getDefaultSharedPreferences(app).getInt("VERSION_CODE", 0));
        // The file must now sit under the parent of the app's external files folder, and the old
        // top-level folder must be gone.
        File moved = new File(app.getExternalFilesDir(null).getParent(), "zywell/thermalSettings/thermalSettings");
        assertEquals("saved", new String(Files.readAllBytes(moved.toPath())));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "zywell").exists());
    }

    @Test
    public void mainScreenHoldsTheFourPagesAndStartsThePrintServiceWhenStorageIsGranted() {
        // With storage granted, MainActivity is expected to start ThermalPrintService.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Clearing first means the service read below can only have been started by this activity.
        shadowOf(app).clearStartedServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("num", 2)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Class<?>[] pages = {PortSelectFra.class, PrintMenuFragment.class, PrinterSettingsFragment.class, MenuFragment.class};
        CustomViewPager pager = main.findViewById(R.id.vp);
        assertEquals(4, pager.getAdapter().getCount());
        for (int i = 0; i < pages.length; i++) {
            // instantiateItem returns the fragment the adapter holds for that position.
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            assertEquals(pages[i], page.getClass());
        }
        assertEquals(2, pager.getCurrentItem());
        assertEquals(ThermalPrintService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Storage permission is not granted here, so no service may start and a permission request
     * with request code 1 is expected instead.
     */
    @Test
    public void labelModeHidesTheTabsAndLocksPagingAndNoStoragePermissionAsksForIt() {
        shadowOf(app).clearStartedServices();
        // The "Labelprintactivity" extra switches MainActivity into label mode.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("Labelprintactivity", 1)).setup().get();

        assertEquals(View.GONE, main.findViewById(R.id.tml).getVisibility());
        assertTrue(MainActivity.isLabelPrinting);
        CustomViewPager pager = main.findViewById(R.id.vp);
        // A pager that refuses ACTION_DOWN cannot be swiped between pages.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void labelOrThermalScreenRestoresTheSavedLoginAndOpensTheThermalApp() throws Exception {
        // The saved login lives under the parent of the app's external files folder.
        String local = app.getExternalFilesDir(null).getParent() + "/zywell/local";
        FileUtils.saveFileToSdCard(local, "labelSettings", "{\"userLogin\":true}");
        // userType is stored as the string "2" and must come back as the int 2.
        FileUtils.saveFileToSdCard(local, "userInfo", "{\"username\":\"ann\",\"userType\":\"2\"}");

        LabelOrThActivity screen = Robolectric.buildActivity(LabelOrThActivity.class).setup().get();
        assertEquals("ann", AppStorage.username);
        assertEquals(2, AppStorage.userType);

        screen.findViewById(R.id.th_lable_img).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // One back press must not finish the screen; the second finishes it and opens the home
        // screen.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void labelOrThermalScreenOpensWhenTheSavedUserIsUnreadable() throws Exception {
        String local = app.getExternalFilesDir(null).getParent() + "/zywell/local";
        FileUtils.saveFileToSdCard(local, "labelSettings", "{\"userLogin\":true}");
        FileUtils.saveFileToSdCard(local, "userInfo", "ann");
        // A known earlier value shows that the unreadable file left AppStorage untouched.
        AppStorage.username = "before";

        Robolectric.buildActivity(LabelOrThActivity.class).setup();
        // The screen still opens, and the unreadable user file leaves the earlier name in place.
        assertEquals("before", AppStorage.username);
    }
}
