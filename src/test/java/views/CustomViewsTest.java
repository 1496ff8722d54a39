/*
 * Checks the app's custom widgets inflated from real layouts or built from attribute sets under
 * the app theme. It covers TopBar text, size and clicks, ButtonBgUi ripple and state colours,
 * TabMenuLayout kept in step with CustomViewPager in both directions, MaterialSpinner's hint,
 * SmoothCheckBox, and MyWebView's scroll callback.
 */
package views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import adapter.PagerFragmentAdapter;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.CustomViewPager;
import com.dalvaBex.printer.views.CustomController.MaterialSpinner;
import com.dalvaBex.printer.views.CustomController.MyWebView;
import com.dalvaBex.printer.views.CustomController.SmoothCheckBox;
import com.dalvaBex.printer.views.CustomController.TabMenuLayout;
import com.dalvaBex.printer.views.CustomController.TopBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomViewsTest {
    /**
     * Wrapping the application in AppTheme lets theme attributes used by the custom views resolve.
     */
    private final Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /**
     * Inflates with no parent, so the test reads the views directly from the returned tree.
     */
    private View inflate(int layout) {
        return LayoutInflater.from(ctx).inflate(layout, null);
    }

    @Test
    public void topBarShowsItsAttributesAndReportsClicks() {
        // Child 0 is the left button and child 2 the title.
        TopBar bar = inflate(R.layout.activity_wifiset).findViewById(R.id.topbar_wifi_set);
        TextView left = (TextView) bar.getChildAt(0);
        List<String> clicks = new ArrayList<>();
        bar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override public void onRightClick() { clicks.add("right"); }
            @Override public void onLeftClick() { clicks.add("left"); }
        });
        left.performClick();
        bar.getRightButton().performClick();

        assertEquals("Wi-Fi settings", ((TextView) bar.getChildAt(2)).getText().toString());
        assertEquals("Back", left.getText().toString());
        // 18sp is converted to pixels with the current display metrics before comparing.
        assertEquals("the buttons take titleTextSize (18sp)", TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                ctx.getResources().getDisplayMetrics()), left.getTextSize(), 0.01f);
        assertEquals(Arrays.asList("left", "right"), clicks);
        // Entry 7 of the bar's text array is expected to read "Code".
        bar.setRightButtonTextFromArray(7);
        assertEquals("Code", bar.getRightButton().getText().toString());
        bar.setRightButtonText("Port 9100");
        assertEquals("Port 9100", bar.getRightButton().getText().toString());
        bar.setLeftButtonVisible(false);
        assertEquals(View.GONE, left.getVisibility());
    }

    @Test
    public void buttonBgUiDrawsItsStatesAndIsClickable() {
        ButtonBgUi ripple = inflate(R.layout.activity_barcode).findViewById(R.id.barcode_generate_button);
        // With ripple off the background is a StateListDrawable, which stateColor() reads.
        ButtonBgUi plain = new ButtonBgUi(ctx, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.rippleEnabled, "false")
                .addAttribute(R.attr.backgroundColor, "#FF646496").build());
        ButtonBgUi clamped = new ButtonBgUi(ctx, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.rippleEnabled, "false").addAttribute(R.attr.pressedFactor, "3")
                .addAttribute(R.attr.backgroundColor, "#FF646496").build());

        assertTrue(ripple.isClickable() && plain.isClickable());
        // With ripple on, the background's first layer is a gradient filled with the accent
        // colour.
        GradientDrawable content = (GradientDrawable) ((RippleDrawable) ripple.getBackground()).getDrawable(0);
        assertEquals(ctx.getColor(R.color.app_accent), content.getColor().getDefaultColor());
        assertEquals("normal", 0xFF646496, stateColor(plain, new int[0]));
        // 0xFF646496 is (100,100,150); lightening by 0.2 multiplies each channel by 1.2, giving
        // (120,120,180).
        assertEquals("pressed: lightened by 0.2", Color.rgb(120, 120, 180), stateColor(plain, new int[]{android.R.attr.state_pressed}));
        // Twice the factor means multiplying by 1.4: (140,140,210).
        assertEquals("focused: twice the factor", Color.rgb(140, 140, 210), stateColor(plain, new int[]{android.R.attr.state_focused}));
        assertEquals("a factor above 1 counts as 1, which darkens to black", Color.BLACK,
                stateColor(clamped, new int[]{android.R.attr.state_pressed}));
    }

    /**
     * Changes the drawable's state and returns the colour of the child it then selects; the
     * button's background keeps that state afterwards.
     */
    private static int stateColor(View button, int[] state) {
        StateListDrawable states = (StateListDrawable) button.getBackground();
        states.setState(state);
        return ((GradientDrawable) states.getCurrent()).getColor().getDefaultColor();
    }

    @Test
    public void tabsSwitchThePagerAndFollowIt() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The main layout provides both the pager and the tab bar, so they can be wired without
        // MainActivity.
        activity.setContentView(R.layout.zy_main);
        CustomViewPager pager = activity.findViewById(R.id.vp);
        pager.setAdapter(new PagerFragmentAdapter(activity.getSupportFragmentManager(),
                new Fragment[]{new Fragment(), new Fragment(), new Fragment(), new Fragment()}));
        TabMenuLayout tabs = activity.findViewById(R.id.tml);
        // Nothing but the pager is passed, so the tabs take their text from resources, with tab 3
        // reading "More".
        tabs.setupWithViewPager(pager, null, null);
        List<String> changes = new ArrayList<>();
        tabs.setOnTabMenuChangedListener((main, sub, menu, itemId) -> changes.add(main + " " + sub + " " + menu + " " + itemId));

        tabs.getChildAt(3).performClick();
        // The page switch after the click is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getCurrentItem());
        assertEquals("More", ((TextView) tabs.getChildAt(3)).getText().toString());
        // Changing the page from the pager side must move the selection in the tab bar too.
        pager.setCurrentItem(1);
        assertTrue(tabs.getChildAt(1).isSelected());
        assertFalse(tabs.getChildAt(3).isSelected());
        // A tab click and a pager change each fire one callback; the click sets the third flag and
        // the pager change sets the second.
        assertEquals(Arrays.asList("false false true 3", "false true false 1"), changes);

        pager.setPagingEnabled(false);
        // With paging off the pager refuses touches, as in label mode.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    @Test
    public void spinnerHintTakesNoPositionCheckBoxChecksWebViewReportsScroll() {
        MaterialSpinner spinner = inflate(R.layout.activity_alarm_set).findViewById(R.id.spr_slot4);
        spinner.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item,
                ctx.getResources().getStringArray(R.array.process_timeout)));
        // Setting a hint must not shift positions: selection 2 is still the array's item 2, "Level
        // 2".
        spinner.setHint("Timeout");
        spinner.setSelection(2);
        assertEquals(2, spinner.getSelectedItemPosition());
        assertEquals("Level 2", spinner.getSelectedItem());
        assertEquals("Timeout", spinner.getPrompt());

        SmoothCheckBox box = inflate(R.layout.item_menu_checkable).findViewById(R.id.menu_item_checkbox);
        box.setChecked(true);
        assertTrue(box.isChecked());

        // Built in code with no attributes, unlike the inflated views above.
        MyWebView web = new MyWebView(ctx, null);
        int[] seen = new int[2];
        web.setOnScrollChangedCallback((l, t) -> { seen[0] = l; seen[1] = t; });
        web.scrollTo(0, 40);
        // The callback receives the new vertical offset, 40.
        assertEquals(40, seen[1]);
    }
}
