/*
 * Builds a Swing window that runs server reports through a lazily built GuardiumAPI client, shows
 * each result set in its own tab, and adds or removes selected rows as members of a chosen
 * whitelist group. It can also install or reinstall policies on each selected managed unit.
 * Network work runs on new threads that call startedBackgroundTask first and
 * finishedBackgroundTask last; these show the progress bar, disable buttons and swap Run Report
 * for a Stop action. Table and label updates go back to the event thread through
 * SwingUtilities.invokeLater. Tabs and their tables are shared through mapTables, keyed by tab
 * title, and paramsComponents holds the extra report parameter fields that reportSelectedAction
 * builds and getReport reads.
 */
package com.ibm.sel.guardium.tools.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ibm.sel.guardium.api.GuardiumAPI;
import com.ibm.sel.guardium.tools.CheckableItem;
import com.ibm.sel.guardium.tools.CheckedComboBox;
import com.ibm.sel.guardium.tools.TextAreaOutputStream;
import com.ibm.sel.guardium.tools.UpperCaseKeyAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

public class GuardiumWhitelistGui extends GuardiumToolsFrame {
    private static final long serialVersionUID = 1L;
    public static final String VERSION = "1.5" ;
    protected JTextField txtHost;
    protected JComboBox<String> cmbWhitelistGroups;
    protected JTextField txtPeriodFrom;
    protected JTextField txtPolicy;
    protected JPasswordField txtAccessToken;
    /**
     * One table per tab, keyed by the tab title, which is a report name or a group name. Insertion
     * order is kept, so exportCSV visits tables in the order they were made. A middle-click on a
     * tab removes both the tab and its entry here.
     */
    private Map<String, JTable> mapTables = new LinkedHashMap<>();
    protected JButton btnInstallPolicy;
    /**
     * The only button whose single action listener is swapped between getReport and stopReport by
     * startedBackgroundTask and finishedBackgroundTask.
     */
    @NotDisablable
    protected JButton btnRunReport;
    protected JTextArea taOutput;
    protected JSplitPane splitPane;
    protected JButton btnImportDefinitions;
    protected JButton btnGetGroup;
    protected JProgressBar progressBar;
    protected JLabel lblRecordsCount;
    /**
     * Kept as fields because the forEach lambdas that count rows and group changes cannot assign
     * to local variables. rowsCount holds the size of the last populated table and is reused by
     * handleTableRowSelection.
     */
    protected int rowsCount, selectedRowsCount, addedGroupCount, removedGroupCount;
    /**
     * Built on demand by getGuardiumAPI and set back to null by reconnect, so the next call builds
     * a new client from the current host and token.
     */
    protected transient GuardiumAPI gApi;
    protected JButton btnExportCsv;
    /**
     * Maps each dynamic parameter label to its input field. The label text without its colon is
     * the parameter name sent with the report.
     */
    protected transient Map<JLabel, JTextField> paramsComponents = new LinkedHashMap<>();
    protected JLabel lblPeriodTo;
    protected JTextField txtPeriodTo;
    protected JButton btnRefresh;
    private JComboBox<String> cmbReportName;
    /**
     * When true, importDefinitions imports the session policy set instead of the policy plus the
     * two session count reports.
     */
    protected boolean useSessionPolicy  = false;
	/**
	 * Passed after the value 1 to every getReport call, once per managed unit.
	 */
	protected int maxResults =   5000;
	protected JButton btnReinstallPolicies;
	protected TitledBorder titledBorder;
	private transient GuiComponentsValidator validator;
	protected JScrollPane scrlPnTableWhitelist;
	protected JTabbedPane tabbedPane;
	protected JTextField txtFilter;
	protected CheckedComboBox<CheckableItem> cmbManagedUnits;
	protected JButton btnGetManagedUnitFromCM;
	protected JButton btnAddGroup;
	/**
	 * The thread that stopReport stops. startedBackgroundTask also overwrites it with the thread
	 * that calls it.
	 */
	private transient Thread reportThread;
	protected JButton btnImportWhiteList;
	
	/**
	 * Lazy or force (re)init of Guardium API
	 */
	public GuardiumAPI getGuardiumAPI() {
		// A new client is built when none exists or the current one reports it is not initialized.
		// Host and token are read from the fields at that moment, and the port is fixed at 8443.
		// This runs on background threads, so field edits take effect only when a new client is
		// built.
		if(this.gApi == null || !this.gApi.isInitialized())
			this.gApi = new GuardiumAPI(txtHost.getText(),8443, new String(txtAccessToken.getPassword()));
		return this.gApi;
	}
	
	/**
	 * Create the frame.
	 */
	public GuardiumWhitelistGui() {
		// Loads the window icon from the classpath.
		setIconImage(Toolkit.getDefaultToolkit().getImage(GuardiumWhitelistGui.class.getResource("/resources/shield.png")));
		setTitle("Guardium Easy Whitelisting "+VERSION);
		setResizable(true);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Eight columns form label and field pairs. Rows 0 to 2 hold fixed controls, rows 3 and 4
		// stay free for the dynamic report parameters, rows 5 to 12 hold the split pane, and row
		// 13 holds the status bar and buttons.
		getContentPane().setLayout(new MigLayout("", "[][grow][][grow 80][][grow][][grow 50]", "[][][][][][][][][][][][][grow][baseline]"));
		
		JLabel lblHost = new JLabel("Host:");
		getContentPane().add(lblHost, "cell 0 0,alignx trailing");
			
		txtHost = new JTextField();
		// flowx lets the refresh button, added later to the same cell, sit beside the host field.
		getContentPane().add(txtHost, "flowx,cell 1 0,growx");
		txtHost.setColumns(10);
		
		JLabel lblAccessToken = new JLabel("Access Token:");
		getContentPane().add(lblAccessToken, "cell 2 0,alignx trailing");
		
		txtAccessToken = new JPasswordField();
		getContentPane().add(txtAccessToken, "cell 3 0,growx");
		
		JLabel lblManagedUnits = new JLabel("Managed Units:");
		getContentPane().add(lblManagedUnits, "cell 0 1,alignx trailing");
		
		
		JLabel lblPolicies = new JLabel("Policies:");
		getContentPane().add(lblPolicies, "cell 2 1,alignx trailing");		
		
		txtPolicy = new JTextField();
		txtPolicy.setToolTipText("Use semi-colon-seprated policies");
		getContentPane().add(txtPolicy, "cell 3 1,growx");
		txtPolicy.setColumns(10);	
		
		JLabel lblWhitelistGroup = new JLabel("Whitelist Group:");
		getContentPane().add(lblWhitelistGroup, "cell 4 1,alignx trailing");
		
		cmbWhitelistGroups = new JComboBox<>();
		cmbWhitelistGroups.setToolTipText("Use 'Delete' key to remove.");
		getContentPane().add(cmbWhitelistGroups, "flowx,cell 5 1,growx");
		
		JLabel lblFilter = new JLabel("Filter:");
		getContentPane().add(lblFilter, "cell 6 1,alignx trailing");
		
		txtFilter = new JTextField();
		getContentPane().add(txtFilter, "cell 7 1,growx");
		txtFilter.setColumns(10);
		
		JLabel lblReportName = new JLabel("Report Name:");
		getContentPane().add(lblReportName, "cell 0 2,alignx trailing");
		
		cmbReportName = new JComboBox<>();
		// Each item text is sent as the report name to getReport and getReportParameters, and is
		// also the title of the tab its results go into.
		cmbReportName.setModel(new DefaultComboBoxModel<>(new String[] {"- SQL Count", "- Session Count (Not Whitelisted)", "- Session Count (Whitelisted)" }));
		getContentPane().add(cmbReportName, "cell 1 2,growx");
		
		JLabel lblPeriodFrom = new JLabel("Period From:");
		getContentPane().add(lblPeriodFrom, "cell 2 2,alignx trailing");
		
		txtPeriodFrom = new JTextField();
		// The validator set up in init checks this field against the NOW offset and timestamp
		// forms.
		txtPeriodFrom.setToolTipText("Example: NOW -1 MINUTE|HOUR|DAY|WEEK|MONTH");
		getContentPane().add(txtPeriodFrom, "cell 3 2,growx");
		txtPeriodFrom.setColumns(10);	
		
		lblPeriodTo = new JLabel("Period To:");
		getContentPane().add(lblPeriodTo, "cell 4 2,alignx trailing");
		
		txtPeriodTo = new JTextField();
		getContentPane().add(txtPeriodTo, "cell 5 2,growx");
		txtPeriodTo.setColumns(10);
		
		btnImportDefinitions = new JButton("Import Definitions");
		// The Install Policies button is added to this same cell later and flows next to this
		// button.
		getContentPane().add(btnImportDefinitions, "flowx,cell 7 2,alignx trailing");
		
		
		splitPane = new JSplitPane();
		splitPane.setResizeWeight(0.5);
		splitPane.setPreferredSize(new Dimension(202, 202));
		splitPane.setAlignmentY(Component.CENTER_ALIGNMENT);
		splitPane.setAlignmentX(Component.CENTER_ALIGNMENT);
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		// Spans all eight columns and rows 5 to 12. Tables go in the top half and console output
		// in the bottom half.
		getContentPane().add(splitPane, "cell 0 5 8 8,grow");
		
		
		JScrollPane scrollPane = new JScrollPane();
		splitPane.setRightComponent(scrollPane);
		
		taOutput = new JTextArea();
		taOutput.setFont(new Font("Monospaced", Font.PLAIN, 12));
		taOutput.setToolTipText("Mouse middle-click to clear");
		scrollPane.setViewportView(taOutput);
		
		scrlPnTableWhitelist = new JScrollPane();
		tabbedPane= new JTabbedPane(JTabbedPane.TOP);
		splitPane.setLeftComponent(tabbedPane);
				
		
		progressBar = new JProgressBar();
		progressBar.setVisible(false);
		progressBar.setValue(50);
		// Hidden until startedBackgroundTask shows it in indeterminate mode, so the value set
		// above is never shown as progress.
		getContentPane().add(progressBar, "cell 0 13 2 1,alignx leading");
		
		lblRecordsCount = new JLabel("No Results");
		getContentPane().add(lblRecordsCount, "cell 2 13 2 1,alignx center");
		
		
		JPanel panel = new JPanel();
		panel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		panel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		getContentPane().add(panel, "cell 4 13 4 1,alignx trailing,aligny bottom");
		
		btnRunReport = new JButton("Run Report");		
		panel.add(btnRunReport);
		
		btnGetGroup = new JButton("Show Whitelist");
		panel.add(btnGetGroup);
		
		btnImportWhiteList = new JButton("Import Whitelist");
		btnImportWhiteList.setToolTipText("Import Whitelist from a CSV file");
		panel.add(btnImportWhiteList);
		
		btnReinstallPolicies = new JButton("Reinstall Policies");
		panel.add(btnReinstallPolicies);
		
		btnExportCsv = new JButton("Export CSV");
		panel.add(btnExportCsv);
		
		btnRefresh = new JButton("\uD83D\uDD01");
		btnRefresh.setToolTipText("Refresh server connection");
		// Placed in cell 1 0, where it flows after the host field.
		getContentPane().add(btnRefresh, "cell 1 0");
		
		btnInstallPolicy = new JButton("Install Policies");
		getContentPane().add(btnInstallPolicy, "cell 7 2,alignx trailing");
		
		cmbManagedUnits = new CheckedComboBox<>();
		// Takes the report combo's minimum size so the checked combo keeps a usable width in the
		// grid.
		cmbManagedUnits.setMinimumSize(cmbReportName.getMinimumSize());
		getContentPane().add(cmbManagedUnits, "flowx,cell 1 1,growx");
		
		btnGetManagedUnitFromCM = new JButton("\u26A1");
		btnGetManagedUnitFromCM.setToolTipText("Sync the Managed Units from the CM");
		// Shares cell 1 1 with the managed units combo and flows after it.
		getContentPane().add(btnGetManagedUnitFromCM, "cell 1 1");
		
		btnAddGroup = new JButton("\u2795");
		btnAddGroup.setToolTipText("Add a group");
		getContentPane().add(btnAddGroup, "cell 5 1,alignx trailing");
		
	
		
		
		// The frame is shown before init runs. init then loads saved preferences into the fields
		// and fetches the parameters for the selected report.
		this.setVisible(true);
		
		init();
	}

	
	private void init() {
		// Preferences are loaded first so the host and other fields hold saved values before
		// reportSelectedAction reads them at the end of init.
		GuiHelper.loadPrefs(this);
		this.setMinimumSize(new Dimension(1100, 600));
		// Preferences are saved when the window closes, before the EXIT_ON_CLOSE exit happens.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent windowEvent) {
				GuiHelper.savePrefs(GuardiumWhitelistGui.this);
			}
		});
		// Run Report must end up with exactly one listener. Background tasks remove the listener
		// at index 0 and add a replacement.
		btnRunReport.addActionListener(e -> getReport());
		btnGetGroup.addActionListener(e -> getWhitelistGroup());
		btnImportDefinitions.addActionListener(e-> importDefinitions());
		btnExportCsv.addActionListener(e -> exportCSV());
		btnRefresh.addActionListener(e -> reconnect());
		btnReinstallPolicies.addActionListener(e -> reinstallPolicies());
		btnGetManagedUnitFromCM.addActionListener(e -> getManagedUnitsFromCM());
		btnAddGroup.addActionListener( e-> addGroup());
		btnImportWhiteList.addActionListener(e-> importWhiteList());
		
		// From here on, System.out and System.err write into taOutput. That includes
		// printStackTrace output and the member strings that the remove action prints.
		TextAreaOutputStream textAreaOutputStream = new TextAreaOutputStream(taOutput);
		PrintStream out = new PrintStream(textAreaOutputStream);
		System.setOut(out);
		System.setErr(out);
		
		taOutput.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON2 /* middle click */) {
					taOutput.setText("");
				}
			}
		});
		
		btnInstallPolicy.addActionListener(e -> installPolicies());
		// Choosing another report rebuilds the parameter fields for that report.
		cmbReportName.addActionListener(e -> reportSelectedAction());
		cmbReportName.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3 /* right click */) {
					// A right-click toggles editing, so a report name that is not in the list can
					// be typed in.
					cmbReportName.setEditable(!cmbReportName.isEditable());
				}
			}
		});
		cmbWhitelistGroups.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if(e.getKeyCode()==KeyEvent.VK_DELETE) {
					// Removes the group only from this combo. Nothing is sent to the server.
					if (JOptionPane.showConfirmDialog(GuardiumWhitelistGui.this, "Remove this group from the UI?\n"+cmbWhitelistGroups.getSelectedItem(), "Confirm Removing", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						cmbWhitelistGroups.removeItemAt(cmbWhitelistGroups.getSelectedIndex());
					}
				}
			}
		});
		
		
		
		tabbedPane.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON2 /* middle click */ && tabbedPane.getTabCount()>0) {
					// The map entry is removed by tab title before the tab goes. A later run under
					// the same name then builds a new table.
					mapTables.remove(tabbedPane.getTitleAt(tabbedPane.getSelectedIndex()));
					tabbedPane.remove(tabbedPane.getSelectedIndex());					
				}
			}
		});
		
		// Date fields are upper-cased as the user types, to match the upper-case keywords in the
		// patterns below.
		txtPeriodFrom.addKeyListener(UpperCaseKeyAdapter.getInstance());
		txtPeriodTo.addKeyListener(UpperCaseKeyAdapter.getInstance());
		
		 validator = new GuiComponentsValidator();
		 // Accepts NOW, NOW followed by whitespace, a sign, a number and a unit (for example "NOW
		 // -1 DAY"), or a timestamp such as "2020-01-31 13:45:00".
		 validator.addTextField(txtPeriodFrom, "NOW|NOW\\s+(\\+|\\-)\\d+\\s+(MINUTE|HOUR|DAY|WEEK|MONTH)|\\d\\d\\d\\d-\\d\\d-\\d\\d\\s\\d\\d:\\d\\d:\\d\\d");
		 validator.addTextField(txtPeriodTo, "NOW|NOW\\s+(\\+|\\-)\\d+\\s+(MINUTE|HOUR|DAY|WEEK|MONTH)|\\d\\d\\d\\d-\\d\\d-\\d\\d\\s\\d\\d:\\d\\d:\\d\\d");
		 // The access token must not be empty.
		 validator.addTextField(txtAccessToken, ".+");
		 // Fetches parameters for the initially selected report. This returns at once if no host
		 // is filled in.
		 reportSelectedAction();
	}


	private void importWhiteList() {
		JFileChooser jfc = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
		// Only .csv and .CSV files are offered in the chooser.
		jfc.setFileFilter(new FileNameExtensionFilter("CSV Files", "csv", "CSV"));
		int returnValue = jfc.showOpenDialog(this);
		if (returnValue == JFileChooser.APPROVE_OPTION) {
			try (Reader in = new FileReader(jfc.getSelectedFile())) {
				
			// The header names are given here and the file's first line is skipped. Columns
			// therefore map by position to these nine names, whatever the file's own header says.
			// addToWhiteList later picks the keys that match the group's tuple labels.
			CSVFormat csvFormat = CSVFormat.DEFAULT.builder()
					.setHeader("Collector","Client IP","Server IP","OS User","DB User Name","Service Name","Database Name","Source Program","Count of Session Id")
				    .setSkipHeaderRecord(true)
				    .build();
				Iterable<CSVRecord> records = csvFormat.parse(in);

				JsonArray recordsJson = new JsonArray();
				for (CSVRecord record : records) {
					JsonObject recordJson    = new JsonObject();
					// Each record becomes a JSON object with a string value under each header
					// name.
					record.toMap().forEach((key,val) -> recordJson.addProperty(key, val));
					recordsJson.add(recordJson);
				}
				// A null table means no rows are highlighted after the add.
				addToWhiteList(null, recordsJson);
			} catch (IOException  e) {
				// IO errors only print a stack trace, which appears in the output area.
				e.printStackTrace();
			}
			
		}
	}


	private void addGroup() {
		reportThread = new Thread(()-> {
		    startedBackgroundTask();
		    // The group list is fetched on this worker thread. The choice dialog is shown on the
		    // event thread afterwards.
		    JsonArray groupsArray = getGuardiumAPI().getAllGroups();
		    finishedBackgroundTask();
		    SwingUtilities.invokeLater(()->{
			    String []groups = new String[groupsArray.size()];
			    // The text of each group's "description" property is what the dialog offers as a
			    // choice.
			    for(int i =0;i < groupsArray.size();i++) groups[i] = groupsArray.get(i).getAsJsonObject().get("description").getAsString();
			    Object selectedGroup =  JOptionPane.showInputDialog(null, "Group Name:",
			     "Select a Group", JOptionPane.PLAIN_MESSAGE, null, groups, groups.length > 0 ? groups[0] : null);
			    
			    if(selectedGroup!=null) {
			    	String group = selectedGroup.toString();
			    	if(group ==null || group.trim().equals("")) return;
			    	// Removing before adding means a group picked twice appears only once, at the
			    	// end of the list.
			    	cmbWhitelistGroups.removeItem(group);
			    	cmbWhitelistGroups.addItem(group);
			    }
		    });
		    
		    
		});
		reportThread.start();
	}

	private void getManagedUnitsFromCM() {
		// Runs on the event thread. Every "Unit Host" from the server becomes an item that starts
		// checked, so all units are used until the user unchecks some.
		cmbManagedUnits.removeAllItems();
		getGuardiumAPI().getManagedUnits().forEach(json->cmbManagedUnits.addItem(new CheckableItem(json.getAsJsonObject().get("Unit Host").getAsString(),true)));
		
	}

	private void getReport() {
		// Nothing runs unless the date fields and the token pass their patterns.
		if(!validator.isValidFields()) return;
		// The table is fetched on the event thread before the worker starts. A report's tab is
		// reused if it exists; otherwise a new tab is inserted first.
		JTable table = getOrInitializeTable(cmbReportName.getSelectedItem().toString(), false);
		reportThread = new Thread(()-> {
		    startedBackgroundTask();
		    JsonArray jsonArray;
		    // The combo's toString is treated as a comma-separated list of managed unit names. An
		    // empty string means the report runs once against the host itself.
		    if(!"".equals(cmbManagedUnits.toString())) {
		    	jsonArray = new JsonArray();
		    	// One request per unit. All results are concatenated, and each row is tagged with
		    	// a Collector column holding the unit name.
		    	for( String mu: cmbManagedUnits.toString().split(",") ) {
		    		Map<String, String> params = new HashMap<>();
					params.put("QUERY_FROM_DATE", txtPeriodFrom.getText().toUpperCase());
					params.put("QUERY_TO_DATE", txtPeriodTo.getText().toUpperCase());
					params.put("REMOTE_SOURCE", mu);
					params.put("SHOW_ALIASES", "false");
					// Called after the fixed keys are set, so a dynamic parameter with the same
					// name overwrites them. For example, a "QUERY_FROM_DATE:" field would replace
					// the date taken from Period From.
					populateReportParams(params);
					JsonArray muResJsonArray = getGuardiumAPI().getReport(cmbReportName.getSelectedItem().toString(), 1, maxResults , params);
					// A null or empty result from a unit adds no rows to the combined array, which
					// started out empty.
					if(muResJsonArray!=null && !muResJsonArray.isEmpty()) {
						muResJsonArray.forEach(item ->item.getAsJsonObject().addProperty("Collector" , mu));
						jsonArray.addAll(muResJsonArray);
					}
		    	}
		    }else {
		    	Map<String, String> params = new HashMap<>();
				params.put("QUERY_FROM_DATE", txtPeriodFrom.getText().toUpperCase());
				params.put("QUERY_TO_DATE", txtPeriodTo.getText().toUpperCase());
				// An empty REMOTE_SOURCE is sent, and each row's Collector becomes the host field
				// text.
				params.put("REMOTE_SOURCE", "");
				params.put("SHOW_ALIASES", "false");
				populateReportParams(params);
				jsonArray = getGuardiumAPI().getReport(cmbReportName.getSelectedItem().toString(), 1, maxResults , params);
				if(jsonArray!=null && !jsonArray.isEmpty())
					jsonArray.forEach(item ->item.getAsJsonObject().addProperty("Collector" , txtHost.getText()));
		    }
			
		    // A null result shows an error dialog, and the table is left as it was.
		    if(jsonArray==null) JOptionPane.showMessageDialog(this, String.format("Error running report \"%s\"", cmbReportName.getSelectedItem().toString()),"Error", JOptionPane.ERROR_MESSAGE );
		    else if (jsonArray.isEmpty()) {
		    	// An empty result clears the table by giving it a new empty model.
		    	SwingUtilities.invokeLater(()->table.setModel(new CustomTableModel()));
		    	SwingUtilities.invokeLater(()->lblRecordsCount.setText("No results returned"));
		    }
		    else {
		    	// Report tables get both the add and the remove menu items.
		    	SwingUtilities.invokeLater(()->populateTable(table , jsonArray, true, true));
		    }
		    finishedBackgroundTask();
		});
		reportThread.start();
	}
	
	@SuppressWarnings("deprecation")
	private void stopReport() {
		// Ends the thread last recorded in reportThread. That thread will not reach its own
		// finishedBackgroundTask, so the UI is restored here.
		reportThread.stop();
		finishedBackgroundTask();
	}


	private void populateReportParams(Map<String, String> params) {
		// Each label's text, with every colon removed, becomes the key. For example, "Client IP:"
		// gives "Client IP".
		paramsComponents.forEach((label, txtfield)->params.put(label.getText().replace(":", ""), txtfield.getText()));
	}
	
	private void removeParametersComponents() {
		paramsComponents.forEach((label, txtfield)->{
			getContentPane().remove(label);
			getContentPane().remove(txtfield);
		});
		// The pane is not revalidated here. reportSelectedAction does that after it adds the new
		// fields.
		paramsComponents.clear();
	}


	private void reconnect() {
		// Dropping the client makes the next getGuardiumAPI call build a new one from the current
		// host and token. The parameter fields are then fetched again through it.
		this.gApi = null;
		reportSelectedAction();
	}


	private void reportSelectedAction() {
		// Without a host there is nothing to query, so the parameter fields are left as they are.
		if("".equals(txtHost.getText().trim())) return;
		// The report name is read on the event thread before the worker starts, so the worker uses
		// the name chosen at that moment.
		String selectedReport = cmbReportName.getSelectedItem().toString();
		cmbReportName.setToolTipText(selectedReport);
		// Old parameter components come off the pane and out of paramsComponents here, so only
		// the chosen report's parameters are sent.
		removeParametersComponents();
		Thread t = new Thread(() -> {
			try {
				startedBackgroundTask();
				Queue<String> reportParams = getGuardiumAPI().getReportParameters(selectedReport);
				// Lays dynamic report parameters into grid rows 3 and 4, using label/field column
				// pairs (0,1), (2,3), (4,5) and (6,7). That gives at most 8 parameters. Any
				// further entries stay unconsumed in the queue and get no field. The fields are
				// made on the event thread, as Swing needs.
				SwingUtilities.invokeLater(() -> {
				for(int j =3;j<5;j++)
				for(int i =0; i < 7; i+=2) {
					if(reportParams.isEmpty()) break;
					String param = reportParams.remove();
					JLabel aLabel = new JLabel(param+":");
					JTextField aTxt;
					// Parameters whose name contains "count" in any case default to "1", and all
					// others to the wildcard "%". For example, "MIN_COUNT" gets 1.
					if(param.toLowerCase().contains("count")) aTxt = new JTextField("1");
					else aTxt = new JTextField("%");
					aTxt.setColumns(10);
					paramsComponents.put(aLabel, aTxt);
					
					// For i=2 and j=3 this gives "cell 2 3" for the label and "cell 3 3" for the
					// field.
					getContentPane().add(aLabel, "cell "+i+" "+j+",alignx trailing");
					getContentPane().add(aTxt, "cell "+(i+1)+" "+j+",growx");
					
				}
				// Revalidating and repainting makes the added fields appear and reflow the grid.
				getContentPane().revalidate();
				getContentPane().repaint();
				});
				finishedBackgroundTask();
			} catch (Exception e) {
				e.printStackTrace();
				finishedBackgroundTask();
			}
		});
		t.start();
	}

	
	

	
	private JTable getOrInitializeTable(String name, boolean isInsertLast) {
		JTable table;
		// A reused table gets its tab selected and loses the row highlights left by earlier add or
		// remove actions.
		if(mapTables.containsKey(name)) { 
			 table = mapTables.get(name);
			 tabbedPane.setSelectedIndex(tabbedPane.indexOfTab(name));
			 ((CustomTableCellRenderer)table.getDefaultRenderer(Object.class)).highlightedRows.clear();
		}
		else {
			table = new JTable();
			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setViewportView(table);
			
			int index = 0;
			// Report tabs are inserted at index 0 and group tabs at the end, keeping the two kinds
			// apart.
			if(isInsertLast) index = tabbedPane.getTabCount();
			tabbedPane.insertTab(name, null, scrollPane, null, index);
			tabbedPane.setSelectedIndex(index);
			mapTables.put(name, table);
			
			CustomTableCellRenderer tableCellRenderer = new CustomTableCellRenderer();
			// The same renderer is registered for Integer, because populateTable stores whole
			// numbers as Integer and those cells need highlighting too. The cast above relies on
			// every table in mapTables having been made here.
			table.setDefaultRenderer(Object.class,tableCellRenderer);
			table.setDefaultRenderer(Integer.class,tableCellRenderer);
			table.setAutoCreateRowSorter(true);
		}
		return table;
	}


	private void getWhitelistGroup() {
		Thread t = new Thread(()-> {
			startedBackgroundTask();
			// The group's tuple definition is read first. The members are then fetched by those
			// tuples.
			List<Constants.Tuples> groupTuples = getGuardiumAPI().getGroupDefinition(cmbWhitelistGroups.getSelectedItem().toString());
			if(groupTuples==null) { 
				JOptionPane.showMessageDialog(this, String.format("Error reading group \"%s\"", cmbWhitelistGroups.getSelectedItem().toString()),"Error", JOptionPane.ERROR_MESSAGE );
				finishedBackgroundTask(); 
				return;
			}
			JsonArray members = getGuardiumAPI().getTuplesGroupMembers(cmbWhitelistGroups.getSelectedItem().toString(),null, groupTuples.toArray(new Constants.Tuples[0]));
			if(members==null) JOptionPane.showMessageDialog(this,  String.format("Error reading group \"%s\"", cmbWhitelistGroups.getSelectedItem().toString()),"Error", JOptionPane.ERROR_MESSAGE );
			else if(!members.isEmpty()) {
				// Group tables offer only the remove action. Their rows are already members.
				SwingUtilities.invokeLater(()->populateTable(getOrInitializeTable(cmbWhitelistGroups.getSelectedItem().toString(), true), members, false, true));
			}else {
				SwingUtilities.invokeLater(()->getOrInitializeTable(cmbWhitelistGroups.getSelectedItem().toString(), true).setModel(new CustomTableModel()));
				SwingUtilities.invokeLater(()->lblRecordsCount.setText("No results returned"));
			}
			finishedBackgroundTask();
		});
		t.start();
	}

	private void importDefinitions() {
		int userResponse = JOptionPane.showConfirmDialog(this,"This will import the following:\n" +
                "'- Session Count (Not Whitelisted)' report.\n" +
                "'- Session Count (Whitelisted)' report.\n" +
                "'- SQL Count' report.\n" +
                "'- Whitelist Policy' policy.\n" +
                "'- Trusted Connections' Group.\n\n Continue?",
        "Import Definitions", JOptionPane.YES_NO_OPTION);
		if(userResponse == JOptionPane.YES_OPTION) {
			Thread t = new Thread(()-> {
				startedBackgroundTask();
				// In both branches each import result is shown in its own dialog. The dialogs
				// block this worker, so the imports run one after another, and the SQL count
				// report is always imported last.
				if(useSessionPolicy) {
				    JOptionPane.showMessageDialog(this, getGuardiumAPI().importReportDefinition("-WhitelistSessionPolicy.sql"), "Info", JOptionPane.INFORMATION_MESSAGE);
				    SwingUtilities.invokeLater(()->cmbWhitelistGroups.addItem("- Trusted Connections Tuples"));
				}else {
					JOptionPane.showMessageDialog(this, getGuardiumAPI().importReportDefinition("-WhitelistPolicy.sql"), "Info", JOptionPane.INFORMATION_MESSAGE);
					JOptionPane.showMessageDialog(this, getGuardiumAPI().importReportDefinition("-SessionCount(NotWhitelisted).sql"), "Info", JOptionPane.INFORMATION_MESSAGE);
					JOptionPane.showMessageDialog(this, getGuardiumAPI().importReportDefinition("-SessionCount(Whitelisted).sql"), "Info", JOptionPane.INFORMATION_MESSAGE);
					SwingUtilities.invokeLater(()->cmbWhitelistGroups.addItem("- Trusted Connections"));
					// Sets the policy field to the imported policy, followed by a semicolon.
					SwingUtilities.invokeLater(()->txtPolicy.setText("- Whitelist Policy;"));
				}
				JOptionPane.showMessageDialog(this, getGuardiumAPI().importReportDefinition("-SQLCount.sql"), "Info", JOptionPane.INFORMATION_MESSAGE);
				finishedBackgroundTask();
			});
			t.start();
		}
	}

	

	void startedBackgroundTask() {
		// The task that calls this is the one that Stop ends.
		reportThread = Thread.currentThread();
		// On the event thread: the progress bar spins, buttons are disabled, the output area is
		// cleared, and the Run Report listener at index 0 is replaced by stopReport. This assumes
		// the button has exactly one listener.
		SwingUtilities.invokeLater(()->{
			progressBar.setIndeterminate(true);
			progressBar.setVisible(true);
			GuiHelper.setButtonsEnabled(this, false);
			this.taOutput.setText("");
			SwingUtilities.invokeLater(()->btnRunReport.setText("Stop"));
			btnRunReport.removeActionListener(btnRunReport.getActionListeners()[0]);
			btnRunReport.addActionListener(e -> stopReport());
		});
	}
	void finishedBackgroundTask() {
		// Reverses startedBackgroundTask. Buttons are enabled again, and the single listener at
		// index 0 goes back to getReport.
		SwingUtilities.invokeLater(()->{
			progressBar.setIndeterminate(false);
			progressBar.setVisible(false);
			GuiHelper.setButtonsEnabled(this, true);
			SwingUtilities.invokeLater(()->btnRunReport.setText("Run Report"));
			btnRunReport.removeActionListener(btnRunReport.getActionListeners()[0]);
			btnRunReport.addActionListener(e -> getReport());
		});
	}
	
	void populateTable(JTable table, JsonArray jsonArray, boolean showAddAction, boolean showRemoveAction) {
		// An empty array only blanks the count label and leaves the table's model unchanged.
		if(jsonArray.isEmpty()) { lblRecordsCount.setText(""); return ;}
		CustomTableModel tableModel = new CustomTableModel();
		JsonObject json = jsonArray.get(0).getAsJsonObject();
		// Columns come from the first row's keys. Later rows add values in their own key order, so
		// every row is expected to have the same keys in the same order.
		json.keySet().forEach(tableModel::addColumn);
		this.rowsCount=0;
		jsonArray.forEach(val->{	
			JsonObject row = val.getAsJsonObject();
			this.rowsCount++;
			Vector<Object> tableRow = new Vector<>();
			// Whole numbers within the int range are stored as Integer so the row sorter orders them
			// numerically. Anything parseInt rejects, such as 2.5 or 3000000000, keeps its text, and
			// a null value shows as an empty cell.
			row.keySet().forEach(key->{ String value = row.get(key).isJsonNull() ? "" : row.get(key).getAsString(); try {tableRow.add(Integer.parseInt(value));} catch(NumberFormatException e) {tableRow.add(value);}});
			tableModel.addRow(tableRow);
		})	;
		
		table.setModel(tableModel);
		// Moves Collector to the first view column. Tables without that column, such as some group
		// member lists, make getColumnIndex throw, and that exception is ignored.
		try {table.getColumnModel().moveColumn(table.getColumnModel().getColumnIndex("Collector"), 0);} catch (IllegalArgumentException e1) {}
		// Auto-resize is turned off so the widths set by resizeColumnWidth hold and the table
		// scrolls sideways.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);	

		GuiHelper.resizeColumnWidth(table);
		
		lblRecordsCount.setText("Displaying "+rowsCount+" rows");
		attachTablePopMenu(table, showAddAction, showRemoveAction);
		GuiHelper.attachExportPopMenu(table);
		GuiHelper.attachTableFilter(txtFilter, table);
		
		// The count label is updated with the selection size after a mouse release or an up or
		// down arrow key.
		table.addMouseListener(new MouseAdapter() {
		    @Override
		    public void mouseReleased(MouseEvent e) {
		        super.mouseReleased(e);
		        handleTableRowSelection(table);
		    }
		});
		table.addKeyListener(new KeyAdapter() {
			
			public void keyReleased(KeyEvent e) {
		        super.keyReleased(e);
		        if(e.getKeyCode()==KeyEvent.VK_DOWN ||  e.getKeyCode()==KeyEvent.VK_UP) handleTableRowSelection(table);
		    }
		});
	}



	private void handleTableRowSelection(JTable table) {
		// rowsCount belongs to the last table populated, so the shown total comes from that table.
		lblRecordsCount.setText("Displaying "+rowsCount+" rows, "+table.getSelectedRowCount()+" rows selected");
	}

	private void attachTablePopMenu(JTable table, boolean showAddAction, boolean showRemoveAction) {
		JPopupMenu popupMenu = new JPopupMenu();
		if(showAddAction) 
			attachAddToWhitelistItem(table, popupMenu);
		if(showRemoveAction) 
			attachRemoveFromWhitelistItem(table, popupMenu);
		

		
		// The menu is attached only when the table has at least one column.
		if(table.getColumnCount()>=1) 
			table.setComponentPopupMenu(popupMenu);
		else 
			table.setComponentPopupMenu(null);
	}

	private void attachRemoveFromWhitelistItem(JTable table, JPopupMenu popupMenu) {
		JMenuItem removeFromWhitelist = new JMenuItem("\u2796 Remove from whitelist");
		removeFromWhitelist.addActionListener(actionEvent -> {
			// The selected rows are read on the event thread before the worker starts.
			JsonArray selectedRowsJsonArray = GuiHelper.getJsonFromTable(table, true);
			Thread t = new Thread(()-> {
				startedBackgroundTask();
				List<Constants.Tuples> groupTuples = getGuardiumAPI().getGroupDefinition(cmbWhitelistGroups.getSelectedItem().toString());
				if(groupTuples==null) { 
					JOptionPane.showMessageDialog(this, String.format("Error deleting from group \"%s\"", cmbWhitelistGroups.getSelectedItem().toString()),"Error", JOptionPane.ERROR_MESSAGE );
					finishedBackgroundTask(); 
					return;
				}
				removedGroupCount =0;
				selectedRowsJsonArray.forEach(o ->{
					JsonObject jsonObject = o.getAsJsonObject();
					StringBuilder groupMember = new StringBuilder();
					for(Constants.Tuples tuple: groupTuples) {
						if(jsonObject.get(tuple.label())!=null) groupMember.append(formatSrcApp(jsonObject.get(tuple.label()).getAsString())).append("+");
						else groupMember.append("%").append("+");
					}
					// Drops the trailing "+" left by the loop.
					groupMember.deleteCharAt(groupMember.length()-1);
					System.out.println("-->"+groupMember);
					// removeMemberFromGroup takes the group name first. addMemberToGroup takes the
					// member first.
					if( getGuardiumAPI().removeMemberFromGroup(cmbWhitelistGroups.getSelectedItem().toString(), groupMember.toString(),"") ) removedGroupCount++;
				});
				finishedBackgroundTask();
				// Removed rows are marked red after the UI is unlocked, and the user is then
				// offered a policy reinstall.
				highlightSelectedRows(table, Color.red);
				GuiHelper.log(removedGroupCount + " groups removed successfully.");
				confirmPolicyReinstallation();
			});
			t.start();			
		});
		popupMenu.add(removeFromWhitelist);
	}

	

	private void addToWhiteList(JTable table , JsonArray selectedRowsJsonArray) {
		Thread t = new Thread(()-> {
			startedBackgroundTask();
			List<Constants.Tuples> groupTuples = getGuardiumAPI().getGroupDefinition(cmbWhitelistGroups.getSelectedItem().toString());
			// A group whose first tuple is null is rejected as incompatible before any member is
			// sent.
			if(groupTuples==null || groupTuples.get(0)==null) { 
				JOptionPane.showMessageDialog(this, String.format("Error adding to group \"%s\", incompatible Group.", cmbWhitelistGroups.getSelectedItem().toString()),"Error", JOptionPane.ERROR_MESSAGE );
				finishedBackgroundTask(); 
				return;
			}
			addedGroupCount=0;
			
			
			selectedRowsJsonArray.forEach(o ->{
				JsonObject jsonObject = o.getAsJsonObject();
				StringBuilder groupMember = new StringBuilder();
	
				for(Constants.Tuples tuple: groupTuples) {
					if(jsonObject.get(tuple.label())!=null) groupMember.append(formatSrcApp(jsonObject.get(tuple.label()).getAsString())).append("+");
					else groupMember.append("%").append("+");
				}
				// Drops the trailing "+", so tuples [A, B] give "a+b".
				groupMember.deleteCharAt(groupMember.length()-1);
				if( getGuardiumAPI().addMemberToGroup( groupMember.toString(),cmbWhitelistGroups.getSelectedItem().toString(),"") ) addedGroupCount++;
			});
			finishedBackgroundTask();
			GuiHelper.log(addedGroupCount + " groups added successfully.");
			// Only rows added from a table are marked green. A CSV import passes null and skips
			// this.
			if(table!=null) highlightSelectedRows(table, Color.green);
			confirmPolicyReinstallation();
		});
		t.start();
	}
	private void attachAddToWhitelistItem(JTable table, JPopupMenu popupMenu) {
		JMenuItem addToWhitelist = new JMenuItem("\u2795 Add to whitelist");
		addToWhitelist.addActionListener(actionEvent -> {
			JsonArray selectedRowsJsonArray = GuiHelper.getJsonFromTable(table, true);
			addToWhiteList(table, selectedRowsJsonArray);
		});
		popupMenu.add(addToWhitelist);
	}

	private void confirmPolicyReinstallation() {
		// Shown from the worker thread that changed the group. A yes runs reinstallPolicies, which
		// asks for its own confirmation.
		int userConfirmation = JOptionPane.showConfirmDialog(this, "Whitelist updated, deploy the policy for changes to take effect?", "Install Policy", JOptionPane.YES_NO_OPTION);
		if (userConfirmation == JOptionPane.YES_OPTION) reinstallPolicies();
	}
	

	private void highlightSelectedRows(JTable table,Color col) {
		// The colour is set on the renderer class, not on this table's renderer. The selected view
		// rows are added to this table's highlight set.
		CustomTableCellRenderer.highlightColor = col;
		Arrays.stream(table.getSelectedRows()).forEach(((CustomTableCellRenderer)table.getDefaultRenderer(Object.class)).highlightedRows::add);
	}


	private void installPolicies() {
		if("".equals(txtPolicy.getText().trim())) return ;
		StringBuilder policies = new StringBuilder();
		int i =1;
		// Builds a numbered list for the confirmation dialog. For example, "A;B" gives "1) A" and
		// "2) B".
		for(String policy: txtPolicy.getText().split(";")) {
			policies.append(i).append(") ").append(policy).append("\n");
			i++;
		}
		int userConfirmation = JOptionPane.showConfirmDialog(this,"Are you sure you want to override all installed policies with this order: \n"+policies, "Policy Override Confirmation", JOptionPane.YES_NO_OPTION);
		if (userConfirmation == JOptionPane.YES_OPTION) {
			Thread t = new Thread(()-> {
				// One install call per managed unit. If the units combo gives an empty string,
				// split yields one empty name, so one call is made with an empty unit.
				for( String mu: cmbManagedUnits.toString().split(",") ) {
					startedBackgroundTask();
					// The whole policy list goes in one call, with semicolons turned into "|". For
					// example, "A;B" becomes "A|B".
					String response = getGuardiumAPI().installPolicy(txtPolicy.getText().trim().replace(";", "|") ,mu);
					finishedBackgroundTask();
					JOptionPane.showMessageDialog(this, response, "Info", JOptionPane.INFORMATION_MESSAGE);
				}
				
			});
			t.start();
		}
	}
	private void reinstallPolicies() {
		if("".equals(txtPolicy.getText().trim())) return ;
		StringBuilder policies = new StringBuilder();
		int i =1;
		for(String policy: txtPolicy.getText().split(";")) {
			policies.append(i).append(") ").append(policy).append("\n");
			i++;
		}
		int userConfirmation = JOptionPane.showConfirmDialog(this,"Reinstall these policies? \n"+policies, "Important Confirmation", JOptionPane.YES_NO_OPTION);
		if (userConfirmation == JOptionPane.YES_OPTION) {
			Thread t = new Thread(()-> {
				StringBuilder response = new StringBuilder();
				
				// Makes one reinstall call for every unit and policy pair. Two units and "A;B"
				// give four calls. The responses are joined with newlines and shown in a single
				// dialog at the end.
				for( String mu: cmbManagedUnits.toString().split(",") ) 
				for(String policyName: txtPolicy.getText().trim().split(";")) {
						startedBackgroundTask();
						response.append(getGuardiumAPI().reinstallPolicy(policyName, mu)).append("\n");
						finishedBackgroundTask();
				 }
				JOptionPane.showMessageDialog(this, response , "Info", JOptionPane.INFORMATION_MESSAGE);
			});
			t.start();
		}
	}

	private void exportCSV() {
		this.mapTables.values().forEach( table -> {
			// Only the table in the selected tab is showing, so that is the one exported. The
			// return ends only the current lambda call.
			if(table.isShowing()) {
				GuiHelper.exportCsv(GuiHelper.getJsonFromTable(table, false));
				return;
			}
		});
	}
	
	private static String formatSrcApp(String srcApp) {
		// A blank value becomes the wildcard "%". Otherwise, each run of characters other than
		// letters, digits, underscore, hyphen and dot becomes one "%". For example, "java.exe
		// (x86)" gives "java.exe%x86%".
		if(srcApp.trim().equals("")) return  "%";
		return srcApp.replaceAll("[^a-z0-9A-Z_\\-\\.]+","%");
	}
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The look and feel is set before any component is built. If that fails, the trace is
		// printed and the default look is kept.
		try {UIManager.setLookAndFeel( "javax.swing.plaf.nimbus.NimbusLookAndFeel" );} catch (Exception e) {e.printStackTrace();}
		GuiHelper.checkLicense();
		// The frame is built on the event thread, after the license check returns.
		SwingUtilities.invokeLater(GuardiumWhitelistGui::new);
	
	}


	@Override
	public String getPrefsFileName() {
		// Name of the preferences file for this frame, supplied to the GuardiumToolsFrame base
		// class.
		return "GuardiumEasyWhiteList.json";
	}
	
	
	

}
