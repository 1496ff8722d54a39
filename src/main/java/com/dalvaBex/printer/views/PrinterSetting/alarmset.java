/*
 * Builds printer command byte arrays from check boxes and spinners and sends them over the
 * connection held by MyApplication.binder. initViews looks up the widgets, fills six spinners from
 * three string arrays and preselects the last three. initListeners makes each button assemble its
 * array from the widgets' state at click time. Every send goes through sendCommand, which checks
 * PortSelectFra.connected first and shows a toast instead when no printer is connected.
 */
package com.dalvaBex.printer.views.PrinterSetting;

import callback.PrintCallback;
import callback.PrintDataProvider;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import application.MyApplication;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.MaterialSpinner;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;

import java.util.ArrayList;
import java.util.List;

public class alarmset extends BaseAndPermission {
    private TopBar topBar;
    Spinner spinnerCycle;
    /**
     * spinnerSlot1 to spinnerSlot3 use the process_timeout, zumer_length and zumer_num arrays.
     * spinnerSlot4 to spinnerSlot6 use the same three arrays in the same order and feed the buzzer
     * command.
     */
    MaterialSpinner spinnerSlot1;
    MaterialSpinner spinnerSlot2;
    MaterialSpinner spinnerSlot3;
    MaterialSpinner spinnerSlot4;
    MaterialSpinner spinnerSlot5;
    MaterialSpinner spinnerSlot6;
    private ButtonBgUi btnSetAlarm,btnSetCycle,btnQuery,btnSetBuzzer;
    private CheckBox cbAlarmEnable,cbRepeat,cbQuery,cbBuzzer;
    private ArrayAdapter  adapterOptions1,adapterOptions2,adapterOptions3,adapterOptions4,adapterOptions5,adapterOptions6;
    private void initListeners(){

        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightClick() {

            }

            @Override
            public void onLeftClick() {
                finish();
            }
        });

        btnSetAlarm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The 6-byte prefix is copied into a 9-byte array. Byte 6 gets 0x02 when the alarm
                // is enabled, plus 1 when repeat is checked, so the four combinations give 0x00,
                // 0x01, 0x02 and 0x03; bytes 7 and 8 are fixed.
                byte[] alarmSetDataOld={0x1F,0x1B,0x1F,(byte) 0xBC,0x13,0x14};
                byte[] alarmSetData=new byte[9];
                System.arraycopy(alarmSetDataOld,0,alarmSetData,0,alarmSetDataOld.length);
                if(cbAlarmEnable.isChecked())
                    alarmSetData[6] = 0x02;
                else
                    alarmSetData[6] = 0x00;
                if(cbRepeat.isChecked())
                    alarmSetData[6] = (byte) (alarmSetData[6] + 1);
                else
                    alarmSetData[6] = (byte) (alarmSetData[6] + 0);
                alarmSetData[7] = 0x0A;
                alarmSetData[8] = 0x00;
                sendCommand(alarmSetData);
            }
        });

        btnSetCycle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The template is already 8 bytes long, so the copy only yields a fresh array.
                // Byte 5 is then replaced with the cycle spinner's position plus one, so the third
                // entry (position 2) sends 0x03.
                byte[] cycleSetDataOld={0x1F,0x1B,0x1F,0x13,0x14,0x05,0x0A,0x00};
                byte[] cycleSetData=new byte[8];
                System.arraycopy(cycleSetDataOld,0,cycleSetData,0,cycleSetDataOld.length);
                cycleSetData[5]=(byte)(spinnerCycle.getSelectedItemPosition()+1);
                sendCommand(cycleSetData);
            }
        });

        btnQuery.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // reads the query options only; no command is sent
                cbQuery.isChecked();
                spinnerSlot1.getSelectedItemPosition();
                spinnerSlot2.getSelectedItemPosition();
                spinnerSlot3.getSelectedItemPosition();
            }
        });

        btnSetBuzzer.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                byte[] buzzerSetOld={0x1F,0x1B,0x1F,(byte) 0xE0,0x13,0x14,0x01,0x04, 0x02,0x03,0x0A,0x00};
                byte[] buzzerSetData=new byte[12];
                // A fresh 12-byte copy is built on every click. Bytes 6 to 9 are then overwritten
                // from the widgets, and the other bytes stay as the template lists them.
                System.arraycopy(buzzerSetOld,0,buzzerSetData,0,buzzerSetOld.length);

                if(cbBuzzer.isChecked())
                    buzzerSetData[6]=0x01;
                else
                    buzzerSetData[6]=0x00;

                // Spinner positions are cast to byte and go into bytes 7 to 9 unchanged; the
                // setSelection calls in initViews give these spinners their starting choices.
                buzzerSetData[7]=(byte)spinnerSlot4.getSelectedItemPosition();
                buzzerSetData[8]=(byte)spinnerSlot5.getSelectedItemPosition();
                buzzerSetData[9]=(byte)spinnerSlot6.getSelectedItemPosition();
                sendCommand(buzzerSetData);
            }
        });
    }

    /**
     * The buffer is wrapped in a one-element list returned by the provider and handed to
     * MyApplication.binder.sendData with a callback whose two methods do nothing. When
     * PortSelectFra.connected is false, nothing is sent and a toast asks the user to connect
     * first.
     */
    private void sendCommand(final byte[] buffer) {
        if (PortSelectFra.connected){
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
                    List<Object> dataToSend = new ArrayList<>();
                    dataToSend.add(buffer);
                    return dataToSend;
                }
            });
        } else
            Toast.makeText(getApplicationContext(), R.string.connectFirst, Toast.LENGTH_SHORT).show();
    }

    private void initViews() {
        topBar = (TopBar) findViewById(R.id.topbar_alarm_set);
        btnSetAlarm = (ButtonBgUi) findViewById(R.id.btn_alarm_set);
        btnSetCycle = (ButtonBgUi) findViewById(R.id.btn_cycle_set);
        btnQuery = (ButtonBgUi) findViewById(R.id.btn_query);
        btnSetBuzzer = (ButtonBgUi) findViewById(R.id.btn_zumer_set);
        cbAlarmEnable = (CheckBox) findViewById(R.id.cb_enable_alarm);
        cbRepeat = (CheckBox) findViewById(R.id.cb_repeat_alarm);
        cbQuery = (CheckBox) findViewById(R.id.cb_query_alarm);
        cbBuzzer = (CheckBox) findViewById(R.id.cb_zumer);
        spinnerCycle = (Spinner) findViewById(R.id.spr_cycle);

        // titles is reassigned for each array, but each adapter was built from the array it was
        // given, so the later assignments do not change earlier adapters.
        String[] titles = getResources().getStringArray(R.array.process_timeout);
        adapterOptions1 = new ArrayAdapter(this,android.R.layout.simple_spinner_item, titles);
        adapterOptions1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        titles = getResources().getStringArray(R.array.zumer_length);
        adapterOptions2 = new ArrayAdapter(this,android.R.layout.simple_spinner_item, titles);
        adapterOptions2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        titles = getResources().getStringArray(R.array.zumer_num);
        adapterOptions3 = new ArrayAdapter(this,android.R.layout.simple_spinner_item, titles);
        adapterOptions3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        titles = getResources().getStringArray(R.array.process_timeout);
        adapterOptions4 = new ArrayAdapter(this,android.R.layout.simple_spinner_item, titles);
        adapterOptions4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        titles = getResources().getStringArray(R.array.zumer_length);
        adapterOptions5 = new ArrayAdapter(this,android.R.layout.simple_spinner_item, titles);
        adapterOptions5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        titles = getResources().getStringArray(R.array.zumer_num);
        adapterOptions6 = new ArrayAdapter(this,android.R.layout.simple_spinner_item, titles);
        adapterOptions6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerSlot1 = (MaterialSpinner) this.findViewById(R.id.spr_slot1);
        spinnerSlot1.setAdapter(adapterOptions1);
        spinnerSlot1.setHint(getResources().getString(R.string.process_timeout));

        spinnerSlot2=(MaterialSpinner)this.findViewById(R.id.spr_slot2);
        spinnerSlot2.setAdapter(adapterOptions2);
        spinnerSlot2.setHint(getResources().getString(R.string.zumer_length));

        spinnerSlot3=(MaterialSpinner)this.findViewById(R.id.spr_slot3);
        spinnerSlot3.setAdapter(adapterOptions3);
        spinnerSlot3.setHint(getResources().getString(R.string.zumer_num));

        spinnerSlot4=(MaterialSpinner)this.findViewById(R.id.spr_slot4);
        spinnerSlot4.setAdapter(adapterOptions4);
        spinnerSlot4.setHint(getResources().getString(R.string.buzzer_process_timeout));
        // Each starting selection is made after setAdapter, so it refers to items of that
        // spinner's adapter.
        spinnerSlot4.setSelection(2);

        spinnerSlot5=(MaterialSpinner)this.findViewById(R.id.spr_slot5);
        spinnerSlot5.setAdapter(adapterOptions5);
        spinnerSlot5.setHint(getResources().getString(R.string.buzzer_zumer_length));
        spinnerSlot5.setSelection(2);

        spinnerSlot6=(MaterialSpinner)this.findViewById(R.id.spr_slot6);
        spinnerSlot6.setAdapter(adapterOptions6);
        spinnerSlot6.setHint(getResources().getString(R.string.buzzer_zumer_num));
        spinnerSlot6.setSelection(3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_set);
        initViews();
        // initListeners must follow initViews, since every listener is attached to a widget that
        // initViews looks up.
        initListeners();
    }
}
