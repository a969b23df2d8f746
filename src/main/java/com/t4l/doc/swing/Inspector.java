/*
 * Hosts the inspector's sheets in a vertically scrolling view and decides which one shows.
 * updateSheet picks the locked-selection sheet, then the cloneable (stamp) sheet, then the first
 * added sheet whose shouldShow is true. It swaps that sheet's contents into the view, fills the
 * object menu when this is the primary inspector and notifies change listeners. Selection changes
 * and the canvas panel's mode and canvas properties trigger updateSheet through MiscAWT. The two
 * lock sheets share one LockEditor, whose stamp flag each sets while building its contents.
 */
package com.t4l.doc.swing;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The inspector of an ApplicationFrame: it shows one {@link InspectorSheet} at a time, the first
 * of its sheets that should show. A selection holding locked or cloneable objects shows the
 * lock sheet instead, whose only editor is {@link #lockEditor}. Change listeners hear when the
 * shown sheet changes.
 */
public class Inspector extends JPanel {
	private static final long serialVersionUID = 1L;

	public final ApplicationFrame appFrame;
	private final boolean primary;
	/** The sheet showing now. */
	public InspectorSheet currentSheet;
	public final Editor lockEditor;
	public final InspectorSheet lockedSelectionSheet;
	public final InspectorSheet cloneableSelectionSheet;

	/**
	 * Kept in the order added; that order is the priority when several sheets want to show.
	 */
	private final Vector<InspectorSheet> sheets = new Vector<InspectorSheet>();
	/**
	 * addChangeListener refuses duplicates, so each listener hears a change once.
	 */
	private final Vector<ChangeListener> changeListeners = new Vector<ChangeListener>();
	private final ViewPanel view = new ViewPanel();

	/**
	 * One shared runnable is handed to both the selection listener and the property listener.
	 */
	private final Runnable updateRunnable = new Runnable() {
		public void run() {
			updateSheet();
		}
	};

	/**
	 * @param primary whether this inspector fills the window's object menu.
	 */
	public Inspector(ApplicationFrame appFrame, boolean primary) {
		super(new BorderLayout());
		this.appFrame = appFrame;
		this.primary = primary;
		lockEditor = new LockEditor(appFrame);
		lockedSelectionSheet = new LockSheet(false);
		cloneableSelectionSheet = new LockSheet(true);
		JScrollPane scrollPane = new JScrollPane(view, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(null);
		add(scrollPane, BorderLayout.CENTER);
		SelectionModel sm = appFrame.getSelectionModelDelegate();
		// Without a selection model delegate no selection listener is registered; the property
		// listener below still triggers updates.
		if (sm != null) {
			sm.addChangeListener(new SelectionListener() {
				public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection,
						DocumentNode[] newSelection) {
					MiscAWT.runInEventDispatchThread(true, false, updateRunnable);
				}
			});
		}
		appFrame.addVCPPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// Only the mode and canvas properties matter; other canvas panel changes leave the
				// sheet alone.
				if ("mode".equals(e.getPropertyName()) || "canvas".equals(e.getPropertyName()))
					MiscAWT.invokeLater(updateRunnable);
			}
		});
	}

	public void addSheet(InspectorSheet sheet) {
		sheets.add(sheet);
		// Adding a sheet re-evaluates at once, so a new sheet that should show appears
		// immediately.
		updateSheet();
	}

	/** The sheet showing now. */
	public InspectorSheet getSheet() {
		return currentSheet;
	}

	public boolean isPrimaryInspector() {
		return primary;
	}

	public void addChangeListener(ChangeListener l) {
		if (!changeListeners.contains(l))
			changeListeners.add(l);
	}

	/** Makes the bold labels that head the sections of a sheet. */
	public InspectorGridBagLayout.HeaderFactory getHeaderLabelFactory() {
		return new InspectorGridBagLayout.HeaderFactory() {
			public JComponent createHeader(LocalizedString text) {
				LocalizedLabel l = new LocalizedLabel(text);
				// Bold and one point larger than the label's default; for example, a 12 pt default
				// becomes 13 pt bold.
				l.setFont(l.getFont().deriveFont(Font.BOLD, l.getFont().getSize2D() + 1));
				l.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
				return l;
			}
		};
	}

	/**
	 * Shows the sheet that should show now (the lock sheets first, then the added sheets in
	 * order), refreshing the object menu if this is the primary inspector, and brings the
	 * sheet's editors up to date.
	 */
	public void updateSheet() {
		InspectorSheet next = null;
		// The lock sheets win over every added sheet, the locked sheet before the cloneable one.
		if (lockedSelectionSheet.shouldShow())
			next = lockedSelectionSheet;
		else if (cloneableSelectionSheet.shouldShow())
			next = cloneableSelectionSheet;
		else
			for (InspectorSheet s : sheets)
				if (s.shouldShow()) {
					next = s;
					break;
				}
		// Same sheet as before: only its editors are refreshed (with false, where a switch passes
		// true), skipping the rebuild and the listener notification.
		if (next == currentSheet) {
			if (next instanceof EditorInspectorSheet)
				((EditorInspectorSheet) next).updateEditors(false);
			else if (next instanceof LockSheet)
				lockEditor.updateComponents();
			return;
		}
		currentSheet = next;
		// The view is cleared even when next is null, so an inspector with no sheet to show is
		// empty.
		view.removeAll();
		if (next != null) {
			if (next instanceof EditorInspectorSheet)
				((EditorInspectorSheet) next).updateEditors(true);
			if (next instanceof LockSheet)
				lockEditor.updateComponents();
			view.add(next.getContents(), BorderLayout.CENTER);
			// Only the primary inspector writes the object menu, so secondary inspectors never
			// overwrite it.
			if (primary)
				next.populateMenu(appFrame.getObjectMenu());
		}
		revalidate();
		repaint();
		ChangeEvent e = new ChangeEvent(this);
		// Listeners are notified from a copy, so one that adds a listener while being notified
		// does not disturb the loop.
		for (ChangeListener l : changeListeners.toArray(new ChangeListener[0]))
			l.stateChanged(e);
	}

	/** Gives a control and everything inside it the inspector's look. */
	public static void standardize(JComponent c) {
		standardize(c, null);
	}

	/**
	 * Gives a control and everything inside it the inspector's look: transparent panels, labels,
	 * buttons, sliders and toolbars, and the font given (null keeps each font).
	 */
	public static void standardize(JComponent c, Font font) {
		if (font != null)
			c.setFont(font);
		// Menu items, and buttons that fill their content area, keep their opacity; every other
		// listed kind turns transparent.
		if (c instanceof JPanel || c instanceof JLabel || c instanceof JSlider || c instanceof JToolBar
				|| (c instanceof AbstractButton && !(c instanceof JMenuItem) && !((AbstractButton) c).isContentAreaFilled()))
			c.setOpaque(false);
		// Recurses into every child JComponent with the same font, so the whole subtree matches.
		for (Component child : ((Container) c).getComponents())
			if (child instanceof JComponent)
				standardize((JComponent) child, font);
	}

	/** A view that follows the width of the scroll pane it is in. */
	static class ViewPanel extends JPanel implements Scrollable {
		private static final long serialVersionUID = 1L;

		ViewPanel() {
			super(new BorderLayout());
			setOpaque(false);
		}

		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) {
			// Ten pixels per arrow click or wheel unit, whatever the orientation.
			return 10;
		}

		public int getScrollableBlockIncrement(Rectangle r, int orientation, int direction) {
			// A block scroll moves one full visible height, or one full width when horizontal.
			return orientation == SwingConstants.VERTICAL ? r.height : r.width;
		}

		/**
		 * Tracking the width means the content is always as wide as the viewport, matching the
		 * scroll pane's never-shown horizontal scrollbar.
		 */
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		public boolean getScrollableTracksViewportHeight() {
			// Stretches to the viewport only while the viewport is taller than the content. For
			// example, a 400 px viewport with 250 px of content is tracked and filled, while 600
			// px of content keeps its height and scrolls.
			return getParent() != null && getParent().getHeight() > getPreferredSize().height;
		}
	}

	/** Whether a selected object is locked and (un)cloneable: a locked, cloneable object is a stamp. */
	private boolean anyLocked(boolean cloneable) {
		// A node counts only if it is locked and its cloneable flag equals the argument, so false
		// finds locked plain objects and true finds stamps. The delegate must not be null;
		// shouldShow checks it before calling.
		for (DocumentNode n : appFrame.getSelectionModelDelegate().getSelection())
			if (n instanceof VisualComponent && ((VisualComponent) n).isLocked() && ((VisualComponent) n).isCloneable() == cloneable)
				return true;
		return false;
	}

	private boolean anySelected(boolean cloneable) {
		// Unlike anyLocked, this tests one flag only: true asks whether any selected visual
		// component is cloneable, false whether any is locked.
		for (DocumentNode n : appFrame.getSelectionModelDelegate().getSelection())
			if (n instanceof VisualComponent && (cloneable ? ((VisualComponent) n).isCloneable() : ((VisualComponent) n).isLocked()))
				return true;
		return false;
	}

	/** The sheet shown for a locked selection (or one of stamps): a note and the lock editor. */
	class LockSheet implements InspectorSheet {
		/**
		 * False for the locked-selection sheet, true for the stamp sheet.
		 */
		final boolean cloneable;
		final JPanel panel = new JPanel();

		LockSheet(boolean cloneable) {
			this.cloneable = cloneable;
			panel.setOpaque(false);
		}

		public String getName() {
			return cloneable ? "cloneableSelectionSheet" : "lockedSelectionSheet";
		}

		public JPanel getContents() {
			// The panel is cleared and refilled each time its contents are asked for, so it always
			// matches the current stamp state.
			InspectorGridBagLayout layout = new InspectorGridBagLayout(panel);
			layout.clear();
			layout.setHeaderFactory(getHeaderLabelFactory());
			layout.addLabel(new LocalizedString.Basic(cloneable ? "Inspector.cloneableHeader" : "Inspector.lockedHeader"));
			((LockEditor) lockEditor).stamp = cloneable;
			// The stamp flag set just above decides which note the shared editor returns from
			// getComponents while it adds its rows.
			lockEditor.addToInspector(layout);
			layout.addGap();
			return panel;
		}

		public boolean shouldShow() {
			// The null check guards anyLocked, which reads the delegate's selection directly.
			return appFrame.getSelectionModelDelegate() != null && anyLocked(cloneable);
		}

		public void populateMenu(JMenu menu) {
			menu.removeAll();
			lockEditor.updateObjectMenu(menu);
			// A menu left without items is disabled rather than shown empty.
			menu.setEnabled(menu.getItemCount() > 0);
		}

		public void updateLocale(Locale l) {
			lockEditor.updateLocale(l);
		}
	}

	/** Turns the locked and cloneable (copied when dragged) flags of the selected objects off and on. */
	class LockEditor extends Editor {
		/**
		 * Only one of the two notes is ever shown, chosen by stamp.
		 */
		LocalizedTextArea note = new LocalizedTextArea("Inspector.lockedMessage");
		LocalizedTextArea stampNote = new LocalizedTextArea("Inspector.cloneableMessage");
		boolean stamp = false;
		LocalizedCheckBox locked = new LocalizedCheckBox("Inspector.locked");
		LocalizedCheckBox cloneable = new LocalizedCheckBox("Inspector.cloneable");
		/**
		 * Counts programmatic updates in progress. While it is above zero the action listener
		 * ignores events, so setting the check boxes from the selection never writes back to the
		 * objects.
		 */
		int adjusting = 0;

		LockEditor(ApplicationFrame f) {
			super(f);
			for (LocalizedTextArea t : new LocalizedTextArea[] { note, stampNote }) {
				t.setLineWrap(true);
				t.setWrapStyleWord(true);
				t.setEditable(false);
				t.setOpaque(false);
			}
			ActionListener l = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (adjusting > 0)
						return;
					// Both flags are read and applied together to every selected visual component,
					// so one click also sets the other flag on objects whose flags differed.
					boolean lock = locked.isSelected(), clone = cloneable.isSelected();
					for (DocumentNode n : getSelection())
						if (n instanceof VisualComponent) {
							((VisualComponent) n).setLocked(lock);
							((VisualComponent) n).setCloneable(clone);
						}
					if (getVisualCanvasPanel() != null)
						getVisualCanvasPanel().repaint();
					// Re-evaluates the sheet, since new lock flags can show, hide or switch a lock
					// sheet.
					updateSheet();
				}
			};
			locked.addActionListener(l);
			cloneable.addActionListener(l);
		}

		public JComponent[][] getComponents() {
			return new JComponent[][] { { stamp ? stampNote : note }, { locked }, { cloneable } };
		}

		public void updateComponents() {
			// The increment and the decrement in finally bracket the setSelected calls, keeping
			// the count balanced even if one throws.
			adjusting++;
			try {
				locked.setSelected(anySelected(false));
				cloneable.setSelected(anySelected(true));
			} finally {
				adjusting--;
			}
		}

		public boolean acceptsObject(DocumentNode obj) {
			return obj instanceof VisualComponent;
		}

		public void updateObjectMenu(JMenu menu) {
			// Captured when the menu is built; for example, if any selected object is locked, the
			// item reads Unlock and clears the locked box.
			final boolean wasLocked = anySelected(false);
			JMenuItem item = new JMenuItem(new LocalizedString.Basic(wasLocked ? "Inspector.unlock" : "Inspector.lock").getLocalizedText());
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					locked.setSelected(!wasLocked);
					// Calls the first registered action listener directly, because setSelected
					// alone fires no action event; with adjusting at zero, that listener applies
					// the flags.
					locked.getActionListeners()[0].actionPerformed(e);
				}
			});
			menu.add(item);
		}
	}
}
