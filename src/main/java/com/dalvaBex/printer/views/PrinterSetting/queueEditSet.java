/*
 * Builds a queue ticket from the form fields and sends it to a connected printer as one byte
 * array. initViews finds the views and fills the spinners, then bindListeners wires the code page
 * spinner, the print button and the top bar. The print handler zeroes the shared cmdByte buffer,
 * resets pos, and appends a header, an optional QR code, optional stored-bitmap commands, up to
 * three formatted text lines, a trailer and a cut command; appendTextLine and appendQrCode write
 * at pos and advance it. All text is encoded with charset_name, which the code page listener sets
 * while also sending a code page command to the printer. sendCommands and selectCodePage hand data
 * to MyApplication.binder only when PortSelectFra.connected is true, and otherwise show a toast.
 */
package com.dalvaBex.printer.views.PrinterSetting;

import callback.PrintCallback;
import callback.PrintDataProvider;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import application.MyApplication;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;

import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;

public class queueEditSet extends BaseAndPermission {

    private EditText barCode_tv;//屏幕上的条码

    private EditText line1_tv;

    private EditText line2_tv;

    private EditText line3_tv;

    private Spinner line1_align_spin;

    private Spinner line2_align_spin;

    private Spinner line3_align_spin;

    private Spinner line1_size_spin;

    private Spinner line2_size_spin;

    private Spinner line3_size_spin;

    private Spinner cutPaper_spin;//切纸模式

    private ButtonBgUi print_bt;//打印按钮

    private Spinner CodePage_spin;//code选择

    private EditText barcode_height_text;

    private CheckBox barcode_height_cb;

    /**
     * Every ticket is assembled into this fixed 2048-byte buffer, and the whole array is sent,
     * unused zero bytes included. A ticket that does not fit is not sent.
     */
    private byte[] cmdByte = new byte[2048];

    /**
     * Next free index in cmdByte. Every append writes at pos and advances it, and the print
     * handler sets it back to 0 before each ticket, so appendQrCode and appendTextLine only make
     * sense after that reset.
     */
    private int pos = 0;
    private TopBar tb;

    /**
     * Java charset name that encodeText uses for every piece of ticket text. Only the code page
     * spinner listener sets it.
     */
    private String charset_name;
    private CheckBox line1_ch;
    private CheckBox line2_ch;
    private CheckBox line3_ch;
    private CheckBox barcode_top_ch;
    private EditText qrcode_height_text;
    private CheckBox qrcode_height_cb;
    /**
     * The QR code is printed only when this is checked, wherever barcode_top_ch places it.
     */
    private CheckBox barcode_ch;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.queue_edit);
        // initViews must run before bindListeners, because the listeners are attached to the views
        // that initViews looks up.
        initViews();
        bindListeners();
    }

    /**
     * Appends a complete QR sequence at pos in this order: module size, error level, stored data
     * with its length header, the raw data, the print command, then two line feeds.
     */
    private void appendQrCode(int moduleSize, int errorLevel, String barcode_text) {
        //设置QR码模块大小
        byte[] barcode_size = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x01};
        //设置QR码纠错等级
        byte[] barcode_level = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31};
        //存储条码数据
        byte[] barcode_data = {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x50, 0x30};
        //将条码存入条码缓存区后打印
        byte[] barcode_print = {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30};

        // The module size byte is moduleSize + 1, so the caller's 3 becomes 4.
        barcode_size[7] = (byte) (moduleSize + 1);
        System.arraycopy(barcode_size, 0, cmdByte, pos, barcode_size.length);
        this.pos += barcode_size.length;

        // An errorLevel outside 0 to 3 matches no case and leaves the preset 0x31 in place. The
        // print handler always passes 2, which gives 0x32.
        switch (errorLevel) {

            case 0:
                barcode_level[7] = 0x30;
                break;
            case 1:
                barcode_level[7] = 0x31;
                break;
            case 2:
                barcode_level[7] = 0x32;
                break;
            case 3:
                barcode_level[7] = 0x33;
                break;
        }

        System.arraycopy(barcode_level, 0, cmdByte, pos, barcode_level.length);
        pos += barcode_level.length;

        byte[] barcode = encodeText(barcode_text, charset_name);

        // The length field counts the three bytes after it plus the data, split into low and high
        // bytes. For 300 encoded bytes, 303 gives 303 % 256 = 47 and 303 / 256 = 1.
        barcode_data[3] = (byte) ((barcode.length + 3) % 256);
        barcode_data[4] = (byte) ((barcode.length + 3) / 256);
        System.arraycopy(barcode_data, 0, cmdByte, pos, barcode_data.length);
        pos += barcode_data.length;

        // barcode.length is the encoded length, so multi-byte charsets such as GBK can make it
        // longer than the character count.
        System.arraycopy(barcode, 0, cmdByte, pos, barcode.length);
        pos += barcode.length;

        System.arraycopy(barcode_print, 0, cmdByte, pos, barcode_print.length);
        pos += barcode_print.length;

        // Two line feeds separate the QR code from whatever follows it.
        cmdByte[pos++] = 0x0A;
        cmdByte[pos++] = 0x0A;
    }

    /**
     * Writes ESC ! with the mode byte, ESC a with the alignment, the encoded text, and one line
     * feed. For example, bold at size 2 and alignment 1 gives 1B 21 18 1B 61 01, then the text and
     * 0A.
     */
    private void appendTextLine(boolean bold, int align, int size, String data) throws UnsupportedEncodingException {
        // The mode byte is a sum of flags. For example, bold (0x08) with size choice 1 (0x20)
        // gives 0x28.
        byte mode = 0x00;

        if (bold) {
            mode += 0x08;
        }
        // Size 0 and any value outside 0 to 3 add no size flag, which leaves only the bold bit.
        switch (size) {
            case 0:

                break;
            case 1:
                mode += 0x20;
                break;
            case 2:
                mode += 0x10;
                break;
            case 3:
                mode += 0x30;
                break;
        }
        cmdByte[pos++] = 0x1b;
        cmdByte[pos++] = 0x21;
        cmdByte[pos++] = mode;
        cmdByte[pos++] = 0x1b;
        cmdByte[pos++] = 0x61;

        // Alignment index 1 or 2 passes through as the ESC a value. Every other index sends 0.
        if (align == 1) {
            cmdByte[pos++] = 1;
        } else if (align == 2) {
            cmdByte[pos++] = 2;
        } else {
            cmdByte[pos++] = 0;
        }
        // encodeText reports an unknown charset as UnsupportedCharsetException, not the declared
        // checked exception, so the exception passes the callers' inner catch blocks and reaches
        // the print handler's outer catch.
        byte[] text = encodeText(data, charset_name);

        System.arraycopy(text, 0, cmdByte, pos, text.length);
        pos += text.length;

        cmdByte[pos++] = 0x0A;
    }

    private void bindListeners() {

        // Android also calls onItemSelected for the initial selection once the spinner is laid
        // out. charset_name therefore gets a value on opening, and a code page command or a
        // not-connected toast follows.
        CodePage_spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Each position sets a Java charset for local encoding and sends a code page
                // number to the printer, so the two agree on byte meanings. These positions must
                // follow the order of R.array.code, and positions outside 0 to 19 change nothing.
                switch (position) {
                    case 0:
                        charset_name = "CP437";
                        selectCodePage(0);

                        break;
                    case 1:
                        charset_name = "CP737";
                        selectCodePage(42);

                        break;
                    case 2:
                        charset_name = "CP852";
                        selectCodePage(32);

                        break;
                    case 3:
                        charset_name = "CP855";
                        selectCodePage(38);

                        break;
                    case 4:
                        charset_name = "CP862";
                        selectCodePage(40);

                        break;
                    case 5:
                        charset_name = "CP857";
                        selectCodePage(39);

                        break;
                    case 6:
                        charset_name = "CP860";
                        selectCodePage(3);

                        break;
                    case 7:
                        charset_name = "CP861";
                        selectCodePage(34);

                        break;
                    case 8:
                        charset_name = "CP863";
                        selectCodePage(35);

                        break;
                    case 9:
                        charset_name = "CP864";
                        selectCodePage(17);

                        break;
                    case 10:
                        charset_name = "CP865";
                        selectCodePage(36);

                        break;
                    case 11:
                        charset_name = "CP866";
                        selectCodePage(12);

                        break;
                    case 12:
                        charset_name = "CP874";
                        selectCodePage(21);

                        break;
                    case 13:
                        charset_name = "GBK";
                        selectCodePage(0);

                        break;
                    case 14:
                        charset_name = "CP897";
                        selectCodePage(1);

                        break;
                    case 15:
                        charset_name = "GBK";
                        selectCodePage(0);

                        break;
                    case 16:
                        charset_name = "CP1251";
                        selectCodePage(51);

                        break;
                    case 17:
                        charset_name = "CP1255";
                        selectCodePage(27);

                        break;
                    case 18:
                        charset_name = "CP1257";
                        selectCodePage(20);

                        break;
                    case 19:
                        charset_name = "CP1258";
                        selectCodePage(22);

                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        print_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The ticket header depends on the cut mode. pic_code is used for mode 0 and
                // text_code for every other mode.
                byte[] pic_code = {0x1f,0x1b,0x1f,(byte)0x84,0x02,0x1b,0x40,0x1b,0x61,0x01,0x0a};
                byte[] text_code = {0x1f,0x1b,0x1f,(byte)0x84,0x10,0x02,0x00,0x1b,0x40,0x1b,0x61,0x01,0x0a};
                byte[] text_sender = {0x1D,0x21,0x66,0x40,0x63,0x6E,0x74,0x1b,0x4a,(byte)0xff,0x0A};
                byte[] text_time_end = {0x1D,0x21,0x00,0x1B,0x21,0x20,0x40,0x64,0x61,0x74,0x65,0x1b,0x4a,(byte)0xff,0x0a};
                byte[] cmd;


                //先把缓冲区置0;
                for (int i = 0;i<cmdByte.length;i++){
                    cmdByte[i] = 0x00;
                }

                // The spinner index is used directly as the cut mode, so the order of
                // R.array.cut_action decides which header is chosen.
                byte cutMode = (byte)cutPaper_spin.getSelectedItemPosition();
                pos = 0;
                int behind;

                if (cutMode == 0){
                    cmd = pic_code;
                    System.arraycopy(cmd,0,cmdByte,pos,cmd.length);
                    behind = cmd.length;
                }else {
                    cmd = text_code;
                    System.arraycopy(cmd,0,cmdByte,pos,cmd.length);
                   // Index 6 is the 0x00 inside text_code. It becomes cutMode - 1, so cut mode 2
                   // writes 1.
                   cmdByte[6] = (byte)(cutMode-1);
                    behind =cmd.length;
                }
                // After the header, pos is 11 for pic_code or 13 for text_code.
                pos += behind;

                // A non-numeric height field or a ticket that overruns the buffer leaves this
                // block before sendCommands, so a partial ticket is never sent.
                try {
                    if (barcode_top_ch.isChecked()) {
                        if (barcode_ch.isChecked()){
                            appendQrCode(3, 2, barCode_tv.getText().toString());
                        }
                    }
                    //打印存储的NV位图 (FS p)
                    if (barcode_height_cb.isChecked()) {
                        cmdByte[pos++] = 0x1c;
                        cmdByte[pos++] = 0x70;
                        // The field's text is parsed as an int and cast to a byte. An empty or
                        // non-numeric entry makes parseInt throw, and nothing is sent.
                        cmdByte[pos++] = (byte) Integer.parseInt(barcode_height_text.getText().toString());
                        cmdByte[pos++] = 0x30;
                    }

                    //如果文字一存在
                    if (!line1_tv.getText().toString().equals("")) {
                        try {
                            appendTextLine(line1_ch.isChecked(), line1_align_spin.getSelectedItemPosition(), line1_size_spin.getSelectedItemPosition(), line1_tv.getText().toString());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    //设置对齐方式为居中
                    cmdByte[pos++] = 0x1b;
                    cmdByte[pos++] = 0x61;
                    cmdByte[pos++] = 0x01;

                    //"@cnt" 序号占位
                    System.arraycopy(text_sender, 0, cmdByte, pos, text_sender.length);
                    pos += text_sender.length;

                    //如果文字二存在
                    if (!line2_tv.getText().toString().equals("")) {
                        try {
                            appendTextLine(line2_ch.isChecked(), line2_align_spin.getSelectedItemPosition(), line2_size_spin.getSelectedItemPosition(), line2_tv.getText().toString());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!barcode_top_ch.isChecked()){
                        if (barcode_ch.isChecked()){
                            appendQrCode(3, 2, barCode_tv.getText().toString());
                        }
                    }


                    if (!line3_tv.getText().toString().equals("")) {
                        try {
                            appendTextLine(line3_ch.isChecked(), line3_align_spin.getSelectedItemPosition(), line3_size_spin.getSelectedItemPosition(), line3_tv.getText().toString());

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    //打印存储的NV位图 (FS p)
                    if (qrcode_height_cb.isChecked()) {
                        cmdByte[pos++] = 0x1c;
                        cmdByte[pos++] = 0x70;
                        // parseInt on this field can throw NumberFormatException, as the first
                        // height field can, and the shared catch below handles both.
                        cmdByte[pos++] = (byte) Integer.parseInt(qrcode_height_text.getText().toString());
                        cmdByte[pos++] = 0x30;
                    }

                    // text_time_end is copied verbatim as the trailer, before the cut.
                    System.arraycopy(text_time_end, 0, cmdByte, pos, text_time_end.length);
                    pos += text_time_end.length;
                    // GS V with parameter 0 is the ESC/POS paper-cut command.
                    byte[] cutCommand = {0x1D,0x56,0x00};
                    System.arraycopy(cutCommand, 0, cmdByte, pos, cutCommand.length);
                    pos += cutCommand.length;

                    // After the cut come a fixed line feed, four fixed bytes and four zero bytes.
                    // Together they make the last nine bytes written.
                    cmdByte[pos++] = 0x0a;
                    cmdByte[pos++] = 0x40;
                    cmdByte[pos++] = 0x65;
                    cmdByte[pos++] = 0x6e;
                    cmdByte[pos++] = 0x64;
                    cmdByte[pos++] = 0x00;
                    cmdByte[pos++] = 0x00;
                    cmdByte[pos++] = 0x00;
                    cmdByte[pos++] = 0x00;


                    // The full cmdByte array is passed, not only the first pos bytes, so the
                    // printer also receives the zero padding up to 2048 bytes.
                    sendCommands(cmdByte);
                } catch (NumberFormatException e) {
                    // Either height field being empty or not an integer lands here.
                    Toast.makeText(getApplicationContext(), R.string.settings_number_needed, Toast.LENGTH_SHORT).show();
                } catch (IndexOutOfBoundsException | UnsupportedCharsetException e) {
                    // The ticket does not fit in cmdByte, or encodeText cannot encode its text.
                    Toast.makeText(getApplicationContext(), R.string.printFailed, Toast.LENGTH_SHORT).show();
                }
            }

        });

        // A left tap closes the screen, and a right tap does nothing.
        tb.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightClick() {

            }

            @Override
            public void onLeftClick() {
                finish();
            }



        });

    }

    /**
     * Wraps data as a one-element list for MyApplication.binder. Both callbacks are empty, so
     * success or failure of the send shows nothing on screen.
     */
    private void sendCommands(final byte[] data) {
        if (PortSelectFra.connected) {
            MyApplication.binder.sendData(new PrintCallback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onFailure() {
                                }
                            },
                    new PrintDataProvider() {
                        @Override
                        public List<byte[]> getData() {
                            List<byte[]> list = new ArrayList<>();
                            list.add(data);
                            return list;
                        }
                    });
        } else {
            // When no port is connected, nothing is queued and the ticket is dropped after this
            // toast.
            Toast.makeText(getApplicationContext(), R.string.NotConnected_tip, Toast.LENGTH_SHORT).show();
        }
    }

    private void initViews() {
        tb = findViewById(R.id.cs_top_bar);
        barcode_height_text = findViewById(R.id.barcode_height_text);
        qrcode_height_text = findViewById(R.id.qrcode_height_text);
        qrcode_height_cb = findViewById(R.id.qrcode_height_cb);
        barcode_ch = findViewById(R.id.barcode_ch);
        barcode_top_ch = findViewById(R.id.barcode_top_ch);
        barcode_height_cb = findViewById(R.id.barcode_height_cb);
        barCode_tv = findViewById(R.id.barCode_tv);
        cutPaper_spin = findViewById(R.id.cutPaper_spin);
        line1_tv = findViewById(R.id.line1_tv);
        line2_tv = findViewById(R.id.line2_tv);
        line3_tv = findViewById(R.id.line3_tv);

        CodePage_spin = findViewById(R.id.CodePage_spin);

        line1_ch = findViewById(R.id.line1_ch);
        line1_align_spin = findViewById(R.id.line1_align_spin);
        line1_size_spin = findViewById(R.id.line1_size_spin);

        line2_ch = findViewById(R.id.line2_ch);
        line2_align_spin = findViewById(R.id.line2_align_spin);
        line2_size_spin = findViewById(R.id.line2_size_spin);

        line3_ch = findViewById(R.id.line3_ch);

        line3_align_spin = findViewById(R.id.line3_align_spin);
        line3_size_spin = findViewById(R.id.line3_size_spin);

        CodePage_spin.setSelection(0);
        print_bt = findViewById(R.id.print_bt);

        // The order of R.array.code must match the case numbers in the code page listener.
        // Changing one without the other pairs the wrong charset with the wrong code page.
        String[] codePage_items = getResources().getStringArray(R.array.code);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_style, codePage_items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        CodePage_spin.setAdapter(adapter);

        // appendTextLine maps alignment positions 1 and 2 to ESC a 1 and 2 and sends 0 for
        // everything else, so this array's order defines what each entry prints as.
        String[] position_items = getResources().getStringArray(R.array.position);
        ArrayAdapter<String> position_adapter = new ArrayAdapter<String>(this, R.layout.spinner_style, position_items);
        position_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        line1_align_spin.setAdapter(position_adapter);

        // Size positions 0 to 3 map to mode flags 0x00, 0x20, 0x10 and 0x30 in appendTextLine, so
        // this array needs at least four entries in that order.
        String[] size_items = getResources().getStringArray(R.array.size);
        ArrayAdapter<String> size_adapter = new ArrayAdapter<String>(this, R.layout.spinner_style, size_items);
        size_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        line1_size_spin.setAdapter(size_adapter);

        String[] position_items1 = getResources().getStringArray(R.array.position);
        ArrayAdapter<String> position_adapter1 = new ArrayAdapter<String>(this, R.layout.spinner_style, position_items1);
        position_adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        line2_align_spin.setAdapter(position_adapter1);

        String[] size_items1 = getResources().getStringArray(R.array.size);
        ArrayAdapter<String> size_adapter1 = new ArrayAdapter<String>(this, R.layout.spinner_style, size_items1);
        size_adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        line2_size_spin.setAdapter(size_adapter1);

        String[] position_items2 = getResources().getStringArray(R.array.position);
        ArrayAdapter<String> position_adapter2 = new ArrayAdapter<String>(this, R.layout.spinner_style, position_items2);
        position_adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        line3_align_spin.setAdapter(position_adapter2);

        String[] size_items2 = getResources().getStringArray(R.array.size);
        ArrayAdapter<String> size_adapter2 = new ArrayAdapter<String>(this, R.layout.spinner_style, size_items2);
        size_adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        line3_size_spin.setAdapter(size_adapter2);

        // Position 0 of this array selects the pic_code header. Any other position selects
        // text_code, with position minus one written into it.
        String[] cut_mode = getResources().getStringArray(R.array.cut_action);
        ArrayAdapter<String> cutPaper_adapter = new ArrayAdapter<String>(this, R.layout.spinner_style, cut_mode);
        cutPaper_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cutPaper_spin.setAdapter(cutPaper_adapter);

        // The selections are set after the adapters, which reset a spinner to its first item.
        line1_size_spin.setSelection(1);
        // By default each line uses size index 1 and alignment index 2, which appendTextLine sends
        // as mode flag 0x20 and ESC a value 2.
        line1_align_spin.setSelection(2);

        line2_size_spin.setSelection(1);
        line2_align_spin.setSelection(2);

        line3_size_spin.setSelection(1);
        line3_align_spin.setSelection(2);
    }

    //把文本转成指定编码的字节，编码不支持时抛出UnsupportedCharsetException
    public static byte[] encodeText(String str, String code) {
        // The UTF-8 round trip returns the same text for ordinary strings. getBytes(code) does the
        // real conversion and replaces characters the charset cannot map with its replacement
        // byte, without throwing.
        byte[] data;
        try {
            byte[] utf8 = str.getBytes("utf-8");
            String content = new String(utf8, "utf-8");
            data = content.getBytes(code);
            return data;
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedCharsetException(code);
        }
    }

    /**
     * Sends a code page command to the printer right away, separate from any ticket. When
     * disconnected it only shows a toast, and the listener has already changed charset_name, so
     * the local charset and the printer's code page can drift apart.
     */
    public void selectCodePage(int codepage) {
        // The codepage value is cast to byte at index 4. All values the listener passes are
        // between 0 and 51, so the cast keeps them unchanged.
        final byte[] cmd = {0x1F, 0x1B, 0x1F, (byte) 0xFF, (byte) codepage, 0x0A, 0x00};
        if (PortSelectFra.connected) {
            MyApplication.binder.sendData(new PrintCallback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onFailure() {
                                }
                            },
                    new PrintDataProvider() {
                        @Override
                        public List<byte[]> getData() {
                            List<byte[]> list = new ArrayList<>();
                            list.add(cmd);
                            return list;
                        }
                    });
        } else {
            Toast.makeText(getApplicationContext(), R.string.NotConnected_tip, Toast.LENGTH_SHORT).show();
        }
    }
}
