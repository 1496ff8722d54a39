/*
 * Clicks through each printer settings screen under Robolectric and checks the exact bytes it
 * sends to a local NetworkPrinter, connected through PrinterBinder in setUp.
 * PortSelectFra.connected is set true for each test and false after it. The helpers open, click,
 * type, tick and select, idling the main looper where the screen's work is posted. sentAfter waits
 * for a byte count past an earlier offset, then takes everything that arrived, so an extra byte
 * also fails the comparison. The paper size and basic tests read back both saved copies of the
 * settings. The empty-field and not-connected tests check a toast and that nothing is sent.
 */
package settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;
import com.dalvaBex.printer.views.MainInterface.PrinterConfig;
import com.dalvaBex.printer.views.PrinterSetting.BlackLabel;
import com.dalvaBex.printer.views.PrinterSetting.DIPset;
import com.dalvaBex.printer.views.PrinterSetting.PaperSizeSetActivity;
import com.dalvaBex.printer.views.PrinterSetting.PrintSetSelect;
import com.dalvaBex.printer.views.PrinterSetting.alarmset;
import com.dalvaBex.printer.views.PrinterSetting.basicSet;
import com.dalvaBex.printer.views.PrinterSetting.queueEditSet;
import com.dalvaBex.printer.views.PrinterSetting.queueFunction;
import com.dalvaBex.printer.views.PrinterSetting.zm02_SetActivity;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import net.posprinter.service.PrinterBinder;
import app.util.FileUtils;
import io.util.Streams;
import standin.NetworkPrinter;
import storage.AppStorage;
import testsupport.PrinterHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The printer settings screens (PrintSetSelect and the screens it opens), each job clicked through against a stand-in printer. */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingScreensTest {
    private NetworkPrinter printer;

    @Before
    public void connect() throws Exception {
        printer = NetworkPrinter.start();
        PrinterBinder binder = PrinterHost.bind();
        assertEquals(List.of("success"), PrinterHost.run(cb -> binder.connectNet("127.0.0.1", printer.getPort(), cb)));
        // The screens check this static flag. With it false, a screen shows please_connect and
        // sends nothing, as the last test shows.
        PortSelectFra.connected = true;
    }

    @After
    public void close() throws Exception {
        // Reset so that a screen opened in another test does not start out connected.
        PortSelectFra.connected = false;
        printer.close();
    }

    /**
     * Takes ints so values above 0x7F can be written plainly. Each one is narrowed to its low
     * eight bits, so 0xFF becomes the byte -1.
     */
    static byte[] b(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    /**
     * Joins the parts in order. An empty part adds nothing.
     */
    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Idles the main looper so that work a screen posts while opening, such as queueEditSet's
        // code page send, runs before the test acts.
        PrinterHost.idleMain();
        return activity;
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idled so that anything the click posted runs before the next step or byte count.
        PrinterHost.idleMain();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Ticks an unticked box, switch or radio button. */
    private static void check(Activity screen, int id) {
        // The assert catches a box that was already ticked, because clicking it would have
        // unticked it.
        CompoundButton box = screen.findViewById(id);
        box.performClick();
        assertTrue(box.isChecked());
    }

    /** As a pick from the list: the listener hears it at the next layout (Robolectric's setSelection(int) calls it at once too). */
    private static void select(Activity screen, int id, int position) {
        ((Spinner) screen.findViewById(id)).setSelection(position, false);
        // The false argument turns off animation. The idle is what delivers onItemSelected.
        PrinterHost.idleMain();
    }

    /** Waits for exactly what the screen sent after what arrived before. */
    private byte[] sentAfter(int before, int count) throws InterruptedException {
        // The result of awaitBytes is not used. For example, with before 15 and count 17 it waits
        // for 32 bytes in all, and the slice starts at index 15.
        printer.awaitBytes(before + count, 5000);
        // Any further byte that arrives during the sleep lands in the slice and makes it longer
        // than expected.
        Thread.sleep(50); // and nothing more
        byte[] all = printer.received();
        return Arrays.copyOfRange(all, before, all.length);
    }

    @Test
    public void menuRowsOpenTheFiveSettingsScreens() {
        PrintSetSelect menu = open(PrintSetSelect.class);
        ListView list = menu.findViewById(R.id.lv_print_set);
        String[] titles = menu.getResources().getStringArray(R.array.printset_Array);
        // The five screens in the order of the first five titles in the string array.
        Class<?>[] screens = {basicSet.class, DIPset.class, BlackLabel.class, PaperSizeSetActivity.class, zm02_SetActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // The row's title is read from a view the adapter builds for position i.
            assertEquals(titles[i], ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_print_setname)).getText().toString());
            list.performItemClick(list.getChildAt(i), i, i);
            // getNextStartedActivity removes the start it returns, so each pass checks only the
            // screen its own click opened.
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void dipSwitchesAndSpeedMakeTheDipByte() throws Exception {
        DIPset dip = open(DIPset.class);
        check(dip, R.id.dip_1);   // inverted bit 0: checked clears it
        check(dip, R.id.dip_2);   // bit 5
        select(dip, R.id.spin_speed, 2); // 0xC0
        // The six-byte command must be all that arrives from offset 0.
        click(dip, R.id.btn_send);
        // dip_6 untouched keeps its starting bit 1 (0x02)
        assertArrayEquals(b(0x1F, 0x1B, 0x1F, 0xBF, 0xE2, 0x00), sentAfter(0, 6));
    }

    @Test
    public void labelPaperSettingsSendTheirCommands() throws Exception {
        BlackLabel label = open(BlackLabel.class);
        check(label, R.id.type_black);
        type(label, R.id.width_Edit, "40");
        click(label, R.id.width_Button);
        type(label, R.id.height_Edit, "30");
        click(label, R.id.height_Button);
        type(label, R.id.density_Edit, "10");
        click(label, R.id.density_Button);
        type(label, R.id.offset_Edit, "5");
        click(label, R.id.offset_Button);
        check(label, R.id.startormaxblack_switch);
        // One more idle so that the switch's send lands before the bytes are counted.
        PrinterHost.idleMain();
        byte[] expected = cat(
                b(0x1D, 0x28, 0x46, 0x04, 0x00, 0x01, 0x01, 0x40, 0x01, 0x00),
                b(0x1D, 0x28, 0x46, 0x04, 0x00, 0x02, 0x01, 0xF0, 0x00, 0x00),
                b(0x1F, 0x1B, 0x1F, 0x82, 0x04, 0x05, 0x06, 0x50, 0x00, 0x00),
                b(0x1F, 0x1B, 0x1F, 0x81, 0x04, 0x05, 0x06, 0x28, 0x00, 0x00),
                b(0x1F, 0x1B, 0x1F, 0x80, 0x04, 0x05, 0x06, 0x44));
        // Five commands, 10 + 10 + 10 + 10 + 9 = 49 bytes, must arrive with nothing after them.
        assertArrayEquals(expected, sentAfter(0, expected.length));
    }

    @Test
    public void zm02FirmwareGoesOutWholeAndTheValueSetAfterIt() throws Exception {
        zm02_SetActivity zm02 = open(zm02_SetActivity.class);
        // The whole asset is read so the received bytes can be compared with it directly.
        byte[] firmware = Streams.readBytes(zm02.getAssets().open("ZM02.bin"));
        assertTrue("the asset spans more than one 10000-byte chunk", firmware.length > 10000);
        click(zm02, R.id.btn_zm02_firmware);
        // sentAfter(0, length) requires the whole file and nothing more, so a lost or repeated
        // chunk fails.
        assertArrayEquals(firmware, sentAfter(0, firmware.length));
        // clear, type and reset send the code's empty arrays: nothing arrives
        click(zm02, R.id.btn_clear);
        click(zm02, R.id.btn_zm02_type_send);
        click(zm02, R.id.btn_setting_reset);
        type(zm02, R.id.edt_zm02_value_set, "7");
        click(zm02, R.id.btn_value_set);
        click(zm02, R.id.btn_scientific_notation);
        // The 512 bytes run from 0 to 255 twice, because the cast keeps only the low eight bits of
        // i: 256 becomes 0.
        byte[] table = new byte[512];
        for (int i = 0; i < 512; i++) table[i] = (byte) i;
        // The five-byte value command ends with the typed 7 and is followed by the table, 517
        // bytes read from just after the firmware.
        byte[] expected = cat(b(0x1F, 0x1B, 0x1F, 0xFF, 0x07), table);
        assertArrayEquals(expected, sentAfter(firmware.length, expected.length));
    }

    @Test
    public void alarmCycleAndBuzzerSettingsSendTheirCommands() throws Exception {
        alarmset alarm = open(alarmset.class);
        check(alarm, R.id.cb_enable_alarm);
        check(alarm, R.id.cb_repeat_alarm);
        // Both boxes are ticked before the alarm set.
        click(alarm, R.id.btn_alarm_set);
        select(alarm, R.id.spr_cycle, 2);
        click(alarm, R.id.btn_cycle_set);
        // Press the query button; the expected bytes leave no room for anything it sends.
        click(alarm, R.id.btn_query); // sends nothing
        check(alarm, R.id.cb_zumer);
        select(alarm, R.id.spr_slot5, 1);
        click(alarm, R.id.btn_zumer_set);
        // The three commands, in the order they were sent, take 9 + 8 + 12 = 29 bytes.
        byte[] expected = cat(
                b(0x1F, 0x1B, 0x1F, 0xBC, 0x13, 0x14, 0x03, 0x0A, 0x00),
                b(0x1F, 0x1B, 0x1F, 0x13, 0x14, 0x03, 0x0A, 0x00),
                b(0x1F, 0x1B, 0x1F, 0xE0, 0x13, 0x14, 0x01, 0x02, 0x01, 0x03, 0x0A, 0x00));
        assertArrayEquals(expected, sentAfter(0, expected.length));
    }

    @Test
    public void codePageChoiceSendsItsPage() throws Exception {
        queueEditSet queue = open(queueEditSet.class);
        // The 7-byte command for page 0 sent on open comes first, then the same command with 51,
        // 14 bytes in all.
        select(queue, R.id.CodePage_spin, 16); // CP1251, page 51
        assertArrayEquals(cat(b(0x1F, 0x1B, 0x1F, 0xFF, 0x00, 0x0A, 0x00), b(0x1F, 0x1B, 0x1F, 0xFF, 51, 0x0A, 0x00)), sentAfter(0, 14));
    }

    @Test
    public void queueTicketIsBuiltInto2048Bytes() throws Exception {
        queueEditSet queue = open(queueEditSet.class);
        // awaitBytes returns what has arrived, so its length is the offset where the ticket's
        // bytes begin.
        int opened = printer.awaitBytes(7, 5000).length; // code page 0 on open
        select(queue, R.id.cutPaper_spin, 2);
        check(queue, R.id.barcode_ch);
        check(queue, R.id.barcode_top_ch);
        // The barcode text "A12" goes out as its three characters inside the barcode command.
        type(queue, R.id.barCode_tv, "A12");
        check(queue, R.id.barcode_height_cb);
        type(queue, R.id.barcode_height_text, "1");
        check(queue, R.id.line1_ch);
        type(queue, R.id.line1_tv, "Tee \u4e2d"); // not in CP437: sent as '?'
        type(queue, R.id.line3_tv, "No. 5");
        select(queue, R.id.line3_align_spin, 1); // Center
        select(queue, R.id.line3_size_spin, 2); // Double height
        click(queue, R.id.print_bt);
        // line 1 keeps its default size (Double width, ESC ! 0x20 with bold 0x08) and alignment (Right, ESC a 2)
        byte[] ticket = cat(
                b(0x1F, 0x1B, 0x1F, 0x84, 0x10, 0x02, 0x01, 0x1B, 0x40, 0x1B, 0x61, 0x01, 0x0A),
                b(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x04, 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x32),
                b(0x1D, 0x28, 0x6B, 0x06, 0x00, 0x31, 0x50, 0x30, 'A', '1', '2'),
                b(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30, 0x0A, 0x0A),
                b(0x1C, 0x70, 0x01, 0x30),
                b(0x1B, 0x21, 0x28, 0x1B, 0x61, 0x02, 'T', 'e', 'e', ' ', '?', 0x0A),
                b(0x1B, 0x61, 0x01, 0x1D, 0x21, 0x66, 0x40, 0x63, 0x6E, 0x74, 0x1B, 0x4A, 0xFF, 0x0A),
                b(0x1B, 0x21, 0x10, 0x1B, 0x61, 0x01, 'N', 'o', '.', ' ', '5', 0x0A),
                b(0x1D, 0x21, 0x00, 0x1B, 0x21, 0x20, 0x40, 0x64, 0x61, 0x74, 0x65, 0x1B, 0x4A, 0xFF, 0x0A),
                b(0x1D, 0x56, 0x00, 0x0A, 0x40, 0x65, 0x6E, 0x64, 0, 0, 0, 0));
        // The ticket goes out as one 2048-byte block: the built bytes, zero-padded by copyOf.
        assertArrayEquals(Arrays.copyOf(ticket, 2048), sentAfter(opened, 2048));
    }

    @Test
    public void queueTicketThatCannotBeBuiltIsNotSent() throws Exception {
        queueEditSet queue = open(queueEditSet.class);
        // The first print fails because the text is too long and shows printFailed.
        type(queue, R.id.line2_tv, "x".repeat(2100)); // more than the 2048 bytes hold
        click(queue, R.id.print_bt);
        assertEquals(queue.getString(R.string.printFailed), ShadowToast.getTextOfLatestToast());
        type(queue, R.id.line2_tv, "Tee");
        select(queue, R.id.CodePage_spin, 14); // CP897, a charset this runtime lacks
        // The second print fails as well, and neither failed print sends any bytes.
        click(queue, R.id.print_bt);
        // Two toasts, one for each failed print.
        assertEquals(2, ShadowToast.shownToastCount());
        // Only the two code page commands arrive: page 0 from opening, then the one for item 14.
        assertArrayEquals(cat(b(0x1F, 0x1B, 0x1F, 0xFF, 0x00, 0x0A, 0x00), b(0x1F, 0x1B, 0x1F, 0xFF, 1, 0x0A, 0x00)), sentAfter(0, 14));
    }

    @Test
    public void queueClockSyncAndQueueSettingSendTheirCommands() throws Exception {
        queueFunction queue = open(queueFunction.class);
        click(queue, R.id.btn_queue_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 2 shows as 03 in the button text.
        date.updateDate(2025, 2, 9);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(queue, R.id.btn_queue_time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(15, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so that the dialogs' listeners have set the button texts before they are read.
        PrinterHost.idleMain();
        assertEquals("2025/03/09", ((TextView) queue.findViewById(R.id.btn_queue_date)).getText().toString());
        assertEquals("15:30", ((TextView) queue.findViewById(R.id.btn_queue_time)).getText().toString());

        select(queue, R.id.spinner_queue_type, 2); // date and time
        click(queue, R.id.btn_queue_sync);
        // 15 bytes. The year goes out as its last two digits and the month as 3, one-based. Byte
        // 13 depends on the current time, so it is zeroed before the comparison.
        byte[] sync = sentAfter(0, 15);
        sync[13] = 0; // seconds: the clock's own
        assertArrayEquals(b(0x1F, 0x1B, 0x1F, 0x84, 0x10, 0x04, 1, 25, 3, 9, 1, 15, 30, 0, 0), sync);

        // mode keeps its default item 4 and unit item 1; queue 2; value 300
        select(queue, R.id.spinner_queue_channel, 1);
        type(queue, R.id.edt_queue_value, "300");
        click(queue, R.id.btn_queue_send);
        // 300 is 0x012C, sent low byte first as 0x2C 0x01 (44 + 256) and followed by six zero
        // bytes, 17 bytes from offset 15.
        assertArrayEquals(b(0x1F, 0x1B, 0x1F, 0x84, 0x10, 0x01, 0x03, 0x01, 0x02, 0x2C, 0x01, 0, 0, 0, 0, 0, 0), sentAfter(15, 17));
    }

    @Test
    public void paperSizeAndBasicSettingsEditBothSavedCopies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both copies are seeded with a config that has a printerKey, so the test can check that
        // the key survives edits made by both screens.
        String dir = AppStorage.rootDir + "/zywell/thermalSettings";
        PrinterConfig connected = new PrinterConfig(null); // as PortSelectFra saves it after a connect
        connected.printerInfo.setPrinterKey("127.0.0.1");
        FileUtils.saveFileToSdCard(dir, "thermalSettings", connected.toString());
        FileUtils.saveStringToExternalFile(app, "/thermalSettings", "thermalSettings", connected.toString());

        PaperSizeSetActivity paper = open(PaperSizeSetActivity.class);
        // 72 comes from the seeded config, which shows the screen loaded the saved copy.
        assertEquals("72", ((EditText) paper.findViewById(R.id.edt_paper_display_width)).getText().toString());
        type(paper, R.id.edt_paper_display_width, "48");
        type(paper, R.id.edt_paper_display_height, "200");
        type(paper, R.id.edt_paper_actual_width, "58");
        type(paper, R.id.edt_paper_distance, "30");
        click(paper, R.id.btn_paper_size_save);
        basicSet basic = open(basicSet.class);
        // The cut option starts at item 1 from the seeded config and is then changed to 0.
        assertEquals(1, ((Spinner) basic.findViewById(R.id.spin_cut_option)).getSelectedItemPosition());
        select(basic, R.id.spin_cut_option, 0);
        select(basic, R.id.spin_logo_print, 2);
        select(basic, R.id.spin_cash_drawer, 1);
        click(basic, R.id.btn_basic_save);

        // Both the SD card copy and the external app file must carry the paper sizes and the basic
        // choices. Each save therefore rewrites both copies and keeps the other screen's values.
        for (String copy : new String[]{FileUtils.readSerializedString(dir + "/thermalSettings"), FileUtils.readExternalFile(app, "/thermalSettings", "thermalSettings")}) {
            PrinterConfig saved = new PrinterConfig(copy);
            assertEquals(List.of(48, 200, 58, 30, 0, 2, 1), List.of(saved.paperDisplayWidth, saved.paperDisplayHeight, saved.paperActualWidth, saved.paperDistance, saved.cutOption, saved.logoPrint, saved.cashDrawer));
            // The printerKey set before the edits must still be in each copy.
            assertEquals("127.0.0.1", new JSONObject(copy).getJSONObject("printerInfo").getString("printerKey"));
        }
    }

    @Test
    public void paperSizeWithAnEmptyFieldSavesNothing() {
        PaperSizeSetActivity paper = open(PaperSizeSetActivity.class);
        // Emptying one of the four fields blocks the save. The external copy stays absent, since
        // this test seeds nothing.
        type(paper, R.id.edt_paper_distance, "");
        click(paper, R.id.btn_paper_size_save);
        assertEquals(paper.getString(R.string.settings_number_needed), ShadowToast.getTextOfLatestToast());
        assertNull(FileUtils.readExternalFile(paper, "/thermalSettings", "thermalSettings"));
    }

    @Test
    public void numberButtonsWithAnEmptyFieldAskForANumberAndSendNothing() throws Exception {
        BlackLabel label = open(BlackLabel.class);
        queueFunction queue = open(queueFunction.class);
        zm02_SetActivity zm02 = open(zm02_SetActivity.class);
        // Of the four screens opened, the final 7-byte total shows that only this one sends
        // anything on open.
        queueEditSet ticket = open(queueEditSet.class); // sends its code page
        // Ticking the height box while its field is empty makes print need a number.
        check(ticket, R.id.barcode_height_cb);
        Object[][] presses = {{label, R.id.width_Button}, {label, R.id.height_Button}, {label, R.id.density_Button},
                {label, R.id.offset_Button}, {queue, R.id.btn_queue_send}, {zm02, R.id.btn_value_set}, {ticket, R.id.print_bt}};
        for (Object[] press : presses) {
            // Each press must add exactly one toast, and it must be settings_number_needed.
            int shown = ShadowToast.shownToastCount();
            click((Activity) press[0], (Integer) press[1]);
            assertEquals(shown + 1, ShadowToast.shownToastCount());
            assertEquals(label.getString(R.string.settings_number_needed), ShadowToast.getTextOfLatestToast());
        }
        // Seven bytes in total: the code page from opening, and none from the seven presses.
        assertEquals(7, sentAfter(0, 7).length);
    }

    @Test
    public void notConnectedShowsTheMessageAndSendsNothing() throws Exception {
        // Cleared after setUp connected the binder, so the link is up but the flag says it is not.
        PortSelectFra.connected = false;
        DIPset dip = open(DIPset.class);
        click(dip, R.id.btn_send);
        assertEquals(dip.getString(R.string.please_connect), ShadowToast.getTextOfLatestToast());
        // After a short wait, no bytes at all may have arrived, not even from opening DIPset.
        Thread.sleep(100);
        assertEquals(0, printer.received().length);
    }
}
