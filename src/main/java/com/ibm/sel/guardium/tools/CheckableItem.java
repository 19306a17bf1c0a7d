package com.ibm.sel.guardium.tools;

/**
 * An item of a CheckedComboBox: its text and whether it is checked.
 */
public class CheckableItem {
	public final String text;
	/**
	 * Package-private so CheckedComboBox toggles it directly; other packages can only read it.
	 */
	boolean selected;

	public CheckableItem(String text, boolean selected) {
		this.text = text;
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	@Override
	public String toString() {
		return text;
	}
}
