/*
 * Swing window that connects to a Guardium host using a host name and an access token, lists the
 * host's reports in a combo box, and runs the chosen report into a sortable, filterable table that
 * can be exported as CSV. Report names and per-report parameters come from a GuardiumAPI client
 * created on first use. Choosing a report rebuilds text fields in grid rows 2 and 3, and their
 * values join the period and managed-unit parameters when Run Report is pressed. Network work runs
 * on background threads that call startedBackgroundTask first and finishedBackgroundTask last;
 * those two calls switch the Run Report button between running a report and stopping reportThread.
 * Swing updates from those threads are posted back with invokeLater, and console output is
 * redirected into the lower text area.
 */
package com.ibm.sel.guardium.tools.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ibm.sel.guardium.api.GuardiumAPI;
import com.ibm.sel.guardium.tools.CheckableItem;
import com.ibm.sel.guardium.tools.CheckedComboBox;
import com.ibm.sel.guardium.tools.TextAreaOutputStream;
import com.ibm.sel.guardium.tools.UpperCaseKeyAdapter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

/**
 * Main GUI for the GuardiumTools swing GUI
 *
 */
public class GuardiumReportsGui extends GuardiumToolsFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Regex of report-name prefixes that addReportToList always drops, even when All is checked.
	 * matches() needs the whole name to match, which is why each alternative ends in .*.
	 */
	private static final String REPORTS_EXECLUDED = "^GDPR.*|^Basel II.*|^PCI.*|^SOX.*|^Data Privacy.*|^BigData Intelligence.*|^CCPA.*|^CAS.*|^Azure.*|^DB2 for i.*|^DB2 z/OS.*|^Hadoop.*";
	
	public static final String VERSION = "1.4";

	protected JTextField txtHost;
	protected JTextField txtPeriodFrom;
	protected JPasswordField txtAccessToken;
	protected JTable tblReport;
	/**
	 * This is the only button that becomes Stop while a task runs, which is why it carries the
	 * NotDisablable marker, unlike the buttons switched through GuiHelper.setButtonsEnabled.
	 */
	@NotDisablable
	protected JButton btnRunReport;
	protected JTextArea taOutput;
	protected JSplitPane splitPane;
	protected JProgressBar progressBar;
	protected JLabel lblRecordsCount;
	/**
	 * This is a field rather than a local so the lambda in populateTable can increment it; after a
	 * run it holds the number of rows displayed.
	 */
	protected int rowsCount;
	protected CustomTableCellRenderer customTableCellRenderer;
	/**
	 * getGuardiumAPI creates this on demand and reconnect drops it; it is transient, so it is not
	 * serialized with the frame.
	 */
	protected transient GuardiumAPI gApi;
	protected JButton btnExportCsv;
	private JComboBox<String> cmbReports;
	protected JTextField txtPeriodTo;
	/**
	 * Row limit passed to each getReport call. A result of exactly this size triggers the
	 * maximum-results warning; for example, 5000 rows from one managed unit produce a warning
	 * naming that unit.
	 */
	protected int maxResults = 5000;
	/**
	 * Holds the dynamic parameter label and field pairs in insertion order. Each label reads the
	 * parameter name plus ":", and populateReportParams strips that colon again.
	 */
	protected transient Map<JLabel, JTextField> paramsComponents = new LinkedHashMap<>();
	protected JButton btnRefresh;
	protected JCheckBox chckbxShowAllReports;
	private transient GuiComponentsValidator validator = new GuiComponentsValidator();
	protected JTextField txtFilter;
	protected CheckedComboBox<CheckableItem> cmbManagedUnits;
	protected JButton btnGetManagedUnitsFromCM;
	/**
	 * The background thread that Stop ends; startedBackgroundTask overwrites it with whichever
	 * task is currently running.
	 */
	private transient Thread reportThread;

	/**
	 * Builds a client from the current host and token text on port 8443 when none exists or the
	 * existing one reports that it is not initialized. Otherwise it reuses the existing client, so
	 * edits to host or token take effect only after reconnect.
	 */
	public GuardiumAPI getGuardiumAPI() {
		if (gApi == null || !gApi.isInitialized()) {
			gApi = new GuardiumAPI(txtHost.getText(), 8443, new String(txtAccessToken.getPassword()));
		}
		
		return gApi;
	}
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// If the Nimbus look and feel fails, only a stack trace is printed and startup continues
		// with the default look and feel.
		try {
			UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		GuiHelper.checkLicense();

		// The frame is constructed on the event dispatch thread.
		SwingUtilities.invokeLater(GuardiumReportsGui::new);
	}

	/**
	 * Create the application.
	 */
	public GuardiumReportsGui() {
		setIconImage(Toolkit.getDefaultToolkit().getImage(GuardiumReportsGui.class.getResource("/resources/shield.png")));
		setTitle("Guardium Instant Reports " + VERSION);
		setResizable(true);
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		// There are eight column specs and fourteen row specs, and the cell strings below read
		// "cell column row [spanX spanY]". Rows 2 and 3 are left empty here because
		// doReportSelected places the report parameter fields there.
		getContentPane().setLayout(new MigLayout("", "[][grow 80][][grow][][grow][][grow]", "[][][][][][][][][][][][][grow][baseline]"));

		JLabel lblHost = new JLabel("Host:");
		getContentPane().add(lblHost, "cell 0 0,alignx trailing");

		txtHost = new JTextField();
		getContentPane().add(txtHost, "flowx,cell 1 0,growx");
		txtHost.setColumns(10);

		JLabel lblAccessToken = new JLabel("Access Token:");
		getContentPane().add(lblAccessToken, "cell 2 0,alignx trailing");

		txtAccessToken = new JPasswordField();
		txtAccessToken.setText("");
		getContentPane().add(txtAccessToken, "cell 3 0,growx");
		
		JLabel lblFilter = new JLabel("Filter:");
		getContentPane().add(lblFilter, "cell 6 0,alignx trailing");

		txtFilter = new JTextField();
		getContentPane().add(txtFilter, "cell 7 0,growx");
		txtFilter.setColumns(10);

		JLabel lblReportName = new JLabel("Report Name:");
		getContentPane().add(lblReportName, "cell 0 1,alignx trailing");

	    cmbReports = new JComboBox<>();
	    cmbReports.setMaximumRowCount(40);
		getContentPane().add(cmbReports, "flowx,cell 1 1,growx");

		JLabel lblPeriodFrom = new JLabel("Period From:");
		getContentPane().add(lblPeriodFrom, "cell 2 1,alignx trailing");

		txtPeriodFrom = new JTextField();
		txtPeriodFrom.setToolTipText("Example: NOW -1 DAY");
		getContentPane().add(txtPeriodFrom, "cell 3 1,growx");
		txtPeriodFrom.setColumns(10);

		JLabel lblPeriodTo = new JLabel("Period To:");
		getContentPane().add(lblPeriodTo, "cell 4 1,alignx trailing");

		txtPeriodTo = new JTextField();
		getContentPane().add(txtPeriodTo, "cell 5 1,growx");
		txtPeriodTo.setColumns(10);
		
	    JLabel lblManagedUnits = new JLabel("Managed Units:");
	    getContentPane().add(lblManagedUnits, "cell 6 1,alignx leading");
		
		cmbManagedUnits = new CheckedComboBox<>();
		cmbManagedUnits.setMinimumSize(cmbReports.getMinimumSize());
		getContentPane().add(cmbManagedUnits, "flowx,cell 7 1,growx");

		splitPane = new JSplitPane();
		splitPane.setResizeWeight(0.5);
		splitPane.setPreferredSize(new Dimension(202, 202));
		splitPane.setAlignmentY(Component.CENTER_ALIGNMENT);
		splitPane.setAlignmentX(Component.CENTER_ALIGNMENT);
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		// Spans all 8 columns and rows 5 to 12; row 12 is the grow row, so the split pane takes up
		// any spare height.
		getContentPane().add(splitPane, "cell 0 5 8 8,grow");

		JScrollPane scrollPane = new JScrollPane();
		splitPane.setRightComponent(scrollPane);

		taOutput = new JTextArea();
		taOutput.setFont(new Font("Monospaced", Font.PLAIN, 12));
		taOutput.setToolTipText("Mouse middle-click to clear");
		scrollPane.setViewportView(taOutput);

		JScrollPane scrollPaneTable = new JScrollPane();
		splitPane.setLeftComponent(scrollPaneTable);

		tblReport = new JTable();
		tblReport.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		scrollPaneTable.setViewportView(tblReport);

		progressBar = new JProgressBar();
		progressBar.setVisible(false);
		progressBar.setValue(50);
		// Bottom row 13 holds the progress bar, the record count and the button panel.
		getContentPane().add(progressBar, "cell 0 13 2 1,alignx leading");

		lblRecordsCount = new JLabel("No Results");
		getContentPane().add(lblRecordsCount, "cell 3 13,alignx right");

		JPanel panel = new JPanel();
		panel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		panel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		getContentPane().add(panel, "cell 5 13 3 1,alignx trailing,aligny bottom");

		btnRunReport = new JButton("Run Report");
		panel.add(btnRunReport);
		
		btnExportCsv = new JButton("Export CSV");
		panel.add(btnExportCsv);
		
		btnRefresh = new JButton("\uD83D\uDD01");
		btnRefresh.setToolTipText("Refresh server connection");
		// Shares cell 1 0 with txtHost, which was added with flowx, so the button sits to the
		// right of the host field.
		getContentPane().add(btnRefresh, "cell 1 0");
		
		chckbxShowAllReports = new JCheckBox("All");
		chckbxShowAllReports.setToolTipText("Show all reports in the system");
		getContentPane().add(chckbxShowAllReports, "cell 1 1");
		
		btnGetManagedUnitsFromCM = new JButton("\u26A1");
		btnGetManagedUnitsFromCM.setToolTipText("Sync the Managed Units from the CM");
		getContentPane().add(btnGetManagedUnitsFromCM, "cell 7 1");

		// The window is shown before init runs, so preference loading and the first fetch of the
		// report list happen with the window already visible.
		setVisible(true);

		init();
	}


	/**
	 * Basic init function that binds event listeners and sets defaults
	 */
	private void init() {
		
		// Runs before the host check below, so whatever this puts into the host field counts
		// there.
		GuiHelper.loadPrefs(this);

		setMinimumSize(new Dimension(1100, 600));

		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent windowEvent) {
				GuiHelper.savePrefs(GuardiumReportsGui.this);
			}
		});

		// startedBackgroundTask removes this listener as index 0 and finishedBackgroundTask adds
		// it back, so btnRunReport must keep exactly one action listener.
		btnRunReport.addActionListener(e -> {
			getReport();
		});

		btnExportCsv.addActionListener(e -> {
			GuiHelper.exportCsv(GuiHelper.getJsonFromTable(tblReport, false));
		});
		
		btnRefresh.addActionListener(e -> reconnect());
		
		// Reloads the list because addReportToList filters on this checkbox.
		chckbxShowAllReports.addActionListener(e -> {
			populateReports();
		});
		
		btnGetManagedUnitsFromCM.addActionListener(e -> getManagedUnitsFromCM());
		
		TextAreaOutputStream textAreaOutputStream = new TextAreaOutputStream(taOutput);
		PrintStream out = new PrintStream(textAreaOutputStream);
		// From here on, anything printed, including stack traces from caught exceptions, appears
		// in taOutput; startedBackgroundTask clears that area at the start of each task.
		System.setOut(out);
		System.setErr(out);

		taOutput.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// BUTTON2 is the middle mouse button.
				if (e.getButton()==MouseEvent.BUTTON2) {
					taOutput.setText("");
				}
			}
		});

		customTableCellRenderer = new CustomTableCellRenderer();
		// Also registered for Integer, because populateTable stores whole numbers as Integer
		// cells.
		tblReport.setDefaultRenderer(Object.class, customTableCellRenderer);
		tblReport.setDefaultRenderer(Integer.class, customTableCellRenderer);

		// With auto-create turned on, JTable builds a new row sorter each time populateTable sets
		// a model.
		tblReport.setAutoCreateRowSorter(true);
		
		// The report list is fetched at startup only when a host is already filled in.
		if (!txtHost.getText().equals("")) {
			populateReports();
		}

		cmbReports.addActionListener(e -> {
			doReportSelected();
		});
		
		// The prototype value fixes the combo's width at 20 characters, whatever the length of the
		// longest report name.
		cmbReports.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");
		cmbReports.setRenderer(new ToolTipListCellRenderer());
		
		txtPeriodFrom.addKeyListener(UpperCaseKeyAdapter.getInstance());
		txtPeriodTo.addKeyListener(UpperCaseKeyAdapter.getInstance());
		
		// Lets typing auto-complete against the report names in the current model.
		AutoCompleteDecorator.decorate(cmbReports);
		cmbReports.setEditable(true);
		
		validator = new GuiComponentsValidator();
		// Accepts exactly NOW, NOW with a signed count and a unit such as "NOW -1 DAY", or digits
		// in the form dddd-dd-dd dd:dd:dd. Matching is case sensitive and covers the whole text,
		// so "now" or an empty field fails and blocks Run Report.
		validator.addTextField(txtPeriodFrom, "NOW|NOW\\s+(\\+|\\-)\\d+\\s+(MINUTE|HOUR|DAY|WEEK|MONTH)|\\d\\d\\d\\d-\\d\\d-\\d\\d\\s\\d\\d:\\d\\d:\\d\\d");
		validator.addTextField(txtPeriodTo, "NOW|NOW\\s+(\\+|\\-)\\d+\\s+(MINUTE|HOUR|DAY|WEEK|MONTH)|\\d\\d\\d\\d-\\d\\d-\\d\\d\\s\\d\\d:\\d\\d:\\d\\d");
		// The report combo fails validation while index 0, the "-- Select Report --" placeholder
		// added by populateReports, is selected.
		validator.addCombobox(cmbReports);
	}


	/**
	 * Calls the API on the event dispatch thread and replaces the list with one item per returned
	 * unit's "Unit Host" value, each checked by default.
	 */
	private void getManagedUnitsFromCM() {
		cmbManagedUnits.removeAllItems();
		
		//Add all the Managed Units from the hostname
		getGuardiumAPI().getManagedUnits().forEach(json -> cmbManagedUnits.addItem(new CheckableItem(json.getAsJsonObject().get("Unit Host").getAsString(), true)));
	}


	/**
	 * Called when a user selects a report - builds out additional parameter fields
	 */
	private void doReportSelected() {
		// Removes the previous report's parameter components first, so switching reports never
		// stacks fields in rows 2 and 3.
		paramsComponents.forEach((label, txtfield) -> {
			getContentPane().remove(label);
			getContentPane().remove(txtfield);
		});
		paramsComponents.clear();

		String selectedReport = cmbReports.getSelectedItem().toString();
		cmbReports.setToolTipText(selectedReport);
		// The placeholder gets no parameter lookup, which leaves the parameter rows empty.
		if (!selectedReport.equals("-- Select Report --")) {
			Queue<String> reportParams = getGuardiumAPI().getReportParameters(selectedReport);

			// Fills row 2 and then row 3, four pairs per row, with labels at columns 0, 2, 4 and 6
			// and each field in the next column, so at most 8 parameters are shown. For example, 5
			// parameters fill row 2 plus label column 0 of row 3, while a ninth would stay unused
			// in the queue.
			outer:
			for (int j=2; j < 4; j++) {
				for (int i=0; i < 7; i+=2) {
					if (reportParams.isEmpty()) break outer;

					String param = reportParams.remove();
					JLabel aLabel = new JLabel(param + ":");
					
					JTextField aTxt;
					// Parameters whose name contains "count" default to 1, and all others default
					// to "%".
					if (param.toLowerCase().contains("count")) {
						aTxt = new JTextField("1");
					} else {
						aTxt = new JTextField("%");
					}
					aTxt.setColumns(10);
					paramsComponents.put(aLabel, aTxt);
					getContentPane().add(aLabel, "cell " + i + " " + j + ",alignx trailing");
					getContentPane().add(aTxt, "cell " + (i + 1) + " " + j + ",growx");
				}
			}
		}
		// Revalidating and repainting makes the layout show the added and removed components at
		// once.
		getContentPane().revalidate();
		getContentPane().repaint();
	}


	/**
	 * Drops the current connection and reloads the report list from the hostname
	 */
	private void reconnect() {
		// Clearing gApi forces getGuardiumAPI to build a new client from the current host and
		// token on its next call.
		gApi = null;
		populateReports();	
	}


	/**
	 * Retrieves the list of reports from the host and populates them into the report list box
	 */
	private void populateReports() {

		// The fetch runs off the event dispatch thread, and only the model swap is posted back to
		// it.
		Thread t = new Thread(() -> {

			try {
				startedBackgroundTask();

				DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();

				List<String> reportsList = new ArrayList<>();
				// Each name passes through addReportToList, which reads the All checkbox as it
				// stands at this moment.
				getGuardiumAPI().getAllReports().forEach(report -> addReportToList(reportsList, report.getAsString()));

				Collections.sort(reportsList);
				// The placeholder is inserted after sorting so it always sits at index 0, the
				// index GuiComponentsValidator treats as no selection.
				reportsList.add(0, "-- Select Report --");
				reportsList.forEach(model::addElement);

				SwingUtilities.invokeLater(() -> cmbReports.setModel(model));

				finishedBackgroundTask();

			} catch (Exception e) {
				// Any failure only restores the UI, and the combo keeps its previous model.
				finishedBackgroundTask();

			}
		});		

		t.start();
	}

	/**
	 * Adds a report to the list unless it is excluded, or hidden while "All" is unchecked
	 * @param list
	 * @param report
	 */
	private void addReportToList(List<String> list, String report) {

		if (report.matches(REPORTS_EXECLUDED)) return;
		
		if (chckbxShowAllReports.isSelected()) {
			list.add(report);
		} else {
			// Without All, only names starting with "-" are listed; for example, "-Sessions" is
			// kept and "Sessions" is not.
			if (report.startsWith("-")) {
				list.add(report);
			}
		}
	}


	/**
	 * Add all the report params back into the Map to send to the API service
	 * @param params
	 */
	private void populateReportParams(Map<String, String> params ) {
		// This is called after the fixed keys are set, so a parameter named QUERY_FROM_DATE would
		// overwrite the period field's value. replace strips every colon, not only the trailing
		// one.
		paramsComponents.forEach((label, txtfield) -> {
			params.put(label.getText().replace(":", ""), txtfield.getText());
		});
	}

	private void getReport() {
		
		// Validation runs on the event dispatch thread before any thread starts, so an invalid
		// period or a placeholder selection leaves the table untouched.
		if (!validator.isValidFields()) return;

		// Empties the renderer's highlightedRows before the new results arrive.
		customTableCellRenderer.highlightedRows.clear();

		reportThread = new Thread( () -> { 
			startedBackgroundTask();

			JsonArray jsonArray;
			
			// Non-blank managed-unit text switches to one query per comma-separated unit, with the
			// results merged into one array; blank text runs a single query against the host.
			if (!"".equals(cmbManagedUnits.toString().trim())) {
				
				jsonArray = new JsonArray();
				
				for (String mu:cmbManagedUnits.toString().trim().split(",")) {
					Map<String, String> params = new HashMap<>();
					params.put("QUERY_FROM_DATE", txtPeriodFrom.getText());
					params.put("QUERY_TO_DATE", txtPeriodTo .getText());
					// Each unit name is sent as REMOTE_SOURCE and is later written into each of
					// that unit's rows as Collector.
					params.put("REMOTE_SOURCE", mu);
					params.put("SHOW_ALIASES", "false");
					populateReportParams(params);
	
					JsonArray muResJsonArray = getGuardiumAPI().getReport(cmbReports.getSelectedItem().toString(),  1, maxResults, params);
					// Null or empty per-unit results are skipped, so in this branch jsonArray is
					// never null and a failing unit only drops its own rows.
					if ((muResJsonArray != null) && !muResJsonArray.isEmpty()) {
						//Add the MU name to the results
						muResJsonArray.forEach(item -> item.getAsJsonObject().addProperty("Collector", mu));
		
						jsonArray.addAll(muResJsonArray);
						
						if (muResJsonArray.size() == maxResults)
							JOptionPane.showMessageDialog(this, String.format("Maximum results (%s) returned from %s", maxResults, mu), "Warning", JOptionPane.WARNING_MESSAGE);
					}
				}
			} else {
				Map<String, String> params = new HashMap<>();
				params.put("QUERY_FROM_DATE", txtPeriodFrom.getText());
				params.put("QUERY_TO_DATE", txtPeriodTo .getText());
				// The single-host case sends an empty REMOTE_SOURCE, and its rows are tagged with
				// the host text as Collector.
				params.put("REMOTE_SOURCE", "");
				params.put("SHOW_ALIASES", "false");
				populateReportParams(params);
				
				jsonArray = getGuardiumAPI().getReport(cmbReports.getSelectedItem().toString(),  1, maxResults, params);
				if (jsonArray != null && !jsonArray.isEmpty()) {
					//Add the Collector name to the results
					jsonArray.forEach(item -> item.getAsJsonObject().addProperty("Collector", txtHost.getText()));
				}
				
				if ((jsonArray != null) && (jsonArray.size() == maxResults)) {
					JOptionPane.showMessageDialog(this, String.format("Maximum results (%s) returned from %s", maxResults, txtHost.getText()), "Warning", JOptionPane.WARNING_MESSAGE);
				}
			}
			
			// Null can only come from the single-host branch.
			if (jsonArray == null) {
		  		JOptionPane.showMessageDialog(this, String.format("Error running report \"%s\"", cmbReports.getSelectedItem().toString()), "Error", JOptionPane.ERROR_MESSAGE);
			} else if (jsonArray.isEmpty()) {
				// Sets an empty model so no rows from the previous run remain.
				SwingUtilities.invokeLater(() -> tblReport.setModel(new CustomTableModel()));
				SwingUtilities.invokeLater(() -> lblRecordsCount.setText("No results returned"));
			} else {
				SwingUtilities.invokeLater(() -> populateTable(jsonArray));
			}	

			finishedBackgroundTask();
		});
		
		reportThread.start();
	}
	
	@SuppressWarnings("deprecation")
	private void stopReport() {
		// Stops the thread recorded by the latest startedBackgroundTask. The stopped thread never
		// reaches its own finishedBackgroundTask, so the UI is restored here instead.
		reportThread.stop();
		finishedBackgroundTask();
	}

	/**
	 * To be called when any back-ground tasks have started
	 * Does various UI protection items 
	 */
	private void startedBackgroundTask() {
		// The task that calls this is the one that Stop ends.
		reportThread = Thread.currentThread();
		// Every UI change is posted to the event dispatch thread because the callers run on
		// background threads.
		SwingUtilities.invokeLater(() -> {
			progressBar.setIndeterminate(true);
			progressBar.setVisible(true);
	
			GuiHelper.setButtonsEnabled(this, false);
	
			taOutput.setText("");
			
			SwingUtilities.invokeLater(() -> btnRunReport.setText("Stop"));
			// Swaps the single listener for one that stops the task. This relies on index 0 being
			// the Run Report listener, so started and finished calls must alternate.
			btnRunReport.removeActionListener(btnRunReport.getActionListeners()[0]); //Remove the Run Report Actionlistener
			btnRunReport.addActionListener(e -> stopReport());
			});
	}

	/**
	 * To be called when a background thread has finished
	 */
	private void finishedBackgroundTask() {
		
		SwingUtilities.invokeLater(() -> {
			progressBar.setIndeterminate(false);
			progressBar.setVisible(false);
	
			GuiHelper.setButtonsEnabled(this, true);
			
			SwingUtilities.invokeLater(() -> btnRunReport.setText("Run Report"));
			// Reverses the swap made in startedBackgroundTask, leaving getReport as the only
			// listener again.
			btnRunReport.removeActionListener(btnRunReport.getActionListeners()[0]); //Remove the Stop Actionlistener
			btnRunReport.addActionListener(e -> getReport());
		});
	}


	/**
	 * Populate the search results JTable with the results given back from the GuardiumAPI
	 * @param jsonArray : Json result object from the sender
	 */
	private void populateTable( JsonArray jsonArray ){

		if (jsonArray.isEmpty()) {
			lblRecordsCount.setText("");
			return;
		}

		//Loop through output and add results to table model
		CustomTableModel tableModel = new CustomTableModel();

		//Get headers
		JsonObject json = jsonArray.get(0).getAsJsonObject();
		// Column names come from the first object's keys, while the cells of each row follow that
		// row's own key order.
		json.keySet().forEach(tableModel::addColumn);

		rowsCount = 0;
		jsonArray.forEach(val -> {
			JsonObject row = val.getAsJsonObject();
			rowsCount ++;
			Vector<Object> tableRow = new Vector<>();
			row.keySet().forEach(key -> {
				// A null value shows as an empty cell.
				String value = row.get(key).isJsonNull() ? "" : row.get(key).getAsString();
				try {
					// Whole numbers within the int range are kept as Integer. Other values, such as
					// 2.5 or 3000000000, throw NumberFormatException and keep their text.
					tableRow.add(Integer.parseInt(value));
				} catch (NumberFormatException e) {
					tableRow.add(value);
				}
			});
			tableModel.addRow(tableRow);
		});

		// Setting the model also makes JTable create a fresh row sorter, as enabled in init.
		tblReport.setModel(tableModel);

		//Turn off auto-resize so the columns keep their fitted widths
		tblReport.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		//Move "Collector" to the first column
		try {
			// getColumnIndex throws IllegalArgumentException when there is no Collector column,
			// which leaves the columns in the order received.
			tblReport.getColumnModel().moveColumn(tblReport.getColumnModel().getColumnIndex("Collector"), 0);
		} catch (IllegalArgumentException e) {
			//Do nothing
		}

		GuiHelper.resizeColumnWidth(tblReport);
		
		lblRecordsCount.setText("Displaying " + rowsCount + " rows");
		
		//Add a blank pop-up menu for the export options
		tblReport.setComponentPopupMenu(new JPopupMenu());
		GuiHelper.attachExportPopMenu(tblReport);
		GuiHelper.attachTableFilter(txtFilter, tblReport);
	}


	@Override
	public String getPrefsFileName() {
		// Name reported as this window's preferences file; this frame is what GuiHelper.loadPrefs
		// and savePrefs receive.
		return "GuardiumInstantReports.json";
	}
}
