/*
 * Tests the printer web page screens, webConfigure and drawerLayoutActivity, against a
 * PrinterWebPage served locally that demands Basic auth. Its URL reaches the screens through the
 * printer.web.url property, which is set before each test and cleared after. tap clicks a dialog
 * choice and runs the main looper. accessPoint answers the screen's network request from another
 * thread, and answer and fetch check which credentials the screen's WebViewClient hands out. The
 * tests assert the loaded URL, the network the process is bound to, and the auth answers.
 */
package page2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.PrinterSetting.drawerLayoutActivity;
import com.dalvaBex.printer.views.PrinterSetting.webConfigure;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import standin.PrinterWebPage;

/** The printer's web page screens against a stand-in page on 127.0.0.1 behind Basic auth. */
@RunWith(RobolectricTestRunner.class)
public class PrinterWebPageTest {
    /**
     * A new page is started for every test and closed after it.
     */
    private PrinterWebPage page;

    @Before
    public void startPage() throws Exception {
        page = new PrinterWebPage();
        System.setProperty("printer.web.url", page.url());
    }

    @After
    public void stopPage() {
        page.close();
        System.clearProperty("printer.web.url");
    }

    /** What the screen's client answers when the page at host asks for credentials (null: refused). */
    private static String[] answer(WebView web, String host) {
        // A one-element array lets the anonymous handler store a result. It stays null when the
        // client cancels or never proceeds.
        String[][] given = {null};
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The handler stands in for the WebView's own handler: proceed records the user and
        // password, and cancel records nothing.
        client.onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                given[0] = new String[]{user, password};
            }

            @Override
            public void cancel() {
            }
        }, host, PrinterWebPage.REALM);
        return given[0];
    }

    /** Fetches the page the way the web view does: first without, then with the client's answer. */
    private String fetch(String url, WebView web) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The first request goes out without credentials and must get 401, which shows the page
        // really demands them.
        assertEquals(401, connection.getResponseCode());
        // The host comes from the URL, so for the page it is the page's own host.
        String[] credentials = answer(web, new URL(url).getHost());
        connection = (HttpURLConnection) new URL(url).openConnection();
        // The Basic header carries base64 of "user:password" in UTF-8.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (credentials[0] + ":" + credentials[1]).getBytes(StandardCharsets.UTF_8)));
        // A 200 shows the page accepts the credentials the client gave.
        assertEquals(200, connection.getResponseCode());
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Plays the platform's Wi-Fi service and the printer's access point: the next network request is answered
     * from another thread (as the platform does) with a joined network, or refused; the SSID becomes the AP's.
     */
    private static void accessPoint(boolean joins) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("WIFI Printer");
        // The SSID is set on WifiManager's connection info, where the screens can read it.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Callbacks registered before this call are set aside, so only the screen's new request is
        // answered.
        Set<ConnectivityManager.NetworkCallback> earlier = new HashSet<>(shadowOf(cm).getNetworkCallbacks());
        Thread answer = new Thread(() -> {
            // Polls up to 2000 times, 5 ms apart, which is about 10 s. If no request comes, it
            // gives up without failing.
            for (int i = 0; i < 2000; i++) {
                Set<ConnectivityManager.NetworkCallback> requests = new HashSet<>(shadowOf(cm).getNetworkCallbacks());
                requests.removeAll(earlier);
                for (ConnectivityManager.NetworkCallback request : requests) {
                    if (joins) {
                        // The network id 7 is what the tests later read back through
                        // getBoundNetworkForProcess.
                        request.onAvailable(ShadowNetwork.newInstance(7));
                    } else {
                        request.onUnavailable();
                    }
                    // Answers one request only, then the thread ends.
                    return;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon, a thread still polling does not keep the JVM alive after the tests.
        answer.setDaemon(true);
        answer.start();
    }

    private static void tap(Activity activity, int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        // Runs what the click posted to the main thread before the checks. The dialog must be
        // closed by then.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void webConfigureOpensThePageWithoutJoiningAndAnswersBasicAuth() throws Exception {
        webConfigure activity = Robolectric.buildActivity(webConfigure.class).setup().get();
        // The cancel choice opens the page without joining the access point.
        tap(activity, R.id.btn_dialogcancel);
        WebView web = activity.findViewById(R.id.web_configure);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(page.url(), url);
        assertTrue(fetch(url, web).contains("Printer settings"));
    }

    @Test
    public void webConfigureJoinsTheAccessPointThenOpensThePageButNotWhenRefused() throws Exception {
        webConfigure activity = Robolectric.buildActivity(webConfigure.class).setup().get();
        // accessPoint is called before the tap, so its snapshot holds only the callbacks from
        // before the screen's request.
        accessPoint(true);
        tap(activity, R.id.btn_dialogConnect);
        WebView web = activity.findViewById(R.id.web_configure);
        assertEquals(page.url(), shadowOf(web).getLastLoadedUrl());
        // After joining, the process is bound to the network the access point gave.
        assertEquals(7, network(activity).getNetId());

        // The access point refuses (wrong password, out of reach): no page.
        activity = Robolectric.buildActivity(webConfigure.class).setup().get();
        accessPoint(false);
        tap(activity, R.id.btn_dialogConnect);
        // When the access point refuses, the web view is never given a URL.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.web_configure)).getLastLoadedUrl());
    }

    @Test
    public void drawerPageJoinsTheAccessPointOnceThenOpensThePage() throws Exception {
        drawerLayoutActivity activity = Robolectric.buildActivity(drawerLayoutActivity.class).setup().get();
        accessPoint(true);
        tap(activity, R.id.tv_connect_WIFIPrinter);
        // Joining from the drawer page also turns Wi-Fi on.
        assertTrue(((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertEquals(7, network(activity).getNetId());
        assertEquals(page.url(), shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    private static android.net.Network network(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getBoundNetworkForProcess();
    }

    @Test
    public void drawerPageLoadsAgainOnlyOnceWhenThePrinterIsUnreachable() {
        drawerLayoutActivity activity = Robolectric.buildActivity(drawerLayoutActivity.class).setup().get();
        tap(activity, R.id.tv_not_connect_WIFIPrinter);
        WebView web = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The first connect error loads the page again.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", page.url());
        assertEquals(page.url(), shadowOf(web).getLastLoadedUrl());
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", page.url());
        // A second error loads about:blank instead of trying again.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void drawerPageGivesCredentialsToThePrinterHostOnly() throws Exception {
        drawerLayoutActivity activity = Robolectric.buildActivity(drawerLayoutActivity.class).setup().get();
        tap(activity, R.id.tv_not_connect_WIFIPrinter);
        WebView web = activity.findViewById(R.id.webView);
        assertEquals(page.url(), shadowOf(web).getLastLoadedUrl());
        assertTrue(fetch(page.url(), web).contains("Printer settings"));
        // A page on another host that asks for a password gets none.
        assertNull(answer(web, "192.0.2.9"));
    }
}
