/*
 * Shows the privacy policy, loaded from the PrivacyPolicy.txt asset, in a text view under a top
 * bar. The bar's left button closes the screen and its right button does nothing.
 */
package com.dalvaBex.printer.views.PrivacyAndAgreement;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.FileUtils;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.TopBar;

public class PrivacyPolicyActivity extends AppCompatActivity {
    private TextView policyText;
    private TopBar topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        // These view ids are the same ones the user agreement screen looks up, so both screens
        // bind their views the same way.
        policyText = findViewById(R.id.agreement_text);
        topBar = findViewById(R.id.agreement_top_bar);

        // The asset is read in one synchronous call inside onCreate, after both views are bound.
        policyText.setText(FileUtils.readAssetFile(this, "PrivacyPolicy.txt"));
        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftClick() {
                PrivacyPolicyActivity.this.finish();
            }

            @Override
            public void onRightClick() {
            }
        });
    }
}
