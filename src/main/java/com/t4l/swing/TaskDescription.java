/*
 * Holds the observable state of a long-running task (progress, maximum, note, title, flags,
 * free-form string values and stored warnings) and notifies listeners whenever a setter actually
 * changes something. Every setter compares with the current value, updates under the object's
 * monitor and then calls firePropertyChangeListeners. That method also drives the separate cancel
 * listeners when the task turns cancelled. Subtasks made by createSubTask push their changes into
 * this parent and are cancelled when it is. The whole state round-trips through an XML string
 * built by getXML and read by loadXML, and Java serialization stores only that string.
 */
package com.t4l.swing;

import com.t4l.Cancellable;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.i18n.LocalizedString;
import com.t4l.util.Strings;
import com.t4l.xml.DomFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Struct for operational task data, i.e., progress completed, total progress
 * possible, etc. Vector of listeners on underlying data is maintained. Accessor
 * methods on the data set are synchronized to ensure consistent reads and
 * writes. This includes getters.
 */
public class TaskDescription implements Cancellable, Serializable {

	private static final long serialVersionUID = 1L;
	public static final String PROPERTY_MAX = "max";
	public static final String PROPERTY_PROGRESS = "progress";
	public static final String PROPERTY_NOTE = "note";
	public static final String PROPERTY_INDETERMINATE = "indeterminate";
	public static final String PROPERTY_TITLE = "title";
	public static final String PROPERTY_HIDEABLE = "hideable";
	public static final String PROPERTY_FINISHED = "finished";
	public static final String PROPERTY_CANCELLABLE = "cancellable";
	public static final String PROPERTY_CANCELLED = "cancelled";

	/**
	 * Starts at -1, so the constructors' setMaximum call always sees a change; a real maximum such
	 * as 100 replaces it.
	 */
	protected int max = -1;
	protected int progress = 0;
	protected String note = "";
	protected String title = "";
	protected boolean indeterminate = false;
	protected boolean finished = false;
	protected boolean cancelled = false;
	protected boolean hideable = true;

	/**
	 * Generic key/value mappings; stays null until the first setValue, so every reader checks for
	 * null.
	 */
	protected Hashtable<String, String> table = null;
	/**
	 * Transient, so deserialization leaves these null; readObject calls initListeners to rebuild
	 * both vectors before loadXML fires any events.
	 */
	protected transient Vector<PropertyChangeListener> listeners;
	protected transient Vector<ChangeListener> cancelListeners;
	/**
	 * When set, the one-argument setProgress ignores decreases; the two-argument form does not
	 * consult it.
	 */
	private boolean alwaysIncreasing = false;

	/**
	 * Delegates so listeners and initial values are set up once, then marks the task
	 * indeterminate, which the delegated constructor leaves false.
	 */
	public TaskDescription(String note, String title) {
		this(0, 100, note, title);
		setIndeterminate(true);
	}

	/**
	 * initListeners runs first because every setter below fires through the listener vectors,
	 * which would otherwise be null; no listener is registered yet, so the setters only store
	 * values.
	 */
	public TaskDescription(int progress, int maximum, String note, String title) {
		initListeners();
		setIndeterminate(false);
		setProgress(progress);
		setMaximum(maximum);
		setNote(note);
		setTitle(title);
	}

	private void initListeners() {
		this.listeners = new Vector<PropertyChangeListener>();
		this.cancelListeners = new Vector<ChangeListener>();
	}

	public TaskDescription() {
		this(0, 100, "", "");
		// if nothing is changed, then indeterminate remains true.
		setIndeterminate(true);
	}

	/**
	 * Affects only later calls to setProgress(int).
	 */
	public void setAlwaysIncreasing(boolean alwaysIncreasing) {
		this.alwaysIncreasing = alwaysIncreasing;
	}

	/**
	 * Copies every visible value of desc through the normal setters, so listeners on this object
	 * get one event per value that differs.
	 */
	public synchronized void assign(TaskDescription desc) {
		// The two-argument form clears indeterminate, which is why the indeterminate flag is
		// copied only after it.
		setProgress(desc.getProgress(), desc.getMaximum());
		setNote(desc.getNote());
		setTitle(desc.getTitle());
		setIndeterminate(desc.isIndeterminate());
		setFinished(desc.isFinished());
		setHideable(desc.isHideable());
		// setCancelled copies the flag but not the recorded first cancellation, so
		// checkCancellation here throws only if cancel() was called on this object.
		setCancelled(desc.isCancelled());

		String[] theirKeys = desc.getKeys();
		if (theirKeys.length == 0) {
			// theirs is empty, but mine may not be.
			this.removeAllValues();
		} else {
			// both have mappings, iterate over both key sets, removing keys
			// not in the dominant set from the secondary and adding
			// all keys in both.
			String[] myKeys = this.getKeys();
			int index;
			// For each of my keys, desc's value is copied; where desc lacks the key getValue
			// returns null and setValue removes it, e.g. my "a" disappears when desc holds only
			// "b".
			for (index = 0; index < myKeys.length; index++) {
				String otherValue = desc.getValue(myKeys[index]);
				this.setValue(myKeys[index], otherValue);
			}

			// Then every key of desc is copied; keys already handled in the first loop come back
			// unchanged and fire nothing.
			for (index = 0; index < theirKeys.length; index++) {
				String otherValue = desc.getValue(theirKeys[index]);
				this.setValue(theirKeys[index], otherValue);
			}
		}
	}

	/**
	 * Returns a snapshot array, never null, so callers such as removeAllValues can change the
	 * table while walking the result.
	 */
	public synchronized String[] getKeys() {
		if (table == null)
			return new String[0];
		else {
			Vector<String> list = new Vector<String>();
			Enumeration<String> keys = table.keys();
			while (keys.hasMoreElements()) {
				list.add(keys.nextElement());
			} // end of while ()

			return list.toArray(new String[list.size()]);
		} // end of else

	}

	/**
	 * Duplicates are ignored, so a listener added twice still receives each event once.
	 */
	public synchronized void addPropertyChangeListener(
			PropertyChangeListener listener) {
		if (listeners.contains(listener)) {
			return;
		} // end of if ()

		listeners.add(listener);
	}

	public synchronized void removePropertyChangeListener(
			PropertyChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Sets a mapping.
	 * 
	 * @returns true if a change was made and has been fired.
	 */
	public synchronized boolean setValue(String key, String value) {
		// Reserved property names throw IllegalArgumentException, so those values change only
		// through their dedicated setters; the table is created on the first write.
		rejectReservedKey(key);
		if (this.table == null) {
			this.table = new Hashtable<String, String>();
		} // end of if ()

		String oldValue;
		boolean returnValue;

		// A null value removes the mapping. For example, with no "k" present, setValue("k", "a")
		// fires (null, "a") and returns true, repeating it returns false, and setValue("k", null)
		// fires ("a", null).
		if (value == null) {
			oldValue = this.table.remove(key);
			returnValue = oldValue != null;
		} else {
			oldValue = this.table.get(key);
			table.put(key, value);
			returnValue = !value.equals(oldValue);
		}

		if (returnValue) {
			firePropertyChangeListeners(key, oldValue, value);
		}
		return returnValue;
	}

	public synchronized String getValue(String key) {
		rejectReservedKey(key);
		if (table == null) {
			return null;
		} else {
			return table.get(key);
		} // end of else
	}

	/**
	 * Used by SubTaskDescription to tell dedicated properties from generic keys; it lists the same
	 * seven names rejectReservedKey refuses, so "title" and "cancellable" are not among them.
	 */
	private static boolean isReserved(String key) {
		if (!PROPERTY_MAX.equals(key) && !PROPERTY_PROGRESS.equals(key)
				&& !PROPERTY_NOTE.equals(key)
				&& !PROPERTY_INDETERMINATE.equals(key)
				&& !PROPERTY_FINISHED.equals(key)
				&& !PROPERTY_HIDEABLE.equals(key)
				&& !PROPERTY_CANCELLED.equals(key)) {
			return false;
		} else {
			return true;
		}
	}

	private static void rejectReservedKey(String key) {
		if (PROPERTY_MAX.equals(key)) {
			throw new IllegalArgumentException(
					"\"max\" is reserved. Use getMaximum()/setMaximum()");
		}
		if (PROPERTY_PROGRESS.equals(key)) {
			throw new IllegalArgumentException("\"progress\" is reserved."
					+ " Use getProgress()/setProgress()");
		}
		if (PROPERTY_NOTE.equals(key)) {
			throw new IllegalArgumentException("\"note\" is reserved. "
					+ "Use getNote()/setNote()");
		}
		if (PROPERTY_INDETERMINATE.equals(key)) {
			throw new IllegalArgumentException(
					"\"indeterminate\" is reserved. "
							+ "Use isIndeterminate()/setIndeterminate()");
		}
		if (PROPERTY_FINISHED.equals(key)) {
			throw new IllegalArgumentException(
					"\"finished\" is reserved. Use isFinished()/setFinished()");
		}
		if (PROPERTY_HIDEABLE.equals(key)) {
			throw new IllegalArgumentException(
					"\"hideable\" is reserved. Use isHideable()/setHideable()");
		}
		if (PROPERTY_CANCELLED.equals(key)) {
			throw new IllegalArgumentException("\"cancelled\" is reserved."
					+ " Use isCancelled()/setCancelled()");
		}

	}

	/**
	 * Called from synchronized setters, so listeners run while this object's monitor is held. An
	 * exception from one listener is printed and the loop goes on to the next.
	 */
	protected void firePropertyChangeListeners(String property, Object oldValue,
			Object newValue) {
		int index;
		for (index = 0; index < listeners.size(); index++) {
			PropertyChangeListener listener = listeners.get(index);
			try {
				listener.propertyChange(new PropertyChangeEvent(this, property,
						oldValue, newValue));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Cancel listeners hear only the change to cancelled; un-cancelling through clearStatus
		// reaches property listeners alone.
		if (PROPERTY_CANCELLED.equals(property)
				&& Boolean.TRUE.equals(newValue)) {
			for (index = 0; index < cancelListeners.size(); index++) {
				ChangeListener listener = cancelListeners.get(index);
				try {
					listener.stateChanged(new ChangeEvent(this));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Sets item's maximum progress value.
	 * 
	 * @Returns true if change fired, false otherwise.
	 */
	public synchronized boolean setMaximum(int maximum) {
		// Returns false and fires nothing when unchanged; unlike the two-argument setProgress it
		// leaves indeterminate untouched.
		if (this.max == maximum) {
			return false;
		} // end of if ()

		int oldMax = max;
		this.max = maximum;
		firePropertyChangeListeners(TaskDescription.PROPERTY_MAX, new Integer(
				oldMax), new Integer(maximum));
		return true;
	}

	public synchronized boolean setProgress(int progress, int max) {
		// Both events fire whenever either value changed, so a listener may see a progress event
		// with equal old and new values, e.g. going from 5 of 10 to 5 of 20. Indeterminate is then
		// cleared, firing its own event if it was set.
		if (this.progress == progress && this.max == max) {
			return false;
		} // end of if ()

		int oldProgress = this.progress;
		int oldMax = this.max;
		this.progress = progress;
		this.max = max;
		firePropertyChangeListeners(TaskDescription.PROPERTY_PROGRESS,
				new Integer(oldProgress), new Integer(progress));
		firePropertyChangeListeners(TaskDescription.PROPERTY_MAX, new Integer(
				oldMax), new Integer(max));
		setIndeterminate(false);
		return true;
	}

	public synchronized int getMaximum() {
		return max;
	}

	public synchronized int getProgress() {
		return progress;
	}

	/**
	 * Set item's current progress and fire change if needed.
	 * 
	 * @Returns true if change fired, false otherwise.
	 */
	public synchronized boolean setProgress(int newProgress) {
		// With alwaysIncreasing set, a lower value is dropped and false returned; at 40,
		// setProgress(30) leaves 40.
		if (alwaysIncreasing && newProgress < progress) {
			return false;
		}
		if (progress == newProgress) {
			return false;
		} // end of if ()

		int oldProgress = progress;
		progress = newProgress;
		firePropertyChangeListeners(TaskDescription.PROPERTY_PROGRESS,
				new Integer(oldProgress), new Integer(progress));
		return true;
	}

	/**
	 * Not written by writeObject, which is why readObject resets it to true.
	 */
	private boolean isCancellable = true;
	/**
	 * Holds the exception created by the first cancel() so its stack trace shows where
	 * cancellation began; volatile because checkCancellation reads it without the lock.
	 */
	private volatile RuntimeException firstCancellation;

	public boolean isCancellable() {
		return isCancellable;
	}

	public void setCancellable(boolean cancellable) {
		if (cancellable != isCancellable) {
			isCancellable = cancellable;
			// The old value is the negation of the new one because this branch runs only on a
			// change.
			firePropertyChangeListeners(PROPERTY_CANCELLABLE, !cancellable,
					cancellable);
		}
	}

	/**
	 * Throws only once cancel() has run since the last clearStatus; setting the flag through
	 * setCancelled, assign or loadXML does not arm it. The thrown exception carries the first
	 * cancellation as its cause.
	 */
	public void checkCancellation() {
		if (firstCancellation != null) {
			UserCancelledException e = new UserCancelledException();
			e.initCause(firstCancellation);
			throw e;
		}
	}

	public synchronized void cancel() {
		// A task marked not cancellable refuses cancel() with an exception rather than ignoring
		// it.
		if (!isCancellable) {
			throw new IllegalStateException(
					"cancel called while TaskDescription not cancellable");
		}
		// Only the first call records an exception; later calls keep it, and setCancelled then
		// returns without firing.
		if (firstCancellation == null) {
			firstCancellation = new TechnicalException("cancel() invoked");
		}
		setCancelled(true);
	}

	public synchronized boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Fires events but leaves firstCancellation alone, unlike cancel().
	 */
	protected synchronized boolean setCancelled(boolean value) {
		if (cancelled == value) {
			return false;
		}
		cancelled = value;
		firePropertyChangeListeners(TaskDescription.PROPERTY_CANCELLED,
				new Boolean(!value), new Boolean(value));
		return true;
	}

	/**
	 * Resets progress to 0, title and note to empty strings, indeterminate to
	 * true, and cancelled and finished to false.
	 * <p>
	 * Returns true if any of these values changed.
	 */
	public synchronized boolean clearStatus() {
		boolean returnStatus = false;
		// Cleared first so checkCancellation stops throwing; setCancelled(false) below does not
		// touch this field.
		firstCancellation = null;
		// The maximum is kept. setProgress clears indeterminate and setIndeterminate(true) sets it
		// again, so a task at 7 of 10 ends at 0 of 10 and indeterminate. Hideable is not reset.
		if (setProgress(0, max))
			returnStatus = true;
		if (setTitle(""))
			returnStatus = true;
		if (setNote(""))
			returnStatus = true;
		if (setIndeterminate(true))
			returnStatus = true;
		if (setCancelled(false))
			returnStatus = true;
		if (setFinished(false))
			returnStatus = true;

		return returnStatus;
	}

	public synchronized boolean setTitle(String newTitle) {
		// Null is refused, as in setNote, so the equals comparison and getXML always have a
		// string.
		if (newTitle == null) {
			throw new NullPointerException();
		}

		if (newTitle.equals(this.title)) {
			return false;
		}

		String oldTitle = this.title;
		this.title = newTitle;
		firePropertyChangeListeners(TaskDescription.PROPERTY_TITLE, oldTitle,
				this.title);
		return true;
	}

	public synchronized String getTitle() {
		return title;
	}

	public synchronized boolean setIndeterminate(boolean value) {
		if (indeterminate == value) {
			return false;
		}

		indeterminate = value;
		firePropertyChangeListeners(
				TaskDescription.PROPERTY_INDETERMINATE, new Boolean(!value),
				new Boolean(value));
		return true;
	}

	public synchronized boolean isIndeterminate() {
		return indeterminate;
	}

	public synchronized boolean isFinished() {
		return finished;
	}

	protected synchronized boolean setFinished(boolean value) {
		if (finished == value) {
			return false;
		}

		finished = value;
		firePropertyChangeListeners(TaskDescription.PROPERTY_FINISHED,
				new Boolean(!value), new Boolean(value));
		return true;
	}

	public synchronized boolean isHideable() {
		return hideable;
	}

	public synchronized boolean setHideable(boolean value) {
		if (hideable == value) {
			return false;
		}

		hideable = value;
		firePropertyChangeListeners(TaskDescription.PROPERTY_HIDEABLE,
				new Boolean(!value), new Boolean(value));
		return true;
	}

	/**
	 * Sets finished to true. Returns true if this changed the state and the
	 * listeners were fired.
	 */
	public synchronized boolean finish() {
		return setFinished(true);
	}

	public synchronized boolean setNote(String newNote) {
		if (newNote == null) {
			throw new NullPointerException();
		}

		if (newNote.equals(this.note)) {
			return false;
		}

		String oldNote = this.note;
		this.note = newNote;
		firePropertyChangeListeners(TaskDescription.PROPERTY_NOTE, oldNote,
				this.note);
		return true;
	}

	public synchronized String getNote() {
		return note;
	}

	/**
	 * Duplicates are ignored as for property listeners; these are called only when cancelled turns
	 * true.
	 */
	public synchronized void addCancelListener(ChangeListener listener) {
		if (cancelListeners.contains(listener)) {
			return;
		}
		cancelListeners.add(listener);
	}

	public synchronized void removeCancelListener(ChangeListener listener) {
		cancelListeners.remove(listener);
	}

	/**
	 * Hooks up synchronization with other cancellable object.
	 */
	public synchronized void bind(final Cancellable cancellable) {
		// Cancellation of the other object is forwarded to this cancel(), which throws
		// IllegalStateException if this task is not cancellable.
		cancellable.addCancelListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (cancellable.isCancelled()) {
					TaskDescription.this.cancel();
				}
			}
		});
		// Any property change on this object while it is cancelled forwards cancel() to the other
		// object, not only the cancelled event itself.
		this.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (TaskDescription.this.isCancelled()) {
					cancellable.cancel();
				}
			}
		});
		// Brings both sides into line at bind time, since the listeners react only to later
		// changes.
		if (cancellable.isCancelled()) {
			cancel();
		} else if (isCancelled()) {
			cancellable.cancel();
		}
	}

	@Override
	public String toString() {
		// Each call takes the monitor and builds and serializes a full DOM.
		return getXML();
	}

	/**
	 * Persist this object to an xml document.
	 */
	public synchronized String getXML() {

		try {

			// Generic values become attributes of a single "task-description" element; the
			// dedicated properties are written after them on the same element.
			Document dom = com.t4l.xml.DomFactory.newDocument();
			Element rootEle = dom.createElement("task-description");
			dom.appendChild(rootEle);

			if (table != null) {
				Iterator<String> keys = table.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = table.get(key);
					try {
						rootEle.setAttribute(key, value);
					} catch (RuntimeException e) {
						// Prints the offending pair before rethrowing, since the DOM throws for a
						// key that is not a valid attribute name.
						System.err.println("key = " + key + "\nvalue = "
								+ value);
						throw e;
					}

				} // end of while ()
			} // end of if ()

			rootEle.setAttribute(TaskDescription.PROPERTY_CANCELLED, Boolean
					.toString(isCancelled()));
			rootEle.setAttribute(TaskDescription.PROPERTY_FINISHED, Boolean
					.toString(isFinished()));
			rootEle.setAttribute(TaskDescription.PROPERTY_HIDEABLE, Boolean
					.toString(isHideable()));
			rootEle.setAttribute(TaskDescription.PROPERTY_INDETERMINATE,
					Boolean.toString(isIndeterminate()));
			rootEle.setAttribute(TaskDescription.PROPERTY_MAX, Integer
					.toString(getMaximum()));
			rootEle.setAttribute(TaskDescription.PROPERTY_PROGRESS, Integer
					.toString(getProgress()));
			rootEle.setAttribute(TaskDescription.PROPERTY_NOTE, getNote());
			rootEle.setAttribute(TaskDescription.PROPERTY_TITLE, getTitle());

			OutputFormat format = new OutputFormat(dom);
			format.setIndenting(true);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			XMLSerializer serializer = new XMLSerializer(bos, format);
			serializer.serialize(dom);

			// The serialized bytes are decoded as UTF-8, the same encoding loadXML(String) uses to
			// turn the string back into bytes.
			return new String(bos.toByteArray(), "UTF-8");
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			RuntimeException wrapper = new RuntimeException();
			wrapper.initCause(e);
			throw wrapper;
		}
	}

	/**
	 * Only the XML string is written, not the default field data, so readObject must restore every
	 * field the XML does not carry.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// the state is serialized as its XML form
		out.writeObject(getXML());
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// Deserialization runs no constructor or field initializer of this class, so the listener
		// vectors, isCancellable and the subtask list are rebuilt here.
		initListeners();
		isCancellable = true;
		String xml = (String) in.readObject();
		try {
			loadXML(xml);
		} catch (ParserConfigurationException e) {
			// Parser failures are wrapped as IOException to fit the exceptions readObject may
			// throw.
			IOException wrapper = new IOException();
			wrapper.initCause(e);
			throw wrapper;
		} catch (SAXException e) {
			IOException wrapper = new IOException();
			wrapper.initCause(e);
			throw wrapper;
		} // end of catch
		subtasks = new Vector<SubTaskDescription>(3);
	}

	public synchronized void removeAllValues() {
		// Works on a key snapshot and removes each key through setValue, so one removal event
		// fires per key.
		String[] keys = getKeys();
		int index;
		for (index = 0; index < keys.length; index++) {
			setValue(keys[index], null);
		}
	}

	private static Element parseElement(InputStream stream,
			boolean closeStreamWhenComplete) throws ParserConfigurationException,
			SAXException, IOException {
		try {
			Document dom = com.t4l.xml.DomFactory.parse(stream);
			return dom.getDocumentElement();
		} finally {
			// Errors while closing are swallowed so they neither replace the parse result nor the
			// exception already under way.
			if (closeStreamWhenComplete) {
				try {
					stream.close();
				} catch (Throwable t) {
					// ignore, can't help
				}
			}
		}
	}

	/**
	 * Set my state to that represented in the XML.
	 * 
	 * Fires property changes for each.
	 */
	public synchronized void loadXML(String string)
			throws UnsupportedEncodingException, ParserConfigurationException,
			SAXException, IOException {
		InputStream stream = new ByteArrayInputStream(string.getBytes("UTF-8"));
		Element element = TaskDescription.parseElement(stream, true);
		loadXML(element);
	}

	public synchronized void loadXML(Element element) {
		// Stale generic values are removed first, each firing a removal event, so only keys
		// present in the element remain.
		removeAllValues();
		Integer myMax = null;
		Integer myProgress = null;
		Boolean myIndeterminate = null;
		NamedNodeMap map = element.getAttributes();
		int index = 0;
		// NamedNodeMap.item returns null past the last attribute, which ends the loop.
		Node node = map.item(index);
		while (node != null) {
			String name = node.getNodeName();
			String value = node.getNodeValue();

			if (TaskDescription.PROPERTY_CANCELLED.equals(name)) {
				setCancelled(Boolean.parseBoolean(value));
			} else if (TaskDescription.PROPERTY_FINISHED.equals(name)) {
				setFinished(Boolean.parseBoolean(value));
			} else if (TaskDescription.PROPERTY_HIDEABLE.equals(name)) {
				setHideable(Boolean.parseBoolean(value));
			} else if (TaskDescription.PROPERTY_INDETERMINATE.equals(name)) {
				// set after the progress, which clears it
				myIndeterminate = Boolean.valueOf(value);
			} else if (TaskDescription.PROPERTY_PROGRESS.equals(name)) {
				// these will get set in tandem
				myProgress = new Integer(value);
			} else if (TaskDescription.PROPERTY_MAX.equals(name)) {
				myMax = new Integer(value);
			} else if (TaskDescription.PROPERTY_NOTE.equals(name)) {
				setNote(value);
			} else if (TaskDescription.PROPERTY_TITLE.equals(name)) {
				setTitle(value);
			} else {
				// Any other attribute becomes a generic value; reserved names and "title" are
				// matched above and never reach setValue.
				setValue(name, value);
			}
			index++;
			node = map.item(index);
		} // end of while

		// Progress and maximum are applied in one call, which clears indeterminate, so the saved
		// flag is restored afterwards: progress="5" max="10" indeterminate="true" ends at 5 of 10
		// and indeterminate.
		setProgress(myProgress.intValue(), myMax.intValue());
		if (myIndeterminate != null)
			setIndeterminate(myIndeterminate.booleanValue());
	}

	/**
	 * A one-level child task reporting into its parent: its own changes are pushed up through a
	 * listener on itself, and the parent's cancellation is pushed down through a listener on the
	 * parent.
	 */
	public static class SubTaskDescription extends TaskDescription {
		private static final long serialVersionUID = 1L;
		/**
		 * Set only by the constructor.
		 */
		final transient TaskDescription parent;

		SubTaskDescription(TaskDescription taskDescription) {
			// Nesting is refused here and by the createSubTask overrides below, so subtasks are
			// always one level deep.
			if (taskDescription instanceof SubTaskDescription) {
				throw new IllegalArgumentException();
			}
			this.parent = taskDescription;

			// Registered after the implicit super() call, so the values set by that constructor
			// are not forwarded.
			addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					// Generic keys forward only String values; a removal carries null and is not
					// passed on, so a key removed here stays on the parent.
					String name = evt.getPropertyName();
					// Only the change to cancelled is forwarded; un-cancelling a subtask leaves
					// the parent as it is.
					if (PROPERTY_CANCELLED.equals(name)) {
						if (Boolean.TRUE.equals(evt.getNewValue())) {
							SubTaskDescription.this.parent.cancel();
						}
					} else if (PROPERTY_FINISHED.equals(name)
							|| PROPERTY_TITLE.equals(name)) {
						// ignore
					} else if (TaskDescription.isReserved(name)) {
						// Any other dedicated property copies the subtask's note, progress,
						// maximum, indeterminate and hideable onto the parent at once.
						installSubtaskOnParent();
					} else if (evt.getNewValue() instanceof String) {
						// must be a generic key
						parent.setValue(name, (String) evt.getNewValue());
					}
				}
			});
			parent.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					// Runs on any parent change while the parent is cancelled and this subtask is
					// not.
					if (parent.isCancelled() && !cancelled) {
						// on a thread of its own: this runs holding the parent's lock, and a thread
						// updating this subtask holds this one's while it waits for the parent's
						new Thread("cancel subtask") {
							public void run() {
								SubTaskDescription.this.cancel();
							}
						}.start();
					}
				}
			});
		}

		/**
		 * Finds this subtask by identity in the parent's list and formats the localized step label
		 * with its 1-based position and the count, e.g. 2 and 3 for the second of three. Throws if
		 * this subtask is not in the list.
		 */
		protected String getPrefix() {
			// foreach subtask:
			int total = parent.subtasks.size();
			for (int index = 0; index < total; index++) {
				if (parent.subtasks.get(index) == this) {
					return Strings.Get("ExportStatus.stepAofB", index + 1, total);
				}
			}
			throw new RuntimeException();
		}

		private void installSubtaskOnParent() {
			if (parent.getSubTaskCount() > 1) {
				// there are at least two substasks, modify parent note by
				// appending current value to standard prefix
				String subtaskNote = getPrefix() + getNote();
				parent.setNote(subtaskNote);

			} else {
				// there is only one subtask
				parent.setNote(getNote());
			}
			// The two-argument form clears the parent's indeterminate flag, which the next line
			// then sets from this subtask.
			parent.setProgress(getProgress(), getMaximum());
			parent.setIndeterminate(isIndeterminate());
			parent.setHideable(isHideable());
		}

		@Override
		public SubTaskDescription createSubTask() {
			throw new UnsupportedOperationException();
		}

		@Override
		public SubTaskDescription createSubTask(int index) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void addWarning(Warning warning) {
			// Subtask warnings are stored on the parent, so the parent's getWarnings collects them
			// all.
			parent.addWarning(warning);
		}
	}

	/**
	 * Transient; readObject recreates it empty, so subtasks do not survive serialization.
	 */
	transient List<SubTaskDescription> subtasks = new Vector<SubTaskDescription>(3);

	public SubTaskDescription createSubTask() {
		// Appends at the end, so the new subtask's step number is the previous count plus one.
		return createSubTask(getSubTaskCount());
	}

	public int getSubTaskCount() {
		return subtasks.size();
	}

	public SubTaskDescription createSubTask(int index) {
		SubTaskDescription newSubtask = new SubTaskDescription(this);
		// Inserting at an index shifts later subtasks, which changes the step numbers getPrefix
		// reports for them.
		subtasks.add(index, newSubtask);
		return newSubtask;
	}

	/**
	 * Stores the warning under the next free "warningN" key.
	 */
	public synchronized void addWarning(Warning warning) {
		// The count is the first free index, so with "warning0" and "warning1" present the new
		// warning is stored under "warning2".
		int count = getWarningCount();
		setValue("warning" + Integer.toString(count), serializeWarning(warning));
	}

	public int getWarningCount() {
		int ctr = 0;
		String key = "warning" + Integer.toString(ctr);
		// Counts only the unbroken run from "warning0"; keys after a gap are not counted.
		while (table != null && table.containsKey(key)) {
			ctr++;
			key = "warning" + Integer.toString(ctr);
		}
		return ctr;
	}

	public Warning getWarning(int index) {
		String s = table.get("warning" + Integer.toString(index));
		return deserializeWarning(s);
	}

	public Warning[] getWarnings() {
		Warning[] array = new Warning[getWarningCount()];
		for (int index = 0; index < array.length; index++) {
			array[index] = getWarning(index);
		}
		return array;
	}

	private static Warning deserializeWarning(String hex) {
		// Reverses serializeWarning: hex text back to bytes, then Java deserialization into a
		// Warning; failures come back wrapped in RuntimeException.
		byte[] data = fromHexString(hex);
		try {
			ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
			ObjectInputStream dataIn = new ObjectInputStream(byteIn);
			Warning returnValue = (Warning) dataIn.readObject();
			dataIn.close();
			byteIn.close();
			return returnValue;
		} catch (IOException e) {
			RuntimeException wrapper = new RuntimeException();
			wrapper.initCause(e);
			throw wrapper;
		} catch (ClassNotFoundException e) {
			RuntimeException wrapper = new RuntimeException();
			wrapper.initCause(e);
			throw wrapper;
		}
	}

	private static byte[] fromHexString(String hex) {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream(hex.length() / 2);
		int index = 0;
		while (index < hex.length()) {
			try {
				// Reads two characters at a time, each pair becoming one byte, e.g. "0aff" gives
				// 10 and 255.
				int value = Integer.parseInt(hex.substring(index, index + 2), 16);
				byteOut.write(value);
				index += 2;
			} catch (RuntimeException e) {
				throw e;
			}
		}
		return byteOut.toByteArray();
	}

	private static String toHexString(byte[] data) {
		int size = data.length;
		StringBuffer sb = new StringBuffer(size * 2);
		for (byte b : data) {
			// Masking maps a negative byte into 0..255 and short results are left-padded, so byte
			// -1 gives "ff" and byte 10 gives "0a"; every byte takes exactly two characters.
			int unsigned = b & 0x0FF;
			String string = Integer.toHexString(unsigned);
			while (string.length() < 2) {
				string = "0" + string;
			}
			sb.append(string);
		}
		return sb.toString();
	}

	/**
	 * Serializes the warning with Java serialization and encodes the bytes as lowercase hex, so it
	 * fits into a string value and an XML attribute.
	 */
	private static String serializeWarning(Warning warning) {
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			ObjectOutputStream dataOut = new ObjectOutputStream(byteOut);
			dataOut.writeObject(warning);
			dataOut.close();
			byteOut.close();
			byte[] data = byteOut.toByteArray();
			return toHexString(data);
		} catch (IOException e) {
			RuntimeException wrapper = new RuntimeException();
			wrapper.initCause(e);
			throw wrapper;
		}
	}

	/**
	 * text describes one warning; collectiveText is the shared wording getWarningSummaries shows
	 * when several warnings have it in common.
	 */
	public static class Warning implements Serializable {
		private static final long serialVersionUID = 1L;
		final LocalizedString collectiveText;
		final LocalizedString text;
		final boolean canSubmit;

		public Warning(LocalizedString text, boolean canSubmit) {
			// Uses the same text for both roles, so summaries show that text whether or not they
			// collapse.
			this(text, text, canSubmit);
		}

		public Warning(String textKey, String collectiveTextKey, boolean canSubmit) {
			this.collectiveText = new LocalizedString.Basic(collectiveTextKey);
			this.text = new LocalizedString.Basic(textKey);
			this.canSubmit = canSubmit;
		}

		public Warning(LocalizedString text, LocalizedString collectiveText, boolean canSubmit) {
			this.collectiveText = collectiveText;
			this.text = text;
			this.canSubmit = canSubmit;
		}

		public LocalizedString getCollectiveText() {
			return this.collectiveText;
		}

		public LocalizedString getText() {
			return this.text;
		}

		public String toString() {
			return "TaskDescription.Warning[ text=\"" + this.text + "\", collectiveText=\""
					+ this.collectiveText + "\" canSubmit = " + this.canSubmit + " ]";
		}

		public boolean canSubmit() {
			return this.canSubmit;
		}
	}

	/**
	 * Convenience method for extracting warning summaries from an array of
	 * warnings.
	 * 
	 * Without collapsing, the distinct values of warning.getText() are
	 * returned. With collapseSimilarWarnings = true, the occurrences of each
	 * collective text are counted first; the collective text is returned where
	 * that count is > 1, the explicit text otherwise.
	 */
	public static String[] getWarningSummaries(Warning[] warnings,
			boolean collapseSimilarWarnings) {
		// always returns non null. could be alloc 0

		List<String> returnValue = new Vector<String>();

		// Without collapsing, each distinct localized text appears once, in order of first
		// appearance.
		if (!collapseSimilarWarnings) {
			// simple case, one warning per text, just add them

			int index;
			for (index = 0; index < warnings.length; index++) {
				String explicitText = warnings[index].getText().getLocalizedText();
				if (!returnValue.contains(explicitText)) {
					returnValue.add(explicitText);
				} // end of if ()
			} // end of for ()
		} else {
			// build map of collective text to similarity count
			Map<String, Integer> collections = new Hashtable<String, Integer>();
			int index;
			for (index = 0; index < warnings.length; index++) {
				String key = warnings[index].getCollectiveText().getLocalizedText();
				Integer lastValue = collections.get(key);
				if (lastValue == null) {
					lastValue = new Integer(0);
				} // end of if ()
				collections.put(key, new Integer(lastValue.intValue() + 1));
			}

			for (index = 0; index < warnings.length; index++) {
				String collectiveText = warnings[index].getCollectiveText().getLocalizedText();

				Integer occurances = collections.get(collectiveText);
				if (occurances.intValue() > 1) {
					// more than one warning is associated with this text
					if (!returnValue.contains(collectiveText)) {
						// and we don't have it yet, insert collective text
						returnValue.add(collectiveText);
					} // end of if ()
				} else {
					// There is only one warning with this collective text,
					// use explicit text
					String explicitText = warnings[index].getText().getLocalizedText();
					if (!returnValue.contains(explicitText)) {
						returnValue.add(explicitText);
					} // end of if ()
				} // end of else
			}// end of for()
		} // end of else

		return returnValue.toArray(new String[returnValue.size()]);
	}
}
