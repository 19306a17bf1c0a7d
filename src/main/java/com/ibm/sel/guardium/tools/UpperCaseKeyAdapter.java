/*
 * One shared key listener that rewrites each typed character into upper case.
 */
package com.ibm.sel.guardium.tools;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class UpperCaseKeyAdapter extends KeyAdapter {

	public static final UpperCaseKeyAdapter instance = new UpperCaseKeyAdapter();

	private UpperCaseKeyAdapter() {}

	public static UpperCaseKeyAdapter getInstance() {
		return instance;
	}
	@Override
	public void keyTyped(KeyEvent e) {
		// For example, 'a' becomes 'A'; digits and symbols have no upper case and stay unchanged.
		e.setKeyChar(Character.toUpperCase(e.getKeyChar()));
	    super.keyTyped(e);
	}

}
