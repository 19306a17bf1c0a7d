package com.ibm.sel.guardium.tools;

import java.util.StringJoiner;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

/**
 * A combo box whose drop-down shows each item with a check box. Choosing an item toggles its
 * check and leaves the drop-down open.
 */
public class CheckedComboBox<E extends CheckableItem> extends JComboBox<E> {

	private static final long serialVersionUID = 1L;

	private boolean keepOpen;

	public CheckedComboBox() {
		// One check box paints every cell, so each call must set all of its state.
		JCheckBox checkBox = new JCheckBox();
		setRenderer((list, item, index, isSelected, cellHasFocus) -> {
			checkBox.setText(item == null ? "" : item.text);
			checkBox.setSelected(item != null && item.selected);
			checkBox.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
			checkBox.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
			return checkBox;
		});
		addActionListener(e -> {
			// Only a choice made in the drop-down toggles the item, not a selection made in code.
			if (isPopupVisible() && getSelectedItem() != null) {
				CheckableItem item = (CheckableItem) getSelectedItem();
				item.selected = !item.selected;
				// Tells the next setPopupVisible(false), which the combo box makes after a choice,
				// to leave the drop-down open.
				keepOpen = true;
				repaint();
			}
		});
	}

	@Override
	public void setPopupVisible(boolean visible) {
		if (visible || !keepOpen) {
			super.setPopupVisible(visible);
		}
		// The flag counts once; the close request after it closes as usual.
		keepOpen = false;
	}

	/**
	 * @return the checked items' text joined by ",", "" when none is checked
	 */
	@Override
	public String toString() {
		StringJoiner checked = new StringJoiner(",");
		for (int i = 0; i < getItemCount(); i++) {
			if (getItemAt(i).selected) {
				checked.add(getItemAt(i).text);
			}
		}
		return checked.toString();
	}
}
