/*
 * Lets the user pick, capture or receive an image, scales it to a 576-dot width and sends it to
 * the connected thermal printer as raster data, followed by an optional feed and a cut command.
 * onCreate loads a shared image or a path from the "hh" extra and then wires the controls in
 * setupListeners. Picks and camera captures return through onActivityResult, which stores the
 * scaled result in sourceBitmap and shows it. printImage reads the printer config, rescales
 * sourceBitmap and builds the byte list inside a PrintDataProvider; on a successful send it calls
 * cutPaper. The feed-line count typed into feedLinesInput is kept in the "MyPrefs" preferences and
 * read back at startup and while building print data.
 */
package com.dalvaBex.printer.views.ThermalPrint;

import ui.dialog.InputDialog2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import application.MyApplication;

import app.util.BitmapHelper;
import app.util.FileUtils;

import callback.PrintCallback;
import callback.PrintDataProvider;

import escpos.EscPosCommands;
import escpos.RasterOptions;

import storage.AppStorage;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;
import com.dalvaBex.printer.views.MainInterface.PrinterConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;

public class PosRsaterImageActivity  extends BaseAndPermission {

    private TopBar topBar;
    private ButtonBgUi selectImageButton;
    private ButtonBgUi captureImageButton;
    private ButtonBgUi printButton;
    private ButtonBgUi saveButton;
    private ButtonBgUi confirmButton;
    private ImageView imageView;
    /**
     * URI handed to the camera for the capture file; the camera branch of onActivityResult decodes
     * that file (capturePath) when the camera returns no thumbnail.
     */
    private Uri captureUri;
    private String capturePath;
    /**
     * Image to print; every load path replaces it, and printImage and onActivityResult replace it
     * again with a scaled copy, so later prints start from the last scaled version.
     */
    private Bitmap sourceBitmap;
    private Context activityContext = this;
    private Switch thresholdSwitch;
    /**
     * Mirrors thresholdSwitch: true selects threshold conversion and false selects dithering when
     * getData rasterizes the image.
     */
    private boolean useThreshold = true;
    /**
     * Holds the number of lines to feed before the cut; the confirm button validates it as 0 to 50
     * and saves it.
     */
    private EditText feedLinesInput;

    /**
     * Must run after findViews, because every listener is attached to a field that findViews
     * fills; on a null field this throws NullPointerException.
     */
    private void setupListeners() {
        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick() {
                // The right top-bar action prints the same way as printButton, but it has no
                // try/catch around the call.
                printImage();
            }
        });


        // 确认按钮：保存切纸前的走纸行数
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 获取用户输入的文字
                String feedLines = feedLinesInput.getText().toString();
                // isInteger runs first so that isInRange only parses text already known to be
                // numeric: "7" passes, while "-1", "51", "abc" and an empty field are rejected.
                if (isInteger(feedLines)&&isInRange(feedLines)) {
                    // 将文字保存到本地
                    saveFeedLines(feedLines);
                    String successMessage= getString(R.string.PrintSettingDialog_set_success);
                    Toast.makeText(PosRsaterImageActivity.this, successMessage, Toast.LENGTH_SHORT).show();
                } else {
                    // 输入不是0~50的整数，弹出提示
                    String inputError= getString(R.string.PosRsaterImageActivity_shurucuowu);
                    Toast.makeText(PosRsaterImageActivity.this, inputError, Toast.LENGTH_SHORT).show();
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no image shown there is nothing to save.
                if (imageView.getDrawable() == null) {
                    Toast.makeText(getApplicationContext(), R.string.PosRsaterImageActivity_noPhoro, Toast.LENGTH_SHORT).show();
                    return;
                }
                imageView.setDrawingCacheEnabled(true);
                // Saves the bitmap currently shown, which is the scaled preview rather than the
                // original file; the cast assumes the drawable is a BitmapDrawable, as
                // setImageBitmap produces.
                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                imageView.setDrawingCacheEnabled(false);

                // Asks for a file name. Confirm saves under the typed text and cancel saves under
                // a timestamp, so both buttons write a file and then close the dialog.
                final InputDialog2.Builder builder = new InputDialog2.Builder(PosRsaterImageActivity.this,R.style.input_dialog);
                builder.setCancelable(false)//设置是否可以使用返回键关闭
                        .setCancelListener(new InputDialog2.CancelListener() {
                            @Override
                            public void onCancel() {


                                // The pattern contains spaces and colons, and these become part of
                                // the file name passed to saveBitmapToFile.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // 获取当前时间并格式化为字符串
                                String currentTime = sdf.format(new Date()).toString();
                                if (!saveBitmapToFile(PosRsaterImageActivity.this,bitmap,currentTime)) {
                                    Toast.makeText(getApplicationContext(), R.string.image_not_saved, Toast.LENGTH_SHORT).show();
                                }
                                builder.hideAndDismiss();
                            }
                        })
                        .setConfirmListener(new InputDialog2.ConfirmListener() {
                            @Override
                            public void onConfirm(String content) {

                                    // The typed text is used unchanged as the file name;
                                    // saveBitmapToFile appends ".jpg".
                                    if (!saveBitmapToFile(PosRsaterImageActivity.this, bitmap,content)) {
                                        Toast.makeText(getApplicationContext(), R.string.image_not_saved, Toast.LENGTH_SHORT).show();
                                    }
                                    builder.hideAndDismiss();

                            }
                        })
                        .show();


            }
        });


        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exceptions from printImage are only printed, so a failure shows nothing to the
                // user.
                try {
                    printImage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });




        captureImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int cameraPermissionResult = ContextCompat.checkSelfPermission(PosRsaterImageActivity.this, Manifest.permission.CAMERA);
                // When the result is PERMISSION_DENIED and the rationale check returns false, a dialog offers
                // to request the camera permission with code 1024; when it returns true (denied
                // once), the permission is requested again.
                if (cameraPermissionResult == PackageManager.PERMISSION_DENIED) {
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(PosRsaterImageActivity.this,Manifest.permission.CAMERA)){
                        new AlertDialog.Builder(PosRsaterImageActivity.this).setTitle(getString(R.string.PrinterConnectionMode_cameraPermission))
                                .setMessage(getString(R.string.ColumnImageActivity_permissionsMeetResonTip))
                                .setPositiveButton(getString(R.string.ColumnImageActivity_GoToPermissionsSet), new
                                        DialogInterface.OnClickListener() { //设置确定按钮
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ActivityCompat.requestPermissions(PosRsaterImageActivity.this,new String[]{Manifest.permission.CAMERA},1024 );
                                            } }).show();
                    } else {
                        ActivityCompat.requestPermissions(PosRsaterImageActivity.this,new String[]{Manifest.permission.CAMERA},1024 );
                    }
                } else {
                    // The capture target is always AppStorage.basePath/files/Pictures/pic.jpg, so
                    // each capture reuses the same file name.
                    String img_path = AppStorage.basePath +"/files/Pictures";
                    File captureFile = new File(img_path, "pic.jpg");
                    // 创建图片文件夹
                    if (captureFile.getParentFile() != null && !captureFile.getParentFile().exists()) {
                        captureFile.getParentFile().mkdirs();
                    }
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Launches only when some app can handle the capture intent; otherwise the tap
                    // does nothing.
                    if(intent.resolveActivity(getPackageManager()) != null){
                        captureUri = getFileUri(getApplicationContext(), captureFile);
                        Objects.requireNonNull(captureUri.getPath());
                        Log.e("getUriForFile: ", captureUri.getPath());
                        // The camera writes the full-size photo to the file behind this Uri.
                        capturePath = captureFile.getPath();
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // Request code 100 sends the result to the camera branch of
                        // onActivityResult.
                        startActivityForResult(intent, 100);
                    }



                }
            }
        });
        selectImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The picker opens only from the onPermissionsReady callback passed to
                // checkPermissions for write-storage permission.
                PosRsaterImageActivity.this.checkPermissions(PosRsaterImageActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        getString(R.string.ColumnImageActivity_permissionsMeetResonTip),
                        new PermissionCallback() {
                            @Override
                            public void onPermissionsReady() {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setType("image/*"); // 设置MIME类型为图片
                                // Request code 101 sends the chosen content URI to the
                                // stream-decoding branch of onActivityResult.
                                startActivityForResult(intent, 101);
                            }
                        });



            }
        });
        // 设置Switch监听器
        thresholdSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // getData reads this flag when it builds the data, so the switch state at that
                // moment decides the conversion mode.
                useThreshold = isChecked;
            }
        });



    }
    private Uri getFileUri(Context context, File imagefile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", imagefile);
        } else {
            return Uri.fromFile(imagefile);
        }
    }
    /**
     * Turns an unsigned 0 to 255 value into the Java byte with the same bit pattern, so 200
     * becomes -56; values outside that range throw IllegalArgumentException instead of wrapping.
     */
    public static byte toByte(int value) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException("Value must be between 0 and 255");
        }
        return (byte) value;
    }


    /**
     * Parses the text again and accepts 0 to 50 inclusive; non-numeric text throws
     * NumberFormatException, so callers check isInteger first.
     */
    private boolean isInRange(String input) {
        // 判断输入的字符串是否在0~50范围内
        int num = Integer.parseInt(input);
        return num >= 0 && num <= 50 ;
    }
    /**
     * Accepts anything Integer.parseInt accepts, including a sign such as "-5" or "+5"; numbers
     * outside the int range return false.
     */
    private boolean isInteger(String input) {
        // 判断输入的字符串是否能转换为整数
        try {
            Integer.parseInt(input);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    /**
     * Returns the saved feed count as text, or an empty string when none was stored; both callers
     * skip that case.
     */
    private String getSavedFeedLines() {
        SharedPreferences preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        return preferences.getString("imageText", "");
    }
    /**
     * Sends a fixed four-byte command as a separate sendData job after the image data; both
     * callbacks are empty.
     */
    private void cutPaper(){
        //拼接 cutPaper 命令
        byte[] cutPaper = new byte[4];
        cutPaper[0] = 0x1D;
        cutPaper[1] = 0x56;
        cutPaper[2] = 0x42;
        cutPaper[3] = 0x55;
        MyApplication.binder.sendData(
                new PrintCallback() {
                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onSuccess() {
                    }
                }, new PrintDataProvider() {
                    @Override
                    public List getData() {
                        List originDatas = new ArrayList<>();
                        originDatas.add(cutPaper);
                        return originDatas;
                    }
                });



    }
   //         发送需要打印的数据，并校验connected状态
    private void printImage() {
      //        判断是否连接上打印机，并发送需要打印的数据
        PrinterConfig printerConfig = new PrinterConfig();
        //        读取配置文件，并转换为对应的配置类
        String filePath = AppStorage.basePath +"/zywell/thermalSettings/thermalSettings";
        // Reads the serialized thermal settings file; if reading fails, settingsJson stays null and
        // is still passed to the PrinterConfig constructor below.
        String settingsJson = null;
        try {
            settingsJson = FileUtils.readSerializedString(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // If parsing throws JSONException, the default PrinterConfig created above is kept.
        try {
            printerConfig = new PrinterConfig(settingsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 计算目标宽度（点数）
        float targetWidth;
        // paperDisplayWidth is multiplied by 8, so a width of 72 gives 576 dots; when no positive
        // width is set, 576 is used.
        if (printerConfig.paperDisplayWidth>0){
            targetWidth = printerConfig.paperDisplayWidth*8;

        }else{
            targetWidth = 576.0F;
        }


        // With no image loaded, a toast is shown and nothing is sent.
        if (sourceBitmap == null) {
            Toast.makeText(getApplicationContext(), R.string.PosRsaterImageActivity_noPhoro, Toast.LENGTH_SHORT).show();
            return;
        }
        // The factor maps the current width to the target, for example 576 / 1152 = 0.5, and the
        // scaled copy replaces sourceBitmap.
        float widthPercent = targetWidth / sourceBitmap.getWidth();
        sourceBitmap = scaleBitmap(sourceBitmap, widthPercent);


        // Sends only while PortSelectFra.connected is true; otherwise a toast asks the user to
        // connect.
        if(PortSelectFra.connected){

            // On success the cut command is sent by a second sendData call made from inside this
            // success callback.
            MyApplication.binder.sendData(new PrintCallback() {
                        @Override
                        public void onFailure() {
                            Toast.makeText(getApplicationContext(), "Send Data Failed!", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess() {
                            Toast.makeText(getApplicationContext(), "Send Data Successed!", Toast.LENGTH_SHORT).show();
                            cutPaper();
                        }
                    },
                    new PrintDataProvider() {

                        @Override
                        public List getData() {

                            // The list is built when the binder asks for data, in this order: the
                            // initialize command, the raster bytes split into packs, then the
                            // optional ESC d feed.
                            List originDatas = new ArrayList();
//                            发送初始化命令
                            originDatas.add(EscPosCommands.initPrinter());
                            RasterOptions.DitherMode bitmapProcessingMethod;
                            if (useThreshold) {
                                bitmapProcessingMethod = RasterOptions.DitherMode.Threshold; // 使用阈值处理
                            } else {
                                bitmapProcessingMethod = RasterOptions.DitherMode.Dithering; // 使用抖动处理
                            }
                            // The mode comes from useThreshold and the image is centered on a page
                            // targetWidth dots wide; the result is one byte array produced by
                            // EscPosCommands.printRasterBitmap.
                            byte[] printData = EscPosCommands.printRasterBitmap(0, sourceBitmap, bitmapProcessingMethod, RasterOptions.Alignment.Center,(int) targetWidth);

//                            原始数据分多次传输
                            int packSize = 10000;
                            // Splits the data into 10000-byte packs plus one final remainder pack.
                            // For 25000 bytes, packCount is 25000 / 10000 + 1 = 3, giving packs of
                            // 10000, 10000 and 5000 bytes.
                            int packCount = printData.length / packSize +1;
                            for(int i=0;i<packCount;i++){
                                if(i < packCount -1){
                                    byte[] pack = new byte[packSize];
                                    System.arraycopy(printData,packSize*i,pack,0,packSize);
                                    originDatas.add(pack);
                                }else{
                                    byte[] pack = new byte[printData.length % packSize];
                                    System.arraycopy(printData,packSize*i,pack,0,printData.length % packSize);
                                    originDatas.add(pack);
                                }

                            }
                            String savedText = getSavedFeedLines();
                            if (!savedText.equals("")) {
                                int num = Integer.parseInt(savedText);
                                // The confirm button stores only 0 to 50; this 0 to 255 check
                                // keeps toByte from throwing.
                                if(num>=0&&num<=255){
                                byte[] feedCommand = new byte[]{
                                        27,//ESC
                                        100,//d
                                        toByte(num) //切纸前走纸行数
                                };
                                    originDatas.add(feedCommand);


                                }
                            }

                            return originDatas;
                        }
                    });
        }else {
            Toast.makeText(getApplicationContext(), "请连接打印机！", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Writes a JPEG at quality 100 into image/thermal/rasterBmp under the app-specific external
     * files directory, overwriting any file with the same name. It returns compress's result, or
     * false when the directory cannot be created or writing throws.
     */
    public static boolean saveBitmapToFile(Context context, Bitmap bitmap, String fileName) {
        // 获取应用的专属目录
        File directory = new File(context.getExternalFilesDir(null), "image/thermal/rasterBmp");
        // 确保目录存在
        if (!directory.exists() && !directory.mkdirs()) {
            Log.e("saveRasterImage", "Failed to create directory: " + directory.getAbsolutePath());
            return false;
        }

        // 创建一个新的图片文件
        File file = new File(directory, fileName + ".jpg");

        // try-with-resources closes both streams even when compress fails or throws.
        try (FileOutputStream fos = new FileOutputStream(file);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {
            // 使用 compress 方法将 Bitmap 保存到文件
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        } catch (IOException e) {
            Log.e("saveRasterImage", "Save failed: " + e.getMessage());
            return false;
        }
    }


    //        保存输入数据到本地
    private void saveFeedLines(String text) {
        SharedPreferences preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("imageText", text);
        // apply writes to disk asynchronously, but getSavedFeedLines in this process sees the new
        // value at once.
        editor.apply();
    }

    /**
     * Must run after setContentView, because these IDs are looked up in that layout.
     */
    private void findViews(){

        imageView = findViewById(R.id.printImageView);
        thresholdSwitch = findViewById(R.id.threshold_switch);
        topBar = findViewById(R.id.top_bar_print);
        selectImageButton = findViewById(R.id.select_image_button);
        captureImageButton = findViewById(R.id.capture_image_button);
        printButton = findViewById(R.id.print_button);
        saveButton = findViewById(R.id.save_image_button);
        confirmButton = findViewById(R.id.confirm_threshold_button);
        feedLinesInput = findViewById(R.id.threshold_input);
    }
    /**
     * Scales both axes by the same factor, so the aspect ratio is kept: a 1152x800 image at 0.5
     * becomes 576x400. A null input gives null, and filtering is off, so no smoothing is applied.
     */
    private Bitmap scaleBitmap(Bitmap bitmap , float percent){
        if (null == bitmap ) {
            return null;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.preScale(percent, percent);

        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
        if (resizedBitmap.equals(bitmap)) {
            return resizedBitmap;
        } else {
            return resizedBitmap;
        }
    }

    /**
     * Three result codes set sourceBitmap: 101 decodes the picked content URI, 102 decodes the
     * file at a MediaStore DATA path, and 100 takes the camera's "data" extra or decodes the
     * capture file. Every path ends by scaling the image to 576 pixels wide and showing it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("", "onActivityResult: " + requestCode+resultCode);
        if (requestCode == 101 && resultCode == RESULT_OK && data != null) {
            // 处理从手机相册选择的图片
            Uri imageUri = data.getData();
            try {
                InputStream inputStream = getContentResolver().openInputStream(imageUri);
                // decodeStream returns null for data it cannot decode; sourceBitmap then becomes
                // null, and the final preview step is skipped.
                sourceBitmap = BitmapFactory.decodeStream(inputStream);


                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                Log.e("ImageLoad", "Error loading image", e);
            }
        } else if (requestCode == 102&& resultCode == RESULT_OK && data != null) {
            // 处理从本地存储选择的图片
            Uri selectedImage = data.getData();
            // Looks up the file system path in the DATA column, then decodes the image from that
            // path.
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            sourceBitmap = BitmapFactory.decodeFile(picturePath);
        } else if (requestCode==100&&resultCode == RESULT_OK) {


            if (data != null && data.hasExtra("data")) {
                // A camera that returns a thumbnail in the "data" extra: that is used.
                sourceBitmap = data.getParcelableExtra("data");
            } else {
                Log.e("onActivityResult: ", capturePath);
                // Downsamples the capture against the ImageView size. The first pass reads only
                // the bounds, then the smaller of the width and height ratios is used: 4000x3000
                // into 1000x600 gives min(4, 5) = 4, which decodes at 1000x750.
                int targetWidth = imageView.getWidth();
                int targetHeight = imageView.getHeight();
                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                // 只获取 bitmap 的边界信息
                bmpFactoryOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(capturePath, bmpFactoryOptions);
                int width = bmpFactoryOptions.outWidth;
                int height = bmpFactoryOptions.outHeight;
                int inSimpleSize = Math.min(width / targetWidth, height / targetHeight);
                // 计算实际的缩放大小
                bmpFactoryOptions.inJustDecodeBounds = false;
                bmpFactoryOptions.inSampleSize = inSimpleSize;
                sourceBitmap = BitmapFactory.decodeFile(capturePath, bmpFactoryOptions);
            }
        }

        if (null != sourceBitmap) {
            // Brings any loaded image to 576 pixels wide; an image 1000 pixels wide gets the
            // factor 0.576.
            sourceBitmap = scaleBitmap(sourceBitmap,576.0F / sourceBitmap.getWidth() );
            imageView.setImageBitmap(sourceBitmap);
        }
    }

    /**
     * The order matters: set the layout, find the views, wire the listeners, then restore the
     * saved feed count into feedLinesInput.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rsaterimage_print_layout);
        findViews();

        Intent intent = getIntent();

        if (intent != null) {

            String action = intent.getAction();

            // A share places the image URI in EXTRA_STREAM. The image is shown with setImageURI,
            // then read back from the drawable into sourceBitmap without scaling.
            if (Intent.ACTION_SEND.equals(action)){


                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) {
                    // 有图片从其他应用程序传递过来

                    // 将图片显示到 ImageView 上
                    imageView.setImageURI(imageUri);


                    Drawable drawable = imageView.getDrawable();

                    // 将图片转换为Bitmap
                    sourceBitmap = BitmapHelper.drawableToBitmap(drawable);
                }
            }else{


                // 使用 BitmapFactory 根据路径加载图片
                Bitmap bitmap = BitmapFactory.decodeFile(intent.getStringExtra("hh"));

                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    sourceBitmap = bitmap;


                }

            }


        }
        setupListeners();

        // Pre-fills the field with the last saved feed count, so pressing confirm without editing
        // saves the same value again.
        String savedText = getSavedFeedLines();
        if (!savedText.equals("")) {
            feedLinesInput.setText(savedText);
        }
    }
}
