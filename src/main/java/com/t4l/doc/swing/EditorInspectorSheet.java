package com.t4l.doc.swing;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.audio.AudioEntry;
import com.t4l.awt.InspectorComponent;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.prefs.general.UIPreference;
import com.t4l.tree.DocumentNode;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;
import com.t4l.util.WatchableWeakStack;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTextGroup;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The main <code>InspectorSheet</code> implementation
 * that hosts <code>Editor</code> instances that are
 * responsible for showing the correct <code>Component</code>s 
 * for a given object.  Users can add <code>Editor</code>
 * instances by calling <code>setEditors</code>.
 * 
 * @see Editor
 */ 
public class EditorInspectorSheet implements InspectorSheet
{	
	
	JPanel panel = new JPanel();

	InspectorComponent header = null;
	InspectorGridBagLayout layout;
	protected final Inspector inspector;
	
	Vector<Editor> topEditors = new Vector<>();
	Vector<Editor> bottomEditors = new Vector<>();
	
	// A collection of the above:
	Vector<Editor> allEditors = new Vector<>();

	boolean isUsingSeparators = true;


	/**
	 * One runnable is shared by selection changes and mode changes, so both rebuild the panel the
	 * same way.
	 */
	Runnable updateRunnable = new Runnable() {
		public void run() {
			updatePanel();
		}
	};
	
	WatchableWeakStack vcpsWithModeListener = new WatchableWeakStack();
	
	SelectionListener selectionListener = new SelectionListener() 
	{
		public void selectionChanged(SelectionModel selectionModel, 
			DocumentNode[] oldSelection, DocumentNode[] newSelection) 
		{
			VisualCanvasPanel  vcp = inspector.appFrame.getVisualCanvasPanel();
			
			if (vcp == null) {
				return;
			}
			else if (!vcpsWithModeListener.contains(vcp)) {
				
				// The panel is remembered so that later selection changes do not register
				// modeChangeListener on it a second time.
				vcpsWithModeListener.add(vcp);
				vcp.addPropertyChangeListener(modeChangeListener);
			} // else...
			
			MiscAWT.runInEventDispatchThread(true, false, updateRunnable);
			
		} // selectionChanged
	}; // selectionListener
	
	PropertyChangeListener modeChangeListener 
		= new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// Only "mode" changes cause a rebuild.
				if (e.getPropertyName().equals("mode")) {
					MiscAWT.runInEventDispatchThread(true, updateRunnable);
				} // if
			} // propertyChange
		};
		
	SelectionModel selectionModel;
	
	LocalizedTextArea noCommonObjectsText 
		= new LocalizedTextArea("EditingPanel.EmptyMessage");
	
	public EditorInspectorSheet(Inspector inspector) 
	{
		this.inspector = inspector;
		
		this.layout = new InspectorGridBagLayout(panel);
		
		selectionModel = inspector.appFrame.getSelectionModelDelegate();
		selectionModel.addChangeListener(selectionListener);

		if (Application.inspectorBackground != null) {
			panel.setBackground(Application.inspectorBackground);
		}
		panel.setOpaque(true);
		// No editors exist yet, so this finds nothing dirty and builds nothing. setEditors does
		// not call updatePanel itself.
		updatePanel();

		noCommonObjectsText.setLineWrap(true);
		noCommonObjectsText.setWrapStyleWord(true);
		noCommonObjectsText.setEditable(false);
		noCommonObjectsText.setOpaque(false);
		
		// When the UI preferences change, this listener is notified:
		UIPreference.addChangeListener(
			new BasicWeaklyReferencedChangeListener<>(this, "updateEditors", 
				new Object[]{Boolean.TRUE}));
		
		layout.setHeaderFactory(this.inspector.getHeaderLabelFactory());
	} // EditorInspectorSheet

	/**
	 * Returns all of the <code>Editor</code> instances for
	 * this <code>InspectorSheet</code>.  Note that this only
	 * returns the top-most sheets: if the editors are nested
	 * inside a <code>CompoundObjectEditor</code>, those nested
	 * editors are not included.
	 * 
	 * @see #getEditors(Class)
	 */
	public Editor [] getEditors() {
		return allEditors.toArray(new Editor[allEditors.size()]);
	} // getEditors()
	
	/**
	 * Returns all of the <code>Editor</code> instances for
	 * this <code>InspectorSheet</code>.  If there are any 
	 * nested editors in any 
	 * <code>CompoundObjectEditor</code>s, then this method
	 * also searches through each compound editor.  In this
	 * sense, this class provides a 'deep search' for given
	 * editor classes.
	 * 
	 * @see #getEditors()
	 */
	public Editor [] getEditors(Class<? extends Editor> editorClass) {
		Vector<Editor> sublist = new Vector<>();
		
		for (int a = 0; a < allEditors.size(); a++) {
			Editor editor = allEditors.get(a);
			
			// Only the direct children of a compound editor are searched. The compound editor
			// itself is never added, even when it matches editorClass.
			if (editor instanceof CompoundObjectEditor) {
				Editor editors [] = ((CompoundObjectEditor) editor).getEditors();
				
				for (int b = 0; b < editors.length; b++) {
					if (editorClass.isInstance(editors[b]))
						sublist.add(editors[b]);
				} // for b
			} // if
			else {
				if (editorClass.isInstance(editor))
					sublist.add(editor);
			} // else
		} // for a
		
		// The array is created with editorClass as its component type, so callers can cast the
		// result to that class's array type.
		Editor array[] = (Editor [])
			Array.newInstance(editorClass, sublist.size());
		sublist.toArray(array);
		return array;
	} // getEditors(Class)	

	/**
	 * Returns the <code>JPanel</code> that hosts all of the
	 * properties for this <code>InspectorSheet</code>.
	 */
	public JPanel getContents() {
		return panel;
	} // getContents()
	
	/**
	 * The name of this sheet is its class name.
	 */
	public String getName() {
		return getClass().getName();
	} // getName()
	
	/**
	 * Populates the <code>menu</code> with the submenus
	 * of all of the editors with menus.  Subclasses should
	 * call <code>editor.updateObjectMenu(menu)</code> on each
	 * of the editors.
	 */
	public void populateMenu(JMenu menu) {
		menu.removeAll();
		
		// While the locked or cloneable selection sheet is shown, only lockEditor fills the menu,
		// and the regular editors contribute nothing.
		if (inspector.lockedSelectionSheet.shouldShow() 
			|| inspector.cloneableSelectionSheet.shouldShow()) 
		{
			inspector.lockEditor.updateObjectMenu(menu);	
		} // if
		else {
			for (int a = 0; a < allEditors.size(); a++) {
				Editor e = allEditors.get(a);
				if (e.shouldShow()) {
					e.updateObjectMenu(menu);
				}
			} // for a
		} // else


		// We only enable the entire menu if there are actual
		// submenus in the object menu:
		menu.setEnabled(menu.getItemCount() != 0);

		// The placeholder is added after setEnabled, so the menu stays disabled even though it now
		// has an item.
		if (OSTricks.usingMac && menu.getItemCount() < 1) {
			JMenuItem dummy = new JMenuItem("No Options");
			dummy.setEnabled(false);
			menu.add(dummy);
		} // if
		
	} // populateMenu(JMenu)
	
	/**
	 * Updates the components in all of the editors in this
	 * sheet.  The <code>updateEntireSheet</code> parameter
	 * determines if the panel is updated fully, which means
	 * that editors that previously returned <code>true</code>
	 * for <code>shouldShow</code> but now return false 
	 * will have their components no longer shown.
	 * 
	 * @param updateEntireSheet Whether shown components should be re-evaluated.
	 */
	public void updateEditors(boolean updateEntireSheet) {
		if (updateEntireSheet) {
			updatePanel();
		} // if
		
		for (int a = 0; a < allEditors.size(); a++) {
			Editor editor = allEditors.get(a);
			long time = System.currentTimeMillis();
			editor.updateComponents();
			time = System.currentTimeMillis() - time;
			// Timings are printed only while debugging, and only for editors that took more than
			// 10 ms.
			if (Debugger.isDebugging() && time > 10) {
				System.out.println("- editor updated " + editor.getClass().getName() + ": "
						+ time + " ms");
			}
		} // for a
	} // updateEditors(boolean)

	/**
	 * Returns true: this sheet should always show.
	 */
	public boolean shouldShow() {
		return true;
	} // shouldShow
	
	/**
	 * Returns a header that's automatically shown whenever
	 * the editing panel is visible.
	 */
	public InspectorComponent getHeader() {
		return header;
	} // getHeader()
	
	/**
	 * Sets the header, which is automatically shown above
	 * all editors in the editing panel (possibly removing
	 * a previously set header).  
	 */
	public void setHeader(InspectorComponent header) {
		// Setting the same header again does not rebuild the panel.
		if (this.header == header) { 
			return;
		} // if
		this.header = header;
		updatePanel();
	} // setHeader(InspectorComponent)
	
	protected LocalizedString getInspectorHeaderText() 
	{
		
				
		DocumentNode[] selection = selectionModel.getSelection();
		
		int pageCount = 0;
		int clipArt = 0;
		int textBox = 0;
		int audio = 0;
		int shape = 0;
		int transition = 0;
		int image = 0;
		
		// The first matching test wins: a TransitionCanvas counts only as a transition even if it
		// is also a VisualCanvas, and a VisualImage that wasClipart counts as clip art. Nodes
		// matching no test count toward nothing, so a mixed selection falls through to the default
		// header.
		for (int a = 0; a < selection.length; a++) {
			if (selection[a] instanceof TransitionCanvas) 
				transition++;
			else if (selection[a] instanceof VisualCanvas) 
				pageCount++;
			else if (selection[a] instanceof VisualGroup
				&& ((VisualGroup) selection[a]).isClipArt()) 
			{
				clipArt++;
			}  
			else if (selection[a] instanceof VisualTextBox 
				|| selection[a] instanceof VisualScrollPane
				|| selection[a] instanceof VisualBubble
				|| selection[a] instanceof VisualTextGroup) 
			{
				textBox++;
			} // else if
			else if (selection[a] instanceof AudioEntry) {
				audio++;
			}
			else if (selection[a] instanceof VisualShape) {
				shape++;
			}
			else if (selection[a] instanceof VisualImage) {
				if (((VisualImage) selection[a]).wasClipart()) {
					clipArt++;
				}
				else {
					image++;
				}
			}
		} // for a
		
		// An empty selection makes every count equal its length of 0, so it gets the page header.
		if (pageCount == selection.length) {
			return new LocalizedString.Basic(INSPECTOR_HEADER_PAGE);
		}
		
		if (clipArt == selection.length) {
			return new LocalizedString.Basic(INSPECTOR_HEADER_STICKER);
		}

		if (textBox == selection.length) {
			return new LocalizedString.Basic(INSPECTOR_HEADER_TEXT);
		}
		
		if (shape == selection.length) {
			return new LocalizedString.Basic(INSPECTOR_HEADER_SHAPE);
		}
		
		if (audio == selection.length) {
			return new LocalizedString.Basic(INSPECTOR_HEADER_AUDIO);
		}
		if (transition == selection.length) {
			return new LocalizedString.Basic(INSPECTOR_HEADER_TRANSITIONS);
		}
		if (image == selection.length) {
			return new LocalizedString.Basic(INSPECTOR_HEADER_IMAGE);
		}		
		return new LocalizedString.Basic(INSPECTOR_HEADER_DEFAULT);
	} // getInspectorHeaderText()
	
////////STATIC METHODS FOR DEBUG BORDERS/////////////////////////
	protected static final String DEBUG_BORDER = "debug.border";
	protected static final String DEBUG_EDITOR_NAME = "debug.editor.name";
	
	protected static final String INSPECTOR_HEADER_PAGE 
		= "Inspector.pageOptionsHeader";
	protected static final String INSPECTOR_HEADER_STICKER 
		= "Inspector.stickerOptionsHeader";
	protected static final String INSPECTOR_HEADER_TEXT 
		= "Inspector.textOptionsHeader";
	protected static final String INSPECTOR_HEADER_SHAPE 
		= "Inspector.shapeOptionsHeader";	
	protected static final String INSPECTOR_HEADER_AUDIO 
		= "AUDIO_OPTIONS";	
	protected static final String INSPECTOR_HEADER_TRANSITIONS
		= "Inspector.transitionOptionsHeader";
	protected static final String INSPECTOR_HEADER_IMAGE
		= "Inspector.imageOptionsHeader";
	protected static final String INSPECTOR_HEADER_DEFAULT 
		= "Inspector.defaultOptionsHeader";
	
	
	static {
		// Each time the debugger state changes, every frame is walked on the event thread. Only
		// components given DEBUG_BORDER in addEditor are touched; turning the mask off sets their
		// border to null.
		Debugger.addStaticChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				MiscAWT.invokeLater(new Runnable() {
					public void run() {
						boolean active = Debugger.getMask(Debugger.Mask.EDITING_PANEL);
						Frame frames[] = Frame.getFrames();
						for (int a = 0; a < frames.length; a++)
							showDebugBorders(frames[a], active);
					} // run
				}); // runnable
			} // stateChanged(ChangeEvent)
			
			private void showDebugBorders(Component c, boolean visible) {
				if (c instanceof JComponent) {
					JComponent	jc = (JComponent) c;
					Border border = (Border) jc.getClientProperty(DEBUG_BORDER);
					if (border != null) {
						if (visible) {
							jc.setBorder(border);
							
							String name = (String) jc.getClientProperty(DEBUG_EDITOR_NAME);
							if (name != null)
								jc.setToolTipText(name);
						} // if
						else
							jc.setBorder(null);
					} // if
				} // if
				
				if (c instanceof Container) {
					Container container = (Container) c;
					for (int a = 0; a < container.getComponentCount(); a++) {
						showDebugBorders(container.getComponent(a), visible);
					} // for a
				} // if
				
				
				// The content pane is walked explicitly as well as the container's children.
				if (c instanceof RootPaneContainer) {
					RootPaneContainer container = (RootPaneContainer) c;
					showDebugBorders(container.getContentPane(), visible);
				}
			} // showDebugBorders(Component, boolean)
		});
	} // static initializer

	
///////////////// UPDATING UI //////////////////////////////////

	/**
	 * Updates the editing panel by re-evaluating all shown
	 * editors given the current contents of the <code>selectionModel</code>.
	 * This method must be called from the Event Dispatch thread.
	 */
	protected void updatePanel() {
		// The event-thread rule is enforced only while debugging; otherwise an off-thread call
		// simply proceeds.
		if (!SwingUtilities.isEventDispatchThread() && Debugger.isDebugging()) {
			throw new RuntimeException();
		}
				
		boolean dirty = false;
		
		for (int a = 0; a < allEditors.size(); a++) {
			Editor e = allEditors.get(a);
			boolean shouldShow = e.shouldShow();
			// Compound editors always mark the panel dirty, as
			// the cached visibility only works at one level:
			Boolean b = previousState.get(e);
			// previousState caches each editor's last shouldShow. An editor seen for the first
			// time has no entry and marks the panel dirty; if nothing is dirty, the panel is left
			// as it is.
			if (b == null || b.booleanValue() != shouldShow 
				|| e instanceof CompoundObjectEditor) 
			{
				previousState.put(e, shouldShow);
				dirty = true;
			} // if
		} // for a
		
		if (dirty) {
			// A touch screen takes precedence over a small screen. The gaps are 6, 2 or 4.
			if (UIPreference.isTouchScreen()) {
				layout.setRowGap(6);
			}
			else if (UIPreference.isSmallScreen()) {
				layout.setRowGap(2);
			}
			else {
				layout.setRowGap(4);
			}
			
			layout.clear();
			
		InspectorComponent header = getHeader();

		layout.setIsHeaderMode(true);
		
		if (header != null) {
			header.populate(layout);
		}


			LocalizedString headerText = getInspectorHeaderText();

			
			if (headerText != null) { 
				layout.addLabel(headerText);
			} // if

			layout.setIsHeaderMode(false);
		
			boolean needSep = false;
			JSeparator lastSeparator = null;
			boolean addedContentSinceSeparator = false;
			for (int a = 0; a < topEditors.size(); a++) {
				Editor e = topEditors.get(a);
			
				// Never null here, because the loop above stored an entry for every editor in
				// allEditors, and topEditors and bottomEditors hold only editors from that list.
				if (previousState.get(e).booleanValue()) {
					if (needSep) 
					{
						lastSeparator = layout.addSeparator();
						addedContentSinceSeparator = false;
					}
					
					// A separator goes before an editor only when the previous shown editor
					// reported added content and separators are enabled.
					needSep = e.addToInspector(layout) && isUsingSeparators();
					if (needSep) {
						addedContentSinceSeparator = true;
					}
				} // if
			} // for a
			// A separator with nothing after it is hidden instead of removed.
			if (!addedContentSinceSeparator && lastSeparator != null) {
				lastSeparator.setVisible(false);
			}
			
			layout.addGap();		
			
			needSep = false;
			for (int a = 0; a < bottomEditors.size(); a++) {
				Editor e = bottomEditors.get(a);
				
				if (previousState.get(e).booleanValue()) {
					if (needSep) {
						lastSeparator = layout.addSeparator();
						addedContentSinceSeparator = false;
					}					
					needSep = e.addToInspector(layout) && isUsingSeparators();
					if (needSep) {
						addedContentSinceSeparator = true;
					}
				} // if
			} // for a
			if (!addedContentSinceSeparator && lastSeparator != null) {
				lastSeparator.setVisible(false);
			}
			
			// Only components that are not JPanels are counted, so nested empty panels give 0. At
			// 0, the layout is cleared, header included, and only the empty-selection message is
			// shown.
			int componentCount = getComponentCount(panel);

			if (componentCount == 0) {
				layout.clear();
				layout.addRow(noCommonObjectsText, 
					0,
					true);
				layout.addGap();
			} 
			
			
			panel.invalidate();
			panel.repaint();
			inspector.revalidate();
			
			// The object menu is rebuilt only when this sheet is the current sheet of the primary
			// inspector.
			if (inspector.currentSheet == this && inspector.isPrimaryInspector()) {
				populateMenu(inspector.appFrame.getObjectMenu());
			}
			
		} // if
	} // updatePanel()
	
	/**
	 * Whether this sheet will draw separator gaps
	 * between components added by its sheet.
	 */
	public boolean isUsingSeparators() {
		return isUsingSeparators;
	}
	
	/**
	 * @see #isUsingSeparators
	 */
	public void setUsingSeparators(boolean yes) {
		// Setting the current value again does not rebuild the panel.
		if (isUsingSeparators == yes) { 
			return;
		} // if
		
		this.isUsingSeparators = yes;
		
		updatePanel();
	} // setUsingSeparators(boolean)
	
	protected int getComponentCount(JComponent c) {
		if (c instanceof JPanel) {
			int sum = 0;
			for (int a = 0; a < c.getComponentCount(); a++) {
				// Every child of a JPanel here must be a JComponent, or this cast throws.
				sum += getComponentCount((JComponent) c.getComponent(a));
			} // for a
			return sum;
		} // if
		else {
			return 1;
		} // else
	} // getComponentCount(JComponent)

	private Hashtable<Editor, Boolean> previousState = new Hashtable<>();
	
	public void setEditors(Editor editors[]) {
		for (int a = 0; a < editors.length; a++) {
			addEditor(editors[a]);
			// Each editor is given the current locale right after it is added.
			editors[a].updateLocale(Strings.GetLocale());
		} 
	} 
	
	private void addEditor(Editor editor) 
	{	
		allEditors.add(editor);
		
		// Alignment must be TOP or BOTTOM. The editor is already in allEditors when this throws.
		if (editor.getEditingPanelAlignment() == SwingConstants.BOTTOM) {
			bottomEditors.add(editor);
		} // if
		else {
			if (editor.getEditingPanelAlignment() != SwingConstants.TOP) {
				System.err.println("alignment: " + editor.getEditingPanelAlignment());
				throw new RuntimeException("The alignment must be " +
					"SwingConstants.TOP or SwingConstants.BOTTOM.");
			} // if
			topEditors.add(editor);
		} // else

		// The only purpose of this code is to replace the stretching
		// JSliders with smaller, fixed component - ie, it has nothing
		// to do with the actual adding of components to the InspectorLayout
		JComponent components[][] = editor.getComponents();
		
		// addToInspector is run against a separate RecordingLayout, not the shown layout, so that
		// RecordingLayout.isStretched can be asked about each component.
		InspectorLayout recordingLayout = new RecordingLayout();
		
		for (int a = 0; a < components.length; a++) {
			for (int b = 0; b < components[a].length; b++) {
				if (components[a][b] != null) {
					Inspector.standardize(components[a][b]);
					editor.addToInspector(recordingLayout);
					
					// Don't stretch sliders, as they get too big:
					if ((components[a][b] instanceof JSlider 
						|| components[a][b] instanceof JComboBox
						|| components[a][b] instanceof JTextField) 
						&& RecordingLayout.isStretched(components[a][b]))
					{
						Dimension d = components[a][b].getPreferredSize();
						// Only the preferred width changes; for example, 150x24 becomes 20x24.
						d.width = 20;
						components[a][b].setPreferredSize(d);
					} // if
				} // if
			} // for b
		} // for a


		String name = getName(editor);
		
		for (int a = 0; a < components.length; a++) {
			for (int b = 0; b < components[a].length; b++) {
				if (components[a][b] != null) {
					// Even column indexes get a red border and odd ones blue, so columns 0 and 2
					// are red and 1 and 3 are blue.
					if (b % 2 == 0) {
						components[a][b].putClientProperty(DEBUG_BORDER,
								new LineBorder(Color.red));
					} // if
					else {
						components[a][b].putClientProperty(DEBUG_BORDER,
								new LineBorder(Color.blue));
					} // else
					// This name becomes the tooltip when debug borders are turned on.
					components[a][b].putClientProperty(DEBUG_EDITOR_NAME, name);
				} // if
			} // for b
		} // for a
		
	} // addEditor(Editor)
	
	/**
	 * A compound editor is named by an HTML list of its children's class names, for example
	 * "<html>A,<br>B</html>". A compound editor with no children yields just "</html>".
	 */
	private String getName(Editor editor) {
		String name = "";
		if (editor instanceof CompoundObjectEditor) {
			CompoundObjectEditor c
				= (CompoundObjectEditor) editor;
			Editor [] e = c.getEditors();
			for (int b = 0; b < e.length; b++) {
				if (b == 0)
					name = "<html>" + e[b].getClass().getName();
				else
					name = name + ",<br>" + e[b].getClass().getName();
			} // for b
			name = name + "</html>";
		} // if
		else {
			name = editor.getClass().getName();
		} // else
		return name;
	}

	public void updateLocale(Locale l) {
		// The shared default Strings locale is changed before the editors are told, so editors
		// that read Strings see the new locale. Only Localizable editors are notified.
		Strings.getDefaultStrings().setLocale(l);
		
		for (int a = 0; a < allEditors.size(); a++) {
			if (allEditors.get(a) instanceof Localizable) {
				((Localizable) allEditors.get(a)).updateLocale(l);
			}
		}
	} // updateLocale(Locale)
}
