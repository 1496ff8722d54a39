package page3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import camera.CameraManager;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.AdvancedFunc.ScanActivity;
import com.dalvaBex.printer.views.ThermalPrint.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The scanner, opened from ScanActivity: a live camera frame, a picked picture, the torch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerTest {
    private ScanActivity scan;
    private ShadowActivity.IntentForResult toCapture;
    private ActivityController<CaptureActivity> controller;
    private CaptureActivity capture;

    @Before
    public void openScanner() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        scan.findViewById(R.id.scan_button).performClick();
        toCapture = shadowOf(scan).getNextStartedActivityForResult();
        controller = Robolectric.buildActivity(CaptureActivity.class, toCapture.intent).setup();
        capture = controller.get();
        SurfaceView preview = capture.findViewById(R.id.capture_preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
    }

    @After
    public void closeScanner() {
        controller.pause();
    }

    @Test
    public void liveFrameWithCodeReturnsTextAndPicture() throws InterruptedException {
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr = qr("Hello page 3", Math.min(size.width, size.height) - 40);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 0xFF);
        java.util.Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    nv21[(y + 20) * size.width + x + 20] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        assertTrue("the scanner closes on a code", Page3.await(capture::isFinishing));

        showOnScanScreen();
        assertEquals("扫描结果：Hello page 3", Page3.text(scan, R.id.text_result));
        assertNotNull(((ImageView) scan.findViewById(R.id.image_qr)).getDrawable());
    }

    @Test
    public void torchTurnsOnAndOff() {
        View light = Page3.findByText(capture.getWindow().getDecorView(), capture.getString(R.string.light));
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        light.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        light.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void pickedPictureIsDecodedAndOneWithoutCodeIsReported() throws Exception {
        pick(png("blank.png", new BitMatrix(180)));
        assertEquals("Scan failed!", ShadowToast.getTextOfLatestToast());
        assertFalse(capture.isFinishing());

        pick(png("withCode.png", qr("from the album", 180)));
        showOnScanScreen();
        assertEquals("扫描结果：from the album", Page3.text(scan, R.id.text_result));
        assertNotNull(((ImageView) scan.findViewById(R.id.image_qr)).getDrawable());
    }

    private void showOnScanScreen() {
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        shadowOf(scan).receiveResult(toCapture.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
    }

    private void pick(File picture) throws InterruptedException {
        Page3.findByText(capture.getWindow().getDecorView(), capture.getString(R.string.album)).performClick();
        Intent chooser = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(capture).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowToast.reset();
        Page3.await(() -> capture.isFinishing() || ShadowToast.getLatestToast() != null);
    }

    private static BitMatrix qr(String text, int side) {
        try {
            return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private File png(String name, BitMatrix m) throws Exception {
        int[] pixels = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                pixels[y * m.getWidth() + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        File file = new File(capture.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
