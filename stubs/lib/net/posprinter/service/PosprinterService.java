// Stand-in for net.posprinter.service.PosprinterService, the printer maker's SDK service (not to be had): a bound
// service whose binder (B2.b_2) is the app's one printer connection, MyApplication.binder.
package net.posprinter.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import B2.b_2;

public class PosprinterService extends Service {
    private b_2 binder;

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new b_2(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
