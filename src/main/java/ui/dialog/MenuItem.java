package ui.dialog;

import java.io.Serializable;

/**
 * Represents a menu item containing an icon resource and text content.
 * Used to display menu entries with an associated icon and text label in a list.
 */
public class MenuItem implements Serializable {
	/**
	 * The icon's resource id, as used by MenuFragment.
	 */
	private int iconRes; // Resource ID for the icon image
	/**
	 * Public and mutable, not set by the constructor; starts false.
	 */
	public boolean selected = false;
	private String text; // Text label displayed for the menu item

	/**
	 * Returns the resource ID of the icon
	 * @return the icon resource ID
	 */
	public int getIconRes() {
		return this.iconRes;
	}

	/**
	 * Returns the text label of the menu item
	 * @return the menu text
	 */
	public String getText() {
		return this.text;
	}

	/**
	 * Sets the text label of the menu item
	 * @param s the text to set as the menu label
	 */
	public void setText(String s) {
		this.text = s;
	}

	/**
	 * Constructs a new MenuItem with the specified icon and text
	 * @param iconRes the resource ID for the menu item icon
	 * @param text the text label for the menu item
	 */
	public MenuItem(int iconRes, String text) {
		this.iconRes = iconRes;
		this.text = text;
	}
}
