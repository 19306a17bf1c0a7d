/*
 * Drives GuardiumReportsGui against the ApplianceStandIn server with the sample data.
 * openConnected opens the frame, connects and waits until the refresh has ended. runReport chooses
 * a report and a period, then presses Run Report without waiting. runAndWait also waits for the
 * record count label. Each test then checks the report list, the parameter fields, the table,
 * exports, period checks and the managed unit drop-down.
 */
package com.ibm.sel.guardium.tools.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.border.LineBorder;

import org.junit.jupiter.api.Test;

class ReportsGuiTest extends GuiTestBase {

	/**
	 * The frame under test; its fields are read directly or through field().
	 */
	GuardiumReportsGui gui;
	JComboBox<String> reports;

	/**
	 * With a wrong token the report list never fills, so that path waits for the error message in
	 * the output pane instead.
	 */
	void openConnected(String token) throws Exception {
		gui = open(GuardiumReportsGui::new);
		reports = field(gui, "cmbReports");
		connect(gui.txtHost, gui.txtAccessToken, gui.btnRefresh, token);
		// The list is set before the buttons come back, so both mean the refresh has ended.
		waitFor("the report list", () -> TOKEN.equals(token) ? reports.getItemCount() > 1
				: gui.taOutput.getText().contains("Invalid access token"));
		// The refresh button comes back enabled when the refresh ends.
		waitFor("the buttons", gui.btnRefresh::isEnabled);
	}

	List<String> reportNames() throws Exception {
		return onEdt(() -> {
			List<String> names = new ArrayList<>();
			for (int i = 0; i < reports.getItemCount(); i++) {
				names.add(reports.getItemAt(i));
			}
			return names;
		});
	}

	/**
	 * Returns without waiting. Callers wait for the label or answer the dialog that the run opens.
	 */
	void runReport(String report, String from) throws Exception {
		onEdt(() -> {
			reports.setSelectedItem(report);
			gui.txtPeriodFrom.setText(from);
			gui.txtPeriodTo.setText("NOW");
			gui.btnRunReport.doClick();
			return null;
		});
	}

	void runAndWait(String report) throws Exception {
		runReport(report, "NOW -1 DAY");
		waitFor("the rows", () -> gui.lblRecordsCount.getText().startsWith("Displaying"));
	}

	@Test
	void reportListShowsDashReportsSortedAndAllButExcludedWithAll() throws Exception {
		openConnected(TOKEN);
		// Before Show All is checked, only the reports whose names start with a dash are listed.
		assertEquals(List.of("-- Select Report --", "- Sessions by DB User"), reportNames());

		click(gui.chckbxShowAllReports);
		waitFor("all reports", () -> reports.getItemCount() == 4);
		assertEquals(List.of("-- Select Report --", "- Sessions by DB User", "Activity Summary", "Managed Units"),
				reportNames());
		// Calling the renderer with a fresh JList shows the tooltip that the combo box renderer
		// gives an item.
		JComponent item = onEdt(() -> (JComponent) reports.getRenderer()
				.getListCellRendererComponent(new JList<>(), "Activity Summary", 2, false, false));
		assertEquals("Activity Summary", item.getToolTipText());
	}

	@Test
	void choosingAReportLaysOutItsParameters() throws Exception {
		openConnected(TOKEN);
		click(gui.chckbxShowAllReports);
		waitFor("all reports", () -> reports.getItemCount() == 4);
		onEdt(() -> {
			reports.setSelectedItem("- Sessions by DB User");
			return null;
		});
		// onEdt returns only after the selection listeners have run, so the parameter map is
		// already up to date here.
		assertEquals(1, gui.paramsComponents.size());
		gui.paramsComponents.forEach((label, text) -> {
			assertEquals("DB User Name:", label.getText());
			assertEquals("%", text.getText());
			// The parameter fields are placed straight on the content pane.
			assertTrue(label.getParent() == gui.getContentPane());
		});
		onEdt(() -> {
			reports.setSelectedItem("Activity Summary");
			return null;
		});
		assertTrue(gui.paramsComponents.isEmpty());
	}

	@Test
	void runReportFillsTheTableWithCollectorFirst() throws Exception {
		// The extra report returns a decimal and a number above the int range. Both must come back
		// as their own text.
		restartStandIn("INSERT INTO report VALUES ('- Sizes', 'SELECT 2.5 AS \"Ratio\", 3000000000 AS \"Bytes\"', '');");
		openConnected(TOKEN);
		runAndWait("- Sessions by DB User");
		assertEquals("Displaying 5 rows", gui.lblRecordsCount.getText());
		assertEquals("Collector", gui.tblReport.getColumnName(0));
		assertEquals(List.of("localhost", "localhost", "localhost", "localhost", "localhost"),
				column(gui.tblReport, "Collector"));
		assertEquals(List.of("APP_USER", "REPORTER", "SCOTT", "SYS", "WEBAPP"), column(gui.tblReport, "DB User Name"));
		assertEquals(Integer.class, gui.tblReport.getModel().getColumnClass(2));
		// The Collector column is made at least 100 wide.
		assertTrue(gui.tblReport.getColumnModel().getColumn(0).getPreferredWidth() >= 100);

		runReport("- Sizes", "NOW");
		waitFor("the sizes", () -> gui.tblReport.getColumnCount() == 3);
		assertEquals(List.of("2.5"), column(gui.tblReport, "Ratio"));
		assertEquals(List.of("3000000000"), column(gui.tblReport, "Bytes"));
	}

	@Test
	void runReportOnEachCheckedUnitWarnsAtMaxResults() throws Exception {
		openConnected(TOKEN);
		click(gui.btnGetManagedUnitsFromCM);
		waitFor("the units", () -> gui.cmbManagedUnits.getItemCount() == 2);
		// With a limit of 3 the first unit hits the maximum, which raises a dialog that must be
		// answered. The rows of both units then fill the table, Collector first.
		gui.maxResults = 3;
		runReport("- Sessions by DB User", "NOW -1 DAY");
		assertEquals("Maximum results (3) returned from collector1.local", answer(JOptionPane.OK_OPTION));
		waitFor("the rows", () -> gui.lblRecordsCount.getText().startsWith("Displaying"));
		assertEquals(List.of("collector1.local", "collector1.local", "collector1.local", "collector2.local",
				"collector2.local"), column(gui.tblReport, "Collector"));
	}

	@Test
	void runReportWithNoRowsOrAFailingCall() throws Exception {
		openConnected(TOKEN);
		// A period from NOW to NOW returns no rows.
		runReport("- Sessions by DB User", "NOW");
		waitFor("no rows", () -> gui.lblRecordsCount.getText().equals("No results returned"));

		onEdt(() -> {
			gui.txtAccessToken.setText("wrong");
			// Clearing gApi makes the next run build a new client with the wrong token, and that
			// run ends in the error dialog.
			gui.gApi = null;
			return null;
		});
		runReport("- Sessions by DB User", "NOW -1 DAY");
		assertEquals("Error running report \"- Sessions by DB User\"", answer(JOptionPane.OK_OPTION));
		// The failed run leaves the report list as it was.
		assertEquals(2, reports.getItemCount());
	}

	@Test
	void wrongTokenKeepsTheReportListAndGivesNoUnits() throws Exception {
		openConnected("wrong");
		onEdt(() -> {
			gui.btnGetManagedUnitsFromCM.doClick();
			return null;
		});
		// After connecting with the wrong token, both lists stay empty.
		assertEquals(0, reports.getItemCount());
		assertEquals(0, gui.cmbManagedUnits.getItemCount());
	}

	@Test
	void stopEndsARunningReport() throws Exception {
		openConnected(TOKEN);
		onEdt(() -> {
			reports.setSelectedItem("- Sessions by DB User");
			gui.txtPeriodFrom.setText("NOW -1 DAY");
			gui.txtPeriodTo.setText("NOW");
			return null;
		});
		// Setting standIn to null stops closeAll from stopping it again.
		standIn.stop();
		standIn = null;
		// A server that never answers keeps the report running.
		try (ServerSocket silent = new ServerSocket(8443, 5, InetAddress.getLoopbackAddress())) {
			gui.gApi = null;
			click(gui.btnRunReport);
			// While a run is in progress the button reads Stop, and a second click ends the run.
			waitFor("Stop", () -> gui.btnRunReport.getText().equals("Stop"));
			click(gui.btnRunReport);
			waitFor("Run Report", () -> gui.btnRunReport.getText().equals("Run Report"));
			assertFalse(gui.progressBar.isVisible());
		}
	}

	@Test
	void badPeriodTurnsRedAndStopsTheRun() throws Exception {
		openConnected(TOKEN);
		for (String period : new String[] { "NOW", "NOW -1 DAY", "NOW +12 HOUR", "2024-01-31 10:00:00" }) {
			gui.txtPeriodFrom.setText(period);
			// The period check runs on key release, so a release event follows each setText.
			key(gui.txtPeriodFrom, KeyEvent.KEY_RELEASED, KeyEvent.VK_A, 'a');
			assertFalse(gui.txtPeriodFrom.getBorder() instanceof LineBorder, period);
		}
		// Each of these is refused, and the field gets a red line border.
		for (String period : new String[] { "NOW -1 YEAR", "YESTERDAY", "2024-01-31", "NOW -1 DAYS" }) {
			gui.txtPeriodFrom.setText(period);
			key(gui.txtPeriodFrom, KeyEvent.KEY_RELEASED, KeyEvent.VK_A, 'a');
			assertEquals(Color.RED, ((LineBorder) gui.txtPeriodFrom.getBorder()).getLineColor(), period);
		}
		runReport("- Sessions by DB User", "LAST WEEK");
		// A refused period starts nothing that could be waited on, so the test sleeps and then
		// checks that the label is unchanged.
		Thread.sleep(500);
		assertEquals("No Results", gui.lblRecordsCount.getText());
		assertTrue(gui.txtPeriodFrom.getBorder() instanceof LineBorder);

		gui.txtPeriodTo.setText("");
		gui.txtPeriodTo.setCaretPosition(0);
		// Typed letters come out upper case: "n" and "o" make "NO".
		key(gui.txtPeriodTo, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'n');
		key(gui.txtPeriodTo, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'o');
		assertEquals("NO", gui.txtPeriodTo.getText());
	}

	@Test
	void filterKeepsMatchingRowsIgnoringCase() throws Exception {
		openConnected(TOKEN);
		runAndWait("- Sessions by DB User");
		onEdt(() -> {
			gui.txtFilter.setText("scott");
			return null;
		});
		// The filter is applied on key release, and "scott" matches SCOTT whatever the case.
		key(gui.txtFilter, KeyEvent.KEY_RELEASED, KeyEvent.VK_T, 't');
		assertEquals(List.of("SCOTT"), column(gui.tblReport, "DB User Name"));
	}

	@Test
	void exportWritesTheTableAndTheSelectedRows() throws Exception {
		openConnected(TOKEN);
		runAndWait("- Sessions by DB User");
		// The home folder is emptied before each test, so the export starts from no file.
		File all = new File(GuiHelper.homeFolder, "all.csv");
		click(gui.btnExportCsv);
		chooseFile(all);
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Report saved to: "));
		waitFor("the file", () -> all.length() > 0);
		List<String> lines = Files.readAllLines(all.toPath());
		// One header line and five rows.
		assertEquals(6, lines.size());
		assertEquals("\"Collector\",\"DB User Name\",\"Client IP\",\"Sessions\",", lines.get(0));
		assertEquals("\"localhost\",\"APP_USER\",\"10.0.0.7\",\"2\",", lines.get(1));

		File selected = new File(GuiHelper.homeFolder, "selected.csv");
		onEdt(() -> {
			// In the table's order (APP_USER, REPORTER, SCOTT...), view row 2 is SCOTT.
			gui.tblReport.setRowSelectionInterval(2, 2);
			return null;
		});
		clickMenu(gui.tblReport, "Export Selected");
		chooseFile(selected);
		answer(JOptionPane.OK_OPTION);
		// The file is closed once the dialog is answered.
		waitFor("the file", () -> selected.length() > 0);
		assertEquals(List.of(lines.get(0), "\"localhost\",\"SCOTT\",\"10.0.0.5\",\"3\","),
				Files.readAllLines(selected.toPath()));
	}

	@Test
	void outputPaneShowsPrintsAndMiddleClickClears() throws Exception {
		openConnected(TOKEN);
		System.out.println("hello pane");
		// The frame sends System.out into its output pane.
		waitFor("the line", () -> gui.taOutput.getText().contains("hello pane"));
		// A middle click on the pane clears it.
		mouse(gui.taOutput, MouseEvent.BUTTON2, new Point(5, 5));
		assertEquals("", gui.taOutput.getText());
	}

	@Test
	void syncManagedUnitsChecksEachAndTheDropDownToggles() throws Exception {
		openConnected(TOKEN);
		click(gui.btnGetManagedUnitsFromCM);
		waitFor("the units", () -> gui.cmbManagedUnits.getItemCount() == 2);
		assertEquals("collector1.local,collector2.local", gui.cmbManagedUnits.toString());
		// Both units start checked. Clicking item 0 unchecks collector1.local, and the drop-down
		// stays open. Clicking item 1 unchecks collector2.local, giving "". Clicking item 0 again
		// gives "collector1.local".
		clickDropDownItem(gui.cmbManagedUnits, 0);
		assertEquals("collector2.local", gui.cmbManagedUnits.toString());
		assertTrue(gui.cmbManagedUnits.isPopupVisible());
		clickDropDownItem(gui.cmbManagedUnits, 1);
		assertEquals("", gui.cmbManagedUnits.toString());
		clickDropDownItem(gui.cmbManagedUnits, 0);
		assertEquals("collector1.local", gui.cmbManagedUnits.toString());
	}
}
