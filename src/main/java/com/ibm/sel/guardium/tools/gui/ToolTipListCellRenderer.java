/*
 * Renders list items as usual and also sets each item's text as its tooltip, for items too long to
 * read in the list.
 */
package com.ibm.sel.guardium.tools.gui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows each list item's text as its tooltip.
 */
public class ToolTipListCellRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// The one component is reused for every row, so the tooltip is set on each call; a null
		// item clears it.
		setToolTipText(value == null ? null : value.toString());
		return component;
	}
}
