/*
 * Scans a QR code either from the live camera preview or from a picked gallery image, and returns
 * the text plus a bitmap to the caller through setResult before finishing. The camera path starts
 * once a preview surface exists: surfaceCreated or onResume calls initCamera, which opens
 * CameraManager and creates a CaptureHandler whose results reach handleDecodeResult. onPause tears
 * both down again. The gallery path resolves the picked Uri to a file path, decodes it on a worker
 * thread with decodeFile, and posts the outcome to resultHandler. Only camera results play the
 * beep and vibrate.
 */
package com.dalvaBex.printer.views.ThermalPrint;

import camera.CameraManager;

import decoding.BitmapLuminanceSource;
import decoding.CaptureHandler;
import decoding.InactivityTimer;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;

import app.util.IoStreamUtils;

import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import com.google.zxing.common.HybridBinarizer;

import androidx.core.content.ContextCompat;

import androidx.core.app.ActivityCompat;

import zxing.view.ViewfinderView;

import com.dalvaBex.printer.R;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Created by initCamera and set to null in onPause; getHandler exposes it, and null means no
     * decoding is running.
     */
    private CaptureHandler captureHandler;
    private ViewfinderView viewfinderView;
    /**
     * Records whether the preview surface exists, so onResume can open the camera at once instead
     * of waiting for surfaceCreated.
     */
    private boolean hasSurface;
    /**
     * Reset to null together with characterSet in every onResume, and passed to each new
     * CaptureHandler.
     */
    private Vector decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;
    private boolean vibrate;
    private Button finishButton;

    /**
     * Counts torch taps; IfOpenLight uses its parity to switch between on and off.
     */
    int lightToggleCount = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        // 初始化相机管理
        CameraManager.init(getApplication());
        viewfinderView = findViewById(R.id.capture_viewfinder);
        finishButton=findViewById(R.id.capture_close_button);
        hasSurface = false;

        inactivityTimer = new InactivityTimer(this);

        // Requests only when the permission is denied and no rationale is due; when a rationale is
        // due, no request is made here. The request code is 1024.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1024);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the inactivity timer created in onCreate.
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The handler is quit and dropped before the camera driver closes, so decoding stops
        // first. The next initCamera builds a new handler.
        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();

        SurfaceView surfaceView = findViewById(R.id.capture_preview);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // If the surface survived the pause, the camera reopens directly. Otherwise surfaceCreated
        // opens it later, and hasSurface stops it from being opened twice.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The beep is turned off in any ringer mode other than normal, while vibration stays on.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeep();
        vibrate = true;
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The next onResume will wait for surfaceCreated instead of opening the camera directly.
        hasSurface = false;
    }

    // 选择从相册扫描二维码
    public void pickPictureFromAblum(View view) {
        // Request code 1 is the value onActivityResult checks.
        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        innerIntent.setType("image/*");
        Intent wrapperIntent = Intent.createChooser(innerIntent, "");
        this.startActivityForResult(wrapperIntent, 1);
    }

    String picturePath;
    ProgressDialog progressDialog;
    // 选择相册二维码图片。
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // A non-OK result or another request code is only passed on to super.
        if (resultCode == RESULT_OK) {
            if (reqCode == 1) {
                try {

                    Uri uri = data.getData();
                    // A Uri with an authority is resolved through the content resolver's DATA
                    // column; one without is used as a plain file path.
                    if (!TextUtils.isEmpty(uri.getAuthority())) {
                        // 查询选择图片
                        Cursor cursor = getContentResolver().query(
                                uri,
                                new String[]{MediaStore.Images.Media.DATA},
                                null, null, null);
                        // 返回 没找到选择图片
                        if (null == cursor) {
                            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // 光标移动至开头 获取图片路径
                        try {
                            cursor.moveToFirst();
                            picturePath = cursor.getString(cursor
                                    .getColumnIndex(MediaStore.Images.Media.DATA));
                        } finally {
                            cursor.close();
                        }
                    } else {
                        picturePath = data.getData().getPath();
                    }

                    // Not cancelable, so it stays up until resultHandler dismisses it on message 1
                    // or 2.
                    progressDialog = new ProgressDialog(CaptureActivity.this);
                    progressDialog.setMessage("\ufffd\ufffd\ufffd\ufffd\u0268\ufffd\ufffd...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // Decoding runs off the main thread, and results reach the UI only through
                    // resultHandler: what = 1 carries the text and what = 2 a failure message.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Result result = decodeFile(picturePath);
                            if (result != null) {
                                Message m = resultHandler.obtainMessage();
                                m.what = 1;
                                m.obj = result.getText();
                                resultHandler.sendMessage(m);
                            } else {
                                Message m = resultHandler.obtainMessage();
                                m.what = 2;
                                m.obj = "Scan failed!";
                                resultHandler.sendMessage(m);
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    // Any exception while resolving the path or starting the thread shows this
                    // toast, and nothing is decoded.
                    Toast.makeText(CaptureActivity.this, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
                }
            }
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    // 利用zxing库根据路径扫描二位码
    public Result decodeFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
        hints.put(DecodeHintType.CHARACTER_SET, "UTF8"); // 设置二维码内容的编码

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // 先获取原大小
        // Bounds-only pass: it fills options.outHeight without loading pixels, so scannedBitmap is
        // null at this point.
        scannedBitmap = BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false; // 获取新的大小
        // Divides the height by 100. For example, a 1000 px tall image gives 10, while any height
        // under 100 px gives 0, which is raised to 1 (full size).
        int sampleSize = (int) (options.outHeight / (float) 100);
        if (sampleSize <= 0) {
            sampleSize = 1;
        }
        options.inSampleSize = sampleSize;
        scannedBitmap = BitmapFactory.decodeFile(path, options);
        if (scannedBitmap == null) { // unreadable, or not an image
            return null;
        }
        BitmapLuminanceSource source = new BitmapLuminanceSource(scannedBitmap);
        BinaryBitmap binaryBitmap = new BinaryBitmap(
                new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        try {
            return reader.decode(binaryBitmap, hints);
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    Bitmap scannedBitmap;

    /**
     * Created with the activity's own thread, so handleMessage runs on that thread and can touch
     * views and the dialog.
     */
    final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Message 1 always finishes the activity. With empty text it shows a toast and
                    // finishes without calling setResult, so the caller gets the default cancelled
                    // result.
                    progressDialog.dismiss();
                    String result = msg.obj.toString();
                    if (result.equals("")) {
                        Toast.makeText(CaptureActivity.this, "\u0268\ufffd\ufffd\u02a7\ufffd\ufffd!", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent resultIntent = new Intent();
                        Bundle bundle = new Bundle();
                        Log.e("Result:", result);
                        bundle.putString("result", result);
                        // Passes the sampled image at its decoded size, whereas the camera path
                        // halves its frame.
                        bundle.putParcelable("bitmap", scannedBitmap);

                        resultIntent.putExtras(bundle);
                        CaptureActivity.this.setResult(RESULT_OK, resultIntent);
                    }
                    CaptureActivity.this.finish();
                    break;
                case 2:
                    // Message 2 dismisses the dialog but keeps the activity open, so the user can
                    // try another image or the camera.
                    progressDialog.dismiss();
                    Toast.makeText(CaptureActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Opens the camera on the given surface. On an IOException or RuntimeException it returns
     * early and creates no CaptureHandler, so nothing is decoded. The null check keeps an existing
     * handler instead of making a second one.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);

        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        if (captureHandler == null) {
            captureHandler = new CaptureHandler(this, decodeFormats,
                    characterSet);
        }
    }


    /**
     * Builds the beep player only when the beep is allowed and none exists. On an IOException
     * mediaPlayer goes back to null, which playBeepAndVibrate treats as no sound.
     */
    private void initBeep() {
        if (playBeep && mediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(0.10f, 0.10f);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    private static final long VIBRATE_DURATION = 200L;

    /**
     * Called for each camera result: it starts the prepared beep if there is one, and it vibrates
     * for VIBRATE_DURATION milliseconds.
     */
    private void playBeepAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    // 手电筒按钮开关事件
    public void IfOpenLight(View view) {
        // The pre-increment makes the first tap 1, which turns the light on, and the second tap 2,
        // which gives 0 and turns it off.
        switch (++lightToggleCount % 2) {
            case 0:
                CameraManager.get().closeLight();
                break;
            case 1:
                CameraManager.get().openLight();
                break;
        }
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /**
     * May return null between onPause and the next successful initCamera.
     */
    public Handler getHandler() {
        return captureHandler;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * Handles a camera decode: it marks activity on the timer, beeps and vibrates, logs the text
     * bytes as hex, and returns the text with a half-size copy of the frame, so 640x480 becomes
     * 320x240. Empty text shows a toast and the activity finishes without a result.
     */
    public void handleDecodeResult(Result rawResult, Bitmap resultBitmap) {
        inactivityTimer.onActivity();
        playBeepAndVibrate();

        String result = rawResult.getText();
        Log.e("Result:", IoStreamUtils.bytesToHexString(result.getBytes()));
        if (result.equals("")) {
            Toast.makeText(CaptureActivity.this, "\u0268\ufffd\ufffd\u02a7\ufffd\ufffd!", Toast.LENGTH_SHORT).show();
        } else {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            // 利用Matrix使图片缩小
            Matrix matrix = new Matrix();
            matrix.postScale(0.5f, 0.5f);
            // 重新定义图片大小
            Bitmap scaledBitmap = Bitmap.createBitmap(resultBitmap, 0, 0,
                    resultBitmap.getWidth(), resultBitmap.getHeight(), matrix,
                    true);
            bundle.putString("result", result);
            bundle.putParcelable("bitmap", scaledBitmap);

            resultIntent.putExtras(bundle);
            this.setResult(RESULT_OK, resultIntent);
        }
        CaptureActivity.this.finish();
    }


}
