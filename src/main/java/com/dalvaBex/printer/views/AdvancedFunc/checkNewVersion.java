/*
 * Displays the version-check layout and attaches a top bar listener whose two handlers are both
 * empty.
 */
package com.dalvaBex.printer.views.AdvancedFunc;

import android.os.Bundle;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.TopBar;

public class checkNewVersion extends BaseAndPermission {
    private TopBar topBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_check_new_version);

        topBar = findViewById(R.id.top_bar_check_new_version);
        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightClick() {

            }

            @Override
            public void onLeftClick() {

            }
        });
    }



}
