/*
 * Drives GuardiumWhitelistGui against the ApplianceStandIn server. A second GuardiumAPI client
 * with the right token checks what the server holds after each action. settle waits for the
 * background task an action starts. importDefinitions answers the import confirmation and its four
 * result dialogs. runReport picks a report and a period, runs it and returns the table from the
 * tab named after it. The tests cover report tabs, adding and removing group members from table
 * rows and CSV files, installing policies, saved preferences, stopping a task and failing calls.
 */
package com.ibm.sel.guardium.tools.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.ibm.sel.guardium.api.GuardiumAPI;
import com.ibm.sel.guardium.tools.gui.Constants.Tuples;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class WhitelistGuiTest extends GuiTestBase {

	/**
	 * The group that the imported definitions create, whose members the tests read and change.
	 */
	static final String GROUP = "- Trusted Connections";
	static final String NOT_WHITELISTED = "- Session Count (Not Whitelisted)";

	GuardiumWhitelistGui gui;
	/**
	 * This client talks to the server directly, so what the GUI did can be checked on the server.
	 */
	GuardiumAPI api;

	void openConnected(String token) throws Exception {
		gui = open(GuardiumWhitelistGui::new);
		connect(gui.txtHost, gui.txtAccessToken, gui.btnRefresh, token);
		settle();
		// The client is made only after the GUI has connected, so it does not take part in the
		// GUI's calls.
		api = new GuardiumAPI("localhost", 8443, TOKEN);
	}

	/** Waits for the background task that the last action started. */
	void settle() throws Exception {
		// The sleep gives the task time to show the progress bar; otherwise waitFor could pass
		// before the task had started.
		Thread.sleep(300);
		waitFor("the task to end", () -> !gui.progressBar.isVisible());
	}

	List<String> importDefinitions() throws Exception {
		click(gui.btnImportDefinitions);
		List<String> answers = new ArrayList<>();
		answers.add(answer(JOptionPane.YES_OPTION));
		// Four result dialogs, one for each imported file named in the assertion of the first
		// test.
		for (int i = 0; i < 4; i++) {
			answers.add(answer(JOptionPane.OK_OPTION));
		}
		// The imported policy's name ends up in the policy field, with a trailing semicolon.
		waitFor("the policy", () -> gui.txtPolicy.getText().equals("- Whitelist Policy;"));
		settle();
		return answers;
	}

	JTable runReport(String report) throws Exception {
		// The report combo box is private, so it is read through reflection.
		JComboBox<String> reports = field(gui, "cmbReportName");
		onEdt(() -> {
			reports.setSelectedItem(report);
			gui.txtPeriodFrom.setText("NOW -10 DAY");
			gui.txtPeriodTo.setText("NOW");
			return null;
		});
		// Choosing a report starts a parameter lookup, which must end before Run Report is
		// pressed.
		settle();
		click(gui.btnRunReport);
		settle();
		waitFor("the rows", () -> gui.lblRecordsCount.getText().startsWith("Displaying"));
		return table(report);
	}

	JTable table(String tab) throws Exception {
		// mapTables maps each tab title to the table in that tab.
		return GuiTestBase.<Map<String, JTable>>field(gui, "mapTables").get(tab);
	}

	List<String> members() {
		List<String> members = new ArrayList<>();
		api.getTuplesGroupMembers(GROUP, null, Tuples.CLIENT_IP, Tuples.SOURCE_APP, Tuples.DB_USER_NAME,
				Tuples.SERVER_IP, Tuples.SERVICE_NAME).forEach(member -> members.add(String.join("+",
						member.getAsJsonObject().entrySet().stream().map(e -> e.getValue().getAsString()).toList())));
		return members;
	}

	@Test
	void importDefinitionsAddsReportsGroupAndPolicy() throws Exception {
		openConnected(TOKEN);
		List<String> answers = importDefinitions();
		assertTrue(answers.get(0).startsWith("This will import the following:"));
		assertEquals(List.of("Imported -WhitelistPolicy.sql", "Imported -SessionCount(NotWhitelisted).sql",
				"Imported -SessionCount(Whitelisted).sql", "Imported -SQLCount.sql"), answers.subList(1, 5));
		assertEquals(GROUP, gui.cmbWhitelistGroups.getItemAt(0));
		assertTrue(api.getAllReports().toString().contains("- SQL Count"));
	}

	@Test
	void reportParametersFollowTheChosenReport() throws Exception {
		openConnected(TOKEN);
		importDefinitions();
		click(gui.btnRefresh);
		settle();
		List<String> fields = new ArrayList<>();
		gui.paramsComponents.forEach((label, text) -> fields.add(label.getText() + text.getText()));
		// After the refresh, the selected report shows these two parameters with their default
		// values.
		assertEquals(List.of("DB User Name:%", "Minimum Count:1"), fields);
		var oldLabel = gui.paramsComponents.keySet().iterator().next();

		runReport(NOT_WHITELISTED);
		assertTrue(gui.paramsComponents.isEmpty());
		// Changing the report takes the old parameter labels off their container.
		assertNull(oldLabel.getParent());
	}

	@Test
	void runReportFillsATabNamedAfterTheReport() throws Exception {
		restartStandIn("INSERT INTO report VALUES ('- Sizes', 'SELECT 2.5 AS \"Ratio\", 3000000000 AS \"Bytes\"', '');");
		openConnected(TOKEN);
		importDefinitions();
		JTable table = runReport(NOT_WHITELISTED);
		assertEquals("Displaying 6 rows", gui.lblRecordsCount.getText());
		assertEquals("Collector", table.getColumnName(0));
		// Rows keep the order the server returned them in; they are not sorted by IP.
		assertEquals(List.of("10.0.0.5", "10.0.0.7", "10.0.1.5", "10.0.1.6", "10.0.1.9", "10.0.0.8"),
				column(table, "Client IP"));
		runReport("- SQL Count");
		// Per these assertions, the first tab now carries the latest report's name. Running the
		// first report again adds a second tab and selects it.
		assertEquals("- SQL Count", gui.tabbedPane.getTitleAt(0));
		runReport(NOT_WHITELISTED);
		assertEquals(2, gui.tabbedPane.getTabCount());
		assertEquals(NOT_WHITELISTED, gui.tabbedPane.getTitleAt(gui.tabbedPane.getSelectedIndex()));

		// A right click makes the report box editable, as checked in
		// groupListTabsAndReportNameGestures.
		mouse(field(gui, "cmbReportName"), MouseEvent.BUTTON3, new Point(5, 5));
		JTable sizes = runReport("- Sizes");
		assertEquals(List.of("2.5"), column(sizes, "Ratio"));
		assertEquals(List.of("3000000000"), column(sizes, "Bytes"));
	}

	@Test
	void addGroupJoinsTheListOnce() throws Exception {
		openConnected(TOKEN);
		importDefinitions();
		// The same group is added twice through the group dialog.
		for (int i = 0; i < 2; i++) {
			click(gui.btnAddGroup);
			JComboBox<?> groups = dialogWith(JComboBox.class);
			onEdt(() -> {
				groups.setSelectedItem(GROUP);
				return null;
			});
			answer(JOptionPane.OK_OPTION);
		}
		waitFor("the group", () -> gui.cmbWhitelistGroups.getItemCount() == 1);
		// After a short pause the count is checked again, so a second add that arrived late would
		// still be caught.
		Thread.sleep(300);
		assertEquals(1, gui.cmbWhitelistGroups.getItemCount());
	}

	@Test
	void showWhitelistListsTheMembersByTuple() throws Exception {
		openConnected(TOKEN);
		importDefinitions();
		runReport(NOT_WHITELISTED);
		// The member is added directly on the server, so Show Whitelist must read it back from
		// there.
		api.addMemberToGroup("10.0.0.5+sqlplus%+SCOTT+10.0.0.9+ORCL", GROUP, "");
		click(gui.btnGetGroup);
		settle();
		waitFor("the tab", () -> gui.tabbedPane.getTabCount() == 2);
		assertEquals(GROUP, gui.tabbedPane.getTitleAt(1));
		JTable table = table(GROUP);
		waitFor("the member", () -> table.getRowCount() == 1);
		assertEquals(List.of("Client IP", "Source Program", "DB User Name", "Server IP", "Service Name"),
				List.of(table.getColumnName(0), table.getColumnName(1), table.getColumnName(2),
						table.getColumnName(3), table.getColumnName(4)));
		assertEquals(List.of("sqlplus%"), column(table, "Source Program"));
	}

	@Test
	void addToWhitelistMakesMembersOfTheSelectedRows() throws Exception {
		openConnected(TOKEN);
		importDefinitions();
		JTable table = runReport(NOT_WHITELISTED);
		// The Toad row is found by its Source Program, not by a fixed index.
		int toad = column(table, "Source Program").indexOf("C:\\Program Files\\Toad\\toad.exe");
		onEdt(() -> {
			table.setRowSelectionInterval(toad, toad);
			return null;
		});
		clickMenu(table, "Add to whitelist");
		// Answering No declines the offer to deploy the policy.
		assertEquals("Whitelist updated, deploy the policy for changes to take effect?", answer(JOptionPane.NO_OPTION));
		// In the stored member, the drive colon with its backslash and each space or backslash of
		// the path appear as %.
		assertEquals(List.of("10.0.0.8+C%Program%Files%Toad%toad.exe+SYS+10.0.0.9+ORCL"), members());
		assertEquals(Color.green, CustomTableCellRenderer.highlightColor);
		// The row just added is painted in the highlight colour.
		assertEquals(Color.green, onEdt(() -> table.prepareRenderer(table.getCellRenderer(toad, 1), toad, 1).getBackground()));
		// The whitelisted session drops out of the report: 5 rows instead of 6.
		assertEquals(5, runReport(NOT_WHITELISTED).getRowCount());
	}

	@Test
	void removeFromWhitelistTakesTheMembersOut() throws Exception {
		openConnected(TOKEN);
		importDefinitions();
		api.addMemberToGroup("10.0.0.5+sqlplus.exe+SCOTT+10.0.0.9+ORCL", GROUP, "");
		JTable table = runReport("- Session Count (Whitelisted)");
		onEdt(() -> {
			table.setRowSelectionInterval(0, 0);
			return null;
		});
		clickMenu(table, "Remove from whitelist");
		answer(JOptionPane.NO_OPTION);
		assertEquals(List.of(), members());
		// After a removal the highlight colour is red.
		assertEquals(Color.red, CustomTableCellRenderer.highlightColor);
	}

	@Test
	void importWhitelistMakesMembersOfTheCsvRows() throws Exception {
		openConnected(TOKEN);
		importDefinitions();
		File csv = new File(GuiHelper.homeFolder, "whitelist.csv");
		// The header names its columns, and the file holds two data rows. The blank Source Program
		// of the first row ends up as "%" in the member.
		Files.writeString(csv.toPath(), "\"Collector\",\"Client IP\",\"Server IP\",\"OS User\",\"DB User Name\","
				+ "\"Service Name\",\"Database Name\",\"Source Program\",\"Count of Session Id\",\n"
				+ "\"localhost\",\"10.0.1.5\",\"10.0.1.20\",\"web\",\"WEBAPP\",\"SALES\",\"SALES\",\" \",\"2\",\n"
				+ "\"localhost\",\"10.0.0.7\",\"10.0.0.9\",\"app\",\"APP_USER\",\"ORCL\",\"ORCL\",\"java -jar app.jar\",\"2\",\n");
		click(gui.btnImportWhiteList);
		chooseFile(csv);
		answer(JOptionPane.NO_OPTION);
		assertEquals(List.of("10.0.0.7+java%-jar%app.jar+APP_USER+10.0.0.9+ORCL", "10.0.1.5+%+WEBAPP+10.0.1.20+SALES"),
				members());
	}

	@Test
	void installPoliciesOnEachCheckedUnit() throws Exception {
		openConnected(TOKEN);
		importDefinitions();
		click(gui.btnGetManagedUnitFromCM);
		waitFor("the units", () -> gui.cmbManagedUnits.getItemCount() == 2);
		click(gui.btnInstallPolicy);
		// The confirmation ends with the numbered order in which the policies will be installed.
		assertTrue(answer(JOptionPane.YES_OPTION).endsWith("order: \n1) - Whitelist Policy\n"));
		// One result dialog per checked unit, in list order.
		assertEquals("Installed - Whitelist Policy on collector1.local", answer(JOptionPane.OK_OPTION));
		assertEquals("Installed - Whitelist Policy on collector2.local", answer(JOptionPane.OK_OPTION));
	}

	@Test
	void reinstallPoliciesShowsEachAnswer() throws Exception {
		openConnected(TOKEN);
		importDefinitions();
		// The policy is installed first, so the reinstall finds it on the host. The second name in
		// the field is never installed, so it gets the HTTP 400 line.
		api.installPolicy("- Whitelist Policy", "");
		onEdt(() -> {
			gui.txtPolicy.setText("- Whitelist Policy;- Missing Policy");
			return null;
		});
		click(gui.btnReinstallPolicies);
		answer(JOptionPane.YES_OPTION);
		assertEquals("Reinstalled - Whitelist Policy on the host\n"
				+ "HTTP 400: - Missing Policy is not installed on the host\n", answer(JOptionPane.OK_OPTION));
	}

	@Test
	void groupListTabsAndReportNameGestures() throws Exception {
		openConnected(TOKEN);
		importDefinitions();
		runReport(NOT_WHITELISTED);
		// The Delete key opens a modal confirmation. The event is therefore posted with
		// invokeLater, and answer waits for the dialog.
		SwingUtilities.invokeLater(() -> gui.cmbWhitelistGroups.dispatchEvent(new KeyEvent(gui.cmbWhitelistGroups,
				KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED)));
		assertTrue(answer(JOptionPane.YES_OPTION).endsWith(GROUP));
		waitFor("the removal", () -> gui.cmbWhitelistGroups.getItemCount() == 0);

		// A middle click on the tab strip closes the one report tab.
		mouse(gui.tabbedPane, MouseEvent.BUTTON2, new Point(5, 5));
		assertEquals(0, gui.tabbedPane.getTabCount());

		JComboBox<String> reports = field(gui, "cmbReportName");
		mouse(reports, MouseEvent.BUTTON3, new Point(5, 5));
		assertTrue(reports.isEditable());
	}

	@Test
	void preferencesAreSavedOnCloseAndRestoredOnOpen() throws Exception {
		openConnected(TOKEN);
		click(gui.btnGetManagedUnitFromCM);
		waitFor("the units", () -> gui.cmbManagedUnits.getItemCount() == 2);
		clickDropDownItem(gui.cmbManagedUnits, 0);
		onEdt(() -> {
			gui.cmbWhitelistGroups.addItem(GROUP);
			gui.txtPolicy.setText("- Whitelist Policy;");
			gui.setSize(1200, 700);
			// Closing the window writes the preferences.
			gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		String saved = Files.readString(new File(GuiHelper.homeFolder, gui.getPrefsFileName()).toPath());
		// The token is not saved as plain text.
		assertFalse(saved.contains(TOKEN));

		GuardiumWhitelistGui reopened = open(GuardiumWhitelistGui::new);
		assertEquals("localhost", reopened.txtHost.getText());
		assertEquals(TOKEN, new String(reopened.txtAccessToken.getPassword()));
		assertEquals("- Whitelist Policy;", reopened.txtPolicy.getText());
		// The unit unchecked before closing is still unchecked, and both units are listed again.
		assertEquals("collector2.local", reopened.cmbManagedUnits.toString());
		assertEquals(2, reopened.cmbManagedUnits.getItemCount());
		assertEquals(GROUP, reopened.cmbWhitelistGroups.getItemAt(0));
		assertEquals(new Dimension(1200, 700), reopened.getSize());

		// The prefs file alone does not give the token back: it needs this user's key file too.
		new File(GuiHelper.homeFolder, "key").delete();
		assertEquals("", new String(open(GuardiumWhitelistGui::new).txtAccessToken.getPassword()));
	}

	@Test
	void stopEndsTheRunningTask() throws Exception {
		// The server is stopped before the frame opens, so the first call after connecting already
		// hangs.
		standIn.stop();
		standIn = null;
		// A server that never answers keeps the parameter lookup running, before any report ran.
		try (ServerSocket silent = new ServerSocket(8443, 5, InetAddress.getLoopbackAddress())) {
			gui = open(GuardiumWhitelistGui::new);
			connect(gui.txtHost, gui.txtAccessToken, gui.btnRefresh, TOKEN);
			// Connecting starts the parameter lookup, and during that task the run button reads
			// Stop.
			waitFor("Stop", () -> gui.btnRunReport.getText().equals("Stop"));
			click(gui.btnRunReport);
			waitFor("Run Report", () -> gui.btnRunReport.getText().equals("Run Report"));
			assertFalse(gui.progressBar.isVisible());
		}
	}

	@Test
	void groupTypesGiveTuplesAndAnIncompatibleGroupIsRefused() throws Exception {
		// Two extra groups: one with a tuple name that maps to nothing, and one with other wording
		// of known tuples.
		restartStandIn("INSERT INTO grp VALUES ('Odd Group', 'Client IP/Colour'), ('Alt Group', 'Client IP address/OS User');");
		openConnected(TOKEN);
		importDefinitions();
		assertEquals(List.of(Tuples.CLIENT_IP, Tuples.SOURCE_APP, Tuples.DB_USER_NAME, Tuples.SERVER_IP,
				Tuples.SERVICE_NAME), api.getGroupDefinition(GROUP));
		assertEquals(List.of(Tuples.CLIENT_IP, Tuples.OS_USER), api.getGroupDefinition("Alt Group"));
		// A group type with an unknown part and a group that does not exist both give null.
		assertNull(api.getGroupDefinition("Odd Group"));
		assertNull(api.getGroupDefinition("No Such Group"));

		JTable table = runReport(NOT_WHITELISTED);
		onEdt(() -> {
			gui.cmbWhitelistGroups.addItem("Odd Group");
			gui.cmbWhitelistGroups.setSelectedItem("Odd Group");
			table.setRowSelectionInterval(0, 0);
			return null;
		});
		clickMenu(table, "Add to whitelist");
		// The group with no usable tuples refuses the add, the remove and the read, each with its
		// own error dialog.
		assertEquals("Error adding to group \"Odd Group\", incompatible Group.", answer(JOptionPane.OK_OPTION));
		settle();
		clickMenu(table, "Remove from whitelist");
		assertEquals("Error deleting from group \"Odd Group\"", answer(JOptionPane.OK_OPTION));
		settle();
		click(gui.btnGetGroup);
		assertEquals("Error reading group \"Odd Group\"", answer(JOptionPane.OK_OPTION));
		settle();
		// The Show Whitelist button is enabled again after its read failed.
		assertTrue(onEdt(gui.btnGetGroup::isEnabled));
	}

	@Test
	void failingCallsGiveTheErrorDialogOrEmptyResults() throws Exception {
		openConnected("wrong");
		onEdt(() -> {
			gui.cmbWhitelistGroups.addItem(GROUP);
			return null;
		});
		click(gui.btnGetGroup);
		assertEquals("Error reading group \"- Trusted Connections\"", answer(JOptionPane.OK_OPTION));
		assertTrue(gui.paramsComponents.isEmpty());
		GuardiumAPI wrong = new GuardiumAPI("localhost", 8443, "wrong");
		// A client with the wrong token is not initialized. Its calls give an empty group array
		// and a null report instead of throwing.
		assertFalse(wrong.isInitialized());
		assertEquals(new JsonArray(), wrong.getAllGroups());
		assertNull(wrong.getReport(NOT_WHITELISTED, 1, 10, Map.of()));
		// An add to an unknown group returns false, and a policy install on an unknown unit
		// returns the server's error text.
		assertFalse(api.addMemberToGroup("1+2+3+4+5", "No Such Group", ""));
		assertEquals("HTTP 400: Unknown managed unit: nowhere", api.installPolicy("- Whitelist Policy", "nowhere"));
	}
}
