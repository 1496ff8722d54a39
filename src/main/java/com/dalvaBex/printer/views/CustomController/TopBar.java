/*
 * Builds a title bar as a RelativeLayout holding a left button, a centered title and a right
 * button, all configured from the TopBar XML attributes. The constructors pass the inflation
 * attributes to applyAttributes, which reads them, creates the three children, styles them and
 * adds them with start, center and end placement rules. Clicks on either button are forwarded to
 * the OnTopBarClickListener stored through setOnClickTopBar. The public setters later change the
 * right button text or the left button's visibility.
 */
package com.dalvaBex.printer.views.CustomController;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvaBex.printer.R;

public class TopBar extends RelativeLayout {

    private Button leftButton, rightButton;
    private TextView titleView;

    private int leftTextColor;
    private Drawable leftBackground;
    private String leftText;
    private int rightTextColor;
    private Drawable rightBackground;
    private String rightText;
    private float textSize;
    private int titleTextColor;
    private String titleText;

    private LayoutParams leftParams, rightParams, titleParams;

    /**
     * This two-argument form is the one the layout inflater calls for XML. It passes a default
     * style of 0 to the three-argument form.
     */
    public TopBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public TopBar(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs); // 获得属性
    }

    /**
     * 获得自定义的属性
     */
    public void applyAttributes(Context context, AttributeSet attrs) {
        // The R.styleable.TopBar_* constants below are used as positions in
        // R.styleable.TopBar. Unset
        // colors and the title size fall back to 0; unset strings and drawables come back null.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.TopBar);
//		获得内容
        leftTextColor = arr.getColor(R.styleable.TopBar_leftTextColor, 0);
        leftBackground = arr.getDrawable(R.styleable.TopBar_leftBackground);
        leftText = arr.getString(R.styleable.TopBar_leftText);

        rightTextColor = arr.getColor(
                R.styleable.TopBar_rightTextColor, 0);
        rightBackground = arr.getDrawable(R.styleable.TopBar_rightBackground);
        rightText = arr.getString(R.styleable.TopBar_rightText);

        // getDimension returns a value already converted to pixels, so 18sp on a density-2 screen
        // at default font scale gives 36. That is why the buttons below set it with
        // COMPLEX_UNIT_PX, and both buttons share this one size.
        textSize = arr.getDimension(R.styleable.TopBar_titleTextSize, 0);
        titleTextColor = arr.getColor(R.styleable.TopBar_titleTextColor, 0);
        titleText = arr.getString(R.styleable.TopBar_titleText);

        // The TypedArray must be recycled after the last read and not touched afterwards. Every
        // value needed later has already been copied into fields.
        arr.recycle();// 释放资源

        //生成左、中、右容器
        leftButton = new Button(context);
        rightButton = new Button(context);

        titleView = new TextView(context);

        //赋值
        leftButton.setTextColor(leftTextColor);
        leftButton.setBackgroundColor(getResources().getColor(R.color.black_ch));
        leftButton.setText(leftText);
        leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        leftButton.getPaint().setFakeBoldText(false);
        leftButton.setAllCaps(false);
        // The theme's borderless selectable background is resolved once into typedValue and reused
        // for both buttons. Passing true resolves references, so resourceId names the final
        // drawable.
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, typedValue, true);
        // Setting a background resource replaces the solid color set a few lines earlier, so the
        // button shows the theme's press-feedback drawable instead.
        leftButton.setBackgroundResource(typedValue.resourceId);

        rightButton.setTextColor(rightTextColor);
        rightButton.setBackgroundColor(getResources().getColor(R.color.black_ch));
        rightButton.setText(rightText);
        rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        rightButton.getPaint().setFakeBoldText(false);
        rightButton.setAllCaps(false);
        rightButton.setBackgroundResource(typedValue.resourceId);

        titleView.setTextColor(titleTextColor);
        titleView.getPaint().setFakeBoldText(true);
        titleView.setText(titleText);
        titleView.setGravity(Gravity.CENTER);


        // The bar itself keeps this solid color as its background.
        setBackgroundColor(getResources().getColor(R.color.black_ch));

        //设置位置
        leftParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // ALIGN_PARENT_START and ALIGN_PARENT_END follow layout direction, so in right-to-left
        // locales the two buttons swap sides.
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        addView(leftButton, leftParams);

        rightParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        addView(rightButton, rightParams);

        titleParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The title is centered against the whole bar rather than the space between the buttons,
        // so its position does not depend on the button widths.
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(titleView, titleParams);


        //设置左、右容器点击事件
        // 初始化的时候，对左边或右边的按钮点击的时候添加触发接口函数，用户绑定接口添加自己的方法
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read when the click happens. It can therefore be
                // registered with setOnClickTopBar at any point after construction, as long as
                // that comes before the first click.
                topBarListener.onLeftClick();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topBarListener.onRightClick();
            }
        });


    }

    public OnTopBarClickListener topBarListener;

    public interface OnTopBarClickListener {
        void onRightClick();

        void onLeftClick();
    }


    /**
     * 设置右侧Button文字
     *
     * @param curTime 文字在数组中的下标
     */
    public void setRightButtonTextFromArray(int curTime) {
        // curTime must lie between 0 and the array length minus one; for example, 2 shows the
        // third entry of timeSpan.
        String[] btnString = getResources().getStringArray(R.array.timeSpan);
        rightButton.setText(btnString[curTime]);
    }

    /**
     * TopBar右Button
     *
     * @param text Button显示内容
     */
    public void setRightButtonText(String text) {
        rightButton.setText(text);
    }

    /**
     * 是否显示左侧Button
     */
    public void setLeftButtonVisible(boolean bLeftButtonVisible) {
        if (bLeftButtonVisible) {
            leftButton.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the button from layout, not just from sight. The title stays centered
            // because it is placed against the parent, not against the left button.
            leftButton.setVisibility(View.GONE);
        }
    }

    /**
     * 获取右侧Button
     */
    public TextView getLightButton() {
        // Returns the same right button as getRightButton, typed as a TextView.
        return rightButton;
    }

    /**
     * 获取右侧Button
     */
    public TextView getRightButton() {
        return rightButton;
    }

    /**
     * Replaces any earlier listener, so only one is kept at a time.
     */
    public void setOnClickTopBar(OnTopBarClickListener listener){
        this.topBarListener=listener;
    }
}
