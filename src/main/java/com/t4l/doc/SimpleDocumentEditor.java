/*
 * Keeps the editing state for one Document: the selection model, action manager, preferences and
 * repaint target, a lazily built key/value table whose writes are reported to property listeners,
 * and a weak back-link stored on the document so the static get can find its editor. Page queries
 * resolve the document root to a canvas group, either the root itself or the first child of an
 * animation root. With no group they fall back to the single canvas of the attached panel. Each
 * page is an array of the canvas followed by its children, and sizes are maxima over those pages.
 * Saving and dirtiness are fixed answers here, and revert is refused.
 */
package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.WatchableProperties;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

public class SimpleDocumentEditor implements VisualDocumentEditor {
	SelectionModel selectionModel;
	ActionManager actionManager;
	Repaintable repaintable;
	PreferenceManager preferences;
	/**
	 * Created on the first set and dropped by release; while it is null, get returns the caller's
	 * default.
	 */
	WatchableProperties table;
	DocumentManager manager;
	Document document;
	String name = "Untitled";
	VisualCanvasPanel vcp;
	/**
	 * Created on the first add; add and remove are synchronized, and set walks a copy of it.
	 */
	private List<PropertyChangeListener> propertyListeners;

	public CollaborationGroup getCollaborationGroup() {
		if (actionManager == null)
			return null;
		return actionManager.getCollaborationGroup();
	}

	public void setCollaborationGroup(CollaborationGroup group) {
		actionManager.setCollaborationGroup(group);
	}

	public SimpleDocumentEditor(Document document, DocumentManager manager,
			SelectionModel selectionModel, ActionManager actionManager,
			PreferenceManager preferences, Repaintable repaintable) {
		this.selectionModel = selectionModel;
		this.manager = manager;
		this.actionManager = actionManager;
		this.preferences = preferences;
		this.setRepaintable(repaintable);
		// Going through setDocument stores the weak back-link that the static get(Document) reads.
		this.setDocument(document);
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns true only when the name really changes; null or an equal name leaves it as it is.
	 */
	public boolean setName(String s) {
		if (s == null)
			return false;
		if (name.equals(s))
			return false;

		name = s;
		return true;
	}

	public boolean isRenameable() {
		return true;
	}

	public boolean isDirty() {
		return false;
	}

	public boolean save() {
		return save(null, false);
	}

	public boolean save(TaskDescription taskDescription, boolean asCopy) {
		return true;
	}

	public DocumentManager getDocumentManager() {
		return manager;
	}

	public JFrame getRootFrame() {
		if (manager == null)
			return null;
		return manager.getRootFrame();
	}

	public SelectionModel getSelectionModel() {
		return selectionModel;
	}

	public ActionManager getActionManager() {
		return actionManager;
	}

	public PreferenceManager getPreferenceManager() {
		return preferences;
	}

	public Repaintable getRepaintable() {
		return repaintable;
	}

	/**
	 * Because set removes a key when given null, an absent table, an absent key and a cleared key
	 * all yield defaultValue.
	 */
	public Object get(Object key, Object defaultValue) {
		if (table == null)
			return defaultValue;
		Object obj = table.get(key);
		if (obj == null)
			return defaultValue;
		return obj;
	}

	@SuppressWarnings("unchecked")
	public boolean set(Object key, Object newValue) {
		if (table == null)
			table = new WatchableProperties();
		Object oldValue = null;

		// The return value reports a real change: removing a present key, or adding a new one,
		// gives true; replacing 2 with an equal 2 gives false.
		boolean returnValue = false;
		if (newValue == null) {
			if (table.containsKey(key)) {
				oldValue = table.remove(key);
				returnValue = true;
			}
		} else if (table.containsKey(key)) {
			oldValue = table.get(key);
			table.put(key, newValue);
			returnValue = !oldValue.equals(newValue);
		} else {
			table.put(key, newValue);
			returnValue = true;
		}

		// Listeners are notified even when nothing changed, for example removing an absent key
		// sends an event with old and new both null.
		if (propertyListeners != null) {
			// Iterating a copy lets a listener add or remove listeners during dispatch; a throwing
			// listener is printed and the rest still run.
			for (PropertyChangeListener l : new Vector<PropertyChangeListener>(propertyListeners)) {
				try {
					l.propertyChange(new PropertyChangeEvent(this, key
							.toString(), oldValue, newValue));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return returnValue;
	}

	public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
		if (propertyListeners == null)
			propertyListeners = new Vector<PropertyChangeListener>();
		if (propertyListeners.contains(l))
			return;
		propertyListeners.add(l);
	}

	public synchronized void removePropertyChangeListener(
			PropertyChangeListener l) {
		if (propertyListeners == null)
			return;
		propertyListeners.remove(l);
	}

	public void setRepaintable(Repaintable repaintable) {
		this.repaintable = repaintable;
	}

	public void reset() {
		actionManager.reset();
	}

	/**
	 * Drops references so the editor stops holding its collaborators; the document, selection
	 * model and panel are kept, and a later set builds a fresh table.
	 */
	public void release() {
		manager = null;

		if (actionManager != null) {
			actionManager.release();
			actionManager = null;
		}

		preferences = null;
		repaintable = null;
		table = null;
	}

	public void addChangeListener(ChangeListener listener) {
		table.addChangeListener(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		table.removeChangeListener(listener);
	}

	public Document getDocument() {
		return document;
	}

	/**
	 * The comparison is by identity. The weak reference lets the document point back to this
	 * editor without keeping it alive.
	 */
	public boolean setDocument(Document doc) {
		if (doc == document)
			return false;
		document = doc;
		WeakReference<DocumentEditor> ref = new WeakReference<DocumentEditor>(
				this);
		document.setTransientValue("docEditor", ref);
		return true;
	}

	/**
	 * Gives null when no editor was linked or the linked editor has been garbage collected.
	 */
	public static DocumentEditor get(Document doc) {
		@SuppressWarnings("unchecked")
		WeakReference<DocumentEditor> ref = (WeakReference<DocumentEditor>) doc
				.getTransientValue("docEditor");
		if (ref == null)
			return null;
		return ref.get();
	}

	protected VisualCanvasGroup getVisualCanvasGroup() {
		DocumentNode root = getDocument().getRoot();
		if (root instanceof VisualTreeAnimation) {
			// An animation root is expected to hold the canvas group as its first child; the cast
			// fails otherwise.
			return (VisualCanvasGroup) root.getChildAt(0);
		} else if (root instanceof VisualCanvasGroup) {
			return (VisualCanvasGroup) root;
		}
		return null;
	}

	/**
	 * With a group, the index selects a canvas; without one, any index gives the panel's single
	 * canvas, and with neither the page is empty.
	 */
	public VisualComponent[] getPage(int index) {
		VisualCanvasGroup vcg = getVisualCanvasGroup();
		if (vcg != null)
			return getPage(vcg.getCanvas(index));
		else if (vcg == null && vcp != null && vcp.getCanvas() != null)
			return getPage(vcp.getCanvas());
		else
			return new VisualComponent[0];
	}

	/**
	 * Throws when there are no pages; otherwise the result is the widest page, e.g. pages 400 and
	 * 600 wide give 600.
	 */
	public int getPageWidth() {
		if (getPageCount() == 0) {
			throw new RuntimeException();
		}

		int width = 0;
		for (int a = 0; a < getPageCount(); a++) {
			width = Math.max(getPageWidth(a), width);
		}
		return width;
	}

	public int getPageWidth(int pageIndex) {
		VisualComponent[] page = getPage(pageIndex);
		// Only the components kept by filterRootObjects count, and a page with none of them
		// measures 0.
		page = DocumentNodeUtils.filterRootObjects(page);
		int width = 0;
		for (int a = 0; a < page.length; a++) {
			width = Math.max(page[a].getCanvas().getWidth(), width);
		}

		return width;
	}

	/**
	 * Retrieve the page's height at the desired page. Note: does not take in to
	 * account masks or crop changes
	 */
	public int getPageHeight(int pageIndex) {
		VisualComponent[] page = getPage(pageIndex);
		page = DocumentNodeUtils.filterRootObjects(page);
		int height = 0;
		for (int a = 0; a < page.length; a++) {
			height = Math.max(page[a].getCanvas().getHeight(), height);
		}
		return height;
	}

	public int getPageHeight() {
		if (getPageCount() == 0) {
			throw new RuntimeException();
		}

		int height = 0;
		for (int a = 0; a < getPageCount(); a++) {
			height = Math.max(getPageHeight(a), height);
		}
		return height;
	}

	/**
	 * getPage puts the canvas first, so this normally returns the canvas's name; null if the page
	 * has no canvas.
	 */
	public String getPageName(int index) {
		VisualComponent[] components = getPage(index);
		for (int a = 0; a < components.length; a++) {
			if (components[a] instanceof VisualCanvas) {
				return components[a].getName();
			}
		}
		return null;
	}

	protected VisualComponent[] getPage(VisualCanvas vc) {
		// One slot for the canvas plus one per child, so a canvas with 3 children gives an array
		// of 4.
		VisualComponent[] array = new VisualComponent[vc.getChildCount() + 1];
		array[0] = vc;
		for (int a = 0; a < vc.getChildCount(); a++) {
			// Each child must be a VisualMember, or the cast throws ClassCastException.
			array[a + 1] = (VisualMember) vc.getChildAt(a);
		}
		return array;
	}

	/**
	 * Follows the same fallback as getPage: group count, else 1 for a panel canvas, else 0.
	 */
	public int getPageCount() {
		VisualCanvasGroup vcg = getVisualCanvasGroup();
		if (vcg != null)
			return vcg.getCanvasCount();
		else if (vcg == null && vcp != null && vcp.getCanvas() != null)
			return 1;
		else
			return 0;
	}

	/**
	 * A component can be on several pages; the break records each page once, so indices come out
	 * ascending, e.g. a component on pages 0 and 2 gives {0, 2}.
	 */
	public int[] getPageIndexForComponent(VisualComponent vc) {
		Vector pages = new Vector();

		for (int a = 0; a < getPageCount(); a++) {
			VisualComponent[] page = getPage(a);
			for (int b = 0; b < page.length; b++) {
				if ((page[b] == vc) || (page[b].isAncestorOf(vc))) {
					pages.add(new Integer(a));
					break;
				}
			}
		}

		int[] array = new int[pages.size()];
		for (int a = 0; a < pages.size(); a++) {
			array[a] = ((Integer) pages.get(a)).intValue();
		}
		return array;
	}

	public VisualCanvasPanel getVisualCanvasPanel() {
		return vcp;
	}

	public void setVisualCanvasPanel(VisualCanvasPanel vcp) {
		this.vcp = vcp;
	}

	/**
	 * Always throws IllegalStateException, matching canRevert returning false; the IOException in
	 * the signature is never thrown here.
	 */
	public void revert() throws IOException {
		throw new IllegalStateException(
				"Cannot revert default SimpleDocumentEditor");
	}

	public boolean canRevert() {
		return false;
	}

}
