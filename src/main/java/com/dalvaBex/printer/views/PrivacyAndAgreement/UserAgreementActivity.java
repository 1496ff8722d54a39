/*
 * Displays the user agreement. onCreate inflates the layout and reads the UserAgreement.txt asset
 * into the text view in one call. It then wires the top bar so that its left button finishes the
 * activity and its right button does nothing.
 */
package com.dalvaBex.printer.views.PrivacyAndAgreement;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.FileUtils;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.TopBar;

public class UserAgreementActivity extends AppCompatActivity {

    private TextView agreementText;
    private TopBar topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);

        agreementText = findViewById(R.id.agreement_text);
        topBar = findViewById(R.id.agreement_top_bar);

        // The whole asset is read synchronously on the main thread during onCreate, before the top
        // bar listener is attached.
        String agreementContent = FileUtils.readAssetFile(this, "UserAgreement.txt");
        agreementText.setText(agreementContent);


        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftClick() {
                UserAgreementActivity.this.finish();
            }

            @Override
            public void onRightClick() {
            }
        });
    }
}
