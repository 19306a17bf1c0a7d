package com.ibm.sel.guardium.tools.gui;

import java.awt.Color;
import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Paints the rows whose view indices are in highlightedRows in highlightColor, and the others as
 * usual.
 */
public class CustomTableCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Static: one colour shared by every instance.
	 */
	public static Color highlightColor = Color.green;

	public final Set<Integer> highlightedRows = new HashSet<>();

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// A colour set on this renderer would stick to the rows painted after it, so each cell starts
		// from the table's own colours.
		setBackground(null);
		Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// row is the view index, so after sorting or filtering the highlight stays at the
		// position, not with the data.
		if (highlightedRows.contains(row)) {
			component.setBackground(highlightColor);
		}
		return component;
	}
}
