/*
 * Lets the user type text, render it as a QR bitmap in the image view, print it as a QR command,
 * feed and cut paper, or save the shown image as a JPEG. Printing and feeding hand
 * MyApplication.binder.sendData a callback and a provider whose getData returns the list of byte
 * arrays to send, and both run only while the static PortSelectFra.connected flag is set. Saved
 * images go to the app's image/thermal/Qrcode folder, which ThermalSave lists. Opening a file from
 * that list passes its path in the "hh" extra, which onCreate decodes into the image view.
 */
package com.dalvaBex.printer.views.ThermalPrint;

import escpos.EscPosCommands;

import barcode.LinearBarcodeGenerator;

import callback.PrintCallback;
import callback.PrintDataProvider;

import ui.dialog.InputDialog2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import application.MyApplication;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QrcodePrintActivity extends BaseAndPermission {
    private TopBar topBar;

    private ImageView qrImageView;
    private EditText inputEdit;

    private ButtonBgUi clearButton;
    private ButtonBgUi generateButton;
    private ButtonBgUi printButton;
    private ButtonBgUi saveButton;
    private ButtonBgUi feedButton;

    /**
     * Holds the last bitmap made by generateQrcode; saving reads the image view instead, so a
     * bitmap loaded from the "hh" extra can be saved too.
     */
    private Bitmap qrBitmap;
    /**
     * Re-read from the edit text on every generate and print, so a print uses the current text
     * even if it differs from the image shown.
     */
    private String content = "";

    private Boolean printEnabled = true;

    private void bindViews() {
        topBar = findViewById(R.id.qrcode_act_top_bar);
        qrImageView = findViewById(R.id.qrcode_act_imageview);
        inputEdit = findViewById(R.id.qrcode_act_edittext);

        clearButton = findViewById(R.id.qrcode_act_clear_btn);
        generateButton = findViewById(R.id.qrcode_act_generate_btn);
        printButton = findViewById(R.id.qrcode_act_print_btn);
        saveButton = findViewById(R.id.qrcode_act_save_btn);
        feedButton = findViewById(R.id.qrcode_act_feed_btn);
    }

    private void bindListeners() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving waits for both storage permissions; the whole save flow runs only in
                // onPermissionsReady.
                checkPermissions(QrcodePrintActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, getString(R.string.need_permission), new PermissionCallback() {
                    @Override
                    public void onPermissionsReady() {
                        // No drawable means neither generateQrcode nor the "hh" path in onCreate
                        // has set an image.
                        if (qrImageView.getDrawable() == null) { // nothing generated yet
                            Toast.makeText(getApplicationContext(), R.string.please_input_content, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        qrImageView.setDrawingCacheEnabled(true);
                        // The cast relies on the view's image having been set with setImageBitmap,
                        // which is the only way this class fills it.
                        final Bitmap bitmap = ((BitmapDrawable) qrImageView.getDrawable()).getBitmap();
                        qrImageView.setDrawingCacheEnabled(false);
                        // Cancelling saves under a timestamp name and confirming saves under the
                        // typed text, so the image is saved on either button; the dialog is not
                        // cancelable by back or outside touch.
                        InputDialog2.Builder builder = new InputDialog2.Builder(QrcodePrintActivity.this, R.style.inputdialog);
                        builder.setCancelable(false).setCancelListener(new InputDialog2.CancelListener() {
                            @Override
                            public void onCancel() {
                                // With the pattern yyyy-MM-dd HH:mm:ss, a save gives a file such
                                // as "2000-01-01 12:30:05.jpg", one per second.
                                String image_name = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).toString();
                                if (!saveQrcodeImage(QrcodePrintActivity.this, bitmap, image_name)) {
                                    Toast.makeText(getApplicationContext(), R.string.image_not_saved, Toast.LENGTH_SHORT).show();
                                }
                                builder.hideAndDismiss();
                            }
                        }).setConfirmListener(new InputDialog2.ConfirmListener() {
                            @Override
                            public void onConfirm(String text) {
                                // The typed text becomes the file name before ".jpg", so an
                                // existing image with the same name is replaced.
                                if (!saveQrcodeImage(QrcodePrintActivity.this, bitmap, text)) {
                                    Toast.makeText(getApplicationContext(), R.string.image_not_saved, Toast.LENGTH_SHORT).show();
                                }
                                builder.hideAndDismiss();
                            }
                        }).show();
                    }
                });
            }
        });

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printQrcode();
            }
        });

        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateQrcode();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputEdit.setText("");
            }
        });

        feedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no port is connected the feed button does nothing and shows no message.
                if (PortSelectFra.connected) {
                    MyApplication.binder.sendData(new PrintCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure() {

                        }
                    }, new PrintDataProvider() {
                        @Override
                        public List getData() {
                            // The provider is asked for its data when the binder sends it, so the
                            // list is built at send time.
                            List command_list = new ArrayList();
                            //初始化 Init command
                            command_list.add(EscPosCommands.initPrinter());
                            command_list.add(EscPosCommands.cutPaper(66, 0x05));
                            return command_list;
                        }
                    });
                }
            }
        });

        // Only the left top-bar button acts; it closes this screen.
        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightClick() {

            }

            @Override
            public void onLeftClick() {
                finish();
            }
        });

    }

    private void generateQrcode() {
        // An empty field leaves the image view unchanged and only shows a prompt.
        content = inputEdit.getText().toString();
        if (!content.equals("")) {
            //generate QR code bitmap base on the specified content and size
            qrBitmap = LinearBarcodeGenerator.createQrCode(content, 300);
            if (qrBitmap != null) {
                qrImageView.setImageBitmap(qrBitmap);
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.please_input_content, Toast.LENGTH_SHORT).show();
        }
    }

    private void printQrcode() {
        content = inputEdit.getText().toString();
        if (!content.equals("")) {
            // The text check comes first, so with empty text the user sees the content prompt even
            // when no port is connected.
            if (PortSelectFra.connected) {
                MyApplication.binder.sendData(new PrintCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure() {

                    }
                }, new PrintDataProvider() {
                    @Override
                    public List getData() {

                        // List类型，一个元素是一个数组
                        List commands_list = new ArrayList();

                        // Printer init, then alignment 0, then the QR command built from the
                        // current text; the callbacks ignore the result.
                        commands_list.add(EscPosCommands.initPrinter());
                        commands_list.add(EscPosCommands.selectAlignment(0));
                        commands_list.add(EscPosCommands.printQrCode(10, 73, content));
                        commands_list.add(new byte[]{});
                        if (printEnabled) {
                        }

                        // 返回打印命令 Return print commands
                        System.out.println(commands_list.toString());
                        return commands_list;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), R.string.port_disconnected, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.please_input_content, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Save the bitmap as a JPEG file in the app's "image/thermal/Qrcode" folder.
     *
     * @param context
     * @param bitmap
     * @param imgName
     */
    public static boolean saveQrcodeImage(Context context, Bitmap bitmap, String imgName) {
        // The folder sits in the app-specific external files directory; mkdirs creates all missing
        // parent folders, and a failure returns false before any file is opened.
        File documentsDirectory = new File(context.getExternalFilesDir(null), "image/thermal/Qrcode");
        if (!documentsDirectory.exists()) {
            boolean created = documentsDirectory.mkdirs();
            if (!created) {
                Log.e("saveQrcode", "Failed to create directory: " + documentsDirectory.getAbsolutePath());
                return false;
            }
        }

        // imgName is used as given, so the file name is exactly the dialog text or timestamp plus
        // ".jpg".
        final File imgFile = new File(documentsDirectory, imgName + ".jpg");

        // Both streams close when the block ends, also on an IOException.
        try (FileOutputStream out = new FileOutputStream(imgFile);
             BufferedOutputStream bos = new BufferedOutputStream(out);) {
            // Returns compress's own result, so false means the bitmap could not be written as
            // JPEG even without an exception; quality 100 is the highest JPEG quality.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        } catch (IOException e) {
            Log.e("saveQrcode", "Save failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_activity);

        // Views are bound before the intent is read, because the decoded bitmap goes straight into
        // qrImageView.
        bindViews();
        //  获取前一个页面携带的图片地址并且显示到控件上
        Intent intent = getIntent();
        if (intent != null) {
            // The "hh" extra is the file path that ThermalSave sends; a path that does not decode
            // gives null and leaves the view empty.
            Bitmap bitmap = BitmapFactory.decodeFile(intent.getStringExtra("hh"));
            if (bitmap != null) {
                qrImageView.setImageBitmap(bitmap);
            }
        }
        // Listeners are bound after the image is loaded, and generateQrcode then runs once; with
        // an empty field it only shows the prompt and keeps the loaded image.
        bindListeners();

        generateQrcode();

    }

}
