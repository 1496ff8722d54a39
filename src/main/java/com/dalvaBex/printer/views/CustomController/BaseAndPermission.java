/*
 * A base activity that wraps its context with `MyApplication.localeHelper`, loads the
 * `permission_box` string array on creation and offers `checkPermissions`. That method stops at
 * the first denied permission and either requests the whole list at once or shows a dialog with
 * the given text whose OK button makes the request. It calls the supplied callback when it
 * returns, without waiting for the user's answer.
 */
package com.dalvaBex.printer.views.CustomController;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import application.MyApplication;

import com.dalvaBex.printer.R;

public class BaseAndPermission extends AppCompatActivity {
    /**
     * Filled from R.array.permission_box in onCreate.
     */
    String[] permissionStrings;
    /**
     * Request code passed with every permission request made here, and returned in
     * onRequestPermissionsResult.
     */
    private final int requestCode = 1024;
    private PermissionCallback permissionCallback;

    // 权限相关
    public void checkPermissions(Context context, String[] permissions, String intent, PermissionCallback callback) {
        this.permissionCallback = callback;
        StringBuilder sb = new StringBuilder();
        for (String s : permissions) {
            sb.append(s + "\r\n");
        }

        for (String permission : permissions) {
            // Granted permissions are skipped.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_DENIED) {
                continue;
            }
            // 检查是否需要向用户解释为什么需要申请权限
            if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
                // 直接动态向用户申请权限
                ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
            } else {
                // Denied once before: the intent text explains why, then the request is made again.
                new AlertDialog.Builder(context).setMessage(intent)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
                            }
                        }).show();
            }
            // Reached only for a denied permission, so each call shows at most one prompt or
            // dialog.
            break;
        }

        // Runs whether permissions were granted, denied or still pending, so the callback cannot
        // assume they are held.
        permissionCallback.onPermissionsReady();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping happens before onCreate, so resources loaded later, including
        // permissionStrings, use the helper's locale.
        super.attachBaseContext(MyApplication.localeHelper.attachBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.permissionStrings = getResources().getStringArray(R.array.permission_box);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StringBuilder sb = new StringBuilder();
        for (String permission : permissions) {
            sb.append(permission + "\r\n");
        }
    }

    public interface PermissionCallback {
        void onPermissionsReady();
    }
}
