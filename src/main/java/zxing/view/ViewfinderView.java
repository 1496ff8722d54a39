/*
 * Draws the barcode scanner's overlay. Each draw asks CameraManager for the framing rectangle at
 * the view's current size, then darkens everything outside it and outlines it. drawViewfinder only
 * invalidates the view, so all drawing happens in onDraw.
 */
package zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import camera.CameraManager;

/** The scanner's overlay: the preview darkened around a framed square where the code should be. */
public final class ViewfinderView extends View {
    /**
     * An ARGB value with alpha 0x60, so the mask is a translucent black that leaves the preview
     * visible.
     */
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = Color.GREEN;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        Rect frame = CameraManager.getFramingRect(width, height);
        // The paint is reused across draws, and the previous draw left it in stroke mode, so fill
        // has to be set again here.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // The four bands cover everything outside the frame without overlapping. The top and
        // bottom bands span the full width and the side strips only the frame's height, so no area
        // is darkened twice.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(FRAME_COLOR);
        canvas.drawRect(frame, paint);
    }

    /** Draws the overlay anew. */
    public void drawViewfinder() {
        invalidate();
    }
}
