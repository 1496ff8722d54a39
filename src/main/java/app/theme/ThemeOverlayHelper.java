/*
 * Decides whether a view's context needs a theme wrapper. wrapWithTheme reads materialThemeOverlay
 * from the XML attributes or the default style. If that overlay is non-zero and the context is not
 * already an appcompat ContextThemeWrapper with the same theme, it wraps the context in that
 * overlay. It then applies any android:theme or app theme given in the XML on top.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.dalvaBex.printer.R;

/**
 * 从视图的 XML 属性中读取主题信息，并在需要时使用对应的主题包装上下文。
 */
public abstract class ThemeOverlayHelper {
  /**
   * Order matters: getThemeResId reads index 0 (android:theme) first and uses index 1 only when
   * index 0 is unset.
   */
  private static final int[] themeAttrs = {
    android.R.attr.theme, R.attr.theme
  };
  private static final int[] styleAttrs = {R.attr.materialThemeOverlay};

  /** 从属性集中获取自定义样式或主题的资源 ID。 */
  private static int getThemeResId(Context context, AttributeSet attrs) {
    // No default style is passed, so only the XML attributes and the context theme supply these
    // values.
    TypedArray a = context.obtainStyledAttributes(attrs, themeAttrs);
    int themeId = a.getResourceId(0, 0);
    int overlayId = a.getResourceId(1, 0);
    // Values are read into locals before recycling, because the TypedArray must not be used
    // afterwards.
    a.recycle();
    return themeId != 0 ? themeId : overlayId;
  }

  /** 从属性集合中获取自定义样式的样式属性资源 ID。 */
  private static int getStyleAttrResId(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray a = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
    int styleId = a.getResourceId(0, 0);
    a.recycle();
    return styleId;
  }

  /**
   * 如果可能，使用为给定属性定义的样式来包装传递的上下文。
   *
   * @param originalContext 用于包装的上下文。
   * @param attrs 样式应用于的属性集（例如，传递给view的构造函数）。
   * @param defStyleAttr 默认样式属性。
   * @param defStyleRes 默认样式资源。
   * @return 返回“originalContext”，或可能使用指定样式包装其基本上下文的上下文。
   */
  public static Context wrapWithTheme(
      Context originalContext, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    int themeId = getStyleAttrResId(originalContext, attrs, defStyleAttr, defStyleRes);
    // Only an androidx appcompat ContextThemeWrapper can match here; other wrapper types are
    // always wrapped again.
    boolean isAlreadyWrapped =
        (originalContext instanceof ContextThemeWrapper)
            && (((ContextThemeWrapper) originalContext).getThemeResId() == themeId);
    if ((themeId == 0) || isAlreadyWrapped) {
      // 没有样式，或已使用相同主题包装时，直接返回原上下文。
      return originalContext;
    } else {
      // If the context isn't already themed to themeId, then ensure that it is wrapped
      // before proceeding.
      Context wrappedContext = new ContextThemeWrapper(originalContext, themeId);
      int originalStyleId = getThemeResId(originalContext, attrs);
      // 将 XML 属性中指定的主题应用到包装后的上下文。
      if (originalStyleId != 0) {
        // force is true, so the XML theme's values replace the overlay's values for the same
        // attributes.
        wrappedContext.getTheme().applyStyle(originalStyleId, true);
      }
      return wrappedContext;
    }
  }
}
