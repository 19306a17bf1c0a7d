/*
 * Before each test this base empties the preferences folder and starts an ApplianceStandIn with
 * TOKEN and the SAMPLE scripts; after each test it disposes every window and stops that server.
 * Test code runs on its own thread. It touches Swing through onEdt and polls through waitFor.
 * Dialogs are found with dialogWith. An action that opens a modal dialog goes through click, which
 * does not wait, and is followed by answer or chooseFile, which wait for that dialog.
 */
package com.ibm.sel.guardium.tools.gui;

import static org.junit.jupiter.api.Assertions.fail;

import appliance.ApplianceStandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.plaf.basic.BasicComboPopup;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the appliance stand-in for each test, builds the frames as their users see them, and
 * drives their buttons, dialogs and file choosers.
 */
abstract class GuiTestBase {

	/**
	 * The token the server accepts; tests pass other text to be refused.
	 */
	static final String TOKEN = "test-token";
	static final String[] SAMPLE = { "stubs/schema.sql", "stubs/sample-traffic.sql" };

	ApplianceStandIn standIn;
	final List<GuardiumToolsFrame> frames = new ArrayList<>();

	@BeforeEach
	void startStandIn() throws Exception {
		// user.home is target/home (see pom.xml): each test starts without saved preferences.
		File prefs = new File(GuiHelper.homeFolder);
		// The folder must exist; only the files directly in it are deleted.
		for (File file : prefs.listFiles()) {
			file.delete();
		}
		standIn = new ApplianceStandIn(TOKEN, SAMPLE);
	}

	@AfterEach
	void closeAll() throws Exception {
		// Window.getWindows also holds dialogs a failed test left open, so these are disposed too.
		onEdt(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
			return null;
		});
		frames.clear();
		// Tests that stop the server themselves set standIn to null, so it is not stopped twice.
		if (standIn != null) {
			standIn.stop();
		}
	}

	/** Restarts the stand-in with the sample data and one more SQL text. */
	void restartStandIn(String sql) throws Exception {
		Path extra = Files.createTempFile("extra", ".sql");
		Files.writeString(extra, sql);
		standIn.stop();
		// The extra script comes after the schema and sample traffic, so its inserts can use their
		// tables.
		standIn = new ApplianceStandIn(TOKEN, SAMPLE[0], SAMPLE[1], extra.toString());
	}

	static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		// invokeAndWait blocks until the task has run. An exception is kept and rethrown on the
		// test thread, so a failure inside the task fails the test.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// 300 polls 50 ms apart allow about 15 seconds. Each poll reads Swing state on the event
		// thread.
		for (int i = 0; i < 300; i++) {
			if (onEdt(condition::getAsBoolean)) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		// getDeclaredField searches only the object's own class, not its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		// The cast is unchecked, so a wrong type only fails where the caller uses the value.
		return (T) field.get(owner);
	}

	<F extends GuardiumToolsFrame> F open(Callable<F> constructor) throws Exception {
		F frame = onEdt(constructor);
		// Closing a frame in a test then only disposes it.
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frames.add(frame);
		return frame;
	}

	/** Types host and token as a user does, then presses the refresh button. */
	static void connect(JTextField host, JTextField token, AbstractButton refresh, String tokenText) throws Exception {
		onEdt(() -> {
			host.setText("localhost");
			token.setText(tokenText);
			refresh.doClick();
			return null;
		});
	}

	/** Clicks later on the event thread, so that a dialog the click opens does not block the test. */
	static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	static void clickMenu(JTable table, String text) throws Exception {
		// The pop-up menu's items are read on the event thread. The first menu item whose text
		// contains the given text is clicked.
		for (Component item : onEdt(() -> table.getComponentPopupMenu().getComponents())) {
			if (item instanceof JMenuItem && ((JMenuItem) item).getText().contains(text)) {
				click((JMenuItem) item);
				return;
			}
		}
		fail("no pop-up item " + text);
	}

	static void key(Component component, int id, int keyCode, char keyChar) throws Exception {
		onEdt(() -> {
			component.dispatchEvent(new KeyEvent(component, id, System.currentTimeMillis(), 0, keyCode, keyChar));
			return null;
		});
	}

	static void mouse(Component component, int button, Point at) throws Exception {
		onEdt(() -> {
			// A real click sends press, release and clicked in that order, so a listener on any of
			// them reacts. Each event has click count 1 and is not a pop-up trigger.
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
				component.dispatchEvent(new MouseEvent(component, id, System.currentTimeMillis(), 0, at.x, at.y, 1,
						false, button));
			}
			return null;
		});
	}

	/** Clicks an item of the combo box's open drop-down. */
	static void clickDropDownItem(JComboBox<?> comboBox, int index) throws Exception {
		onEdt(() -> {
			// The drop-down is shown first, so its list has a layout and indexToLocation gives a
			// real point.
			comboBox.showPopup();
			return null;
		});
		// In the basic look and feel the combo box UI's first accessible child is its pop-up.
		BasicComboPopup popup = onEdt(() -> (BasicComboPopup) comboBox.getUI().getAccessibleChild(comboBox, 0));
		mouse(popup.getList(), MouseEvent.BUTTON1, onEdt(() -> popup.getList().indexToLocation(index)));
	}

	/**
	 * Depth-first search in component order. It returns the first match, or null when none is
	 * found. A matching container is returned without searching inside it.
	 */
	static <T extends Component> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits for a modal dialog that holds a component of the given type. */
	static <T extends JComponent> T dialogWith(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		waitFor("a dialog with a " + type.getSimpleName(), () -> {
			for (Window window : Window.getWindows()) {
				// JOptionPane and JFileChooser both show modal JDialogs, so only showing modal
				// dialogs are searched.
				if (window instanceof JDialog && window.isShowing() && ((Dialog) window).isModal()) {
					found.set(find(((JDialog) window).getContentPane(), type));
					if (found.get() != null) {
						return true;
					}
				}
			}
			return false;
		});
		return found.get();
	}

	/** Answers the next option dialog and returns its message. */
	static String answer(int option) throws Exception {
		JOptionPane pane = dialogWith(JOptionPane.class);
		return onEdt(() -> {
			String message = String.valueOf(pane.getMessage());
			// Setting the value closes the option dialog, and its show method returns this option.
			pane.setValue(option);
			return message;
		});
	}

	static void chooseFile(File file) throws Exception {
		JFileChooser chooser = dialogWith(JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			// approveSelection closes the chooser as if Open or Save had been pressed.
			chooser.approveSelection();
			return null;
		});
	}

	static List<String> column(JTable table, String name) throws Exception {
		return onEdt(() -> {
			List<String> values = new ArrayList<>();
			// getColumnIndex throws when no column has this name. Values come in view order, after
			// sorting and filtering.
			int column = table.getColumnModel().getColumnIndex(name);
			for (int row = 0; row < table.getRowCount(); row++) {
				values.add(String.valueOf(table.getValueAt(row, column)));
			}
			return values;
		});
	}
}
