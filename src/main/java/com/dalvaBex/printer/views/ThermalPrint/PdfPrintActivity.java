/*
 * Shows a PDF as a series of page bitmaps and sends pages to a thermal printer as ESC/POS raster
 * commands. A PDF arrives through the SEND or VIEW intent that started the activity, or through
 * the picker opened by the open-file button. Both paths run BitmapHelper.pdfToBitmaps and reset
 * pages, pageCount and currentPage, which the prev, next and print buttons then read. Each print
 * builds a command list in a PrintDataProvider and passes it, with a PrintCallback, to
 * MyApplication.binder.sendData. Print-all runs on a worker thread that calls printBitmap for each
 * page and adds cutPaper between pages while cutMode is 0.
 */
package com.dalvaBex.printer.views.ThermalPrint;

import callback.PrintCallback;

import callback.PrintDataProvider;

import escpos.EscPosCommands;

import escpos.RasterOptions;

import app.util.BitmapHelper;

import app.util.FileUtils;

import app.util.IoStreamUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import application.MyApplication;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;
import com.dalvaBex.printer.views.MainInterface.PrinterConfig;
import com.dalvaBex.printer.views.PrinterSetting.PaperSizeSetActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PdfPrintActivity extends BaseAndPermission implements View.OnClickListener {
    private ButtonBgUi prevButton;
    private ButtonBgUi nextButton;
    private ButtonBgUi openFileButton;
    private ButtonBgUi paperSizeButton;
    private ImageView pageImage;
    private TextView pageText;
    /**
     * One Bitmap per page, in page order, as returned by pdfToBitmaps; it stays null until a load
     * has been attempted.
     */
    private ArrayList pages;
    private Switch textModeSwitch;
    private TopBar topBar;
    private ButtonBgUi printAllButton;
    private ButtonBgUi printPageButton;
    /**
     * Set to -1 before any load, 0 after a failed or empty load, and otherwise pages.size(); every
     * navigation and single-page print branch requires it to be above 0.
     */
    private int pageCount = -1;
    /**
     * Zero-based page index. The next button can leave it equal to pageCount, one past the last
     * page, which is why the single-page print clamps it before indexing pages.
     */
    private int currentPage = -1;
    private String uiPackage = "com.printer.demo.ui";
    private String text = null;
    /**
     * Shared between the UI and the print-all thread, which resets and advances it while holding
     * the activity's monitor.
     */
    int printIndex = 0;
    /**
     * Read only by the print-all loop; 0 makes it cut between pages.
     */
    private int cutMode = 0;

    /**
     * Sends the cut sequence without checking PortSelectFra.connected, unlike the print paths, and
     * ignores both success and failure.
     */
    private void cutPaper() {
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
                // GS V paper cut command followed by line feeds
                list.add(new byte[]{29, 86, 66, 0, 10, 10, 0});
                return list;
            }
        });
    }

    /**
     * In text mode with a text set, the bitmap argument is ignored and this.text is rendered
     * instead; otherwise (nothing extracts a PDF's text, so text stays null) the given page is
     * scaled to the paper width and followed by a feed of paperDistance. Nothing is printed unless
     * PortSelectFra.connected is true.
     */
    private void printBitmap(Bitmap bitmap) throws JSONException {
        if (this.textModeSwitch.isChecked() && this.text != null) {
            final Bitmap textBitmap = renderTextToBitmap(
                    IoStreamUtils.removeBlankLines(FileUtils.blankString(this.text)), Gravity.LEFT, 8.0f, this);
            // When no printer is connected, the rendered text bitmap is dropped without any notice
            // to the user.
            if (PortSelectFra.connected) {
                MyApplication.binder.sendData(new PrintCallback() {
                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onSuccess() {
                        // The cut is sent from the success callback, so it is issued only after
                        // the text print reports success.
                        PdfPrintActivity.this.cutPaper();
                    }
                }, new PrintDataProvider() {
                    @Override
                    public List getData() {
                        List list = new ArrayList();
                        list.add(EscPosCommands.initPrinter());
                        // The text page always goes out at 576 dots, whatever paper width is
                        // configured.
                        list.add(EscPosCommands.printRasterBitmap(0, textBitmap, RasterOptions.DitherMode.Dithering, RasterOptions.Alignment.Center, 576));
                        return list;
                    }
                });
                return;
            }
            return;
        } else if (bitmap == null) {
            Toast.makeText(getApplicationContext(), R.string.print_add_no_notice, Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Starts from the default PrinterConfig and is replaced only when the thermalSettings
            // file yields content.
            PrinterConfig printConfig = new PrinterConfig();
            String readExternalFile = FileUtils.readExternalFile(this, "/thermalSettings", "thermalSettings");
            if (readExternalFile != null) {
                printConfig = new PrinterConfig(readExternalFile);
                System.out.println(printConfig.toString());
            }
            // paperDisplayWidth is multiplied by 8 dots, e.g. 58 gives 464.0; a width of zero or
            // below falls back to 576.
            float max = printConfig.paperDisplayWidth > 0 ? ((float) (printConfig.paperDisplayWidth * 8)) : 576.0f;
            // The factor fits the page to the paper width, e.g. a 1190 px page with max 576 is
            // scaled by about 0.484.
            Bitmap scaledBitmap = BitmapHelper.scaleBitmap(bitmap, max / ((float) bitmap.getWidth()));
            final int paperDistance = printConfig.paperDistance;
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
                        list.add(EscPosCommands.initPrinter());
                        // The raster page is max dots wide, the paper width the page was scaled to.
                        list.add(EscPosCommands.printRasterBitmap(0, scaledBitmap, RasterOptions.DitherMode.Dithering, RasterOptions.Alignment.Center, (int) max));
                        // Each page is followed by a feed of the configured paperDistance.
                        list.add(EscPosCommands.feedPaper(paperDistance));
                        return list;
                    }
                });
                return;
            }
            return;
        }
    }

    /**
     * Indexes outside pages, including pageCount set by the next button, leave the current image
     * unchanged.
     */
    private void showPage(int index) {
        if (this.pages.size() > 0 && index < this.pages.size() && index >= 0) {
            this.pageImage.setImageBitmap((Bitmap) this.pages.get(index));
        }
    }

    /**
     * Lays out an off-screen TextView and returns its drawing cache, so the returned bitmap
     * belongs to the view's cache rather than being a separate copy.
     */
    public Bitmap renderTextToBitmap(String text, int gravity, float textSize, Context context) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView.setTextSize(textSize);
        textView.setGravity(gravity);
        textView.setBackgroundColor(Color.WHITE);
        textView.setTextColor(Color.BLACK);
        textView.setSingleLine(false);
        // Adds 10 px of extra space to each line, with a multiplier of 1.0.
        textView.setLineSpacing(10.0f, 1.0f);
        textView.setText(text);
        textView.setWidth(576);
        textView.setDrawingCacheEnabled(true);
        // UNSPECIFIED in both directions lets the height grow to fit every line, while setWidth
        // holds the width at 576 px.
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
        textView.buildDrawingCache();
        return textView.getDrawingCache();
    }

    /**
     * Used for a PDF passed in by the starting intent. On failure it shows the placeholder image
     * and sets pageCount to 0, leaving currentPage as it was.
     */
    public void loadPdf(Uri uri) {
        this.pages = BitmapHelper.pdfToBitmaps(uri, getApplicationContext());
        if (this.pages == null || this.pages.isEmpty()) {
            this.pageCount = 0;
            this.pageImage.setImageResource(R.drawable.scanner_default_pic);
            Toast.makeText(this, "无法加载 PDF 文件", Toast.LENGTH_SHORT).show();
            return;
        }
        this.pageCount = this.pages.size();
        this.currentPage = 0;
        showPage(0);
        // The counter is one-based, so the first page reads "1/N".
        this.pageText.setText("1/" + this.pageCount);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The request code is not checked, so any successful result that carries a URI is loaded
        // as a PDF.
        if (resultCode == RESULT_OK && intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                // Read and write access is made persistable so the URI stays usable beyond
                // this result.
                getContentResolver().takePersistableUriPermission(data, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                this.pages = BitmapHelper.pdfToBitmaps(data, getApplicationContext());
                if (this.pages == null || this.pages.isEmpty()) {
                    this.pageCount = 0;
                    this.pageImage.setImageResource(R.drawable.scanner_default_pic);
                    Toast.makeText(this, "无法加载 PDF 文件", Toast.LENGTH_SHORT).show();
                    return;
                }
                this.pageCount = this.pages.size();
                this.currentPage = 0;
                showPage(0);
                this.pageText.setText("1/" + this.pageCount);
                return;
            }
            // Shown only for a successful result without a URI; a cancelled picker shows nothing.
            Toast.makeText(this, "未选择文件", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btop_pdf_print_BUTTON:
                // The picker's result comes back to onActivityResult under request code 1.
                intent = new Intent(this, ItemPdfPdfactivity.class);
                intent.putExtra("fileType", "pdf");
                startActivityForResult(intent, 1);
                return;
            case R.id.btop_pdf_prev_BUTTON:
                if (this.pageCount > 0) {
                    // Worked example: from page index 3 it shows index 2 as "3/N"; from index 0 it
                    // drops to -1 and is clamped back to 0.
                    int prevPage = this.currentPage - 1;
                    this.currentPage = prevPage;
                    if (prevPage <= 0) {
                        this.currentPage = 0;
                        showPage(0);
                        this.pageText.setText("1/" + this.pageCount);
                        return;
                    }
                    showPage(prevPage);
                    this.pageText.setText((this.currentPage + 1) + "/" + this.pageCount);
                    return;
                }
                return;
            case R.id.btop_pdf_next_BUTTON:
                System.out.println("4");
                if (this.pageCount > 0) {
                    // Worked example: from the last index N-1 it moves to N, which equals
                    // pageCount. showPage then ignores that index, and the counter reads "N/N".
                    int nextPage = this.currentPage + 1;
                    this.currentPage = nextPage;
                    if (nextPage >= this.pageCount) {
                        this.currentPage = this.pageCount;
                        showPage(this.pageCount);
                        this.pageText.setText(this.pages.size() + "/" + this.pageCount);
                        return;
                    }
                    showPage(nextPage);
                    this.pageText.setText((this.currentPage + 1) + "/" + this.pageCount);
                    return;
                }
                return;
            case R.id.btop_pdf_eject_BUTTON:
                if (this.pageCount > 0) {
                    // Undoes the one-past-the-end value left by next, e.g. pageCount 5 with
                    // currentPage 5 prints index 4.
                    if (this.currentPage >= this.pageCount) {
                        this.currentPage = this.pageCount - 1;
                    }
                    if (this.currentPage <= 0) {
                        this.currentPage = 0;
                    }
                    Bitmap bitmap = (Bitmap) this.pages.get(this.currentPage);
                    try {
                        printBitmap(bitmap);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                return;
            case R.id.btop_pdf_print_All_BUTTON:
                // Runs off the UI thread and walks every page of the PDF shown at the tap; a second
                // tap waits for the first run to end. Pages are skipped while the printer is
                // disconnected, but printIndex still advances.
                final ArrayList printPages = this.pages;
                final int printCount = this.pageCount;
                new Thread() {
                    @Override
                    public void run() {
                        synchronized (PdfPrintActivity.this) {
                            PdfPrintActivity.this.printIndex = 0;
                            while (PdfPrintActivity.this.printIndex < printCount) {
                                if (PortSelectFra.connected) {
                                    Bitmap bitmap = (Bitmap) printPages.get(PdfPrintActivity.this.printIndex);
                                    try {
                                        PdfPrintActivity.this.printBitmap(bitmap);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // cut between pages, except after the last one
                                    if (PdfPrintActivity.this.cutMode == 0) {
                                        // Worked example: with printCount 3, cuts follow indexes 0
                                        // and 1, and the cut after the loop ends page 2.
                                        if (PdfPrintActivity.this.printIndex < printCount - 1) {
                                            PdfPrintActivity.this.cutPaper();
                                        }
                                    }
                                }
                                PdfPrintActivity.this.printIndex++;
                            }
                            // Sent even when the loop never ran, e.g. with no PDF loaded, where
                            // printCount is -1 or 0.
                            PdfPrintActivity.this.cutPaper();
                        }
                    }
                }.start();
                return;
            case R.id.head_btop_BUTTON:
                startActivity(new Intent(this, PaperSizeSetActivity.class));
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_pdfpage);
        this.printAllButton = (ButtonBgUi) findViewById(R.id.btop_pdf_print_All_BUTTON);
        this.prevButton = (ButtonBgUi) findViewById(R.id.btop_pdf_prev_BUTTON);
        this.nextButton = (ButtonBgUi) findViewById(R.id.btop_pdf_next_BUTTON);
        this.printPageButton = (ButtonBgUi) findViewById(R.id.btop_pdf_eject_BUTTON);
        this.paperSizeButton = (ButtonBgUi) findViewById(R.id.head_btop_BUTTON);
        this.openFileButton = (ButtonBgUi) findViewById(R.id.btop_pdf_print_BUTTON);
        this.paperSizeButton.setOnClickListener(this);
        this.openFileButton.setOnClickListener(this);
        this.printAllButton.setOnClickListener(this);
        this.prevButton.setOnClickListener(this);
        this.nextButton.setOnClickListener(this);
        this.printPageButton.setOnClickListener(this);
        this.pageImage = (ImageView) findViewById(R.id.thermal_pdf);
        this.pageText = (TextView) findViewById(R.id.thermal_pdf_TEXTVIEW);
        this.topBar = (TopBar) findViewById(R.id.thermal_pdf_TOPBAR);
        this.textModeSwitch = (Switch) findViewById(R.id.btop_pdf_print_SWITCH);
        // The callback is empty, so the rest of setup does not wait for storage permission.
        checkPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, getString(R.string.permission_title_storage), new BaseAndPermission.PermissionCallback() {
            @Override
            public void onPermissionsReady() {
            }
        });
        this.topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightClick() {
            }

            @Override
            public void onLeftClick() {
                PdfPrintActivity.this.finish();
            }
        });
        getWindowManager().getDefaultDisplay().getMetrics(new DisplayMetrics());
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            // SEND delivers the URI in the stream extra and VIEW delivers it as data; the extra is
            // tried first and the data is the fallback.
            if ("android.intent.action.SEND".equals(action) || "android.intent.action.VIEW".equals(action)) {
                Uri uri = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
                if (uri == null) {
                    uri = intent.getData();
                }
                if (uri != null) {
                    loadPdf(uri);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
