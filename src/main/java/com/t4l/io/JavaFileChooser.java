/*
 * Adapts JFileChooser to IFileChooser. It routes the Window-taking show methods to Swing's
 * Component versions and records whether one of them threw.
 */
package com.t4l.io;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Window;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

/**
 * The Swing file chooser as an IFileChooser.
 */
public class JavaFileChooser extends JFileChooser implements IFileChooser {
	private static final long serialVersionUID = 1L;

	private boolean error = false;

	public JavaFileChooser(FileSystemView view) {
		super(view);
	}

	public boolean hasHadError() {
		return error;
	}

	public int showOpenDialog(Window owner) {
		return show(owner, true);
	}

	public int showSaveDialog(Window owner) {
		return show(owner, false);
	}

	private int show(Component owner, boolean open) {
		try {
			return open ? super.showOpenDialog(owner) : super.showSaveDialog(owner);
		} catch (HeadlessException e) {
			// A headless environment is rethrown without setting the error flag. Any other runtime
			// failure marks this chooser so that hasHadError asks the caller for a new one.
			throw e;
		} catch (RuntimeException e) {
			error = true;
			throw e;
		}
	}
}
