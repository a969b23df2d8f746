/*
 * Static helpers that turn a Throwable's stack trace into text by printing it into a StringWriter.
 * They send that text to System.err, either every time or only the first time the exact text
 * appears, and can also show the message in an error dialog on the event thread.
 */
package com.t4l.error;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;

/** Reports errors: to the error stream, once per distinct error if asked, or to the user. */
public class ErrorManager {
	/**
	 * Every text printOnce has printed; it only grows, and it is synchronized so several threads
	 * can call printOnce at once.
	 */
	private static final Set<String> printed = Collections.synchronizedSet(new HashSet<String>());

	/** Prints an error with its stack trace. */
	public static void println(Throwable t) {
		System.err.print(toString(t));
	}

	/** Prints an error unless one with the same stack trace was printed before. */
	public static void printOnce(Throwable t) {
		// Two errors count as the same only when their whole trace text matches, message included.
		printOnce(toString(t));
	}

	/** Prints a message unless it was printed before. */
	public static void printOnce(String s) {
		// Set.add returns false for a duplicate, so the check and the record are one step.
		if (printed.add(s)) System.err.println(s);
	}

	/** The calling thread's stack trace as text. */
	public static String getStackTrace() {
		// The Throwable is made here, so the top frame of the trace is this method.
		return toString(new Throwable("Stack trace"));
	}

	/** Prints an error and tells the user of it in a dialog over <code>parent</code>. */
	public static void catchError(final Component parent, final Throwable t) {
		println(t);
		// With no display there is only the printout.
		if (GraphicsEnvironment.isHeadless()) return;
		// The dialog shows the localized message, or, when there is none, the class's simple name,
		// such as NullPointerException.
		final String msg = t.getLocalizedMessage() != null ? t.getLocalizedMessage() : t.getClass().getSimpleName();
		Runnable r = new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(parent, msg, null, JOptionPane.ERROR_MESSAGE);
			}
		};
		// On the event thread the dialog is shown at once and blocks; from any other thread it is
		// queued and the caller returns.
		if (EventQueue.isDispatchThread()) {
			r.run();
		} else {
			EventQueue.invokeLater(r);
		}
	}

	private static String toString(Throwable t) {
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		return w.toString();
	}
}
