/*
 * Shows a web page and lets the user either save a full-page snapshot as a JPEG or print it as a
 * raster image on a connected thermal printer. The print button renders the whole page into a
 * bitmap, scales it to 576 pixels wide and stores it in pendingBitmap. printPage then rescales
 * that bitmap to the saved paper width in dots and sends an init command plus the raster through
 * MyApplication.binder. On success a second fixed byte command follows. Saving first checks
 * storage permission, snapshots the page, then asks for a file name.
 */
package com.dalvaBex.printer.views.ThermalPrint;

import callback.PrintCallback;
import callback.PrintDataProvider;

import escpos.EscPosCommands;
import escpos.RasterOptions;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.util.BitmapHelper;
import app.util.FileUtils;

import application.MyApplication;

import storage.AppStorage;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.MyWebView;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;
import com.dalvaBex.printer.views.MainInterface.PrinterConfig;

import ui.dialog.InputDialog2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class webPrint extends BaseAndPermission {
    private ButtonBgUi scrollTopButton;
    private TopBar topBar;
    private MyWebView webView;
    private ButtonBgUi printButton;
    private ButtonBgUi saveButton;

    /**
     * Shared between the print click handler, which sets it, and printPage, which replaces it with
     * the rescaled copy that the data provider reads when the binder asks for bytes.
     */
    private Bitmap pendingBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must run before any WebView is created, which is why it precedes super.onCreate and
        // the layout inflation. Without it, draw would capture only the visible part rather than
        // the whole page.
        WebView.enableSlowWholeDocumentDraw();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webprintinterface);
         scrollTopButton=findViewById(R.id.scrollTopButton);
         printButton=findViewById(R.id.printButton);
        saveButton=findViewById(R.id.saveButton);
        topBar=findViewById(R.id.topBar);
        String language = Locale.getDefault().getLanguage();
        webView=findViewById(R.id.web_view);
        // The start page depends on the device language; a system property can override either
        // URL, and the literal is used only when the property is unset.
        if (language.equals("zh")) {
            webView.loadUrl(System.getProperty("webPrint.url.zh", "http://www.baidu.com"));
        } else {
            webView.loadUrl(System.getProperty("webPrint.url", "https://www.google.com/"));
        }

        // 设置 WebViewClient 覆盖 URL 加载行为，使得点击跳转的页面仍然在当前 WebView 中显示
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                CookieManager cookieManager = CookieManager.getInstance();
                String CookieStr = cookieManager.getCookie(url);
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in this same view and returning true keeps navigation inside
                // the activity instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
//自定义回调接口
        webView.setOnScrollChangedCallback(new MyWebView.ScrollCallback() {
            @Override
            public void onScrolled(int l, int t) {
                // The scroll-top button is shown only while the page is scrolled away from the
                // top.
                if (t > 0) scrollTopButton.setVisibility(View.VISIBLE);
                else scrollTopButton.setVisibility(View.GONE);
            }
        });
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        CookieManager cookieManager = CookieManager.getInstance();

//设置当点击后退按钮时，退出应用
        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftClick() {
                webPrint.this.finish();
            }
            @Override
            public void onRightClick() {
            }
        });

        scrollTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is hidden directly here; onScrolled shows it again once the page
                // scrolls down.
                webView.setScrollY(0);
                scrollTopButton.setVisibility(View.GONE);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The snapshot and dialog run only inside onPermissionsReady, so nothing is saved
                // until both storage permissions are granted.
                checkPermissions(webPrint.this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, getString(R.string.need_permission_store), new PermissionCallback() {
                    @Override
                    public void onPermissionsReady() {
                        // Measuring with UNSPECIFIED lets the WebView report its full content
                        // size, so the bitmap holds the whole page rather than only the screen.
                        webView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        Bitmap bmp = Bitmap.createBitmap(webView.getMeasuredWidth(), webView.getMeasuredHeight(), Config.ARGB_8888);
                        Canvas c = new Canvas(bmp);
                        webView.draw(c);

                        // bmp is captured before the dialog opens, so the saved image shows the
                        // page as it was at the tap, not after the dialog.
                        InputDialog2.Builder dialog = new InputDialog2.Builder(webPrint.this, R.style.CustomWaitingDialog);
                        dialog.setCancelable(false).setCancelListener(new InputDialog2.CancelListener() {
                            @Override
                            public void onCancel() {
                                // Cancelling still saves the image, naming it with the current
                                // time in this pattern instead of a user-typed name.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String fName = sdf.format(new Date()).toString();
                                if (!saveWebImage(webPrint.this, bmp, fName)) {
                                    Toast.makeText(getApplicationContext(), R.string.image_not_saved, Toast.LENGTH_SHORT).show();
                                }
                                dialog.hideAndDismiss();
                            }
                        }).setConfirmListener(new InputDialog2.ConfirmListener() {
                            @Override
                            public void onConfirm(String file) {
                                // The typed name is used as-is; saveWebImage appends the .jpg
                                // extension.
                                if (!saveWebImage(webPrint.this, bmp, file)) {
                                    Toast.makeText(getApplicationContext(), R.string.image_not_saved, Toast.LENGTH_SHORT).show();
                                }
                                dialog.hideAndDismiss();
                            }
                        }).show();
                    }
                });
            }
        });

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                Bitmap bmp = Bitmap.createBitmap(webView.getMeasuredWidth(), webView.getMeasuredHeight(), Config.ARGB_8888);
                Canvas c = new Canvas(bmp);
                webView.draw(c);
                Matrix matrix = new Matrix();
                // For example, a page measured 1080 wide gives 576/1080 ≈ 0.533, so a 1080×3000
                // capture becomes about 576×1600.
                float scale = 576 / (float)webView.getMeasuredWidth();
                matrix.preScale(scale, scale);
                // Filtering is off, so scaling picks pixels without smoothing.
                pendingBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
                printPage();
            }
        });
    }

    /**
     * Time of the last back press that showed the exit hint; zero means none yet.
     */
    private long lastBackPressTime = 0;
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack(); // goBack()表示返回WebView的上一页面
        } else {
            long currentTime = System.currentTimeMillis();
            // If the hint was shown at time T, a press at T+1500 ms finishes the activity, while a
            // press at T+2500 ms shows the hint again and resets the timer.
            if ((currentTime - lastBackPressTime) > 2000) {
                Toast.makeText(getApplicationContext(), R.string.tip_back_exit, Toast.LENGTH_SHORT ).show();
                lastBackPressTime = currentTime;
            } else {
                finish();
            }
        }

    }

    private void printPage() {
        // This default stays in use when reading or parsing fails, which leaves paperDisplayWidth
        // at its default.
        PrinterConfig printerConfig = new PrinterConfig();
        String settingsName = "thermalSettings";
        // Settings are read from the serialized file that PortSelectFra writes. If reading or
        // parsing fails, result stays null or the config stays default, and targetWidth falls back
        // to 576.
        String savePath = PortSelectFra.settingsDir + "/" + settingsName;
        String result = null;
        try {
            result = FileUtils.readSerializedString(savePath);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            printerConfig = new PrinterConfig(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 纸宽（毫米）乘 8 得到打印点数，默认 576 点
        float targetWidth = printerConfig.paperDisplayWidth > 0 ? printerConfig.paperDisplayWidth * 8 : 576;
        // pendingBitmap is null only if printPage runs before the print button has produced a
        // capture.
        if(pendingBitmap == null) {
            Toast.makeText(getApplicationContext(), R.string.str_wh_failed_prompt, Toast.LENGTH_SHORT ).show();
        } else {
            // Scale is the target dot width over the current bitmap width; for a 58 mm paper
            // targetWidth is 464, so a 576-wide bitmap gets 464/576 ≈ 0.806.
            float scale = targetWidth / (float)pendingBitmap.getWidth();
            // The field is replaced rather than a local used, because the data provider below
            // reads pendingBitmap when the binder requests the bytes.
            pendingBitmap = BitmapHelper.scaleBitmap(pendingBitmap, scale);
            // When no port is connected, nothing is sent and no message is shown.
            if (PortSelectFra.connected) {
                MyApplication.binder.sendData(new PrintCallback() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(webPrint.this.getApplicationContext(), "Send Data Successed!", Toast.LENGTH_SHORT).show();
                        // The second command is sent only after the image send reports success, so
                        // it never goes out on a failed send.
                        webPrint.this.sendCutCommand();
                    }

                    @Override
                    public void onFailure() {
                        Toast.makeText(webPrint.this.getApplicationContext(), "Send Data Failed!", Toast.LENGTH_SHORT).show();
                    }
                }, new PrintDataProvider() {
                    @Override
                    public List<byte[]> getData() {
                        List<byte[]> commands = new ArrayList();
                        // Init is queued first so the printer starts from a known state before the
                        // raster arrives; the image is thresholded to black and white and
                        // centered.
                        commands.add(EscPosCommands.initPrinter());
                        RasterOptions.DitherMode ditherMode = RasterOptions.DitherMode.Threshold;
                        // The raster page is targetWidth dots wide, the paper width the bitmap was
                        // scaled to.
                        commands.add(EscPosCommands.printRasterBitmap(0, webPrint.this.pendingBitmap, ditherMode, RasterOptions.Alignment.Center, (int) targetWidth));
                        return commands;
                    }
                });
            }

        }
    }
    /**
     * Sends one fixed byte sequence as its own send; success and failure are both ignored.
     */
    private void sendCutCommand() {
        MyApplication.binder.sendData(new PrintCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
            }
        }, new PrintDataProvider() {
            @Override
            public List<byte[]> getData() {
                List<byte[]> commands = new ArrayList();
                commands.add(new byte[]{29, 86, 66, 0, 10, 10, 0});
                return commands;
            }
        });
    }

    /**
     * Writes the bitmap as a JPEG named fileName plus .jpg under image/thermal/webimage in the
     * app's external files directory. Returns false if the directory cannot be made or an
     * IOException occurs; otherwise returns the result of compress.
     */
    public static boolean saveWebImage(Context context, Bitmap bitmap, String fileName) {
        String dirPath = "image/thermal/webimage";

        try {
            File saveDir = new File(context.getExternalFilesDir(null), dirPath);
            // mkdirs is tried only when the directory is absent, and its failure stops the save
            // before any file is opened.
            if (!saveDir.exists() && !saveDir.mkdirs()) {
                Log.e("saveWebImage", "无法创建目录: " + saveDir.getAbsolutePath());
                return false;
            }

            File imageFile = new File(saveDir, fileName + ".jpg");
            // try-with-resources closes the buffered stream and then the file stream even if
            // compress throws, so buffered bytes are flushed on close.
            try (FileOutputStream fos = new FileOutputStream(imageFile);
                 BufferedOutputStream bos = new BufferedOutputStream(fos)) {

                // Quality 90 on the JPEG scale of 0 to 100.
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            }
        } catch (IOException e) {
            Log.e("saveWebImage", "保存失败: " + e.getMessage());
            return false;
        }
    }

}
