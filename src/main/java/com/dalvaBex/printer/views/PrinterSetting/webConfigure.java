/*
 * Shows the printer's web configuration page in an embedded WebView, after offering to move the
 * phone onto the printer's Wi-Fi network. A dialog opened in onCreate decides how loading starts.
 * Connect resets Wi-Fi through WifiController and loads the page only if joining succeeds, while
 * cancel loads it over the current network. Links the page follows stay inside the WebView, HTTP
 * authentication is answered with fixed credentials, and the page is fitted to the screen with
 * pinch zoom. Back walks the page history first and needs a second press within two seconds to
 * leave.
 */
package com.dalvaBex.printer.views.PrinterSetting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.printer.settings.WifiController;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.MyWebView;
import com.dalvaBex.printer.views.CustomController.TopBar;

public class webConfigure extends BaseAndPermission {

    private TopBar topBar;
    private MyWebView webView;
    private View dialogView;
    /**
     * Time of the last back press that showed the hint. Starting at 0 means the first press always
     * shows the hint.
     */
    private long lastTime = 0;
    /** The page of the printer's own access point, unless the setting names another. */
    private final String printerUrl = System.getProperty("printer.web.url", "http://10.10.100.254");

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // A press more than 2000 ms after the previous hint shows the hint again and restarts
            // the window. Only a press inside the window closes the screen.
            if (System.currentTimeMillis() - lastTime > 2000) {
                Toast.makeText(getApplicationContext(), R.string.web_back_tips, Toast.LENGTH_SHORT).show();
                lastTime = System.currentTimeMillis();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_configure);

        topBar = findViewById(R.id.topBar_web);

        webView = findViewById(R.id.web_configure);
        // Inflated with no parent, because the dialog built below hosts it.
        dialogView = LayoutInflater.from(this).inflate(R.layout.inter_web_dialog, null);

        TextView connectBtn = dialogView.findViewById(R.id.btn_dialogConnect);
        TextView cancelBtn = dialogView.findViewById(R.id.btn_dialogcancel);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();

        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wi-Fi is turned off and on before connecting. If connect returns false, the page
                // is not loaded and the dialog just closes.
                WifiController wifiController = new WifiController(webConfigure.this);
                wifiController.disableWifi();
                wifiController.enableWifi();
                boolean connect = wifiController.connect("WIFI Printer", "012345678", 3);
                if (connect) {
                    webView.loadUrl(printerUrl);
                }
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the page over whatever network the phone already uses.
                webView.loadUrl(printerUrl);
                dialog.dismiss();
            }
        });

        // Clicks are handled only after onCreate returns, so the settings and client set below are
        // in place before either button loads the page.
        dialog.show();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBlockNetworkImage(false);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                String cookieStr = CookieManager.getInstance().getCookie(url);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Any HTTP authentication challenge, from any host, is answered with the same
                // fixed username and password, without asking the user.
                handler.proceed("admin", "admin");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps navigation inside this WebView.
                view.loadUrl(url);
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        // The page is laid out at its own width and zoomed out to fit. Zooming works by gesture,
        // with the on-screen buttons hidden.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);

        CookieManager.getInstance();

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
}
