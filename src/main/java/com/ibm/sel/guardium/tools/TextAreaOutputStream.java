package com.ibm.sel.guardium.tools;

import java.io.OutputStream;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Use an OutputStream which redirects to a JTextArea
 * <p>
 * This allows output streams to be easily redirected to a JTextArea making it very easy to display the output of various things to a JTextArea in a GUI.
 *
 */
public class TextAreaOutputStream extends OutputStream {

	private final JTextArea textControl;

	/**
	 * Basic constructor of a TextAreaOutputStream instance
	 * 
	 * @param control the JTextArea in which to send created output
	 */
	public TextAreaOutputStream(final JTextArea control) {
		this.textControl = control;
	}

	/**
	 * write output to the JTextArea
	 * 
	 * @param b the integer representation of the char in question
	 */
	@Override
	public void write(final int b) {
		// Each byte is queued as its own append on the event dispatch thread; invokeLater keeps
		// the queue order, so output from any thread appears in sequence.
		SwingUtilities.invokeLater(() -> textControl.append(String.valueOf((char)b)));
	}

	/**
	 * write a chunk of output, decoded as a whole so that a character of several bytes stays one
	 * character
	 */
	@Override
	public void write(final byte[] b, final int off, final int len) {
		final String text = new String(b, off, len);
		SwingUtilities.invokeLater(() -> textControl.append(text));
	}

}
