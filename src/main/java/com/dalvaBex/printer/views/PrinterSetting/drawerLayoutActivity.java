/*
 * Shows a printer's web configuration page in a WebView, next to a navigation drawer with five
 * labelled entries. onCreate fills the drawer list, explains and requests location permission when
 * it is denied with no rationale to show, then opens a dialog that either joins the printer's
 * network through WifiController or skips that step; both paths load printerUrl. The WebViewClient
 * keeps all links inside the view, supplies HTTP credentials only for printerUrl's host, and
 * retries the page once after a lookup, connect or timeout error using the reloaded flag.
 */
package com.dalvaBex.printer.views.PrinterSetting;

import ui.dialog.CodeLabel;

import app.printer.settings.WifiController;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import adapter.BaseListAdapter;

import com.google.android.material.navigation.NavigationView;
import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.MyWebView;
import com.dalvaBex.printer.views.CustomController.TopBar;

import java.util.ArrayList;
import java.util.List;

public class drawerLayoutActivity extends BaseAndPermission {
    private long lastBackPressTime = 0;
    private DrawerLayout drawerLayout;
    private TopBar topBar;
    /**
     * getWifiSsid reaches the WifiManager through this context's application context.
     */
    private Context context = this;

    private BaseListAdapter adapter = null;
    private List items = null;
    private ListView listView;

    private View dialogView;
    private MyWebView webView;
    /** The page of the printer's own access point, unless the setting names another. */
    private final String printerUrl = System.getProperty("printer.web.url", "http://10.10.100.254");
    /** Set once the page has been loaded again after a failure, so that it is loaded again only once. */
    private boolean reloaded = false;

    /**
     * Returns the current SSID without its surrounding double quotes. Unlike
     * SmartLinkActivity.getCurrentSsid, it returns "" for an unquoted SSID and when the
     * WifiManager or connection info is missing.
     */
    public String getWifiSsid() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                final String ssid = info.getSSID();
                if (ssid.length() > 2 && ssid.charAt(0) == '"'
                        && ssid.charAt(ssid.length() - 1) == '"') {
                    System.out.println(ssid.substring(1, ssid.length() - 1));
                    return ssid.substring(1, ssid.length() - 1);
                }
            }
        }

        return "";
    }

    @Override
    public void onBackPressed() {
        // With the start drawer open, a back press only closes the drawer; the screen is left only
        // when the drawer is already closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_layout);
        drawerLayout = (DrawerLayout) findViewById(R.id.main_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nv_compared);
        topBar = (TopBar) findViewById(R.id.topbar_drawer);
        webView = (MyWebView) findViewById(R.id.webView);
        listView = (ListView) findViewById(R.id.lv_operation_package);

        // wifiSetNav must have at least five titles. Each entry pairs a title with a drawable
        // resource id, which the adapter shows in tv_icon_code through getCode.
        String[] titles = getResources().getStringArray(R.array.wifiSetNav);
        items = new ArrayList();
        items.add(new CodeLabel(titles[0], R.drawable.e030));
        items.add(new CodeLabel(titles[1], R.drawable.e031));
        items.add(new CodeLabel(titles[2], R.drawable.e039));
        items.add(new CodeLabel(titles[3], R.drawable.e900));
        items.add(new CodeLabel(titles[4], R.drawable.e321));


        adapter = new BaseListAdapter<CodeLabel>((ArrayList) items, R.layout.item_code) {
            @Override
            public void convert(AdapterViewHolder viewHolder, CodeLabel item) {
                viewHolder.setText(R.id.tv_code_label,item.getLabel());
                viewHolder.setImageResource(R.id.tv_icon_code,item.getCode());
            }
        };

        listView.setAdapter(adapter);

        final WifiController wifiController = new WifiController(this);
        // The explanation dialog appears only when fine location is denied and
        // shouldShowRequestPermissionRationale returns false, which holds before the first request
        // and after the user chose not to be asked again. Confirming requests coarse location,
        // fine location and Wi-Fi state together.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_DENIED
                && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.ACCESS_FINE_LOCATION")) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_warning_title)).setMessage(getString(R.string.dialog_warning_tips)).setPositiveButton(getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String[] permissions = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_WIFI_STATE"};
                    ActivityCompat.requestPermissions(drawerLayoutActivity.this, permissions, 1024);
                }
            }).show();
        }
        dialogView = LayoutInflater.from(drawerLayoutActivity.this).inflate(R.layout.layout_select_internet_set, null);
        TextView tvConnect = (TextView) dialogView.findViewById(R.id.tv_connect_WIFIPrinter);
        TextView tvSkip = (TextView) dialogView.findViewById(R.id.tv_not_connect_WIFIPrinter);
        // The dialog is created before the two listeners so both can capture it and dismiss it
        // once the page load has started.
        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(drawerLayoutActivity.this).setView(dialogView).create();
        tvConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wifiController.enableWifi();

                // Makes up to 15 connect attempts and stops early only when connect returns true
                // and the current SSID equals the printer network's name. The page is loaded
                // afterwards whether or not a connection was made.
                for (int i = 0; i < 15; i++) {
                    boolean isSuccess = wifiController.connect("WIFI Printer", "012345678", 3);
                    if (isSuccess && drawerLayoutActivity.this.getWifiSsid().equals("WIFI Printer")) {
                        break;
                    }
                }

                drawerLayoutActivity.this.webView.loadUrl(printerUrl);
                dialog.dismiss();
            }
        });
        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayoutActivity.this.webView.loadUrl(printerUrl);
                dialog.dismiss();
            }
        });
        // The page is loaded only from the dialog's two buttons, so nothing loads until the user
        // picks one.
        dialog.show();

        //设置Web视图
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation, including links to other hosts, is loaded in this WebView
                // rather than an external browser; returning true tells the WebView the URL has
                // been handled.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.getCookie(url);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // The fixed user name and password are sent only when the requesting host matches
                // printerUrl's host. Any other host gets the default handling, which cancels the
                // request.
                if (Uri.parse(printerUrl).getHost().equals(host)) {
                    handler.proceed("admin", "admin");
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // For these three error codes the view is cleared and, the first time, the
                // configuration page is loaded again.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT) {
                    view.loadUrl("about:blank");
                    if (!reloaded) {
                        reloaded = true;
                        view.loadUrl(printerUrl);
                    }
                }
            }
        });


        // These settings take effect before the first page, because loading starts only from a
        // dialog button click, after onCreate has returned.
        WebSettings webSettings = webView.getSettings();
        /**设置使用宽视口**/
        webSettings.setUseWideViewPort(true);
        /**设置出现缩放工具**/
        webSettings.setBuiltInZoomControls(true);
        /**不显示缩放按钮**/
        webSettings.setDisplayZoomControls(false);
        /**设置支持缩放**/
        webSettings.setSupportZoom(true);
        /**设置启用JS**/
        webSettings.setJavaScriptEnabled(true);
        /**设置是否加载图片**/
        webSettings.setBlockNetworkImage(false);

        CookieManager.getInstance();

        // A left top-bar tap finishes the screen directly, without the drawer check that the back
        // key makes.
        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightClick() {}

            @Override
            public void onLeftClick() {
                finish();
            }
        });
    }
}
