/*
 * Displays the static user-information layout; it binds no views and sets no listeners.
 */
package com.dalvaBex.printer.views.AdvancedFunc;

import android.os.Bundle;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;

public class UserInfoActivity extends BaseAndPermission {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_information);
    }
}
