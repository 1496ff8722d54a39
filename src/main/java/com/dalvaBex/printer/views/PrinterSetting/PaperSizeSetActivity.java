package com.dalvaBex.printer.views.PrinterSetting;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.util.FileUtils;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.MainInterface.PrinterConfig;

import org.json.JSONException;

import storage.AppStorage;

/**
 * Paper size of the saved thermal settings: the printable width and page length in mm (the PDF
 * screen prints paperDisplayWidth * 8 dots wide, the print service offers width x height as its
 * page), the paper's own width in mm and the feed after a printed page. Save writes these fields
 * into both copies of the settings file that PortSelectFra keeps, leaving the other fields as
 * they are.
 */
public class PaperSizeSetActivity extends BaseAndPermission {
    private TopBar topBar;
    private EditText displayWidthEdit;
    private EditText displayHeightEdit;
    private EditText actualWidthEdit;
    private EditText distanceEdit;
    private ButtonBgUi saveButton;

    /**
     * The saved settings: the serialized copy that PortSelectFra edits, else the plain-text copy;
     * with neither, the defaults of PrinterConfig(null) (72 x 297 mm).
     */
    static PrinterConfig readSettings(Context context) {
        String text = null;
        try {
            text = FileUtils.readSerializedString(AppStorage.rootDir + "/zywell/thermalSettings/thermalSettings");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (text == null) {
            text = FileUtils.readExternalFile(context, "/thermalSettings", "thermalSettings");
        }
        try {
            return new PrinterConfig(text);
        } catch (JSONException e) {
            e.printStackTrace();
            return new PrinterConfig();
        }
    }

    /** Writes both copies, as PortSelectFra does after a connect; false if a write failed. */
    static boolean saveSettings(Context context, PrinterConfig settings) {
        try {
            FileUtils.saveFileToSdCard(AppStorage.rootDir + "/zywell/thermalSettings", "thermalSettings", settings.toString());
            FileUtils.saveStringToExternalFile(context, "/thermalSettings", "thermalSettings", settings.toString());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void initViews() {
        topBar = findViewById(R.id.topbar_paper_size);
        displayWidthEdit = findViewById(R.id.edt_paper_display_width);
        displayHeightEdit = findViewById(R.id.edt_paper_display_height);
        actualWidthEdit = findViewById(R.id.edt_paper_actual_width);
        distanceEdit = findViewById(R.id.edt_paper_distance);
        saveButton = findViewById(R.id.btn_paper_size_save);

        PrinterConfig settings = readSettings(this);
        displayWidthEdit.setText(String.valueOf(settings.paperDisplayWidth));
        displayHeightEdit.setText(String.valueOf(settings.paperDisplayHeight));
        actualWidthEdit.setText(String.valueOf(settings.paperActualWidth));
        distanceEdit.setText(String.valueOf(settings.paperDistance));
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
                // Read again, so that what PortSelectFra saved meanwhile is kept.
                PrinterConfig settings = readSettings(PaperSizeSetActivity.this);
                try {
                    int displayWidth = Integer.parseInt(displayWidthEdit.getText().toString().trim());
                    int displayHeight = Integer.parseInt(displayHeightEdit.getText().toString().trim());
                    int actualWidth = Integer.parseInt(actualWidthEdit.getText().toString().trim());
                    int distance = Integer.parseInt(distanceEdit.getText().toString().trim());
                    settings.paperDisplayWidth = displayWidth;
                    settings.paperDisplayHeight = displayHeight;
                    settings.paperActualWidth = actualWidth;
                    settings.paperDistance = distance;
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), R.string.settings_number_needed, Toast.LENGTH_SHORT).show();
                    return;
                }
                boolean saved = saveSettings(PaperSizeSetActivity.this, settings);
                Toast.makeText(getApplicationContext(), saved ? R.string.settings_saved : R.string.settings_not_saved, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paper_size_set);
        initViews();
        bindListeners();
    }
}
