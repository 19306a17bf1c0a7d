package com.ibm.sel.guardium.tools.gui;

import javax.swing.table.DefaultTableModel;

public class CustomTableModel extends DefaultTableModel {
	private static final long serialVersionUID = 1L;

	@Override
	public Class getColumnClass(int columnIndex) {
		// an empty table or missing value gives no hint about the column type
		if (getRowCount() == 0)
			return Object.class;
		// Only the first row decides the type of the whole column.
		Object colVal = super.getValueAt(0, columnIndex);
		if (colVal == null)
			return Object.class;
		try {
			// A value that parses as an int, such as "42", makes the column Integer so it sorts
			// numerically.
			Integer.parseInt(colVal.toString());
			return Integer.class;
		} catch (NumberFormatException e) {
			return Object.class;
		}
	}
}
