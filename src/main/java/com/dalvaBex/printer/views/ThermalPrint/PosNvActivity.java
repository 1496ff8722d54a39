/*
 * Sends an image, a self-test or a stored NV logo to an ESC/POS thermal printer, and saves the
 * image on screen as a JPEG. The image comes either from the "hh" file-path extra at start or from
 * the image picker. It is kept in selectedBitmap and shown in imageView, and printImage rasterises
 * it at the width typed into the width field. The radio group and the cutter check box only set
 * nvLogoIndex and cutAfterPrint, which printNvLogo reads when it builds its command list. onCreate
 * must call findViews before bindListeners because the listeners attach to the views findViews
 * stores. All sends go through MyApplication.binder.sendData with empty callbacks.
 */
package com.dalvaBex.printer.views.ThermalPrint;

import callback.PrintCallback;

import callback.PrintDataProvider;

import escpos.EscPosCommands;

import ui.dialog.InputDialog2;

import app.printing.ThermalImageEncoder;

import storage.AppStorage;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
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
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PosNvActivity extends BaseAndPermission {
    private ButtonBgUi chooseImageButton;
    private ButtonBgUi printImageButton;
    private ButtonBgUi printTestButton;
    private ButtonBgUi printNvLogoButton;
    private ButtonBgUi saveImageButton;
    private CheckBox cutterCheckBox;
    /**
     * The image that printImage rasterises; it stays null until the picker or the "hh" extra
     * yields a decodable image.
     */
    private Bitmap selectedBitmap;
    private EditText widthEdit;
    private TopBar topBar;
    private ImageView imageView;
    private RadioGroup nvLogoGroup;
    /**
     * Starts at 48 to match the first radio option and is passed as the last argument of
     * buildHeaderCommand.
     */
    private int nvLogoIndex = 48;
    private int nvLogoSize = 200;
    /**
     * Mirrors the cutter check box and is read only by printNvLogo.
     */
    private boolean cutAfterPrint = false;

    /**
     * Requires findViews to have run, because every listener is attached to a field that findViews
     * fills.
     */
    private void bindListeners() {
        this.topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightClick() {
            }

            @Override
            public void onLeftClick() {
                PosNvActivity.this.finish();
            }
        });
        this.cutterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PosNvActivity.this.cutAfterPrint = isChecked;
            }
        });
        this.nvLogoGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.node_radioButton3:
                        PosNvActivity.this.nvLogoIndex = 48;
                        PosNvActivity.this.nvLogoSize = 200;
                        return;
                    case R.id.node_radioButton4:
                        PosNvActivity.this.nvLogoIndex = 49;
                        PosNvActivity.this.nvLogoSize = 200;
                        return;
                    case R.id.node_radioButton5:
                        PosNvActivity.this.nvLogoIndex = 50;
                        PosNvActivity.this.nvLogoSize = 200;
                        return;
                    case R.id.node_radioButton6:
                        PosNvActivity.this.nvLogoIndex = 51;
                        PosNvActivity.this.nvLogoSize = 400;
                        return;
                    // An unmatched id resets only the index to 48 and leaves nvLogoSize at its
                    // previous value.
                    default:
                        PosNvActivity.this.nvLogoIndex = 48;
                        return;
                }
            }
        });
        this.printNvLogoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PosNvActivity.this.printNvLogo();
            }
        });
        this.saveImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PosNvActivity.this.imageView.getDrawable() == null) {
                    return;
                }
                PosNvActivity.this.imageView.setDrawingCacheEnabled(true);
                // The drawable set by setImageBitmap is a BitmapDrawable, and its bitmap is what
                // gets saved.
                final Bitmap bitmap = ((BitmapDrawable) PosNvActivity.this.imageView.getDrawable()).getBitmap();
                PosNvActivity.this.imageView.setDrawingCacheEnabled(false);
                final InputDialog2.Builder builder = new InputDialog2.Builder(PosNvActivity.this, R.style.transparentFrameWindowStyle);
                builder.setCancelable(false).setCancelListener(new InputDialog2.CancelListener() {
                    @Override
                    public void onCancel() {
                        // Cancelling still saves the image, named with the current time in the
                        // pattern yyyy-MM-dd HH:mm:ss; confirming uses the typed name instead.
                        PosNvActivity.saveBitmapToFile(bitmap, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).toString());
                        builder.hideAndDismiss();
                    }
                }).setConfirmListener(new InputDialog2.ConfirmListener() {
                    @Override
                    public void onConfirm(String fileName) {
                        PosNvActivity.saveBitmapToFile(bitmap, fileName);
                        builder.hideAndDismiss();
                    }
                }).show();
            }
        });
        this.printTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PosNvActivity.this.printTestPage();
            }
        });
        this.printImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PosNvActivity.this.printImage();
            }
        });
        this.chooseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The image picker opens only after onPermissionsReady fires, and request code 101
                // is the one onActivityResult decodes as a content stream.
                PosNvActivity.this.checkPermissions(PosNvActivity.this, new String[]{"android.permission.CAMERA"}, PosNvActivity.this.getString(R.string.permission_title_camera), new BaseAndPermission.PermissionCallback() {
                    @Override
                    public void onPermissionsReady() {
                        Intent intent = new Intent("android.intent.action.GET_CONTENT");
                        intent.addCategory("android.intent.category.OPENABLE");
                        intent.setType("image/*");
                        PosNvActivity.this.startActivityForResult(intent, 101);
                    }
                });
            }
        });
    }

    private void printTestPage() {
        // A toast is shown when no printer is connected.
        if (PortSelectFra.connected) {
            MyApplication.binder.sendData(new PrintCallback() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                }
            }, new PrintDataProvider() {
                @Override
                public List getData() {
                    List list = new ArrayList();
                    list.add(EscPosCommands.selfTest());
                    return list;
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), "请连接打印机！", Toast.LENGTH_SHORT).show();
        }
    }

    private void printImage() {
        // Does nothing, without notice, when no image is held or no printer is connected.
        if (this.selectedBitmap != null && PortSelectFra.connected) {
            MyApplication.binder.sendData(new PrintCallback() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                }
            }, new PrintDataProvider() {
                @Override
                public List getData() {
                    List list = new ArrayList();
                    list.add(EscPosCommands.initPrinter());
                    // Width field is in millimetres times 8 dots, e.g. 72 gives 576; empty or
                    // non-numeric text, zero, negative or above 700 dots falls back to 576.
                    int printWidth = 0;
                    try {
                        printWidth = Integer.parseInt(PosNvActivity.this.widthEdit.getText().toString(), 10) * 8;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (printWidth <= 0 || printWidth > 700) {
                        printWidth = 576;
                    }
                    // The whole raster payload for the image at printWidth dots comes back as one
                    // array, which is then split.
                    byte[] data = ThermalImageEncoder.toRasterBytes(PosNvActivity.this.selectedBitmap, printWidth);
                    // send the raster data in chunks of 10000 bytes
                    int fullChunks = data.length / 10000;
                    // Worked example: 25000 bytes gives fullChunks 2 and chunks of 10000, 10000
                    // and 5000; exactly 20000 bytes gives two full chunks and a final zero-length
                    // chunk.
                    for (int i = 0; i < fullChunks + 1; i++) {
                        byte[] chunk;
                        if (i < fullChunks) {
                            chunk = new byte[10000];
                            System.arraycopy(data, i * 10000, chunk, 0, 10000);
                        } else {
                            chunk = new byte[(data.length % 10000)];
                            System.arraycopy(data, i * 10000, chunk, 0, data.length % 10000);
                        }
                        list.add(chunk);
                    }
                    return list;
                }
            });
        }
    }

    private void printNvLogo() {
        if (PortSelectFra.connected) {
            MyApplication.binder.sendData(new PrintCallback() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                }
            }, new PrintDataProvider() {
                @Override
                public List getData() {
                    List list = new ArrayList();
                    // The stored logo command carries the chosen nvLogoIndex and is followed by a
                    // line feed; a cut is appended only when the check box is ticked.
                    list.add(ThermalImageEncoder.buildHeaderCommand(1, 1, PosNvActivity.this.nvLogoIndex));
                    list.add(EscPosCommands.lineFeed());
                    if (PosNvActivity.this.cutAfterPrint) {
                        list.add(EscPosCommands.cutPaper(1));
                    }
                    return list;
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), "请连接打印机！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes a quality-100 JPEG named fileName under the app's nvlogo folder, creating the folder when
     * needed; IO errors are only logged.
     */
    public static void saveBitmapToFile(Bitmap bitmap, String fileName) {
        // The folder lives under AppStorage.externalRoot, and mkdirs also creates any missing
        // parent folders.
        File directory = new File(AppStorage.externalRoot + "/files/image/thermal/nvlogo");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // fileName is used as typed, so an existing file with the same name is replaced, since
        // FileOutputStream truncates it.
        File imageFile = new File(directory + "/" + fileName + ".jpg");
        try {
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(imageFile));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void findViews() {
        this.topBar = (TopBar) findViewById(R.id.thermal_ESC_POS_TOPBAR);
        this.imageView = (ImageView) findViewById(R.id.img_ESC_POS);
        this.nvLogoGroup = (RadioGroup) findViewById(R.id.nv_pos_radioGroup8);
        this.chooseImageButton = (ButtonBgUi) findViewById(R.id.nv_pos_chose_button);
        this.printImageButton = (ButtonBgUi) findViewById(R.id.nv_pos_print_button);
        this.printTestButton = (ButtonBgUi) findViewById(R.id.nv_pos_print_test_button);
        this.cutterCheckBox = (CheckBox) findViewById(R.id.nv_pos_cutter_CHECKBOX);
        this.printNvLogoButton = (ButtonBgUi) findViewById(R.id.nv_pos_print_nvlogo_button);
        this.saveImageButton = (ButtonBgUi) findViewById(R.id.nv_pos_print_expose_button);
        this.widthEdit = (EditText) findViewById(R.id.node_PIXELNUMBER2_EDIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 101 decodes the picked image through the content resolver stream; failures are
        // only logged.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            if (intent != null) {
                Uri data = intent.getData();
                try {
                    InputStream inputStream = getContentResolver().openInputStream(data);
                    this.selectedBitmap = BitmapFactory.decodeStream(inputStream);
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    Log.e("ImageLoad", "Error loading image", e);
                }
            }
        } else if (requestCode == 102 && resultCode == RESULT_OK && intent != null) {
            Uri uri = intent.getData();
            String[] projection = new String[]{"_data"};
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            cursor.moveToFirst();
            String path = cursor.getString(cursor.getColumnIndex(projection[0]));
            cursor.close();
            this.selectedBitmap = BitmapFactory.decodeFile(path);
        }
        // The view changes only while a bitmap is held, so a cancelled picker leaves the previous
        // image on screen.
        if (this.selectedBitmap != null) {
            this.imageView.setImageBitmap(this.selectedBitmap);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_nvdemo);
        findViews();
        Intent intent = getIntent();
        if (intent != null) {
            // The "hh" extra is treated as a file path; when it does not decode, selectedBitmap
            // stays null and nothing is shown.
            Bitmap bitmap = BitmapFactory.decodeFile(intent.getStringExtra("hh"));
            if (bitmap != null) {
                this.imageView.setImageBitmap(bitmap);
                this.selectedBitmap = bitmap;
            }
        }
        // Runs after findViews so the listeners attach to views that have already been found.
        bindListeners();
    }
}
