/*
 * Base frame for the tools' windows, each naming its own preferences file.
 */
package com.ibm.sel.guardium.tools.gui;

import javax.swing.JFrame;

public abstract class GuardiumToolsFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	public abstract String getPrefsFileName();
}
