/*
 * Lists the few JDialog-style calls that callers need from a dialog, so the window type stays
 * behind AbstractDialogFactory; a JDialog subclass satisfies it through the methods it inherits.
 */
package com.t4l.swing;

import java.awt.Component;
import java.awt.Container;

/**
 * The calls a dialog made by an {@link AbstractDialogFactory} answers, so callers need not know
 * what kind of window carries it. Showing it blocks until it is hidden.
 */
public interface AbstractDialog {
	Container getContentPane();

	void setTitle(String title);

	void setResizable(boolean resizable);

	void pack();

	void setLocationRelativeTo(Component c);

	void setVisible(boolean visible);

	void dispose();
}
