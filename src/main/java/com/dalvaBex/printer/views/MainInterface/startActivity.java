/*
 * Splash screen that starts a LauncherView after 500 ms. After 4000 ms it checks whether this is
 * the first run of a new app version, and when upgrading from a version below 53 it moves the old
 * shared zywell folder into app storage. It then opens MainActivity and closes itself.
 */
package com.dalvaBex.printer.views.MainInterface;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import app.util.FileUtils;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.launcher.LauncherView;

import java.io.File;

public class startActivity extends AppCompatActivity {

    private Context context = this;

    /**
     * Compares the installed versionCode with the one saved in the default shared preferences.
     * When the installed one is larger, it saves it and returns true, so only the first call after
     * an install or upgrade returns true. It also copies the previously saved value into
     * storedVersionCode, which the caller reads next.
     */
    public boolean isFirstLaunchAfterUpdate() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            int currentVersionCode = packageInfo.versionCode;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // This is 0 when nothing has been saved, so a fresh install counts as an upgrade from
            // version 0.
            int lastVersionCode = prefs.getInt("VERSION_CODE", 0);
            storedVersionCode = lastVersionCode;
            // Example: saved 50 and installed 60 gives true, writes 60 and leaves
            // storedVersionCode at 50. A second call then sees 60 and returns false.
            if (currentVersionCode > lastVersionCode) {
                // 判断为第一次安装或升级，将新的VERSION_CODE写入Preference中
                prefs.edit().putInt("VERSION_CODE", currentVersionCode).apply();
                return true;
            }
            // 其他的为非第一次
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private int storedVersionCode = 0;

    /** Holds the delayed move-and-open step, which onDestroy cancels. */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zyw_start_layout);
        final LauncherView launcherView = this.findViewById(R.id.lv_launcher);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                launcherView.startAnimations();
            }
        }, 500);
        handler.postDelayed(new Runnable() {//匿名Runnable
            public void run() {
                // This check must run before storedVersionCode is read, because the check is what
                // fills that field.
                if(isFirstLaunchAfterUpdate()){
                    // Also true on a fresh install, where the saved code is 0.
                    if(storedVersionCode < 53){
                        // move data from the old external storage folder into the app's own storage
                        File appStorageDir = new File(context.getExternalFilesDir(null).getParent() + "/zywell");
                        File oldStorageDir = new File(Environment.getExternalStorageDirectory() +"/zywell");
                        // oldStorageDir is the shared external folder and appStorageDir sits
                        // under the app's own external files directory. The shared folder is
                        // deleted after the move.
                        FileUtils.moveFile(oldStorageDir, appStorageDir);
                        FileUtils.deleteDirectory(oldStorageDir);
                    }
                }
                Intent mainIntent = new Intent(startActivity.this,MainActivity.class);
                startActivity( mainIntent);//打开另一个Activity
                finish();//结束本activity
            }
        }, 4000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
