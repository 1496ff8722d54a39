/*
 * Holds a TextPaint styled from a TextAppearance and caches the measured width of a string until
 * that cache is marked dirty. setTextAppearance applies the measure and draw state to the paint.
 * The font callback reacts when a font loads asynchronously or fails to load. Each of these paths
 * marks the cache dirty and tells a weakly held delegate that the text changed.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

/**
 * TextStyleHelper保存了文字相关的变量
 */
public class TextStyleHelper {
    private TextAppearance textAppearance;
    /**
     * One paint instance lasts for the helper's lifetime, and getTextPaint hands out this same
     * object, so changes made outside affect later measurements.
     */
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextAppearanceFontCallback fontCallback = new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrievalFailed(int reason) {
            // A failed load is handled like an asynchronous success: the width cache is marked
            // dirty and the delegate is told.
            TextStyleHelper.this.textSizeDirty = true;
            TextStyleHelper.TextDelegate delegate = TextStyleHelper.this.delegate.get();
            if (delegate != null) {
                delegate.onTextChanged();
            }
        }

        @Override
        public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
            // A font resolved synchronously is ignored here: the width stays cached and
            // the delegate is not told.
            if (!fontResolvedSynchronously) {
                TextStyleHelper.this.textSizeDirty = true;
                TextStyleHelper.TextDelegate delegate = TextStyleHelper.this.delegate.get();
                if (delegate != null) {
                    delegate.onTextChanged();
                }

            }
        }
    };

    private float textWidth;
    /**
     * Starts true so the first getTextWidth call measures; while it is false, textWidth is the
     * cached answer.
     */
    private boolean textSizeDirty = true;
    /**
     * Held weakly so the helper does not keep its delegate alive; every read goes through get()
     * and a null check, since the reference may have been cleared.
     */
    private WeakReference<TextDelegate> delegate = new WeakReference<>(null);

    public TextStyleHelper(TextDelegate textDelegate) {
        this.setDelegate(textDelegate);
    }

    private float measureTextWidth(CharSequence text) {
        return text == null ? 0.0F : this.textPaint.measureText(text, 0, text.length());
    }

    public TextAppearance getTextAppearance() {
        return this.textAppearance;
    }

    public TextPaint getTextPaint() {
        return this.textPaint;
    }

    /**
     * The cached width is returned whatever the argument is: after getTextWidth("ab") measures,
     * getTextWidth("abcd") returns the "ab" width until setTextSizeDirty(true), or a change of
     * appearance or font, marks the cache dirty.
     */
    public float getTextWidth(String text) {
        if (!this.textSizeDirty) {
            return this.textWidth;
        } else {
            float textWidth = this.measureTextWidth(text);
            this.textWidth = textWidth;
            this.textSizeDirty = false;
            return textWidth;
        }
    }

    public void setDelegate(TextDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    public void setTextAppearance(TextAppearance textAppearance, Context context) {
        // Compared by reference, so passing the current instance does nothing; passing null clears
        // the appearance and notifies the delegate, but leaves the paint and the cache as they
        // were.
        if (this.textAppearance != textAppearance) {
            this.textAppearance = textAppearance;
            if (textAppearance != null) {
                textAppearance.updateMeasureState(context, this.textPaint, this.fontCallback);
                // Drawable state must be copied onto the paint between the measure and draw passes
                // so updateDrawState picks state-dependent colors.
                TextStyleHelper.TextDelegate delegate = this.delegate.get();
                if (delegate != null) {
                    this.textPaint.drawableState = delegate.getState();
                }

                textAppearance.updateDrawState(context, this.textPaint, this.fontCallback);
                this.textSizeDirty = true;
            }

            TextStyleHelper.TextDelegate delegate = this.delegate.get();
            if (delegate != null) {
                delegate.onTextChanged();
                delegate.onStateChange(delegate.getState());
            }
        }

    }

    public void setTextSizeDirty(boolean textSizeDirty) {
        this.textSizeDirty = textSizeDirty;
    }

    /**
     * Needs a non-null text appearance; it refreshes only the draw state and does not mark the
     * width cache dirty.
     */
    public void updateAppearance(Context context) {
        this.textAppearance.updateDrawState(context, this.textPaint, this.fontCallback);
    }

    public interface TextDelegate {
        int[] getState();

        void onTextChanged();

        boolean onStateChange(int[] state);
    }
}
