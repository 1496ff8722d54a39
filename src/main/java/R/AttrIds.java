/*
 * Re-exports the app's generated titleText attribute resource ID under this package.
 */
package R;

public abstract class AttrIds {
	public static final int titleText = com.dalvaBex.printer.R.attr.titleText;
}
