/*
 * Drives the barcode scanner end to end under Robolectric. Setup starts ScanActivity, clicks its
 * scan button, builds the CaptureActivity from the intent that click started for a result, calls
 * the preview surface's callbacks by hand and then reads the camera that CameraManager opened.
 * Each decoding test feeds in a code, either as an NV21 preview frame or as a PNG picked through
 * the album chooser. assertShownOnScanScreen then hands the capture result back to ScanActivity
 * and checks its text and image. The torch test reads the flash mode from the same camera's
 * parameters.
 */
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
import android.graphics.Color;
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
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
    /**
     * Kept after setup because its intent is needed twice: once to build CaptureActivity and once
     * to route the result back to ScanActivity under the request it made.
     */
    private ShadowActivity.IntentForResult toCapture;
    private ActivityController<CaptureActivity> controller;
    private CaptureActivity capture;
    /**
     * Read by reflection from CameraManager's private field, and only after the surface callbacks
     * have run; preview frames and flash mode go through this object.
     */
    private Camera camera;

    @Before
    public void openScanner() {
        // Registered before any activity starts, so that every media player created for the beep
        // finds info for its source, here a 100 ms length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0)); // the beep
        scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // Granted before the click, since the next line expects the click to have started an
        // activity for a result.
        shadowOf(scan.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scan.findViewById(R.id.scan_button).performClick();
        toCapture = shadowOf(scan).getNextStartedActivityForResult();
        controller = Robolectric.buildActivity(CaptureActivity.class, toCapture.intent).setup();
        capture = controller.get();
        SurfaceView preview = capture.findViewById(R.id.capture_preview);
        // The fake holder keeps the callbacks the capture screen registered. Each one is told the
        // surface was created, with the view's own holder, and the camera field is read only after
        // that.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
    }

    @After
    public void closeScanner() {
        controller.pause();
    }

    @Test
    public void liveFrameWithCodeIsShownOnTheScanScreen() throws Exception {
        // The frame is sized from the preview size the camera reports. The code side is the height
        // minus 40 and sits 20 pixels in from the top and left. A 640x480 preview gives a
        // 440-pixel code covering x and y 20..459, with a white margin of at least 20 around it.
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr = qr("Hello page 3", size.height - 40);
        // NV21 is width*height luma bytes followed by half as many interleaved chroma bytes, hence
        // the 3/2. For 640x480 that is 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2]; // grey levels, then colour at 128
        // Luma is set to white everywhere. Chroma at 128 is neutral in YUV, so the picture has no
        // colour cast.
        Arrays.fill(nv21, (byte) 0xFF);
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                // The index is row-major into the luma plane, shifted by the 20-pixel margin. Dark
                // modules get luma 0.
                nv21[(y + 20) * size.width + x + 20] = qr.get(x, y) ? 0 : (byte) 0xFF;
            }
        }
        // The frame is delivered as if the camera had produced it. The decode may finish later, so
        // the test asserts the boolean result of Page3.await on isFinishing rather than checking
        // at once.
        shadowOf(camera).invokePreviewCallback(nv21);
        assertTrue("the scanner closes on a code", Page3.await(capture::isFinishing));

        assertShownOnScanScreen("Hello page 3");
    }

    @Test
    public void torchTurnsOnAndOff() {
        // The torch control is looked up under the window's decor view using the light string
        // resource, not by an id.
        View light = Page3.findByText(capture.getWindow().getDecorView(), capture.getString(R.string.light));
        // Each click toggles the mode, first to torch and then back to off, and each step is read
        // back from the camera.
        light.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        light.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void pickedPictureIsDecodedAndOneWithoutCodeIsReported() throws Exception {
        // A fresh 180x180 BitMatrix has no bits set, so it renders as an all-white picture with
        // nothing to decode.
        pick(png("blank.png", new BitMatrix(180)));
        assertEquals("Scan failed!", ShadowToast.getTextOfLatestToast());
        // A failed decode leaves the capture screen open, so another pick can follow in the same
        // test.
        assertFalse(capture.isFinishing());
        // A text file given as the picture must end the same way as a picture without a code: a
        // toast, with the screen left open.
        File notAPicture = new File(capture.getCacheDir(), "note.txt");
        java.nio.file.Files.write(notAPicture.toPath(), "no image".getBytes());
        pick(notAPicture);
        assertEquals("Scan failed!", ShadowToast.getTextOfLatestToast());

        // Only this third pick holds a code, and it must finish the screen with the decoded text.
        pick(png("withCode.png", qr("from the album", 180)));
        assertShownOnScanScreen("from the album");
    }

    private void assertShownOnScanScreen(String text) {
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // Robolectric does not pass one activity's result on to another, so it is handed over by
        // hand. The intent must be the one ScanActivity started, because receiveResult matches the
        // request by that intent.
        shadowOf(scan).receiveResult(toCapture.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertEquals("扫描结果：" + text, Page3.text(scan, R.id.text_result));
        // A drawable must also be set on the result image, besides the text.
        assertNotNull(((ImageView) scan.findViewById(R.id.image_qr)).getDrawable());
    }

    private void pick(File picture) throws InterruptedException {
        Page3.findByText(capture.getWindow().getDecorView(), capture.getString(R.string.album)).performClick();
        // The album button starts a chooser for a result. It is answered with a file Uri as the
        // picked item.
        Intent chooser = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(capture).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Cleared so that only a toast from this pick can end the wait below.
        ShadowToast.reset();
        // Waits until the screen either finishes (a code was found) or shows a toast (a failure).
        // The wait's result is not asserted here, because each caller checks which of the two
        // happened.
        Page3.await(() -> capture.isFinishing() || ShadowToast.getLatestToast() != null);
    }

    private static BitMatrix qr(String text, int side) throws Exception {
        // Produces a square matrix for the given side, with the writer's default quiet-zone margin
        // inside it.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
    }

    private File png(String name, BitMatrix matrix) throws Exception {
        // NATIVE graphics mode makes setPixel and compress work on real pixel data, so the saved
        // file holds the drawn modules.
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File file = new File(capture.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the modules stay exactly black and white. The quality value has
            // no effect for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
