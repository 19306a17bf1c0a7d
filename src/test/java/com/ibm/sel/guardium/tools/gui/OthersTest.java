/*
 * Checks three pieces that need neither frames nor the server: what JSONTest.main prints, the CSV
 * text GuiHelper.copyToClipboard puts on the system clipboard, and how CustomTableModel's column
 * classes make a row sorter order numbers.
 */
package com.ibm.sel.guardium.tools.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.ibm.sel.guardium.api.JSONTest;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class OthersTest {

	@Test
	void jsonTestPrintsThatItsPeriodMatches() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			JSONTest.main(new String[0]);
		} finally {
			// System.out is restored in finally, so a throwing main does not leave later output
			// captured.
			System.setOut(out);
		}
		assertEquals("true", printed.toString().trim());
	}

	@Test
	void copyToClipboardPutsTheRowsAsCsv() throws Exception {
		JsonArray rows = JsonParser.parseString("[{\"Client IP\":\"10.0.0.5\",\"SQL\":\"SELECT \\\"A\\\"\"},"
				+ "{\"Client IP\":\"10.0.0.7\",\"SQL\":\"x\"}]").getAsJsonArray();
		GuiHelper.copyToClipboard(rows);
		// The header comes from the first row's keys. Each value is quoted, with inner quotes
		// doubled, and every line ends with a comma before its newline.
		assertEquals("\"Client IP\",\"SQL\",\n\"10.0.0.5\",\"SELECT \"\"A\"\"\",\n\"10.0.0.7\",\"x\",\n",
				Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	void numericColumnsSortAsNumbers() throws Exception {
		CustomTableModel model = new CustomTableModel();
		model.addColumn("Count");
		model.addColumn("Client IP");
		for (int count : new int[] { 10, 9, 100 }) {
			model.addRow(new Object[] { count, "10.0.0." + count });
		}
		JTable table = new JTable(model);
		table.setAutoCreateRowSorter(true);
		// Sorted as numbers the column gives 9, 10, 100; sorted as text it would give 10, 100, 9.
		table.getRowSorter().toggleSortOrder(0);
		assertEquals(List.of(9, 10, 100), List.of(table.getValueAt(0, 0), table.getValueAt(1, 0), table.getValueAt(2, 0)));
		// A text column keeps Object as its class.
		assertEquals(Object.class, model.getColumnClass(1));
	}
}
