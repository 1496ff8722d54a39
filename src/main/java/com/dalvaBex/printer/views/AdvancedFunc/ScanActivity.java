/*
 * Opens the capture screen for a result, from either the scan button or the top bar's right tap.
 * It then shows the returned text, its bitmap and a hex form of the text's bytes. The shared
 * request code 111 ties startCapture to onActivityResult; results with any other code or a non-OK
 * status are ignored.
 */
package com.dalvaBex.printer.views.AdvancedFunc;

import app.util.IoStreamUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.ThermalPrint.CaptureActivity;

public class ScanActivity extends BaseAndPermission {
    private ImageView qrImage;
    private ButtonBgUi scanButton;
    private TextView resultText;
    private EditText resultInput;
    private TopBar topBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        bindViews();
        setListeners();
    }

    private void setListeners() {
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCapture();
            }
        });


        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightClick() {
                startCapture();
            }

            @Override
            public void onLeftClick() {
                finish();
            }
        });

    }

    private void startCapture() {
        Intent intent = new Intent(ScanActivity.this, CaptureActivity.class);
        // 111 must match the check in onActivityResult, or the scan result is never shown.
        startActivityForResult(intent, 111);
    }

    private void bindViews() {
        topBar = findViewById(R.id.top_bar_scan);
        scanButton = findViewById(R.id.scan_button);
        qrImage = findViewById(R.id.image_qr);
        resultText = findViewById(R.id.text_result);
        resultInput = findViewById(R.id.input_result);
        // The input is hidden from the start, yet it is still filled with the hex text on each
        // result.
        resultInput.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 扫描二维码/条码回传
        if (requestCode == 111 && resultCode == RESULT_OK) {
            // 显示扫描到的内容
            Bundle bundle = data.getExtras();
            // The capture screen must return data whose extras hold a non-null result string and a
            // bitmap parcelable, because both are read here directly.
            resultText.setText("扫描结果：" + bundle.getString("result"));
            // 显示
            qrImage.setImageBitmap(bundle.getParcelable("bitmap"));
            // getBytes uses the platform default charset, which is UTF-8 on Android, so non-ASCII
            // text gives several bytes per character before the hex conversion.
            resultInput.setText(IoStreamUtils.bytesToHexString(bundle.getString("result").getBytes()));
        }
    }
}
