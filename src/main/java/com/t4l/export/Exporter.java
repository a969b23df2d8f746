/*
 * The base class for exporters. It holds the frame and a property table that subclasses read and
 * write. Subclasses add their controls to an inspector with install, show the table's values
 * through updateControls, and write the document with export, which returns where the result went.
 */
package com.t4l.export;

import com.bric.swing.io.IOLocation;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.swing.ApplicationFrame;

import java.awt.Component;
import java.util.Hashtable;
import java.util.Map;

/**
 * Writes a document to some destination in some format. Its inputs are kept in
 * <code>properties</code>, where storing null removes a key.
 */
public abstract class Exporter {
	/** A Hashtable in which putting null removes the key instead of throwing. */
	protected static class NullRemovingTable extends Hashtable<String, Object> {
		private static final long serialVersionUID = 1L;

		@Override
		public synchronized Object put(String key, Object value) {
			// A plain Hashtable throws for a null value; here null removes the key and returns the
			// old value. A null key still throws, through remove or super.put.
			return value == null ? remove(key) : super.put(key, value);
		}
	}

	protected final ApplicationFrame appFrame;
	/**
	 * The field is declared as Hashtable, but it always holds a NullRemovingTable, so subclasses
	 * can store null to clear a setting.
	 */
	protected final Hashtable<String, Object> properties = new NullRemovingTable();

	/** @param properties initial inputs (copied); may be null. */
	public Exporter(ApplicationFrame appFrame, Hashtable<String, Object> properties) {
		this.appFrame = appFrame;
		// Copying entry by entry means later changes to the caller's table do not reach this one;
		// the value objects themselves are shared.
		if (properties != null)
			for (Map.Entry<String, Object> e : properties.entrySet())
				this.properties.put(e.getKey(), e.getValue());
	}

	/** Adds this exporter's controls to an inspector. */
	public abstract void install(InspectorGridBagLayout layout);

	/** The localized name of this kind of export. */
	public abstract String getType();

	/** The file suffixes this exporter writes. */
	public abstract String[] getExportFormats();

	/** Updates the controls to match the properties. */
	public abstract void updateControls();

	/** Exports using the properties; returns where the result went. */
	public abstract IOLocation export(Component comp);

	/** The format options of this exporter. */
	protected abstract Object getExportSettings();
}
