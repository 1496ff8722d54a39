package page1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

import app.printing.PrintMenuFragment;
import app.util.FileUtils;
import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;
import com.dalvaBex.printer.views.MainInterface.PrinterConfig;
import com.dalvaBex.printer.views.ThermalPrint.BarcodeAcitivity;
import com.dalvaBex.printer.views.ThermalPrint.PosNvActivity;
import com.dalvaBex.printer.views.ThermalPrint.PosRsaterImageActivity;
import com.dalvaBex.printer.views.ThermalPrint.QrcodePrintActivity;
import com.dalvaBex.printer.views.ThermalPrint.TextPrintAcitvity;
import com.dalvaBex.printer.views.ThermalPrint.ThermalSave;
import escpos.EscPosCommands;
import standin.NetworkPrinter;
import storage.AppStorage;
import testsupport.PrinterHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Page 1's print modes, driven as a user does, with the bytes the stand-in printer on 127.0.0.1 receives. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AndroidExternalFilesDir.class)
public class PrintScreensTest {
    /**
     * Joined to the simple class names in menuListsNineModesAndOpensEach to give the fully
     * qualified names the menu is expected to start.
     */
    private static final String SCREEN_PACKAGE = "com.dalvaBex.printer.views.ThermalPrint.";
    private NetworkPrinter printer;

    @Before
    public void connect() throws Exception {
        // Each test gets a fresh printer on its own port, so bytes from one test never reach
        // another.
        printer = NetworkPrinter.start();
        // PrinterHost.run collects the callback's results, and the connection must report exactly
        // one "success" before any screen is built.
        assertEquals(List.of("success"), PrinterHost.run(cb -> PrinterHost.bind().connectNet("127.0.0.1", printer.getPort(), cb)));
        PortSelectFra.connected = true;
    }

    @After
    public void close() throws Exception {
        // The flag is static, so it outlives this test instance; clearing it here stops the next
        // test from starting out connected.
        PortSelectFra.connected = false;
        printer.close();
    }

    @Test
    public void menuListsNineModesAndOpensEach() {
        // The menu is a fragment, so it is hosted in a plain FragmentActivity; commitNow attaches
        // it synchronously, which makes its list findable straight away.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PrintMenuFragment()).commitNow();
        ListView list = host.findViewById(R.id.list_view);
        String[] titles = host.getResources().getStringArray(R.array.thermalprint_typed);
        String[] screens = {"TextPrintAcitvity", "BarcodeAcitivity", "QrcodePrintActivity", "PosNvActivity",
                "PosRsaterImageActivity", "webPrint", "PdfPrintActivity", "FilePrint", "ThermalSave"};
        // Row i must show titles[i] and, when clicked, start screens[i]. getNextStartedActivity
        // consumes the intent, so each pass sees only its own click.
        assertEquals(9, list.getAdapter().getCount());
        for (int i = 0; i < 9; i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.tv_path);
            assertEquals(titles[i], title.getText().toString());
            list.performItemClick(null, i, i);
            assertEquals(SCREEN_PACKAGE + screens[i], shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void textPrintPrintsTheHandedOverTextAndRefusesEmptyText() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextPrintAcitvity.class).putExtra("fileType", "Hello\nWorld");
        // The "fileType" extra carries the text that prefills the edit box.
        Activity screen = Robolectric.buildActivity(TextPrintAcitvity.class, intent).setup().get();
        EditText text = screen.findViewById(R.id.text_print_edittext);
        assertEquals("Hello\nWorld", text.getText().toString());
        text.setText("");
        screen.findViewById(R.id.text_print_btn).performClick();
        assertToast(screen, R.string.please_input_content);
        text.setText("Hi 1");
        screen.findViewById(R.id.text_print_btn).performClick();
        // Expected frame: ESC @, the text with a newline added, then ESC d 3. "Hi 1\n" is 5 bytes,
        // so the total is 2 + 5 + 3 = 10, the count that printed waits for.
        assertEquals("1B40" + hex("Hi 1\n".getBytes()) + "1B6403", hex(printed(10)));
        // Only the flag is cleared, and the socket stays open; the button still refuses with
        // port_disconnected, which shows that the flag gates printing.
        PortSelectFra.connected = false;
        screen.findViewById(R.id.text_print_btn).performClick();
        assertToast(screen, R.string.port_disconnected);
    }

    @Test
    public void barcodePreviewsPrintsTestPrintsAndSaves() throws Exception {
        Activity screen = Robolectric.buildActivity(BarcodeAcitivity.class).setup().get();
        screen.findViewById(R.id.barcode_print_button).performClick(); // nothing generated yet
        assertToast(screen, R.string.barcode_print_tip);
        screen.findViewById(R.id.barcode_save_button).performClick(); // nor anything to save
        // The main looper is run so that the save click's refusal is shown before the toast is
        // read.
        PrinterHost.idleMain();
        assertToast(screen, R.string.barcode_print_tip);
        ((EditText) screen.findViewById(R.id.barcode_content_edit)).setText("ABC123");
        screen.findViewById(R.id.barcode_generate_button).performClick();
        // Generating puts a bitmap in the preview, and the print and save buttons need one.
        assertNotNull(((ImageView) screen.findViewById(R.id.barcode_image)).getDrawable());
        screen.findViewById(R.id.barcode_print_button).performClick();
        // The test print adds ESC @ and GS V 66 5 after the barcode. With the 6-byte header, 6
        // data bytes and ESC d 2, that makes 6 + 6 + 3 + 2 + 4 = 21 bytes.
        screen.findViewById(R.id.barcode_print_test_button).performClick();
        // GS k 73 (CODE128) with n = 2 + 6 data bytes, "{B", the data, ESC d 2; then ESC @, GS V 66 5
        assertEquals("1D6B49087B42" + hex("ABC123".getBytes()) + "1B6402" + "1B40" + "1D564205", hex(printed(21)));
        saveAs(screen, R.id.barcode_save_button, "bar");
        // The file lands under getExternalFilesDir(null), which the AndroidExternalFilesDir shadow
        // places inside a "files" folder.
        assertTrue(new File(screen.getExternalFilesDir(null), "image/thermal/barCode/bar.png").isFile());
    }

    @Test
    public void barcodeOtherThanCode128GoesWithoutCodeSet() throws Exception {
        Activity screen = Robolectric.buildActivity(BarcodeAcitivity.class).setup().get();
        Spinner type = screen.findViewById(R.id.barcode_type_spinner);
        type.setSelection(0); // UPC-A
        // The listener is called directly so the screen takes the new type at once instead of
        // waiting for a layout pass; the same is done for the HRI spinner below.
        type.getOnItemSelectedListener().onItemSelected(type, null, 0, 0);
        Spinner hri = screen.findViewById(R.id.barcode_hri_spinner);
        hri.setSelection(2); // below the bars
        hri.getOnItemSelectedListener().onItemSelected(hri, null, 2, 2);
        ((EditText) screen.findViewById(R.id.barcode_content_edit)).setText("01234567890");
        screen.findViewById(R.id.barcode_generate_button).performClick();
        screen.findViewById(R.id.barcode_print_button).performClick();
        // GS H 2 comes first for the HRI choice. Then GS k 65 with length 0x0B, because
        // "01234567890" has 11 digits, and no "{B" prefix, then ESC d 2. That is 3 + 4 + 11 + 3 =
        // 21 bytes.
        assertEquals("1D4802" + "1D6B410B" + hex("01234567890".getBytes()) + "1B6402", hex(printed(21)));
    }

    @Test
    public void qrCodeGeneratesPrintsFeedsClearsAndSaves() throws Exception {
        Activity screen = Robolectric.buildActivity(QrcodePrintActivity.class).setup().get();
        EditText text = screen.findViewById(R.id.qrcode_act_edittext);
        screen.findViewById(R.id.qrcode_act_print_btn).performClick();
        // Printing before any text is entered is refused with a toast.
        assertToast(screen, R.string.please_input_content);
        text.setText("hello");
        screen.findViewById(R.id.qrcode_act_generate_btn).performClick();
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.qrcode_act_imageview)).getDrawable()).getBitmap();
        // The generated preview is a bitmap 300 px wide.
        assertEquals(300, qr.getWidth());
        screen.findViewById(R.id.qrcode_act_print_btn).performClick();
        screen.findViewById(R.id.qrcode_act_feed_btn).performClick();
        // The QR block is built with EscPosCommands rather than written out; hex gives two
        // characters per byte, so its length is qrBytes.length() / 2 bytes.
        String qrBytes = hex(EscPosCommands.printQrCode(10, 73, "hello"));
        // Print sends ESC @ and ESC a 0 (5 bytes) before the QR block, and feed sends ESC @ and GS
        // V 66 5 (6 bytes), so 11 + QR bytes are awaited.
        assertEquals("1B401B6100" + qrBytes + "1B40" + "1D564205", hex(printed(11 + qrBytes.length() / 2)));
        saveAs(screen, R.id.qrcode_act_save_btn, "qr");
        assertTrue(new File(screen.getExternalFilesDir(null), "image/thermal/Qrcode/qr.jpg").isFile());
        screen.findViewById(R.id.qrcode_act_clear_btn).performClick();
        // Clear empties the input field.
        assertEquals("", text.getText().toString());
    }

    @Test
    public void nvLogoIsStoredPrintedSelfTestedAndSaved() throws Exception {
        Activity screen = Robolectric.buildActivity(PosNvActivity.class).setup().get();
        screen.findViewById(R.id.nv_pos_print_expose_button).performClick(); // no image yet: nothing to save
        screen.findViewById(R.id.nv_pos_chose_button).performClick();
        // pick answers the chooser with picture(), a 64 x 32 image.
        pick(screen);
        ((EditText) screen.findViewById(R.id.node_PIXELNUMBER2_EDIT)).setText(""); // no width: 576 dots
        screen.findViewById(R.id.nv_pos_print_button).performClick();
        // ESC @, FS q 1: 72 bytes (576 dots) across, 36 groups of 8 rows down; column by column
        byte[] stored = printer.awaitBytes(20770, 5000);
        assertEquals(20770, stored.length);
        assertEquals("1B401C710148002400", hex(stored).substring(0, 18));
        // Each column takes 36 bytes, or 72 hex characters, after the 18-character header. Column
        // c therefore starts at 18 + 72c; column 0 lies in the black half, so all its bytes are
        // FF.
        assertEquals("FF".repeat(36), hex(stored).substring(18, 18 + 72)); // column 0: black
        // Column 575 starts at 18 + 575 * 72 and lies in the white half, so all its bytes are 00.
        assertEquals("00".repeat(36), hex(stored).substring(18 + 575 * 72, 18 + 576 * 72)); // last column: white
        screen.findViewById(R.id.node_radioButton6).performClick();
        screen.findViewById(R.id.nv_pos_cutter_CHECKBOX).performClick();
        screen.findViewById(R.id.nv_pos_print_nvlogo_button).performClick();
        screen.findViewById(R.id.nv_pos_print_test_button).performClick();
        // The 24 bytes after the upload are 13 bytes ending in ESC @, then 0A, 1D5601 and the
        // 7-byte 1D2841020000 02. substring skips the upload's 20770 * 2 hex characters.
        String after = hex(printed(20770 + 24)).substring(20770 * 2);
        assertEquals("1B401B61011D541C7001331B40" + "0A" + "1D5601" + "1D2841020000" + "02", after);
        saveAs(screen, R.id.nv_pos_print_expose_button, "logo");
        assertTrue(new File(screen.getExternalFilesDir(null), "image/thermal/nvlogo/logo.jpg").isFile());
        PortSelectFra.connected = false;
        screen.findViewById(R.id.nv_pos_print_nvlogo_button).performClick();
        // This screen's disconnected toast is compared as literal text, not through a string
        // resource.
        assertEquals("请连接打印机！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rasterImagePrintsWithTheSavedFeedThenCuts() throws Exception {
        Activity screen = Robolectric.buildActivity(PosRsaterImageActivity.class).setup().get();
        screen.findViewById(R.id.print_button).performClick();
        assertToast(screen, R.string.PosRsaterImageActivity_noPhoro);
        EditText feed = screen.findViewById(R.id.threshold_input);
        feed.setText("51");
        screen.findViewById(R.id.confirm_threshold_button).performClick();
        // A feed value of 51 is refused and 3 is accepted; the 3 appears later as the ESC d 3
        // before the cut.
        assertToast(screen, R.string.PosRsaterImageActivity_shurucuowu);
        feed.setText("3");
        screen.findViewById(R.id.confirm_threshold_button).performClick();
        assertToast(screen, R.string.PrintSettingDialog_set_success);
        screen.findViewById(R.id.save_image_button).performClick();
        // Saving before an image is chosen gets the same no-photo toast as printing.
        assertToast(screen, R.string.PosRsaterImageActivity_noPhoro);
        screen.findViewById(R.id.select_image_button).performClick();
        pick(screen);
        screen.findViewById(R.id.print_button).performClick();
        // 20769 bytes in all: ESC @ (2), then two 128-row bands of 8 + 72 * 128 = 9224 bytes each,
        // then a 32-row band of 8 + 2304 = 2312, then ESC d 3 (3) and the cut (4).
        String sent = hex(printed(20769));
        // ESC @, GS v 0 in bands of 128, 128 and 32 rows of 72 bytes; row 0 is 288 black dots, 288 white
        assertEquals("1B40" + "1D76300048008000" + "FF".repeat(36) + "00".repeat(36), sent.substring(0, 164));
        // The third band header follows ESC @ and two full bands, at hex offset 4 + 2 * 2 * 9224 =
        // 36900; 0x20 is 32 rows, and 128 + 128 + 32 = 288.
        assertEquals("1D76300048002000", sent.substring(4 + 2 * (2 * (8 + 72 * 128)), 4 + 2 * (2 * (8 + 72 * 128)) + 16));
        // The last 7 bytes are the saved feed, ESC d 3, and then the cut.
        assertEquals("1B6403" + "1D564255", sent.substring(sent.length() - 14));
        assertEquals(20769 * 2, sent.length());
        saveAs(screen, R.id.save_image_button, "raster");
        assertTrue(new File(screen.getExternalFilesDir(null), "image/thermal/rasterBmp/raster.jpg").isFile());
        PrinterConfig paper = new PrinterConfig();
        paper.paperDisplayWidth = 48;
        // Rewriting the thermalSettings file with paperDisplayWidth 48 changes the page that the
        // next print is built for, without restarting the screen.
        FileUtils.saveFileToSdCard(AppStorage.basePath + "/zywell/thermalSettings", "thermalSettings", paper.toString());
        // Only the next 12 bytes are awaited, of which the first 10 are checked: ESC @ and a band
        // header with 0x30 = 48 bytes per row, that is 384 dots.
        screen.findViewById(R.id.print_button).performClick();
        // a 48 mm paper: ESC @, GS v 0 on a 384-dot page, 48 bytes a row
        assertEquals("1B40" + "1D76300030008000", hex(printed(20769 + 12)).substring(20769 * 2, 20769 * 2 + 20));
    }

    @Test
    public void cameraWritesThePhotoThroughTheFileProvider() throws Exception {
        // The CAMERA permission is granted and an activity is registered for ACTION_IMAGE_CAPTURE,
        // so that the capture intent resolves to something.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Activity screen = Robolectric.buildActivity(PosRsaterImageActivity.class).setup().get();
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>()); // it keeps an earlier test's dirs
        screen.findViewById(R.id.capture_image_button).performClick();
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri must come from the app's FileProvider, whose authority is the package
        // name plus ".fileprovider".
        assertEquals(screen.getPackageName() + ".fileprovider", out.getAuthority());
        // The camera's part is played by writing picture() to the file under Pictures that the
        // screen reads once the result arrives; the bytes are PNG despite the .jpg name.
        try (FileOutputStream photo = new FileOutputStream(new File(screen.getExternalFilesDir("Pictures"), "pic.jpg"))) {
            picture().compress(Bitmap.CompressFormat.PNG, 100, photo);
        }
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        screen.findViewById(R.id.print_button).performClick();
        // printed waits for ESC @ and the three bands (2 + 2 * 9224 + 2312 = 20762 bytes), and
        // only the first row is compared.
        assertEquals("1B40" + "1D76300048008000" + "FF".repeat(36) + "00".repeat(36), hex(printed(20762)).substring(0, 164));
    }

    @Test
    public void cameraDeniedOnceAsksForThePermissionAgain() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        Activity screen = Robolectric.buildActivity(PosRsaterImageActivity.class).setup().get();
        screen.findViewById(R.id.capture_image_button).performClick();
        // Even with a rationale flagged, the capture click must request CAMERA again; the test
        // checks the first permission of the last request.
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void savedImagesAreListedByGroupOpenedAndDeleted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // One image is saved through each screen's save helper. That puts one child in each of
        // groups 0 to 3, and group 4 stays empty.
        BarcodeAcitivity.saveBitmap(app, picture(), "b");
        QrcodePrintActivity.saveQrcodeImage(app, picture(), "q");
        PosNvActivity.saveBitmapToFile(picture(), "n");
        PosRsaterImageActivity.saveBitmapToFile(app, picture(), "r");
        ThermalSave screen = Robolectric.buildActivity(ThermalSave.class).setup().get();
        ExpandableListView list = screen.findViewById(R.id.lanEpr_act_child_listview);
        // The list's adapter is set later, so the loop polls for up to 500 rounds of 10 ms,
        // running the main looper in each round.
        for (int i = 0; i < 500 && list.getExpandableListAdapter() == null; i++) {
            PrinterHost.idleMain();
            Thread.sleep(10);
        }
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        for (int g = 0; g < 5; g++) {
            // The message names the group, so a failure shows which group's count was wrong.
            assertEquals("group " + g, g < 4 ? 1 : 0, groups.getChildrenCount(g));
        }
        // The child's flat position depends on which groups are expanded, so it is computed from
        // the packed position (group 2, child 0).
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(PosNvActivity.class.getName(), open.getComponent().getClassName());
        File logo = new File(screen.getExternalFilesDir(null), "image/thermal/nvlogo/n.jpg");
        // The opened screen gets the image's full path under the extra "hh".
        assertEquals(logo.getPath(), open.getStringExtra("hh"));
        // an opened image is the one its screen prints: NV (ESC @, FS q), then raster (ESC @, GS v 0)
        Robolectric.buildActivity(PosNvActivity.class, open).setup().get().findViewById(R.id.nv_pos_print_button).performClick();
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0)), 0);
        Robolectric.buildActivity(PosRsaterImageActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get()
                .findViewById(R.id.print_button).performClick();
        // Both prints are awaited together: the NV upload of 20770 bytes, then ESC @ and the
        // raster bands, 20762 bytes.
        String sent = hex(printed(20770 + 20762));
        assertEquals("1B401C710148002400", sent.substring(0, 18));
        assertEquals("1B401D76300048008000", sent.substring(20770 * 2, 20770 * 2 + 20));
        groups.getChildView(2, 0, true, null, list).findViewById(R.id.image_delete).performClick();
        // Deleting through the child view's button removes the file itself and empties group 2.
        assertFalse(logo.exists());
        assertEquals(0, groups.getChildrenCount(2));
    }

    /** 64 x 32: the left half black, the right half white. */
    private static Bitmap picture() {
        // The bitmap is filled white first, then columns 0 to 31 of all 32 rows are painted black.
        // At 576 dots that means black in dots 0 to 287.
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        return bitmap;
    }

    /** Answers the screen's image picker with picture() as a content Uri. */
    private static void pick(Activity screen) {
        // The content resolver serves the PNG bytes at this Uri, so the screen decodes picture()
        // when it opens the result.
        Uri uri = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture().compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // The screen must already have started an ACTION_GET_CONTENT picker. This consumes that
        // intent and answers RESULT_OK with the Uri as data.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Names the image in the save dialog and confirms. */
    private static void saveAs(Activity screen, int saveButton, String name) {
        screen.findViewById(saveButton).performClick();
        // The main looper is run so that the dialog opened by the click exists before
        // getLatestDialog reads it.
        PrinterHost.idleMain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_dialog_edit)).setText(name);
        dialog.findViewById(R.id.input_dialog_confirm).performClick();
    }

    /** Everything the printer received once count bytes are in (the screens' callbacks run meanwhile). */
    private byte[] printed(int count) throws InterruptedException {
        // There is a 5-second deadline. Each round runs the main looper, where the screens'
        // callbacks run, and then waits up to 20 ms for the printer.
        long end = System.currentTimeMillis() + 5000;
        while (printer.received().length < count && System.currentTimeMillis() < end) {
            PrinterHost.idleMain();
            printer.awaitBytes(count, 20);
        }
        // Whether count was reached or the deadline passed, one more pause and looper pass let
        // trailing bytes and toasts land. The whole received array is returned, so a short result
        // fails the caller's assertion rather than this method.
        Thread.sleep(50);
        PrinterHost.idleMain();
        return printer.received();
    }

    private static void assertToast(Activity screen, int text) {
        // The expected text comes from the string resource, so the check holds whatever the
        // resource's wording is.
        assertEquals(screen.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF maps each byte to 0 to 255, so it always prints as exactly two
            // digits; (byte) 0xFF gives "FF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
