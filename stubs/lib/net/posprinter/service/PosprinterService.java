// Stand-in for net.posprinter.service.PosprinterService, the printer maker's SDK service (not to be had): a bound
// service whose binder (PrinterBinder) is the app's one printer connection, MyApplication.binder.
package net.posprinter.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PosprinterService extends Service {
    private PrinterBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new PrinterBinder(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
