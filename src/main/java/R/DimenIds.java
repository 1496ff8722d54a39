/*
 * Re-exports three list item dimension resource IDs (height, padding, text size) from the app's
 * generated resources under this package.
 */
package R;

/**
 * Provides constant resource IDs for dimensions.
 */
public abstract class DimenIds {
	public static final int list_item_height = com.dalvaBex.printer.R.dimen.list_item_height;
	public static final int list_item_padding = com.dalvaBex.printer.R.dimen.list_item_padding;
	public static final int list_item_text_size = com.dalvaBex.printer.R.dimen.list_item_text_size;
}
