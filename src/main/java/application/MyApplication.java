/*
 * Application setup wraps the base context with the locale from LanguageManager, binds to
 * PosprinterService, and configures the HTTP client, the app initializer, Realm and a process
 * lifecycle observer. The service's binder is published through the static binder field and passed
 * to a single static BindListener on connect and disconnect. The first low-memory signal drops the
 * binding.
 */
package application;

import app.locale.LanguageManager;
import app.locale.SdkUtil;
import app.observer.AppLifecycleObserver;
import app.startup.AppInitializer;

import net.posprinter.service.PrinterBinder;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.zhy.http.okhttp.OkHttpUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import net.posprinter.service.PosprinterService;

import org.json.JSONException;

public class MyApplication extends Application {
    public static LanguageManager localeHelper;
    public static PrinterBinder binder;

    @Override
    protected void attachBaseContext(Context base) {
        // Created before super.attachBaseContext so that the application's context already carries
        // the chosen locale; kept static for use elsewhere.
        localeHelper = new LanguageManager(base);
        Context context = localeHelper.attachBaseContext(base);
        super.attachBaseContext(context);
        Log.d("MyApplication", "attachBaseContext");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the stored locale after a system configuration change.
        localeHelper.attachBaseContext(this);
        Log.d("MyApplication", "onConfigurationChanged: " + newConfig.locale.getLanguage());
    }

    /**
     * The system calls these callbacks on the main thread, and only after binding has finished.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The cast assumes the service's binder is a PrinterBinder; any other type throws
            // ClassCastException.
            binder = (PrinterBinder) service;
            if (bindListener != null) {
                try {
                    bindListener.onBound(binder);
                } catch (JSONException e) {
                    // A JSONException from the listener is rethrown unchecked, so it propagates
                    // out of this main-thread callback.
                    throw new RuntimeException(e);
                }
            }
            Log.d("MyApplication", "Binder connected, performing post-bind operations.");
        }

        public void onServiceDisconnected(ComponentName name) {
            // binder is null whenever the service is disconnected, so callers have to check it
            // before use.
            binder = null;
            if (bindListener != null) {
                bindListener.onUnbound();
            }
            Log.d("MyApplication", "Binder disconnected.");
        }
    };





    public interface BindListener {
        void onBound(PrinterBinder binder) throws JSONException;
        void onUnbound();
    }

    /**
     * Only one listener is kept; setting another replaces it, and a listener set after connecting
     * gets no onBound for the existing connection.
     */
    private static BindListener bindListener;

    /**
     * Set once serviceConnection is unbound, so that only one low-memory signal unbinds it.
     */
    private boolean unbound;

    public static void setBindListener(BindListener listener) {
        bindListener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent bindService = new Intent(MyApplication.this, PosprinterService.class);
        // BIND_AUTO_CREATE starts the service if needed; binding is asynchronous, so binder stays
        // null until onServiceConnected runs.
        bindService(bindService, serviceConnection, BIND_AUTO_CREATE);
        SdkUtil.exemptHiddenApis();

        // Enables the library's debug logging under the tag okHttp.
        OkHttpUtils.getInstance().init(this).debug(true,"okHttp").timeout(20000);
        AppInitializer.getInstance().init(this);
        Realm.init(this);
        // Every later Realm.getDefaultInstance uses this named file, and writes on the UI thread
        // are permitted.
        RealmConfiguration configuration = new RealmConfiguration.Builder()
                .allowWritesOnUiThread(true)
                .name("zywell.realm")
                .build();
        Realm.setDefaultConfiguration(configuration);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver(getApplicationContext()));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops the service binding on the first low-memory signal; unbinding it again would throw.
        // Nothing in this class binds again, and binder keeps the in-process object it was given.
        if (!unbound) {
            unbound = true;
            unbindService(serviceConnection);
        }
    }

}
