/*
 * Exercises list adapters and dialogs against a plain Activity. Generic list rows bind through a
 * convert() override, write their text back into the item and are reused; an image list deletes
 * files and shrinks its name and path arrays; a file-name dialog returns typed text or a fallback
 * and blocks back; and a dismissed dialog must not keep its destroyed activity reachable.
 */
package views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import adapter.BaseListAdapter;
import adapter.ExpandableImageAdapter;

import com.dalvaBex.printer.R;
import com.kongzue.dialog.util.DialogSettings;

import ui.dialog.CodeLabel;
import ui.dialog.DialogSetup;
import ui.dialog.InputDialog2;
import ui.dialog.LabelHolder;
import ui.dialog.MenuItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A plain Application replaces the app's own application class, so no app start-up code runs
 * before these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdaptersAndDialogsTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own activity and parent list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Serves only as the parent passed to getView and getChildView.
     */
    private final ListView parent = new ListView(activity);

    @Test
    public void menuRowsCopyTheirBoundTextBackAndHideTheCheckBox() {
        ArrayList<MenuItem> items = new ArrayList<>(Arrays.asList(new MenuItem(R.drawable.ic_text, "text")));
        BaseListAdapter<MenuItem> adapter = new BaseListAdapter<MenuItem>(items, R.layout.item_menu_checkable) {
            @Override
            public void convert(AdapterViewHolder holder, MenuItem item) {
                // The holder's setText also writes into the bound item, which is why the item
                // reads "TEXT" afterwards.
                holder.setText(R.id.menu_item_text, item.getText().toUpperCase());
            }
        };

        View row = adapter.getView(0, null, parent);
        assertEquals("TEXT", items.get(0).getText());
        assertEquals(View.GONE, row.findViewById(R.id.menu_item_check_layout).getVisibility());
        // Passing a row back as convertView must return that same view rather than inflate a new
        // one.
        assertSame("rows are reused", row, adapter.getView(0, row, parent));
    }

    @Test
    public void codeRowsBindLabelAndIconAndAWrongItemStillGivesARow() {
        // Item 1 is a LabelHolder, so the cast in convert() fails for it, yet getView must still
        // return a row.
        ArrayList<Object> items = new ArrayList<>(Arrays.asList(new CodeLabel("Wi-Fi", R.drawable.e030), new LabelHolder("Basic")));
        BaseListAdapter<Object> adapter = new BaseListAdapter<Object>(items, R.layout.item_code) {
            @Override
            public void convert(AdapterViewHolder holder, Object item) {
                CodeLabel code = (CodeLabel) item;
                holder.setText(R.id.tv_code_label, code.getLabel()).setImageResource(R.id.tv_icon_code, code.getCode());
            }
        };

        View row = adapter.getView(0, null, parent);
        assertEquals("Wi-Fi", ((TextView) row.findViewById(R.id.tv_code_label)).getText().toString());
        ImageView icon = row.findViewById(R.id.tv_icon_code);
        // Robolectric's shadow records which resource id the drawable was created from.
        assertEquals(R.drawable.e030, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertNotNull("convert's ClassCastException is swallowed", adapter.getView(1, null, parent));
    }

    @Test
    public void deletingASavedImageRemovesFileAndRowAndAMissingFileChangesNothing() throws Exception {
        File a = new File(activity.getFilesDir(), "a.png"), b = new File(activity.getFilesDir(), "b.png");
        assertTrue(a.createNewFile() && b.createNewFile());
        // One entry per group, five in all; only group 0 has children.
        String[][] names = {{"a", "b"}, {}, {}, {}, {}};
        String[][] paths = {{a.getPath(), b.getPath()}, {}, {}, {}, {}};
        ExpandableImageAdapter adapter = new ExpandableImageAdapter(activity, names, paths);
        List<Integer> deleted = new ArrayList<>();
        adapter.setListener(deleted::add);

        assertEquals(5, adapter.getGroupCount());
        // Deleting child 0 of group 0 removes a.png, replaces names[0] and paths[0] with shorter
        // arrays and reports group 0 to the listener.
        adapter.getChildView(0, 0, false, null, parent).findViewById(R.id.image_delete).performClick();
        assertFalse(a.exists());
        assertArrayEquals(new String[]{"b"}, names[0]);
        assertArrayEquals(new String[]{b.getPath()}, paths[0]);
        assertEquals(Arrays.asList(0), deleted);

        // With b.png already gone, the next delete click must leave the arrays and the listener
        // count as they were.
        assertTrue(b.delete());
        adapter.getChildView(0, 0, false, null, parent).findViewById(R.id.image_delete).performClick();
        assertArrayEquals(new String[]{"b"}, names[0]);
        assertEquals(1, deleted.size());
    }

    @Test
    public void fileNameDialogGivesTheTypedNameOrTheCallersFallback() {
        // Sets the dialog library's global style and default cancel text from the activity's
        // resources.
        DialogSetup.initDialogSettings(activity);
        assertEquals(DialogSettings.STYLE.STYLE_IOS, DialogSettings.style);
        assertEquals(activity.getString(R.string.dialog_cancel), DialogSettings.defaultCancelButtonText);

        List<String> saved = new ArrayList<>();
        InputDialog2.Builder builder = new InputDialog2.Builder(activity, R.style.inputdialog);
        // Confirm hands over the typed text; cancel adds a fixed time string as the fallback name.
        InputDialog2 dialog = builder.setCancelable(false)
                .setCancelListener(() -> saved.add("2024-01-01 10:00:00"))
                .setConfirmListener(saved::add).show();
        ((EditText) dialog.findViewById(R.id.input_dialog_edit)).setText("receipt");
        dialog.findViewById(R.id.input_dialog_confirm).performClick();
        dialog.findViewById(R.id.input_dialog_cancel).performClick();

        // Confirm ran before cancel, so the typed name comes first in the list.
        assertEquals(Arrays.asList("receipt", "2024-01-01 10:00:00"), saved);
        assertTrue("back is swallowed while not cancelable",
                dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Hides and dismisses the dialog the builder showed.
        builder.hideAndDismiss();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aDismissedDialogKeepsNoDestroyedActivityAlive() {
        WeakReference<Activity> gone = showDismissAndDestroy();
        // Up to 20 collections give the weak reference time to clear, since one System.gc() call
        // is only a request.
        for (int i = 0; i < 20 && gone.get() != null; i++) {
            System.gc();
        }
        assertNull(gone.get());
    }

    /**
     * Kept in its own method so no strong reference to the activity stays in the test's frame once
     * it returns.
     */
    private static WeakReference<Activity> showDismissAndDestroy() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        InputDialog2.Builder builder = new InputDialog2.Builder(screen.get(), R.style.inputdialog);
        // The listener's lambda captures the controller, so the builder's cleanup must drop it for
        // the activity to be collectable.
        builder.setConfirmListener(text -> screen.get().finish()).show();
        builder.hideAndDismiss();
        // Runs any dismiss work posted with a delay of up to a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.pause().stop().destroy();
        // Otherwise that list would still hold the dialog and, through its context, the activity.
        ShadowDialog.reset(); // Robolectric's own list of shown dialogs
        return new WeakReference<>(screen.get());
    }
}
