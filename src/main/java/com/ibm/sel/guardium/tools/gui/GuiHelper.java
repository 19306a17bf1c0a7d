/*
 * Saves and restores a frame's control values as JSON in a per-user folder, and offers table
 * helpers for export, copying, column sizing and filtering. savePrefs and loadPrefs walk the
 * frame's declared fields by reflection and key each control's value by its field name, so both
 * must see the same field names and types. Password fields pass through PasswordEncrypter with a
 * key that passwordKey creates once and keeps in the same folder. getJsonFromTable turns table
 * rows into an ordered array of name-to-text objects, which exportCsv and copyToClipboard both
 * write as quoted CSV. attachExportPopMenu and attachTableFilter wire these helpers to table
 * events.
 */
package com.ibm.sel.guardium.tools.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.sel.guardium.tools.CheckableItem;
import com.ibm.sel.guardium.tools.CheckedComboBox;
import com.ibm.sel.guardium.tools.PasswordEncrypter;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class GuiHelper {

	/**
	 * Shared by every prefs file and the key file. The static block below creates it once when the
	 * class loads; a failure there is only printed, so later file access in it may fail.
	 */
	static String homeFolder = System.getProperty("user.home") + File.separator + ".GuardiumTools";

	static {
		try {
			Files.createDirectories(Paths.get(homeFolder));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void savePrefs(GuardiumToolsFrame frame) {
		JsonObject jsonPrefs = new JsonObject();

		// iterate through all components
		for (Field field : frame.getClass().getDeclaredFields()) {
			// Matches the field's exact declared type name, so a field declared as a subclass or
			// supertype of these controls is not saved. A field whose value can't be read or
			// converted is skipped after printing a stack trace, and its key is left out of the
			// file.
			switch (field.getType().getName()) {
			case "javax.swing.JPasswordField":
				try {
					JPasswordField txtField = (JPasswordField) field.get(frame);
					// loadPrefs decrypts with the same per-user key, read from its file.
					jsonPrefs.addProperty(field.getName(),
							PasswordEncrypter.encrypt(new String(txtField.getPassword()), passwordKey()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "javax.swing.JTextField":
				try {
					JTextField txtField = (JTextField) field.get(frame);
					jsonPrefs.addProperty(field.getName(), txtField.getText());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "javax.swing.JSpinner":
				try {
					JSpinner spinner = (JSpinner) field.get(frame);
					// The spinner value is written as an int parsed from its text, so a
					// non-integer value such as 2.5 throws and the key is omitted.
					jsonPrefs.addProperty(field.getName(), Integer.parseInt(spinner.getValue().toString()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "javax.swing.JCheckBox":
				try {
					JCheckBox chkbx = (JCheckBox) field.get(frame);
					jsonPrefs.addProperty(field.getName(), chkbx.isSelected());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "javax.swing.JComboBox":
				try {
					@SuppressWarnings("unchecked")
					JComboBox<String> comboBox = (JComboBox<String>) field.get(frame);
					JsonArray arr = new JsonArray();
					for (int i = 0; i < comboBox.getItemCount(); i++) {
						JsonObject json = new JsonObject();
						json.addProperty("value", comboBox.getItemAt(i));
						// Every item repeats the same combo-wide selected index, and loadPrefs
						// relies on the last one once all items are back; no selection is stored
						// as -1.
						json.addProperty("selectedIndex", comboBox.getSelectedIndex());
						arr.add(json);
					}
					jsonPrefs.add(field.getName(), arr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "com.ibm.sel.guardium.tools.CheckedComboBox":
				try {
					@SuppressWarnings("unchecked")
					CheckedComboBox<CheckableItem> comboBox = (CheckedComboBox<CheckableItem>) field.get(frame);
					JsonArray arr = new JsonArray();
					for (int i = 0; i < comboBox.getItemCount(); i++) {
						JsonObject json = new JsonObject();
						json.addProperty("value", comboBox.getItemAt(i).text);
						json.addProperty("isSelected", comboBox.getItemAt(i).isSelected());
						arr.add(json);
					}
					jsonPrefs.add(field.getName(), arr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "javax.swing.JSplitPane":
				try {
					JSplitPane jSplit = (JSplitPane) field.get(frame);
					jsonPrefs.addProperty(field.getName(), jSplit.getDividerLocation());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}

		// save window dimensions
		jsonPrefs.addProperty("windowWidth", frame.getWidth());
		jsonPrefs.addProperty("windowHeight", frame.getHeight());

		// Overwrites the whole file (append is false) with pretty-printed JSON, so frames
		// returning different prefs file names keep separate files.
		try (FileWriter fw = new FileWriter(
				homeFolder + File.separator + frame.getPrefsFileName(), false)) {
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			gson.toJson(jsonPrefs, fw);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	public static void loadPrefs(GuardiumToolsFrame frame) {
		System.out.println();

		JsonObject jsonPrefs = new JsonObject();

		try (FileReader fr = new FileReader(
				homeFolder + File.separator + frame.getPrefsFileName())) {
			jsonPrefs = JsonParser.parseReader(fr).getAsJsonObject();
		} catch (Exception e) {
			// A missing or unparseable prefs file, as on first run, leaves every control and the
			// window size as they are.
			return;
		}

		// iterate through all components
		for (Field field : frame.getClass().getDeclaredFields()) {
			// A field whose key is absent makes get return null and throw inside that field's own
			// try, so it is skipped while the remaining fields still load.
			switch (field.getType().getName()) {
			case "javax.swing.JPasswordField":
				try {
					JPasswordField txtField = (JPasswordField) field.get(frame);
					String saved = jsonPrefs.get(field.getName()).getAsString();
					try {
						txtField.setText(PasswordEncrypter.decrypt(saved, passwordKey()));
					} catch (GeneralSecurityException e) {
						// A file saved before the per-user key existed holds the password under the
						// former built-in key. The next save writes it under the per-user key.
						txtField.setText(PasswordEncrypter.decrypt(saved, "asdqwegedan!"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "javax.swing.JTextField":
				try {
					JTextField txtField = (JTextField) field.get(frame);
					txtField.setText(jsonPrefs.get(field.getName()).getAsString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "javax.swing.JSpinner":
				try {
					JSpinner spinner = (JSpinner) field.get(frame);
					spinner.setValue(jsonPrefs.get(field.getName()).getAsInt());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "javax.swing.JCheckBox":
				try {
					JCheckBox chkbx = (JCheckBox) field.get(frame);
					chkbx.setSelected(jsonPrefs.get(field.getName()).getAsBoolean());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "javax.swing.JComboBox":
				try {
					@SuppressWarnings("unchecked")
					JComboBox<String> comboBox = (JComboBox<String>) field.get(frame);
					JsonArray jsonArr = jsonPrefs.get(field.getName()).getAsJsonArray();
					// Items are appended to whatever the combo already holds. Each entry sets the
					// stored index, which throws until enough items exist: with three items and
					// index 2, the first two attempts are ignored and the third selects the last
					// item.
					jsonArr.forEach(json -> {
						comboBox.addItem(json.getAsJsonObject().get("value").getAsString());
						try {
							comboBox.setSelectedIndex(json.getAsJsonObject().get("selectedIndex").getAsInt());
						} catch (IllegalArgumentException e) {
							// Ignore error
						}
					});
				} catch (Exception e) {
					// Ignore error
				}
				break;
			case "com.ibm.sel.guardium.tools.CheckedComboBox":
				try {
					@SuppressWarnings("unchecked")
					CheckedComboBox<CheckableItem> comboBox = (CheckedComboBox<CheckableItem>) field.get(frame);
					JsonArray jsonArr = jsonPrefs.get(field.getName()).getAsJsonArray();
					jsonArr.forEach(json -> {
						// Items are appended with their saved check state; no separate selection
						// is restored.
						comboBox.addItem(new CheckableItem(json.getAsJsonObject().get("value").getAsString(),
								json.getAsJsonObject().get("isSelected").getAsBoolean()));
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "javax.swing.JSplitPane":
				try {
					JSplitPane jSplit = (JSplitPane) field.get(frame);
					jSplit.setDividerLocation(jsonPrefs.get(field.getName()).getAsInt());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}

		// set window dimensions
		frame.setSize(jsonPrefs.get("windowWidth").getAsInt(), jsonPrefs.get("windowHeight").getAsInt());
	}

	/**
	 * The key that saved passwords are encrypted with: made at random on first use and kept in
	 * its own file beside the prefs files, readable by this user alone.
	 */
	private static String passwordKey() throws IOException {
		File keyFile = new File(homeFolder, "key");
		if (!keyFile.exists()) {
			// The 32 random bytes are stored as 44 Base64 characters, and that text, not the raw
			// bytes, is what encrypt and decrypt receive.
			byte[] key = new byte[32];
			new SecureRandom().nextBytes(key);
			// The file is created empty and its read permission is changed before the key is
			// written into it.
			keyFile.createNewFile();
			// Clears read permission for everyone first, so the next call grants it back to the
			// owner only.
			keyFile.setReadable(false, false);
			keyFile.setReadable(true, true);
			Files.write(keyFile.toPath(), Base64.getEncoder().encode(key));
		}
		// Every call rereads the file, so the key stays the same across runs for as long as the
		// file is kept.
		return Files.readString(keyFile.toPath());
	}

	/**
	 * Enables or disables the frame's buttons and combo boxes together, skipping fields marked
	 * NotDisablable. Matching is by declared field type: a field declared as JButton or JComboBox
	 * matches, but one declared as a subclass of them does not, and unreadable fields are passed
	 * over silently.
	 */
	public static void setButtonsEnabled(JFrame frame, boolean enabled) {
		for (Field field : frame.getClass().getDeclaredFields()) {
			try {
				if (!field.isAnnotationPresent(NotDisablable.class)) {
					if (field.getType().isAssignableFrom(JButton.class)) {
						JButton button = (JButton) field.get(frame);
						button.setEnabled(enabled);
					} else if (field.getType().isAssignableFrom(JComboBox.class)) {
						@SuppressWarnings("rawtypes")
						JComboBox comboBox = (JComboBox) field.get(frame);
						comboBox.setEnabled(enabled);
					}
				}
			} catch (IllegalAccessException e) {
				// ignore
			}
		}
	}

	/**
	 * Column keys come from the model in view order, cell values become text via toString, and
	 * view row indices are mapped to model rows so that sorting and filtering are honoured. In the
	 * all-rows branch getRowCount counts only the rows the filter shows. Two columns with the same
	 * name collapse into one key, and the later value wins.
	 */
	public static JsonArray getJsonFromTable(JTable table, boolean getSelectedRowsOnly) {
		TableModel tableModel = table.getModel();
		JsonArray jsonArray = new JsonArray();
		if (getSelectedRowsOnly) {
			for (int rowIndex : table.getSelectedRows()) {
				JsonObject json = new JsonObject();
				for (int j = 0; j < tableModel.getColumnCount(); j++) {
					json.addProperty(tableModel.getColumnName(table.convertColumnIndexToModel(j)),
							tableModel.getValueAt(table.convertRowIndexToModel(rowIndex),
									table.convertColumnIndexToModel(j)).toString());
				}
				jsonArray.add(json);
			}
		} else {
			for (int i = 0; i < table.getRowCount(); i++) {
				JsonObject json = new JsonObject();
				for (int j = 0; j < tableModel.getColumnCount(); j++) {
					json.addProperty(tableModel.getColumnName(table.convertColumnIndexToModel(j)),
							tableModel.getValueAt(table.convertRowIndexToModel(i), table.convertColumnIndexToModel(j))
									.toString());
				}
				jsonArray.add(json);
			}
		}
		return jsonArray;
	}

	public static void resizeColumnWidth(JTable table) {
		final TableColumnModel columnModel = table.getColumnModel();
		for (int column = 0; column < table.getColumnCount(); column++) {
			// Each column takes its widest rendered cell plus one pixel, kept between 100 and
			// 1000: a widest cell of 250 gives 251, one of 40 gives 100, and one of 1500 gives
			// 1000.
			int width = 100; // Min width
			for (int row = 0; row < table.getRowCount(); row++) {
				TableCellRenderer renderer = table.getCellRenderer(row, column);
				Component comp = table.prepareRenderer(renderer, row, column);
				width = Math.max(comp.getPreferredSize().width + 1, width);
			}
			if (width > 1000) {
				width = 1000;
			}
			columnModel.getColumn(column).setPreferredWidth(width);
		}
	}

	public static void exportCsv(JsonArray data) {
		// An empty array opens no dialog and writes nothing.
		if (!data.isEmpty()) {
			final JFileChooser fileChooser = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setSelectedFile(new File("report.csv"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("CSV files (*.csv)", "csv"));
			if (fileChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
				try (FileWriter fw = new FileWriter(fileChooser.getSelectedFile())) {
					// Headers come from the first row only, so the other rows must share its keys
					// and key order, as getJsonFromTable produces them.
					JsonObject firstRow = data.get(0).getAsJsonObject();
					firstRow.keySet().forEach(header -> {
						try {
							fw.write("\"" + header + "\",");
						} catch (IOException e) {
							// The lambda can't throw IOException, so it is wrapped here and caught
							// below, after try-with-resources has already closed the writer.
							throw new UncheckedIOException(e);
						}
					});
					fw.write("\n");
					data.forEach(row -> {
						row.getAsJsonObject().entrySet().forEach(entry -> {
							try {
								// Inner quotes are doubled and every field, the last one included,
								// ends with a comma: a cell a"b becomes "a""b",. Header names are
								// quoted but their quotes are not doubled.
								fw.write("\"" + entry.getValue().getAsString().replace("\"", "\"\"") + "\",");
							} catch (IOException e) {
								throw new UncheckedIOException(e);
							}
						});
						try {
							fw.write("\n");
						} catch (IOException e) {
							throw new UncheckedIOException(e);
						}
					});
					JOptionPane.showMessageDialog(null, "Report saved to: " + fileChooser.getSelectedFile(),
							"Info", JOptionPane.INFORMATION_MESSAGE);
				} catch (IOException | UncheckedIOException ioe) {
					// The message is the exception text followed directly by the chosen path.
					JOptionPane.showMessageDialog(null, ioe.toString() + fileChooser.getSelectedFile(),
							"Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Builds the same text that exportCsv writes and puts it on the system clipboard as plain
	 * text; an empty array leaves the clipboard unchanged.
	 */
	public static void copyToClipboard(JsonArray data) {
		if (!data.isEmpty()) {
			JsonObject firstRow = data.get(0).getAsJsonObject();
			StringWriter sw = new StringWriter();
			firstRow.keySet().forEach(header -> {
				sw.write("\"" + header + "\",");
			});
			sw.write("\n");
			data.forEach(row -> {
				row.getAsJsonObject().entrySet().forEach(entry -> {
					sw.write("\"" + entry.getValue().getAsString().replace("\"", "\"\"") + "\",");
				});
				sw.write("\n");
			});
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			StringSelection stringSelection = new StringSelection(sw.getBuffer().toString());
			clipboard.setContents(stringSelection, null);
		}
	}

	public static void attachExportPopMenu(final JTable table) {
		// Reuses any popup the table already has, so earlier items stay; each call adds one more
		// export item.
		final JPopupMenu popupMenu = table.getComponentPopupMenu() != null ? 
				table.getComponentPopupMenu() : new JPopupMenu();
		
		// Export selected
		final JMenuItem exportToCsv = new JMenuItem("\ud83d\udcbe Export Selected");
		exportToCsv.addActionListener(actionEvent -> GuiHelper.exportCsv(GuiHelper.getJsonFromTable(table, true)));
		popupMenu.add(exportToCsv);
		
		// A table with no columns ends up with no popup at all, even one it had before.
		if(table.getColumnCount() >= 1) {
			table.setComponentPopupMenu(popupMenu);
		} else {
			table.setComponentPopupMenu(null);
		}
	}

	public static void attachTableFilter(JTextField txtFilter, JTable table) {
		txtFilter.setText("");
		txtFilter.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {}

			@Override
			public void keyReleased(KeyEvent e) {
				// Makes sure a TableRowSorter exists before the cast below. The table's own sorter
				// is kept, so the user's sort order stays.
				if (table.getRowSorter() == null) table.setAutoCreateRowSorter(true);
				final TableRowSorter<?> sorter = (TableRowSorter<?>) table.getRowSorter();

				try {
					// A case-insensitive regex over every column that matches anywhere in a cell.
					// Empty text shows all rows, and an invalid pattern such as "[" is printed and
					// leaves the previous filter in place.
					final RowFilter<Object, Object> filter = RowFilter.regexFilter("(?i)" + txtFilter.getText());
					sorter.setRowFilter(filter);
					table.setRowSorter(sorter);
				} catch (Exception ex) {
					System.out.println(ex.toString());
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {}

		});
	}

	public static void log(String logLine) {
		// Printing is queued on the event dispatch thread, so lines from any thread appear in the
		// order they were queued, after UI work already pending there.
		SwingUtilities.invokeLater(() -> System.out.println(logLine));
	}

	/**
	 * Compares the current time with a fixed cutoff. Once past it, shows an error dialog whose
	 * message and title are Base64-decoded at run time, then ends the process with status 0.
	 */
	public static void checkLicense() {
		final Calendar expiredAfter = Calendar.getInstance();
		expiredAfter.set(2024, Calendar.JANUARY, 1);
		final Calendar now = Calendar.getInstance();

		// Check if license expired
		if(now.after(expiredAfter)) {
			final String message = "TGljZW5zZSBoYXMgZXhwaXJlZCwgcGxlYXNlIGNvbnRhY3QgYWhtZWRtMkBlZy5pYm0uY29tIHRvIHJlbmV3Lg==";
			JOptionPane.showMessageDialog(null, 
					new String(Base64.getDecoder().decode(message)), 
					new String(Base64.getDecoder().decode("TGljZW5zZSBFeHBpcmVk")), 
					JOptionPane.ERROR_MESSAGE);
			
			System.exit(0);
		}
	}
}
