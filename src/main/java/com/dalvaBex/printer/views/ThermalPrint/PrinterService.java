/*
 * Foreground service that holds a network printer connection. onStartCommand reads "ip" and "port"
 * from the start intent, posts a notification on the channel created in onCreate, and asks
 * MyApplication.binder to connect. The outcome is sent as a CONNECT_RESULT broadcast with a
 * "status" extra of "success" or "failure".
 */
package com.dalvaBex.printer.views.ThermalPrint;

import callback.PrintCallback;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import application.MyApplication;

import com.dalvaBex.printer.R;

import androidx.core.app.NotificationCompat;

public class PrinterService extends Service {
    private boolean connected = false;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void connectPrinter(String ip, int port){
        MyApplication.binder.connectNet(ip, port, new PrintCallback() {
            @Override
            public void onFailure() {
                connected = false;
                Log.d("PrinterService","连接失败");
                // 广播连接结果
                broadcastStatus("failure");
            }

            @Override
            public void onSuccess() {
                System.out.println("这个是真的连接成功");

                Log.d("PrinterService","连接成功");
                // 广播连接结果
                broadcastStatus("success");
            }
        });
    }
    /**
     * The intent names no package, so any receiver registered for this action gets the status.
     */
    private void broadcastStatus(String status){
        Intent intent = new Intent("com.example.printerservice.CONNECT_RESULT");
        intent.putExtra("status",status);
        sendBroadcast(intent);
        Log.d("PrinterService","发送广播： "+status);
    }
    @Override
    public void onCreate() {
        super.onCreate();

        // 创建通知频道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("printer_service_channel",
                    "打印机服务",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            notificationChannel.setDescription("用于打印机连接的前台服务");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }





    @Override
    public void onDestroy() {

        // 停止前台服务
        stopForeground(true);

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 系统重建服务时没有Intent，无法获取连接参数
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String ip = intent.getStringExtra("ip");
        // The port defaults to 0 when the extra is missing.
        int port = intent.getIntExtra("port",0);
        // 启动前台服务并显示通知
        startForeground(1, new NotificationCompat.Builder(this,"printer_service_channel")
                .setContentTitle("连接打印机")
                .setContentText("正在保持打印机网络连接")
                .setSmallIcon(R.drawable.ic_notification_printer)
                .build());
         // Connects only after the foreground notification has been posted; START_STICKY then asks
         // the system to recreate the service, and the null-intent check above handles that
         // restart.
         connectPrinter(ip,port);

        // 如果服务被杀死，系统会尝试重建它
        return START_STICKY;
    }
}
