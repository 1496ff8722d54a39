/*
 * Passes messages between two threads: this handler runs on the main looper, and decodeHandler
 * runs on its own "decode" thread. decodeHandler is handed to CameraManager with the DECODE code.
 * It reads a DECODE message's obj as the frame bytes and arg1 and arg2 as the width and height,
 * then sends DECODE_SUCCEEDED or DECODE_FAILED back here. A failure requests another frame, so
 * scanning loops until a code is found; after a success, this class requests no further frame.
 * quit() ends the loop, and the running flag makes this handler drop anything that still arrives.
 */
package decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import camera.CameraManager;

import com.dalvaBex.printer.views.ThermalPrint.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs the live scan of CaptureActivity: starts the camera preview, decodes one preview frame
 * at a time on its own thread and, on the main thread, hands a found code with a picture of the
 * frame to the activity; a frame without a code asks for the next one.
 */
public final class CaptureHandler extends Handler {
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    private final CaptureActivity activity;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Set false by quit(); once it is false, handleMessage ignores every result.
     */
    private boolean running = true;

    /** decodeFormats (BarcodeFormat) and characterSet may be null: every format, the reader's own charset guess. */
    public CaptureHandler(CaptureActivity activity, Vector decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;
        Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
        // A null or empty list adds no format hint, so the reader tries all of its formats.
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            Vector<BarcodeFormat> formats = new Vector<>();
            for (Object format : decodeFormats) {
                // The raw Vector is cast element by element; an element that is not a
                // BarcodeFormat throws ClassCastException here.
                formats.add((BarcodeFormat) format);
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    private void decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
        try {
            // decodeWithState reuses the hints set in the constructor; a ReaderException means no
            // code was found in this frame.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // The thumbnail is rendered only on success, and the result and the picture travel
            // together in one Object[].
            int[] pixels = source.renderThumbnail();
            Bitmap bitmap = Bitmap.createBitmap(pixels, source.getThumbnailWidth(), source.getThumbnailHeight(),
                    Bitmap.Config.ARGB_8888);
            obtainMessage(DECODE_SUCCEEDED, new Object[]{result, bitmap}).sendToTarget();
        } catch (ReaderException e) {
            obtainMessage(DECODE_FAILED).sendToTarget();
        } finally {
            // Reset after every frame, success or failure, so state from one frame does not carry
            // into the next.
            reader.reset();
        }
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        if (message.what == DECODE_SUCCEEDED) {
            Object[] found = (Object[]) message.obj;
            activity.handleDecodeResult((Result) found[0], (Bitmap) found[1]);
        } else if (message.what == DECODE_FAILED) {
            // A failed frame asks for the next one, sent to decodeHandler as DECODE, which keeps
            // the loop going.
            CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    private void restartPreviewAndDecode() {
        CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
        activity.drawViewfinder();
    }

    /** Stops the preview and the decoding thread; messages still under way are dropped. */
    public void quit() {
        running = false;
        CameraManager.get().stopPreview();
        // Quitting the looper drops the decode thread's pending messages. A decode that is already
        // running still posts its result, which running = false then ignores.
        decodeThread.quit();
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}
