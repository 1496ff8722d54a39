/*
 * Start screen that shows two images and opens MainActivity when the second one is tapped. On
 * creation it also restores the logged-in user from saved label settings into AppStorage. onCreate
 * sets AppStorage.rootPath first, because the settings path is built from it. It then reads a
 * serialized string from that file, parses it as JSON and, only when its userLogin flag is true,
 * copies username and userType from UserInfoStore into the shared AppStorage fields. Pressing Back
 * twice within five seconds sends the user to the home screen and kills the process.
 */
package com.dalvaBex.printer.views.MainInterface;

import storage.AppStorage;
import app.util.FileUtils;
import app.util.UserInfoStore;
import ui.dialog.DialogSetup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LabelOrThActivity extends BaseAndPermission {

    private Context context = this;

    private ImageView labelImage, thermalLabelImage;



    /**
     * Time of the last Back press that only showed the exit hint. It starts at 0, so the first
     * press always falls into the hint branch.
     */
    private long lastBackPressTime = 0;

    @Override
    public void onBackPressed() {
        long presentTime = System.currentTimeMillis();//获取当前时间
        // Example: presses at 10000 ms and 13000 ms differ by 3000, which is below 5000, so the
        // second press exits. A gap of 6000 shows the hint again and restarts the window.
        if (presentTime - lastBackPressTime < 5000) {//判断当前击打后退键的时间与上一次的时间大小
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(home);
            // The process is killed right after the home intent is sent, so the exit ends the
            // whole app and not only this activity.
            Process.killProcess(Process.myPid());
            finish();
        } else {
            Toast.makeText(context, R.string.press_one_more_exit, Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, which is why the title and
        // fullscreen setup comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.label_th_page);

        labelImage = findViewById(R.id.lable_img);
        thermalLabelImage = findViewById(R.id.th_lable_img);
        Glide.with(context).load(R.mipmap.log).centerCrop().into(labelImage);
        Glide.with(context).load(R.mipmap.th_log).centerCrop().into(thermalLabelImage);
        // Taken as the parent of the app-specific external files directory. It must be set before
        // the settings file path is built below.
        AppStorage.rootPath=getExternalFilesDir(null).getParent();

        // Only the second image gets a click handler. Tapping it opens MainActivity without
        // finishing this screen.
        thermalLabelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    startActivity(new Intent(context, MainActivity.class));
            }
        });
        DialogSetup.initDialogSettings(context);

            JSONObject userInfoJsObj = null;
            try {
                String filePath = AppStorage.rootPath+"/zywell/local/labelSettings";
                // A null result means nothing is saved, so the whole restore is skipped and
                // AppStorage's user fields stay untouched.
                String labelPrintValue = FileUtils.readSerializedString(filePath);
                JSONObject labelJsonObj = null;
                if(labelPrintValue != null){
                    labelJsonObj = new JSONObject(labelPrintValue);
                    if(labelJsonObj.has("userLogin")){
                        if(labelJsonObj.getBoolean("userLogin")){
                            try {
                                userInfoJsObj = UserInfoStore.getUserInfo(context);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Unreadable user info leaves the object null and the user fields untouched.
                            if(userInfoJsObj != null && userInfoJsObj.has("username")){
                                try {
                                    AppStorage.username = userInfoJsObj.get("username").toString();
                                    if(userInfoJsObj.has("userType")){
                                        // userType is read as any JSON value and converted through
                                        // its string form, so both 2 and "2" give 2. A missing key
                                        // falls back to 1.
                                        AppStorage.userType = Integer.parseInt(userInfoJsObj.get("userType").toString());
                                    }else{
                                        AppStorage.userType = 1;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }catch (JSONException e){
                e.printStackTrace();
            }
    }

}
