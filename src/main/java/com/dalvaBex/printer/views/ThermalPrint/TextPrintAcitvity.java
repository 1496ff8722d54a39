/*
 * Checks the typed text and the shared connection flag, then hands MyApplication.binder a callback
 * and a data provider. The provider's list holds the init command, the text with a closing
 * newline, and a three-line feed. The print button and the top bar's right button both start the
 * same print, and the left button closes the screen.
 */
package com.dalvaBex.printer.views.ThermalPrint;

import callback.PrintCallback;
import callback.PrintDataProvider;

import escpos.EscPosCommands;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import application.MyApplication;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Text print: the user types text, or FilePrint hands over a text file's content under the extra
 * "fileType", and the printer prints it as text, then feeds the paper past the tear bar.
 */
public class TextPrintAcitvity extends BaseAndPermission {
    private TopBar topBar;
    private EditText textEdit;
    private ButtonBgUi printButton;

    private void printText() {
        // Read once and made final, so the list that getData builds later holds the text as it was
        // at the tap.
        final String text = textEdit.getText().toString();
        // Only an empty field is refused; text made only of spaces or newlines still goes on to
        // print.
        if (text.equals("")) {
            Toast.makeText(getApplicationContext(), R.string.please_input_content, Toast.LENGTH_SHORT).show();
        } else if (!PortSelectFra.connected) {
            Toast.makeText(getApplicationContext(), R.string.port_disconnected, Toast.LENGTH_SHORT).show();
        } else {
            MyApplication.binder.sendData(new PrintCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure() {
                    // A failed send only shows a toast; the text stays in the field, so another
                    // tap sends it again.
                    Toast.makeText(getApplicationContext(), R.string.printFailed, Toast.LENGTH_SHORT).show();
                }
            }, new PrintDataProvider() {
                @Override
                public List<byte[]> getData() {
                    List<byte[]> list = new ArrayList<>();
                    list.add(EscPosCommands.initPrinter());
                    // Receipt printers print Chinese text in the GBK code page; ASCII is the same.
                    list.add((text + "\n").getBytes(Charset.forName("GBK")));
                    // ESC d 3 comes after the added newline, which ends the last typed line.
                    list.add(EscPosCommands.feedPaper(3));
                    return list;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_print);
        topBar = findViewById(R.id.text_print_top_bar);
        textEdit = findViewById(R.id.text_print_edittext);
        printButton = findViewById(R.id.text_print_btn);

        // The "fileType" extra carries the text itself; with no extra, the field keeps what the
        // layout gives it.
        String received = getIntent().getStringExtra("fileType");
        if (received != null) {
            textEdit.setText(received);
        }

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printText();
            }
        });
        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick() {
                printText();
            }
        });
    }
}
