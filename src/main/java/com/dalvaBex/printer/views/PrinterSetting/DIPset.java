/*
 * Screen that builds a one-byte DIP-switch setting from six switches and a speed spinner, then
 * sends it to the printer. Each toggle listener writes its own bit field, and the spinner writes
 * the top two bits. The send button ORs all of them into byte 4 of a fixed six-byte command and
 * passes it to sendCommand. Listeners fire only on change, so a switch that is never touched
 * contributes its field's initial value.
 */
package com.dalvaBex.printer.views.PrinterSetting;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import application.MyApplication;

import callback.PrintCallback;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;

public class DIPset extends BaseAndPermission {
    private TopBar topBar;

    private ButtonBgUi sendButton;

    private Spinner speedSpinner;

    private Switch dipSwitch1Toggle;
    private Switch dipSwitch2Toggle;
    private Switch dipSwitch3Toggle;
    private Switch dipSwitch4Toggle;
    private Switch dipSwitch5Toggle;
    private Switch dipSwitch6Toggle;

    /**
     * Initial bits: only dip2Bit starts set, at 2, so an untouched screen with the default speed
     * sends 2.
     */
    private byte dip1Bit=0;
    private byte dip2Bit=2;
    private byte dip3Bit=0;
    private byte dip4Bit=0;
    private byte dip5Bit=0;
    private byte dip6Bit=0;
    private byte speedBit = 0;
    /**
     * The combined byte is rebuilt on every send and is not read anywhere else in this class.
     */
    private byte dipValue;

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
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                byte[] commandDipSwitch = {31,27,31,-65,0,0};
                // Each field holds a distinct bit, so OR merges them. Example: switch 1 off (1),
                // switch 6 on (2) and speed item 0 (64) give 67. Item 2 contributes -64, the bit
                // pattern 0xC0.
                dipValue = (byte)(dip1Bit|dip2Bit|dip3Bit|dip4Bit|dip5Bit|dip6Bit|speedBit);
                // Only byte 4 is filled in; byte 5 stays 0.
                commandDipSwitch[4] = dipValue;
                sendCommand(commandDipSwitch);
            }
        });

        // Inverted: checked clears the 1 bit and unchecked sets it. Switches 4 and 3 follow the
        // same inverted rule for the 8 and 16 bits.
        dipSwitch1Toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    dip1Bit = 0;
                }else {
                    dip1Bit = 1;
                }
            }
        });
        // Switch 6 drives the 2 bit and switch 5 drives the 4 bit, each set when checked, so
        // switch numbers do not follow bit order.
        dipSwitch6Toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(!b){
                    dip2Bit = 0;
                }else {
                    dip2Bit = 2;
                }
            }
        });

        dipSwitch5Toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(!b){
                    dip3Bit = 0;
                }else {
                    dip3Bit = 4;
                }
            }
        });

        dipSwitch4Toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    dip4Bit = 0;
                }else {
                    dip4Bit = 8;
                }
            }
        });

        dipSwitch3Toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    dip5Bit = 0;
                }else {
                    dip5Bit = 16;
                }
            }
        });

        // Switch 2 drives the 32 bit, which is set when checked.
        dipSwitch2Toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    dip6Bit = 32;
                }else {
                    dip6Bit = 0;
                }
            }
        });

        speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Items map to the top two bits: 0 gives 0x40, 1 gives 0, 2 gives 0xC0 and 3 gives
                // 0x80. Any other index keeps the previous speedBit.
                switch (position)
                {
                    case 0:
                        speedBit =64;
                        break;
                    case 1:
                        speedBit = 0;
                        break;
                    case 2:
                        speedBit = -64;
                        break;
                    case 3:
                        speedBit = -128;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Sends only while PortSelectFra.connected is true. Success shows the modify_and_isconnect
     * message, failure shows nothing, and without a connection the please_connect message appears.
     */
    private void sendCommand(byte[] data){
        if(PortSelectFra.connected)
        MyApplication.binder.sendData(data, new PrintCallback() {
            @Override
            public void onFailure() {

            }

            @Override
            public void onSuccess() {
                Toast.makeText(getApplicationContext(), R.string.modify_and_isconnect, Toast.LENGTH_SHORT).show();
            }
        });
        else
        {
            Toast.makeText(getApplicationContext(), R.string.please_connect, Toast.LENGTH_SHORT).show();
        }
    }
    private void initViews(){
        topBar = (TopBar) findViewById(R.id.topBar);
        sendButton =(ButtonBgUi) findViewById(R.id.btn_send);
        dipSwitch1Toggle = (Switch) findViewById(R.id.dip_1);
        dipSwitch6Toggle = (Switch) findViewById(R.id.dip_6);
        dipSwitch5Toggle = (Switch) findViewById(R.id.dip_5);
        dipSwitch4Toggle = (Switch) findViewById(R.id.dip_4);
        dipSwitch3Toggle = (Switch) findViewById(R.id.dip_3);
        dipSwitch2Toggle = (Switch) findViewById(R.id.dip_2);
        speedSpinner = (Spinner) findViewById(R.id.spin_speed);
        // Item 1 maps to speedBit 0, the same as the field's starting value, so the default
        // selection and the byte that is sent agree.
        speedSpinner.setSelection(1);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dip_set);

        initViews();
        // initViews runs first, so the listeners are attached to views that already exist.
        bindListeners();
    }


}
