package com.dalvaBex.printer.views.PrinterSetting;

import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.MainInterface.PrinterConfig;

/**
 * Basic output settings of the saved thermal settings, read by the print service: cutOption (0
 * cuts after every page, 1 once after the job), logoPrint (0 none, 1 before the pages, 2 after
 * them) and cashDrawer (0 sends the opening commands before the pages, 1 does not). Each spinner
 * position is the value saved. Save writes them into both copies of the settings file, leaving
 * the other fields as they are.
 */
public class basicSet extends BaseAndPermission {
    private TopBar topBar;
    private Spinner cutSpinner;
    private Spinner logoSpinner;
    private Spinner drawerSpinner;
    private ButtonBgUi saveButton;

    private void initViews() {
        topBar = findViewById(R.id.topbar_basic_set);
        cutSpinner = findViewById(R.id.spin_cut_option);
        logoSpinner = findViewById(R.id.spin_logo_print);
        drawerSpinner = findViewById(R.id.spin_cash_drawer);
        saveButton = findViewById(R.id.btn_basic_save);

        PrinterConfig settings = PaperSizeSetActivity.readSettings(this);
        cutSpinner.setSelection(settings.cutOption);
        logoSpinner.setSelection(settings.logoPrint);
        drawerSpinner.setSelection(settings.cashDrawer);
    }

    private void bindListeners() {
        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick() {

            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrinterConfig settings = PaperSizeSetActivity.readSettings(basicSet.this);
                settings.cutOption = cutSpinner.getSelectedItemPosition();
                settings.logoPrint = logoSpinner.getSelectedItemPosition();
                settings.cashDrawer = drawerSpinner.getSelectedItemPosition();
                boolean saved = PaperSizeSetActivity.saveSettings(basicSet.this, settings);
                Toast.makeText(getApplicationContext(), saved ? R.string.settings_saved : R.string.settings_not_saved, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_set);
        initViews();
        bindListeners();
    }
}
