/*
 * Defines what an Inspector needs from a page it may show: a name, a contents panel, whether it
 * wants to show now, how it fills the object menu, and relabelling for a locale.
 */
package com.t4l.doc.swing;

import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;

/** One page an {@link Inspector} can show; the inspector shows the first sheet that should show. */
public interface InspectorSheet {
	String getName();

	JPanel getContents();

	/** Whether this sheet wants to be shown for the current state of the window. */
	boolean shouldShow();

	/** Fills the window's object menu while this sheet is showing. */
	void populateMenu(JMenu menu);

	void updateLocale(Locale l);
}
