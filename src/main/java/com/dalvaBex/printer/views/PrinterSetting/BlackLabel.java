/*
 * Screen that sends label-paper settings to the connected printer as raw byte commands: width,
 * height, darkness, offset and a black-mark switch. Each button reads a number from its text
 * field, multiplies it by 8, packs it into a fixed command array and passes the array to
 * sendCommand. sendCommand transmits only when PortSelectFra.connected is true. The radio group
 * sets labelType, which the width and height commands embed, so the type should be chosen before
 * those buttons are pressed.
 */
package com.dalvaBex.printer.views.PrinterSetting;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.Toast;

import application.MyApplication;

import callback.PrintCallback;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;

public class BlackLabel extends BaseAndPermission {

    private TopBar topBar;

    private Switch blackMarkSwitch;

    private EditText offsetEdit;
    private ButtonBgUi setOffsetButton;

    private RadioGroup labelTypeGroup;

    private EditText densityEdit;
    private ButtonBgUi setDensityButton;

    private EditText heightEdit;
    private ButtonBgUi setHeightButton;

    private EditText widthEdit;
    private ButtonBgUi setWidthButton;

    /**
     * Holds the last black-mark command built by the switch; only that handler writes it.
     */
    private byte[] lastCommand;
    /**
     * 0 for the gap option and 1 for the black option, as set by the radio group. It stays 0 until
     * the selection changes.
     */
    private byte labelType;

    private void bindListeners(){
        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick() {

            }
        });
        setWidthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field must hold a decimal integer. Example: 40 gives 320, which is split
                // into low byte 64 and high byte 1, sent low byte first.
                int width;
                try {
                    width = Integer.parseInt(widthEdit.getText().toString())*8;
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), R.string.settings_number_needed, Toast.LENGTH_SHORT).show();
                    return;
                }
                byte lowByte = (byte) (width%256);
                byte highByte = (byte) (width/256);
                // Width and height commands share one layout: byte 5 selects width (1) or height
                // (2), byte 6 is labelType, and bytes 7 and 8 carry the value.
                byte[] cmdPrinterLabelPaperWidth = {0x1D,0x28,0x46,0x04,0x00,0x01,labelType,lowByte,highByte, 0};
                sendCommand(cmdPrinterLabelPaperWidth);
            }
        });
        setHeightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int height;
                try {
                    height = Integer.parseInt(heightEdit.getText().toString())*8;
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), R.string.settings_number_needed, Toast.LENGTH_SHORT).show();
                    return;
                }
                byte lowByte = (byte) (height%256);
                byte highByte = (byte) (height/256);
                byte[] cmdPrinterLabelPaperHeight = {0x1D, 0x28, 0x46, 0x04, 0x00, 0x02, labelType, lowByte, highByte,0};
                sendCommand(cmdPrinterLabelPaperHeight);
            }
        });
        setDensityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only one byte carries the value, so darkness*8 above 255 wraps. For example, 10
                // gives 80, while 40 gives 320, which is sent as 64.
                int darkness;
                try {
                    darkness = (Integer.parseInt(densityEdit.getText().toString()))*8;
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), R.string.settings_number_needed, Toast.LENGTH_SHORT).show();
                    return;
                }
                byte[] cmdPrinterLabelDarkness = {0x1F, 0x1B, 0x1F, -126,0x04, 0x05, 0x06, (byte) (darkness), 0x00, 0x00};
                sendCommand(cmdPrinterLabelDarkness);
            }
        });
        labelTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                switch (id){
                    // Any other id leaves labelType unchanged.
                    case R.id.type_gap:
                        labelType = 0;
                        break;
                    case R.id.type_black:
                        labelType = 1;
                        break;
                }
            }
        });
        setOffsetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same scaling and split as width: 5 becomes 40, sent as bytes 40 and 0.
                int offset;
                try {
                    offset = Integer.parseInt(offsetEdit.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), R.string.settings_number_needed, Toast.LENGTH_SHORT).show();
                    return;
                }
                offset *= 8;
                byte[] cmdPrinterLabelPaperOffset = {0x1F,0x1B,0x1F,-127,0x04,0x05,0x06,(byte) (offset % 256),(byte) (offset / 256),0x00};
                sendCommand(cmdPrinterLabelPaperOffset);
            }
        });
        blackMarkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The two commands differ in length: 8 bytes when the switch is on and 9 when it
                // is off.
                if(b) {
                    lastCommand = new byte[]{0x1F, 0x1B, 0x1F, -128, 0x04, 0x05, 0x06, 0x44};
                }else {
                    lastCommand = new byte[]{0x1F,0x1B,0x1F,-128,0x04,0x05,0x06,0x66,0x00};
                }
                sendCommand(lastCommand);
            }
        });
    }
    /**
     * When PortSelectFra.connected is false, nothing is sent and a toast asks the user to connect.
     * On success, the toast says the printer will restart after this command and must be
     * reconnected. Failures show nothing.
     */
    private void sendCommand(byte[] data){
        if(PortSelectFra.connected)
            MyApplication.binder.sendData(data, new PrintCallback() {
                @Override
                public void onFailure() {

                }

                @Override
                public void onSuccess() {
                    Toast.makeText(getApplicationContext(), "此指令发送后，会导致打印机重启，请重连打印机！", Toast.LENGTH_SHORT).show();
                }
            });
        else
        {
            Toast.makeText(getApplicationContext(), "请连接打印机！", Toast.LENGTH_SHORT).show();
        }
    }

    private void initViews(){
        topBar = (TopBar) findViewById(R.id.demo_topbar);
        blackMarkSwitch = (Switch) findViewById(R.id.startormaxblack_switch);
        offsetEdit = (EditText) findViewById(R.id.offset_Edit);
        setOffsetButton = (ButtonBgUi) findViewById(R.id.offset_Button);
        labelTypeGroup = (RadioGroup) findViewById(R.id.group_type);
        densityEdit = (EditText) findViewById(R.id.density_Edit);
        setDensityButton = (ButtonBgUi) findViewById(R.id.density_Button);
        heightEdit = (EditText) findViewById(R.id.height_Edit);
        setHeightButton = (ButtonBgUi) findViewById(R.id.height_Button);
        widthEdit = (EditText) findViewById(R.id.width_Edit);
        setWidthButton = (ButtonBgUi) findViewById(R.id.width_Button);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_setting_1);

        initViews();
        // initViews must run first, because the listeners are attached to the views it looks up.
        bindListeners();
    }
}
