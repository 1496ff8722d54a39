/*
 * Lets the user pick a mode, channel, unit, type, a number and a date and time, then packs them
 * into fixed-length byte commands for the connected printer. Both pickers write into one shared
 * Calendar, and refreshDateTimeText mirrors it onto the date and time buttons. The sync and send
 * handlers read that same Calendar when clicked, so the last pick is what goes out. Spinner
 * positions, not their labels, become the command bytes. Every command passes through sendCommand,
 * which hands it to the application's binder only when PortSelectFra reports a connection and
 * otherwise shows a toast.
 */
package com.dalvaBex.printer.views.PrinterSetting;

import callback.PrintCallback;
import callback.PrintDataProvider;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import application.MyApplication;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class queueFunction extends BaseAndPermission {

    private TopBar topBar;

    private Spinner modeSpinner;

    private Spinner channelSpinner;

    private Spinner unitSpinner;

    private Spinner typeSpinner;

    private ButtonBgUi dateButton;

    private ButtonBgUi timeButton;

    private ButtonBgUi syncButton;

    private ButtonBgUi sendButton;

    private EditText valueEdit;

    /**
     * Last formatted strings shown on the date and time buttons; only refreshDateTimeText writes
     * them.
     */
    private String dateText, timeText;

    /**
     * Single source of the date and time for both commands. It starts at the moment the activity
     * is created, and the pickers change only the date, hour and minute, so the seconds that are
     * sent keep that starting value.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * These formats serve only the button labels; the commands take raw Calendar fields instead.
     * HH is the 24-hour clock, matching the time picker opened in 24-hour mode.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
    SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm");


    /**
     * Must run after initViews, because every handler here is attached to a view that initViews
     * looks up.
     */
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

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the calendar's current date. The picker's month is
                // zero-based like Calendar.MONTH, so it is stored without conversion.
                new DatePickerDialog(queueFunction.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        refreshDateTimeText();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The true argument opens the picker in 24-hour mode, so hourOfDay is 0 to 23 and
                // goes straight into HOUR_OF_DAY.
                new TimePickerDialog(queueFunction.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        refreshDateTimeText();
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        });


        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 15-byte sync command. Slots 0 to 5 and 14 keep the values set here, while slots
                // 6 to 13 are all rewritten below from the type spinner and the calendar.
                byte[] bytes = new byte[15];
                bytes[0] = 0x1F;
                bytes[1] = 0x1B;
                bytes[2] = 0x1F;
                bytes[3] = -124;
                bytes[4] = 0x10;
                bytes[5] = 0x04;
                bytes[6] = 0x01;
                bytes[7] = 0x19;
                bytes[8] = 0x01;
                bytes[9] = 0x16;
                bytes[10] = 0x01;
                bytes[11] = 0x23;
                bytes[12] = 0x59;
                bytes[13] = 0x59;
                bytes[14] = 0x00;


                // Type spinner position as a byte. Positions 1 and 2 set the flag in slot 6, and
                // only position 2 sets the flag in slot 10.
                byte type = (byte) typeSpinner.getSelectedItemPosition();
                // Two-digit year and one-based month. For example, 2024-03-05 14:07 gives year 24,
                // month 3, day 5, hour 14 and minute 7.
                byte year = (byte) (calendar.get(Calendar.YEAR) % 100);
                byte month = (byte) (calendar.get(Calendar.MONTH) + 1);
                byte day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
                byte hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
                byte minute = (byte) calendar.get(Calendar.MINUTE);
                byte second = (byte) calendar.get(Calendar.SECOND);

                if(type == 1 || type == 2){
                    bytes[6] = 1;
                }
                else{
                    bytes[6] = 0;
                }

                bytes[7] = year;
                bytes[8] = month;
                bytes[9] = day;
                if(type == 2){
                    bytes[10] = 1;
                }
                else{
                    bytes[10] = 0;
                }
                bytes[11] = hour;
                bytes[12] = minute;
                bytes[13] = second;


                sendCommand(bytes);


            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode position 0 selects the date-carrying layout below, and any other position
                // selects the layout that sends mode minus one. Channel is made one-based, so the
                // first entry sends 1.
                byte mode = (byte) modeSpinner.getSelectedItemPosition();
                byte channel = (byte) (channelSpinner.getSelectedItemPosition() + 1);
                byte unit = (byte) unitSpinner.getSelectedItemPosition();
                int value;
                // Empty or non-integer text stops here with a toast, and nothing is sent.
                try {
                    value = Integer.parseInt(valueEdit.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), R.string.settings_number_needed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // index and type read the same position. index chooses the branch, and type is the
                // byte written in the default branch.
                int index = typeSpinner.getSelectedItemPosition();
                byte type = (byte) typeSpinner.getSelectedItemPosition();
                byte year = (byte) (calendar.get(Calendar.YEAR) % 100);
                byte month = (byte) (calendar.get(Calendar.MONTH) + 1);
                byte day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
                byte hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
                byte minute = (byte) calendar.get(Calendar.MINUTE);
                byte second = (byte) calendar.get(Calendar.SECOND);

                // Every send command is 17 bytes: a fixed four-byte prefix followed by zeros that
                // each branch fills in part, so any slot a branch leaves alone goes out as 0.
                byte[] bytes = {0x1F, 0x1B, 0x1F, -124, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

                if(mode == 0){
                    bytes[4] = 0x01; 

                    bytes[5] = unit;
                    // value goes out low byte first, so 300 becomes 44 then 1. The casts keep only
                    // the low 16 bits, so 70000 is sent as 112, 17, and -1 is sent as 0xFF then 0.
                    bytes[6] = (byte)(value % 256);
                    bytes[7] = (byte)(value / 256);


                    // Type position 2 switches slot 4 to 0x07 and writes the channel, a flag of 1,
                    // the date in slots 10 to 12, another flag of 1 in slot 13 and the time in
                    // slots 14 to 16.
                    if(index==2){
                        bytes[4] = 0x07;
                        bytes[8] = channel;
                        bytes[9] = 1;
                        bytes[10] = year;
                        bytes[11] = month;
                        bytes[12] = day;
                        bytes[13] = 1;
                        bytes[14] = hour;
                        bytes[15] = minute;
                        bytes[16] = second;
                        sendCommand(bytes);
                    }
                    else if(index==3){
                        // Position 3 uses the same 0x07 layout with both flags 0 and leaves the
                        // date and time slots at zero.
                        bytes[4] = 0x07;
                        bytes[8] = channel;
                        bytes[9] = 0;
                        bytes[13] = 0;
                        sendCommand(bytes);
                    }
                    else{
                        // Any other type position keeps 0x01 in slot 4 and sends the type byte
                        // followed by year, month and day. Slots 12 to 16 stay zero.
                        bytes[8] = type;
                        bytes[9] = year;
                        bytes[10] = month;
                        bytes[11] = day;
                        sendCommand(bytes);

                    }

                }
                else{

                    // The mode is shifted down by one, so position 1 sends 0 in slot 6. The value
                    // sits in slots 9 and 10 with the same low-then-high split as above.
                    bytes[4] = 0x10;
                    bytes[5] = 0x01;
                    bytes[6] = (byte) (mode - 1);
                    bytes[7] = unit;
                    bytes[8] = channel;
                    bytes[9] = (byte)(value % 256);
                    bytes[10]= (byte)(value / 256);

                    sendCommand(bytes);
                }

            }
        });

    }


    /**
     * Wraps the array as the only element of the list the data provider returns. Both callbacks
     * are empty, so the outcome of a send is not reported.
     */
    private void sendCommand(byte[] bytes) {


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
                    list.add(bytes);
                    return list;
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), R.string.printer_tips, Toast.LENGTH_SHORT).show();
        }

    }


    private void initViews() {

        topBar = findViewById(R.id.topBar_queue);

        modeSpinner = findViewById(R.id.spinner_queue_mode);
        channelSpinner = findViewById(R.id.spinner_queue_channel);
        unitSpinner = findViewById(R.id.spinner_queue_unit);

        typeSpinner = findViewById(R.id.spinner_queue_type);

        valueEdit = findViewById(R.id.edt_queue_value);

        dateButton = findViewById(R.id.btn_queue_date);
        timeButton = findViewById(R.id.btn_queue_time);
        syncButton = findViewById(R.id.btn_queue_sync);
        sendButton = findViewById(R.id.btn_queue_send);

        // The mode spinner starts at position 4, so an untouched screen sends the non-zero-mode
        // layout with 3 in slot 6.
        String[] modeArrays = getResources().getStringArray(R.array.moduleQueueMode);
        ArrayAdapter strArriyAdapter = new ArrayAdapter<>(this, R.layout.item_black_spinner, modeArrays);
        strArriyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(strArriyAdapter);
        modeSpinner.setSelection(4);

        String[] channelArrays = getResources().getStringArray(R.array.moduleQueueChannel);
        ArrayAdapter strArriyAdapter1 = new ArrayAdapter<>(this, R.layout.item_black_spinner, channelArrays);
        strArriyAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        channelSpinner.setAdapter(strArriyAdapter1);

        String[] unitArrays = getResources().getStringArray(R.array.moduleQueueUnit);
        ArrayAdapter strArriyAdapter2 = new ArrayAdapter<>(this, R.layout.item_black_spinner, unitArrays);
        strArriyAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(strArriyAdapter2);
        // The unit spinner starts at position 1, so that byte is sent until the user picks another
        // entry.
        unitSpinner.setSelection(1);

        String[] typeArrays = getResources().getStringArray(R.array.moduleQueueType);
        ArrayAdapter strArriyAdapter3 = new ArrayAdapter<>(this, R.layout.item_black_spinner, typeArrays);
        strArriyAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(strArriyAdapter3);

        // Runs last, after dateButton and timeButton have been looked up, so the buttons show the
        // starting date and time.
        refreshDateTimeText();
    }

    private void refreshDateTimeText() {
        dateText = simpleDateFormat.format(calendar.getTime());
        timeText = simpleTimeFormat.format(calendar.getTime());

        dateButton.setText(dateText);
        timeButton.setText(timeText);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.queue_function);

        // initViews comes first, because bindListeners attaches to the views it assigns.
        initViews();
        bindListeners();

    }
}
