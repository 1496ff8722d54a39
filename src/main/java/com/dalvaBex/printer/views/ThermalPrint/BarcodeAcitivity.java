/*
 * Lets the user pick a barcode type and text, renders a preview bitmap, saves the preview as a
 * PNG, or sends ESC/POS bytes to a connected printer through MyApplication.binder. The spinner
 * listeners keep selectedType, typeRaw, contentLength and hriPosition in step with the chosen
 * options. generateBarcode snapshots the typed text into content and draws it, and printBarcode
 * later turns content plus those fields into the GS H and GS k commands. Printing is gated on
 * PortSelectFra.connected, and saving first passes the storage permission check of
 * BaseAndPermission and then a file-name dialog.
 */
package com.dalvaBex.printer.views.ThermalPrint;

import escpos.EscPosCommands;

import ui.dialog.InputDialog2;

import app.util.IoStreamUtils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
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

import barcode.BarcodeGenerator;
import callback.PrintCallback;
import callback.PrintDataProvider;
import linear.LinearBarcodeGenerator;
import com.google.zxing.BarcodeFormat;

public class BarcodeAcitivity extends BaseAndPermission {

    private Spinner typeSpinner, hriSpinner;
    private String[] typeNames;
    private TopBar topBar;
    private TextView typeNameText;
    private EditText contentInput;
    private ImageView barcodeView;
    private ButtonBgUi generateButton,printButton,saveButton,printTestButton;

    /**
     * Spinner position of the chosen type: generateBarcode switches on it to pick a renderer, and
     * it indexes typeNames for the label.
     */
    private int selectedType;
    /**
     * Text captured at the last generateBarcode call. printBarcode prints this value, not what is
     * currently typed, so edits made after generating are ignored until Generate is pressed again.
     */
    private String content="";
    private Bitmap barcodeBitmap;
    /**
     * While negative, printBarcode sends an empty chunk instead of GS H; the HRI spinner replaces
     * it with its position cast to a byte.
     */
    private byte hriPosition = -128;
    /**
     * The m byte of the GS k command built in printBarcode; only the value 73 gets the code set B
     * prefix.
     */
    private int typeRaw = 65;
    /**
     * Used as the input length cap for the chosen type, then overwritten by printBarcode with the
     * real length of content before it becomes the n byte.
     */
    private int contentLength = 11;

    private void initControls() {

        // Starts on position 8 and sets typeRaw, contentLength and selectedType to the values that
        // position's case below assigns, so the fields match the spinner before the listener is
        // attached.
        typeSpinner.setSelection(8);

        hriSpinner.setSelection(128);
        typeRaw = 73;
        contentLength = 13;
        contentInput.setInputType(InputType.TYPE_CLASS_TEXT);
        selectedType = 8;
        typeNameText.setText(typeNames[selectedType]);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedType=position;
                // 更新typeNameText
                typeNameText.setText(typeNames[position]);
                // 根据position直接设置对应的raw值
                switch (position) {
                    // Each position sets the m byte and the input cap together; for example,
                    // position 3 gives m = 68 and at most 7 characters. A position outside 0 to 8
                    // keeps the previous selection's values.
                    case 0: // UPC-A
                        typeRaw = 65;
                        contentLength = 11;
                        break;
                    case 1:
                        typeRaw = 66;
                        contentLength = 11;
                        break;
                    case 2:
                        typeRaw = 67;
                        contentLength = 12;
                        break;
                    case 3:
                        typeRaw = 68;
                        contentLength = 7;
                        break;
                    case 4: // CODE39
                        typeRaw = 69;
                        contentLength = 11;
                        break;
                    case 5:
                        typeRaw = 70;
                        contentLength = 12;
                        break;
                    case 6: // Codabar
                        typeRaw = 71;
                        contentLength = 11;
                        break;
                    case 7:
                        typeRaw = 72;
                        contentLength = 11;
                        break;
                    case 8:
                        typeRaw = 73;
                        contentLength = 13;
                        break;
                }

                // 限制输入长度
                contentInput.setInputType(InputType.TYPE_CLASS_TEXT);
                // Replacing the whole filter array drops the earlier LengthFilter, so only the
                // current type's cap applies.
                InputFilter[] filterArray=new InputFilter[1];
                filterArray[0]=new InputFilter.LengthFilter(contentLength);
                contentInput.setFilters(filterArray);


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }

        });

        hriSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is sent unchanged as n of GS H, so the order of the spinner's
                // entries decides the byte the printer receives.
                hriPosition = (byte) position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                generateBarcode();



            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving happens only inside onPermissionsReady, that is, after checkPermissions
                // reports both storage permissions ready.
                checkPermissions(BarcodeAcitivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, getString(R.string.storage_permission_tip),new PermissionCallback(){
                    @Override
                    public void onPermissionsReady() {
                        //保存
                        if (barcodeView.getDrawable() == null) { // nothing generated yet
                            Toast.makeText(getApplicationContext(),R.string.barcode_print_tip,Toast.LENGTH_LONG).show();
                            return;
                        }
                        barcodeView.setDrawingCacheEnabled(true);
                        // Saves whatever the ImageView shows, which can be the image passed in
                        // through the intent rather than a generated barcode. The cast relies on
                        // the drawable coming from setImageBitmap.
                        Bitmap bitmap = ((BitmapDrawable)(barcodeView.getDrawable())).getBitmap();
                        barcodeView.setDrawingCacheEnabled(false);

                        InputDialog2.Builder iDialog=new InputDialog2.Builder(BarcodeAcitivity.this, R.style.InputDialogTheme);
                        // The dialog is not cancelable, so one of the two listeners ends it.
                        // Cancelling still saves, naming the file by the current time in the
                        // yyyy-MM-dd HH:mm:ss pattern. Both listeners dismiss the dialog whether
                        // or not the save worked.
                        iDialog.setCancelable(false).setCancelListener(new InputDialog2.CancelListener() {
                            @Override
                            public void onCancel() {
                                SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
                                Date curDate =  new Date();
                                String fileName = formatter.format(curDate).toString();

                                if (!saveBitmap(BarcodeAcitivity.this,bitmap,fileName)) {
                                    Toast.makeText(getApplicationContext(),R.string.image_not_saved,Toast.LENGTH_LONG).show();
                                }
                                iDialog.hideAndDismiss();

                            }
                        }).setConfirmListener(new InputDialog2.ConfirmListener() {

                            @Override
                            public void onConfirm(String fileName) {
                                // saveBitmap appends .png to the typed name, and a name that
                                // matches an existing file replaces it.
                                boolean result=saveBitmap(BarcodeAcitivity.this,bitmap,fileName);
                                if (!result) {
                                    Toast.makeText(getApplicationContext(),R.string.image_not_saved,Toast.LENGTH_LONG).show();
                                }

                                iDialog.hideAndDismiss();
                            }
                        }).show();
                    }
                });

            }
        });

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both this button and the top bar's right button call printBarcode, so they
                // behave the same.
                printBarcode();
            }
        });

        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftClick() {
                BarcodeAcitivity.this.finish();
            }

            @Override
            public void onRightClick() {
                printBarcode();
            }
        });


        printTestButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike printBarcode, this path does nothing, with no toast, when no printer is
                // connected. It sends only a printer reset and a paper cut, and its callbacks
                // ignore the outcome.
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
                            List datas = new ArrayList();
                            datas.add(EscPosCommands.initPrinter());
                            datas.add(EscPosCommands.cutPaper(66, 5));
                            return datas;
                        }
                    });
                }
            }
        });
    }

    /**
     * Copies the input into content and renders a preview for selectedType. Positions 0, 4 and 6
     * use BarcodeGenerator with the matching ZXing format at 350x150. Position 1 uses
     * LinearBarcodeGenerator at 350x150 with true, and the other positions use it at 200x150 with
     * false. Empty input still sets content to empty (so printing then shows the tip) but skips
     * rendering.
     */
    private void generateBarcode() {
        content=contentInput.getText().toString();

        if(!content.equals("")){
            switch(selectedType){
                case 0:
                    barcodeBitmap=BarcodeGenerator.createBarcode(getApplicationContext(),content, BarcodeFormat.UPC_A,350,150,true);
                    break;
                case 1:
                    barcodeBitmap= LinearBarcodeGenerator.createBarcode(getApplicationContext(),content, 350, 150,true);
                    break;
                case 2:
                    barcodeBitmap=LinearBarcodeGenerator.createBarcode(getApplicationContext(),content, 200, 150,false);
                    break;
                case 3:
                    barcodeBitmap=LinearBarcodeGenerator.createBarcode(getApplicationContext(),content, 200, 150,false);
                    break;
                case 4:
                    barcodeBitmap= BarcodeGenerator.createBarcode(getApplicationContext(),content, BarcodeFormat.CODE_39,350,150,true);
                    break;
                case 5:
                    barcodeBitmap=LinearBarcodeGenerator.createBarcode(getApplicationContext(),content, 200, 150,false);
                    break;
                case 6:
                    barcodeBitmap= BarcodeGenerator.createBarcode(getApplicationContext(),content, BarcodeFormat.CODABAR,350,150,true);
                    break;
                case 7:
                    barcodeBitmap=LinearBarcodeGenerator.createBarcode(getApplicationContext(),content, 200, 150,false);
                    break;
                case 8:
                    barcodeBitmap=LinearBarcodeGenerator.createBarcode(getApplicationContext(),content, 200, 150,false);
                    break;
                default:
                    break;
            }
            // If the generator returns null, the earlier preview stays. In the default case
            // barcodeBitmap still holds the last bitmap, which is shown again.
            if(barcodeBitmap!=null)barcodeView.setImageBitmap(barcodeBitmap);

        }

    }

    /**
     * Sends content to the printer as a list of byte chunks built in getData. A missing connection
     * and empty content both show the same barcode_print_tip toast.
     */
    private void printBarcode() {
        // The n byte counts the characters of content; for example, "ABC" gives 3.
        contentLength=content.length();
        if (PortSelectFra.connected) {
            if (content.equals("")) {
                Toast.makeText(getApplicationContext(),R.string.barcode_print_tip,Toast.LENGTH_LONG).show();
            } else {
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
                        List datas =new ArrayList();
                        // GS H n: where the readable text goes, once a position is chosen (-128 until then)
                        datas.add(hriPosition < 0 ? new byte[]{} : new byte[]{0x1d, 0x48, hriPosition});
                        // GS k m n: n counts the data bytes; "{B" (code set B) only belongs to CODE128.
                        byte[] commandBytes = typeRaw == 73 ? new byte[] { 0x1d, 0x6b, (byte)typeRaw, (byte)(contentLength + 2), 0x7b, 0x42 }
                                : new byte[] { 0x1d, 0x6b, (byte)typeRaw, (byte)contentLength };
                        // Worked example for type 73 with content ABC: n = 3 + 2 = 5, giving 1d 6b
                        // 49 05 7b 42 41 42 43, where the two extra bytes are the {B prefix. For
                        // type 65 with 11 digits the chunk is 1d 6b 41 0b followed by the digits.
                        datas.add(IoStreamUtils.concatBytes(commandBytes,content.getBytes()));
                        // The paper feed follows the barcode, and the final empty chunk adds no
                        // bytes.
                        datas.add(EscPosCommands.feedPaper(2));
                        datas.add(new byte[]{});
                        return datas;
                    }
                });



            }
        } else {
            Toast.makeText(getApplicationContext(),R.string.barcode_print_tip,Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Writes bitmap as a PNG named fileName.png in image/thermal/barCode under the app's external
     * files directory, creating the folders if needed. Returns false when the folders cannot be
     * made, when compress reports failure, or on an IOException. A FileOutputStream truncates an
     * existing file of the same name. Being static, it needs only a Context.
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap, String fileName) {
        // 获取应用私有域文件目录
        File directory = new File(context.getExternalFilesDir(null), "image/thermal/barCode");

        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                Log.e("saveBitmapFile", "Failed to create directory: " + directory.getAbsolutePath());
                return false;
            }
        }

        //获取要保存的图片文件
        File imgFile = new File(directory, fileName + ".png");

        //字节文件流
        try (FileOutputStream fos = new FileOutputStream(imgFile);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {
            //将图片转为压缩的png格式
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        } catch (IOException e) {
            Log.e("saveBitmapFile", "Save failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Must run after setContentView and before initControls, which uses every view bound here.
     */
    private void bindViews() {
        topBar=findViewById(R.id.topBar_barcode);
        typeSpinner = findViewById(R.id.barcode_type_spinner);
        hriSpinner = findViewById(R.id.barcode_hri_spinner);
        barcodeView=findViewById(R.id.barcode_image);
        typeNameText=findViewById(R.id.barcode_type_name);
        contentInput=findViewById(R.id.barcode_content_edit);
        generateButton=findViewById(R.id.barcode_generate_button);
        printButton=findViewById(R.id.barcode_print_button);
        saveButton=findViewById(R.id.barcode_save_button);
        printTestButton=findViewById(R.id.barcode_print_test_button);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode);
        // Loaded before initControls, which reads typeNames[8] at once.
        typeNames = getApplication().getResources().getStringArray(R.array.barcode_types);
        bindViews();

        Intent intent = getIntent();
        if (intent != null) {
            // An image path may arrive under the extra key hh. If it decodes, it becomes the
            // preview, and Save stores that image until a barcode replaces it.
            String imagePath = intent.getStringExtra("hh");
            Bitmap image = BitmapFactory.decodeFile(imagePath);
            if(image!=null){
                barcodeView.setImageBitmap(image);
            }
        }

        initControls();
        // Runs once at startup. With empty input it only clears content and leaves the preview,
        // including any intent image, as it is.
        generateBarcode();

    }
}
