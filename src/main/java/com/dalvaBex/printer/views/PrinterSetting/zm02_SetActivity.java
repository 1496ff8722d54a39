/*
 * Settings screen that sends raw byte commands over the printer connection: a firmware image from
 * the app's assets, commands chosen by three spinners, a reset, a test pattern and a single
 * numeric value. Each spinner only records its position in an int field, and the matching button
 * reads that field when clicked, so the last pick is what is used. Commands go out in two ways.
 * The firmware, clear and type buttons give the binder a data provider that builds a list of
 * arrays, while reset, test and value set pass one array through sendBytes. Nothing is sent while
 * PortSelectFra reports no connection, and no message reports it.
 */
package com.dalvaBex.printer.views.PrinterSetting;

import callback.PrintCallback;
import callback.PrintDataProvider;

import app.util.IoStreamUtils;
import io.util.Streams;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import application.MyApplication;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class zm02_SetActivity extends BaseAndPermission {

    private TopBar topBar;

    ButtonBgUi firmwareButton;

    ButtonBgUi clearButton;

    ButtonBgUi typeSendButton;

    ButtonBgUi resetButton;

    ButtonBgUi valueSetButton;

    ButtonBgUi testButton;

    Spinner indexSpinner;

    Spinner typeSpinner;

    Spinner levelSpinner;

    EditText valueEdit;

    /**
     * Last positions picked in the index, type and level spinners. Each starts at 0, the first
     * entry, until a selection is reported.
     */
    int indexValue = 0;

    int typeValue = 0;

    int levelValue = 0;

    /**
     * The field initializer runs while the activity is constructed, so this holds the activity
     * itself, used for asset access and toasts.
     */
    private  Context context = this;

    private void bindListeners(){

        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightClick() {

            }

            @Override
            public void onLeftClick() {
                finish();
            }
        });

        firmwareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Reads the whole ZM02.bin asset into memory. An IOException while opening or
                    // reading is only printed, and nothing is sent.
                    byte[] download = Streams.readBytes(context.getAssets().open("ZM02.bin"));
                    byte[] copyRange = Arrays.copyOfRange(download, download.length - 16, download.length);
                    if (PortSelectFra.connected) {
                        MyApplication.binder.sendData(new PrintCallback() {
                            @Override
                            public void onSuccess() {
                                // The toasts report the binder's callback for the whole chunk
                                // list, not for each chunk.
                                Toast.makeText(zm02_SetActivity.this, zm02_SetActivity.this.getString(R.string.auto_send_ok), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure() {
                                Toast.makeText(zm02_SetActivity.this, zm02_SetActivity.this.getString(R.string.auto_send_error), Toast.LENGTH_SHORT).show();
                            }
                        }, new PrintDataProvider() {
                            @Override
                            public List getData() {
                                List list = new ArrayList<>();
                                // split the firmware into 10000-byte chunks plus the remainder
                                int binLength = download.length / 10000;
                                // One more than the count of full chunks. For example, 25000 bytes
                                // gives chunks of 10000, 10000 and 5000, while an exact multiple
                                // such as 20000 gives two full chunks and an empty last array.
                                binLength++;
                                for (int i = 0; i < binLength; i++) {
                                    if (i < binLength - 1) {
                                        byte[] datas = new byte[10000];
                                        System.arraycopy(download, i * 10000, datas, 0, 10000);
                                        list.add(datas);
                                    } else {
                                        byte[] datas = new byte[download.length % 10000];
                                        System.arraycopy(download, i * 10000, datas, 0, download.length % 10000);
                                        list.add(datas);
                                    }
                                }

                                return list;
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        indexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only recorded here; the clear button reads it when clicked.
                indexValue = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PortSelectFra.connected) {
                    MyApplication.binder.sendData(new PrintCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure() {

                        }
                    }, new PrintDataProvider() {
                        @Override
                        public List getData() {
                            List list = new ArrayList<>();
                            // Only positions 0 and 2 add an array. Any other index leaves the list
                            // empty.
                            switch (indexValue) {
                                case 0:
                                    list.add(new byte[]{});
                                    break;
                                case 2:
                                    list.add(new byte[]{});
                                    break;
                            }

                            return list;
                        }
                    });
                }
            }
        });

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                typeValue = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        typeSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PortSelectFra.connected) {
                    MyApplication.binder.sendData(new PrintCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure() {

                        }
                    }, new PrintDataProvider() {
                        @Override
                        public List getData() {
                            List list = new ArrayList<>();
                            // Positions 0 to 2 each add one array. Any later position returns an
                            // empty list.
                            switch (typeValue) {
                                case 0:
                                    list.add(new byte[]{});
                                    break;
                                case 1:
                                    list.add(new byte[]{});

                                    break;
                                case 2:
                                    list.add(new byte[]{});
                                    break;
                            }
                            return list;
                        }
                    });
                }
            }
        });

        levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                levelValue = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Levels 0 and 1 send and then toast. The toast appears even when sendBytes
                // skipped sending for lack of a connection. Any other level does nothing.
                switch (levelValue) {
                    case 0:
                        sendBytes(new byte[]{});
                        Toast.makeText(context, R.string.reset_the_data, Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        sendBytes(new byte[]{});
                        Toast.makeText(context, R.string.reset_the_data, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });

        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] test = new byte[]{};
                // Every byte value 0 to 255 in order. The casts wrap 128 to 255 to negative Java
                // bytes with the same bit patterns.
                byte[] testDec = new byte[256];
                for (int i = 0; i < testDec.length; i++) {
                    testDec[i] = (byte) i;
                }
                // The pattern is passed to concatBytes twice, between the other arrays, and the
                // combined result goes out in one sendBytes call.
                test = IoStreamUtils.concatBytes(test, testDec);
                test = IoStreamUtils.concatBytes(test, new byte[]{});
                test = IoStreamUtils.concatBytes(test, testDec);
                test = IoStreamUtils.concatBytes(test, new byte[]{});
                sendBytes(test);
            }
        });

        valueSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fixed four-byte prefix, with the entered value placed in slot 4.
                byte[] datas = {0x1f, 0x1b, 0x1f, (byte) 0xff, 0x00};
                int value;
                try {
                    // Empty or non-integer text stops here with a toast, and nothing is sent.
                    value = Integer.parseInt(valueEdit.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(context, R.string.settings_number_needed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only the low 8 bits are kept, so 300 is sent as 44 and -1 as 0xFF.
                datas[4] = (byte) value;

                sendBytes(datas);

            }
        });

    }

    /**
     * Must run before bindListeners, which attaches handlers to every view assigned here.
     */
    private void initViews(){

        topBar = findViewById(R.id.topBar_set);

        firmwareButton = findViewById(R.id.btn_zm02_firmware);

        clearButton = findViewById(R.id.btn_clear);

        typeSendButton = findViewById(R.id.btn_zm02_type_send);

        resetButton = findViewById(R.id.btn_setting_reset);

        valueSetButton = findViewById(R.id.btn_value_set);

        testButton = findViewById(R.id.btn_scientific_notation);

        indexSpinner = findViewById(R.id.zm02_str_arr_index);

        typeSpinner = findViewById(R.id.zm02_str_arr_type);

        levelSpinner = findViewById(R.id.zm02_str_arr_level);

        valueEdit = findViewById(R.id.edt_zm02_value_set);

    }

    /**
     * Single-array counterpart of the provider form above. The array goes straight to the binder,
     * both callbacks ignore the outcome, and when there is no connection the call does nothing.
     */
    private void sendBytes(byte[] bytes) {
        if (PortSelectFra.connected) {
            MyApplication.binder.sendData(bytes, new PrintCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure() {

                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zm02_set);

        // Views are looked up before any listener is bound to them.
        initViews();
        bindListeners();
    }
}
