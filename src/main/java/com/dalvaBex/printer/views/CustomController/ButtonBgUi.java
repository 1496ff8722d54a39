/*
 * A button that draws its own background from XML attributes. The constructor reads the
 * attributes, then getColorDrawable picks a RippleDrawable on API 21 and above when ripple is
 * enabled, or otherwise a StateListDrawable with pressed, focused and default layers. Each layer
 * comes from createBackground, which applies the stroke, fill and corners. A single cornerRadius
 * takes priority over the four per-corner values. adjustColor scales every RGB channel up when all
 * of them stay below 255, and down otherwise, to derive pressed and ripple shades.
 */
package com.dalvaBex.printer.views.CustomController;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.dalvaBex.printer.R;

/**
 * @brief: 自定义按钮 ButtonBgUi
 */
public class ButtonBgUi extends AppCompatButton {
    private int rippleColor;
    private int backgroundColor;
    /**
     * Read with a default of 0.2; the pressed layer uses it as is and the focused layer uses twice
     * its value.
     */
    private float pressedFactor;
    private boolean rippleEnabled;
    private int strokeWidth;
    private int strokeColor;
    private int pressedStrokeColor;
    /**
     * When nonzero this wins over the four per-corner values, both in the ripple mask and in the
     * fill.
     */
    private float cornerRadius;
    private float cornerTopLeft;
    private float cornerTopRight;
    private float cornerBottomLeft;
    private float cornerBottomRight;

    private Context context;

    /**
     * Only inflation constructors exist, so the button is meant to be created from a layout with
     * an AttributeSet.
     */
    public ButtonBgUi(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonBgUi(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        setGravity(Gravity.CENTER);
        readAttributes(attrs);
        Drawable drawable = getColorDrawable();
        if (drawable != null) {
            setBackgroundDrawable(drawable);
        }

        // An empty listener makes the view clickable so pressed states and the ripple show; a
        // listener set later by the caller replaces it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    private Drawable getColorDrawable() {
        // The ripple path needs API level 21 or above; older devices, or rippleEnabled=false, use a
        // state list instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && rippleEnabled) {
            if (rippleColor == 0) {
                // Worked example: background 0xFF336699 has channels 51, 102, 153; with factor 0.2
                // each can be lightened, giving 61, 122, 183, so the ripple is 0xFF3D7AB7.
                rippleColor = adjustColor(backgroundColor, 0.2);
            }
            ColorStateList color = ColorStateList.valueOf(rippleColor);
            // The content layer is the resting background, and the getShape mask keeps the ripple
            // inside the same rounded outline.
            return new RippleDrawable(color, createBackground(Color.TRANSPARENT,
                    0), getShape());
        } else {
            // StateListDrawable uses the first state that matches, so pressed must come before
            // focused and the empty catch-all set must be last.
            StateListDrawable background = new StateListDrawable();
            // Color.TRANSPARENT is 0, so with no rippleColor attribute this layer falls through to
            // backgroundColor adjusted by pressedFactor.
            background.addState(new int[]{android.R.attr.state_pressed},
                    createBackground(rippleColor, pressedFactor));
            background.addState(new int[]{android.R.attr.state_focused},
                    createBackground(rippleColor, pressedFactor * 2));
            background.addState(new int[]{}, createBackground(
                    Color.TRANSPARENT, 0));
            return background;
        }
    }

    private Drawable getShape() {
        return new ShapeDrawable(new RectShape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                float w = this.getWidth();
                float h = this.getHeight();

                Path mask = new Path();
                RectF rect = new RectF(0, 0, w, h);
                // The paint here only marks where the ripple may draw; its colour comes from the
                // RippleDrawable.
                if (cornerRadius != 0) {
                    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
                } else if (cornerTopLeft != 0 || cornerTopRight != 0 || cornerBottomRight != 0
                        || cornerBottomLeft != 0) {
                    // Radii are x,y pairs in clockwise order starting at the top-left corner,
                    // matching GradientDrawable.setCornerRadii below.
                    mask.addRoundRect(
                            rect,
                            new float[]{cornerTopLeft, cornerTopLeft, cornerTopRight,
                                    cornerTopRight, cornerBottomRight, cornerBottomRight,
                                    cornerBottomLeft, cornerBottomLeft}, Path.Direction.CW);

                    canvas.drawPath(mask, paint);
                } else {
                    canvas.drawRect(rect, paint);
                }
            }
        });
    }

    private Drawable createBackground(int color, double factor) {
        GradientDrawable background = new GradientDrawable();
        // Factor 0 means the resting state: the normal stroke, and a fill only when a
        // backgroundColor attribute was given.
        if (factor == 0) {
            if (strokeWidth != 0) {
                background.setStroke(strokeWidth,
                        strokeColor == 0 ? Color.TRANSPARENT : strokeColor);
            }
            if (backgroundColor != 0) {
                background.setColor(backgroundColor);
            }
        } else {
            if (strokeWidth != 0) {
                // The pressed stroke colour falls back from pressedStrokeColor to strokeColor to
                // transparent, taking the first nonzero value.
                background.setStroke(
                        strokeWidth,
                        pressedStrokeColor == 0 ? strokeColor == 0 ? Color.TRANSPARENT
                                : strokeColor
                                : pressedStrokeColor);
            }
            // A transparent colour means the shade is derived from backgroundColor by the factor
            // rather than taken as given.
            if (color == Color.TRANSPARENT) {
                background.setColor(adjustColor(backgroundColor, factor));
            } else {
                background.setColor(color);
            }
        }
        if (cornerRadius != 0) {
            background.setCornerRadius(cornerRadius);
        } else if (cornerTopLeft != 0 || cornerTopRight != 0
                || cornerBottomRight != 0 || cornerBottomLeft != 0) {
            background.setCornerRadii(new float[]{cornerTopLeft, cornerTopLeft,
                    cornerTopRight, cornerTopRight, cornerBottomRight,
                    cornerBottomRight, cornerBottomLeft, cornerBottomLeft});
        }
        return background;
    }

    private int adjustColor(int color, double factor) {
        // Clamped to 0 through 1, so the focused layer's doubled factor cannot exceed 1.
        if (factor < 0) {
            factor = 0;
        } else if (factor > 1) {
            factor = 1;
        }
        if (canLighten(color, factor)) {
            return lightenColor(color, factor);
        } else {
            return darkenColor(color, factor);
        }
    }

    private void readAttributes(AttributeSet attributeSet) {
        // Attributes are read through the R.styleable.ButtonBgUi_* index constants.
        TypedArray a = context.obtainStyledAttributes(attributeSet,
                R.styleable.ButtonBgUi);
        // Dimensions are read as whole pixel offsets; the corner fields are floats but always hold
        // whole-pixel values from this method.
        strokeWidth = a.getDimensionPixelOffset(R.styleable.ButtonBgUi_strokeWidth, 0);
        strokeColor = a.getColor(R.styleable.ButtonBgUi_strokeColor, 0);
        pressedStrokeColor = a.getColor(R.styleable.ButtonBgUi_pressedStrokeColor, 0);
        rippleColor = a.getColor(R.styleable.ButtonBgUi_rippleColor, 0);
        backgroundColor = a.getColor(R.styleable.ButtonBgUi_backgroundColor, 0);
        rippleEnabled = a.getBoolean(R.styleable.ButtonBgUi_rippleEnabled, true);
        pressedFactor = a.getFloat(R.styleable.ButtonBgUi_pressedFactor, 0.2f);
        cornerRadius = a.getDimensionPixelOffset(R.styleable.ButtonBgUi_cornerRadius, 0);
        cornerTopLeft = a.getDimensionPixelOffset(R.styleable.ButtonBgUi_cornerTopLeft, 0);
        cornerTopRight = a.getDimensionPixelOffset(R.styleable.ButtonBgUi_cornerTopRight, 0);
        cornerBottomLeft = a.getDimensionPixelOffset(R.styleable.ButtonBgUi_cornerBottomLeft, 0);
        cornerBottomRight = a.getDimensionPixelOffset(R.styleable.ButtonBgUi_cornerBottomRight, 0);

        // TypedArray must be recycled once read; every value is already copied into fields.
        a.recycle();
    }

    private boolean canLighten(int color, double fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // The test is strict, so a channel of 213 with factor 0.2 reaches 255.6 and forces
        // darkening; scaling is multiplicative, so a zero channel never changes.
        return red + red * fraction < 255 && green + green * fraction < 255
                && blue + blue * fraction < 255;
    }

    private int lightenColor(int color, double fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = lightenChannel(red, fraction);
        green = lightenChannel(green, fraction);
        blue = lightenChannel(blue, fraction);
        int alpha = Color.alpha(color);
        return Color.argb(alpha, red, green, blue);
    }

    private int lightenChannel(int color, double fraction) {
        // The cap at 255 only applies when lightenColor is called without the canLighten check.
        return (int) Math.min(color + color * fraction, 255);
    }

    private int darkenColor(int color, double fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = darkenChannel(red, fraction);
        green = darkenChannel(green, fraction);
        blue = darkenChannel(blue, fraction);
        int alpha = Color.alpha(color);

        return Color.argb(alpha, red, green, blue);
    }

    private int darkenChannel(int color, double fraction) {
        // Truncation to int rounds down, so 153 darkened by 0.2 gives 122.
        return (int) Math.max(color - color * fraction, 0);
    }
}
