/*
 * Hands out dialogs through one class-wide factory whose createDialog wraps a modal JDialog.
 */
package com.t4l.swing;

import java.awt.Frame;

import javax.swing.JDialog;

/** Makes the modal dialogs the application shows; the global factory makes plain modal JDialogs. */
public class AbstractDialogFactory {
	private static AbstractDialogFactory global = new AbstractDialogFactory();

	public static AbstractDialogFactory getGlobal() {
		return global;
	}

	/** A modal dialog owned by the frame. */
	public AbstractDialog createDialog(Frame owner) {
		return new ModalDialog(owner);
	}

	/**
	 * JDialog already has every AbstractDialog method, so the class only declares the interface.
	 */
	static class ModalDialog extends JDialog implements AbstractDialog {
		private static final long serialVersionUID = 1L;

		ModalDialog(Frame owner) {
			super(owner, true);
			// HIDE_ON_CLOSE keeps the dialog after the close box is used, so callers still dispose
			// it.
			setDefaultCloseOperation(HIDE_ON_CLOSE);
		}
	}
}
