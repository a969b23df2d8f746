/*
 * Builds and runs the main window of an animation editor. FRActions holds each command once as an
 * FRAction, so its menu item and toolbar button share one enabled state, and the constructor wires
 * the preview, time line, inspector, library panel and controller together before layoutWindow
 * places them. The shown animation lives in one FileDocumentEditor that setAnimation swaps in, and
 * every change the ActionManager reports comes back through documentChanged, which brings the
 * frame list, time line and preview back in line. Frame, group, sound and import commands build
 * RemoveAction and AddAction steps for the ActionManager, so undo covers them. The selection, the
 * time line's time and the preview's canvas are kept in step by followSelection and the sync
 * methods, and updateControls recomputes every command's enabled state after document, mode,
 * playback and time-lapse changes.
 */
package com.t4l.frames;

import com.bric.swing.io.IOLocation;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.doc.swing.MagnificationPanel;
import com.t4l.doc.swing.MultiFrameApplication;
import com.t4l.doc.swing.OpenDocumentJob;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.editor.FRObjectAnimationSequenceEditor;
import com.t4l.frames.editor.FROnionSkinEditor;
import com.t4l.frames.editor.FRShapeCreationEditor;
import com.t4l.frames.editor.FRShapeHandleEditor;
import com.t4l.frames.editor.FRShapesGradientFillEditor;
import com.t4l.frames.editor.FRStrokeEditor;
import com.t4l.frames.editor.FramesDistributeFramesEditor;
import com.t4l.frames.editor.FramesGradientFillEditor;
import com.t4l.frames.editor.FramesTextBoxEditor;
import com.t4l.frames.editor.FramesTransitionEditor;
import com.t4l.frames.preferences.FTPPreference;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.importFiles.DocumentPage;
import com.t4l.importFiles.ImportFilesThread;
import com.t4l.importFiles.PageImporter;
import com.t4l.io.location.FileLocation;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.FramePreference;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VCGList;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;

import standin.camera.Camera;

/**
 * The main window of Frames: one animation, with the media library on the left, the frame
 * preview in the middle over the frame list and the time line, the inspector on the right, a
 * toolbar with the Project menu above and a status bar below.
 */
public class FRWindow extends MultiFrameApplication implements PageImporter {
	private static final long serialVersionUID = 1L;

	/** The workspace mode in which narration is recorded. */
	public static final String RECORD_AUDIO_MODE = "FRWindow.RECORD_AUDIO_MODE";
	/** The workspace mode in which the camera replaces the frame and a click captures it. */
	public static final String CAPTURE_MODE = "FRWindow.CAPTURE_MODE";
	/**
	 * The suffixes this window opens and saves, and the only ones it lists among recent documents;
	 * getSupportedFileFormats hands out this same mutable set, so anything that changes it changes
	 * all three.
	 */
	static final Set<String> FORMATS = new HashSet<String>(Arrays.asList("f5d", "frv"));

	/** An action of this window, named by a strings key. */
	public class FRAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		/**
		 * The strings key, kept apart from the translated name so menu items and buttons built
		 * from this action can be given the key itself rather than display text.
		 */
		final String key;
		final ActionListener body;

		FRAction(String key, ActionListener body) {
			// The display name is looked up once, here; a later language change does not reach the
			// action's NAME unless it is set again.
			super(Strings.Get(key));
			this.key = key;
			this.body = body;
		}

		public void actionPerformed(ActionEvent e) {
			// A RuntimeException from a command goes to ErrorManager with this window as the
			// parent instead of escaping into the Swing event dispatch; ActionListener declares no
			// checked exceptions, so no other kind can arrive here.
			try {
				body.actionPerformed(e);
			} catch (RuntimeException x) {
				ErrorManager.catchError(FRWindow.this, x);
			}
		}
	}

	/** The window's commands, shared by its menus and buttons. */
	public class FRActions {
		public final FRAction newAnimation = new FRAction("FRWindow.newAnimation", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only an action command equal to WIDESCREEN's text picks the wide size; any other
				// command, including a menu item's own label from a plain click, gives STANDARD.
				boolean wide = MoviePreference.DocumentSize.WIDESCREEN.toString().equals(e.getActionCommand());
				newAnimation(wide ? MoviePreference.DocumentSize.WIDESCREEN : MoviePreference.DocumentSize.STANDARD);
			}
		});
		public final FRAction openAnimation = new FRAction("FRWindow.openAnimation", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A null file, meaning nothing was chosen, leaves the window as it is.
				File f = chooseFile("FRWindow.openAnimation");
				if (f != null) open(f);
			}
		});
		public final FRAction save = new FRAction("FRWindow.save", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				requestSave(null);
			}
		});
		public final FRAction saveAs = new FRAction("FRWindow.saveAs", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doSaveAs(false);
			}
		});
		public final FRAction importFrames = new FRAction("FRWindow.importFrames", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File f = chooseFile("FRWindow.importFrames");
				if (f != null) importFiles(new IOLocation[] { new FileLocation(f) });
			}
		});
		public final FRAction makeAnimation = new FRAction("FRWindow.makeAnimation", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Both this and printMenu only click projectButton, so they do whatever
				// FramesProjectMenu attached to that button.
				projectButton.doClick();
			}
		});
		public final FRAction printMenu = new FRAction("FRWindow.print", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				projectButton.doClick();
			}
		});
		public final FRAction publishCollaborationGroup = new FRAction("FRWindow.share", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doPublishToCollaborationGroup();
			}
		});
		public final FRAction unpublishCollaborationGroup = new FRAction("FRWindow.unshare", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doUnpublishCollaborationGroup();
			}
		});
		public final FRAction chooseCollaborationGroup = new FRAction("FRWindow.join", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doChooseCollaborationGroup();
			}
		});
		public final FRAction disconnectCollaborationGroup = new FRAction("FRWindow.leave", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doDisconnectCollaborationGroup();
			}
		});
		public final FRAction resyncCollaborationGroup = new FRAction("FRWindow.resync", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doResyncCollaborationGroup();
			}
		});
		public final FRAction exit = new FRAction("FRWindow.exit", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doClose(true);
			}
		});
		public final FRAction preferences = new FRAction("FRWindow.preferences", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showPreferences();
			}
		});
		public final FRAction undo = new FRAction("FRWindow.undo", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The action manager is checked for null because these commands can run before any
				// document editor exists.
				if (getActionManager() != null) getActionManager().undo();
			}
		});
		public final FRAction redo = new FRAction("FRWindow.redo", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (getActionManager() != null) getActionManager().redo();
			}
		});
		/**
		 * The numbers are the cases of the switch in edit(), so reordering these lines or adding
		 * one needs that switch changed with it.
		 */
		public final FRAction cut = edit("FRWindow.cut", 0);
		public final FRAction copy = edit("FRWindow.copy", 1);
		public final FRAction paste = edit("FRWindow.paste", 2);
		public final FRAction duplicate = edit("FRWindow.duplicate", 3);
		public final FRAction delete = edit("FRWindow.delete", 4);
		public final FRAction selectAll = edit("FRWindow.selectAll", 5);
		public final FRAction group = new FRAction("FRWindow.group", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				group();
			}
		});
		public final FRAction ungroup = new FRAction("FRWindow.ungroup", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ungroup();
			}
		});
		public final FRAction addFrame = new FRAction("FRWindow.addFrame", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addCanvas(CanvasAdditionMode.MODE_DEFAULT, true);
			}
		});
		public final FRAction duplicateFrame = new FRAction("FRWindow.duplicateFrame", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				duplicateFrames();
			}
		});
		public final FRAction deleteFrame = new FRAction("FRWindow.deleteFrame", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteFrames();
			}
		});
		public final FRAction moveFrameBack = new FRAction("FRWindow.moveFrameBack", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				moveFrames(-1);
			}
		});
		public final FRAction moveFrameForward = new FRAction("FRWindow.moveFrameForward", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				moveFrames(1);
			}
		});
		public final FRAction addText = new FRAction("FRWindow.addText", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addTextBox();
			}
		});
		public final FRAction play = new FRAction("FRWindow.play", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// One command toggles playback; updateControls swaps its name between the play and
				// stop strings.
				if (controller.isRunning()) controller.stop(); else controller.start();
			}
		});
		public final FRAction goToStart = new FRAction("FRWindow.goToStart", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.goToStart();
			}
		});
		public final FRAction goToEnd = new FRAction("FRWindow.goToEnd", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.goToEnd();
			}
		});
		public final FRAction zoomIn = new FRAction("FRWindow.zoomIn", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				zoomIn();
			}
		});
		public final FRAction zoomOut = new FRAction("FRWindow.zoomOut", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				zoomOut();
			}
		});
		public final FRAction zoomToFit = new FRAction("ApplicationFrame.ZoomToFitMenu", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				zoomToFit();
			}
		});
		public final FRAction zoomTo100 = new FRAction("ApplicationFrame.ZoomToSizeMenu", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				zoomTo100();
			}
		});
		public final FRAction fullScreen = new FRAction("FRWindow.fullScreen", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Full screen always starts from the canvas the preview shows now, in the panel's
				// default mode.
				preview.showFullScreen(preview.getCanvas(), VisualCanvasPanel.DEFAULT_MODE);
			}
		});
		public final FRAction capture = new FRAction("FRWindow.capture", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				captureFrame();
			}
		});
		public final FRAction timeLapse = new FRAction("FRWindow.timeLapse", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Toggling reads the current state, so the same action starts a stopped time lapse
				// and stops a running one.
				setDoingTimeLapse(!isDoingTimeLapse());
			}
		});

		/**
		 * Builds one of the six editing commands from an index; 5 and any unknown index fall to
		 * the default case and select all.
		 */
		FRAction edit(String key, final int which) {
			return new FRAction(key, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					switch (which) {
					case 0: cut(); break;
					case 1: copy(); break;
					case 2: paste(); break;
					case 3: duplicate(); break;
					case 4: delete(false); break;
					default: selectAll();
					}
				}
			});
		}

		/**
		 * Makes a menu item of the given class (built from the action's strings key) running the
		 * action and following its enabled state. With ellipsis the text ends in "...", and a
		 * key code of 0 or more becomes the item's shortcut.
		 */
		public JMenuItem makeMenuItem(final javax.swing.Action action, final boolean ellipsis, int keyCode, Class<? extends JMenuItem> type) {
			final JMenuItem item;
			// An FRAction gives its strings key; any other action gives its NAME, which is display
			// text, so the item's constructor then receives text rather than a key.
			String key = action instanceof FRAction ? ((FRAction) action).key : (String) action.getValue(javax.swing.Action.NAME);
			try {
				// The item class must have a public constructor taking one String; a class without
				// one ends in an IllegalArgumentException carrying the class name and the
				// reflection failure.
				Constructor<? extends JMenuItem> c = type.getConstructor(String.class);
				item = c.newInstance(key);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(type.getName(), e);
			}
			if (ellipsis) {
				item.setText(item.getText() + "...");
				// Text set later without the ellipsis gets it back, so "Open" becomes "Open...";
				// the endsWith check stops the listener's own setText, which fires this listener
				// again, from appending a second time.
				item.addPropertyChangeListener("text", new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent e) {
						if (!item.getText().endsWith("...")) item.setText(item.getText() + "...");
					}
				});
			}
			// The modifier is the platform's menu shortcut key, for example Control or Command;
			// the value -1, passed as none in layoutWindow, leaves the item without a shortcut.
			if (keyCode >= 0) item.setAccelerator(KeyStroke.getKeyStroke(keyCode, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
			// The action is added as a listener, not set with setAction, so the item keeps the
			// text its own constructor gave it and does not take the action's NAME; the enabled
			// state is copied by hand instead.
			item.addActionListener(action);
			item.setEnabled(action.isEnabled());
			// The action's listener list holds this item from now on, and every later setEnabled
			// on the action reaches it.
			action.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					if ("enabled".equals(e.getPropertyName())) item.setEnabled(action.isEnabled());
				}
			});
			return item;
		}

		JButton makeButton(FRAction a) {
			// setAction below replaces the localized text with the action's NAME, so the button's
			// label follows the action, for example when play is renamed to stop.
			JButton b = new LocalizedButton(a.key);
			b.setAction(a);
			// Not focusable, so clicking a toolbar button leaves keyboard focus where it was.
			b.setFocusable(false);
			return b;
		}
	}

	/**
	 * Built as a field initializer, before the constructor body runs; the listeners inside refer
	 * to controller, preview and the other panels only when a command fires.
	 */
	public final FRActions actions = new FRActions();
	/** Runs the window's commands by event source: the actions of <code>actions</code>. */
	public final ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() instanceof javax.swing.Action) ((javax.swing.Action) e.getSource()).actionPerformed(e);
		}
	};
	/**
	 * Both handle items start from roaming preferences in the constructor and write back on every
	 * change.
	 */
	public final JCheckBoxMenuItem nodeHandlesItem = new JCheckBoxMenuItem(Strings.Get("FRWindow.nodeHandles"));
	public final JCheckBoxMenuItem fillHandlesItem = new JCheckBoxMenuItem(Strings.Get("FRWindow.fillHandles"));

	public final FRTimeline timeline;
	public final FRController controller;
	public final FRInspector inspector;
	final FRPreview preview;
	final FRLibraryPanel libraryPanel;
	final VCGList frameList = new VCGList();
	final JButton projectButton = new LocalizedButton("FRWindow.project");
	final FramesProjectMenu projectMenu;
	/**
	 * Not final because createEditors assigns it; layoutWindow needs it for the onion skin toggle,
	 * so createEditors must run first.
	 */
	FROnionSkinEditor onionSkinEditor;
	final FREditorInspectorSheet editorSheet;
	final FRRecordAudioInspectorSheet recordSheet;
	/**
	 * Seconds between captures: 2 at first, from 0.5 to 3600 in steps of 0.5; it is read only when
	 * a time lapse starts, so a change takes effect at the next start.
	 */
	final JSpinner timeLapseInterval = new JSpinner(new SpinnerNumberModel(2.0, .5, 3600.0, .5));
	/**
	 * Fired from setDoingTimeLapse over a copied array, so a listener may add or remove listeners
	 * while being told.
	 */
	final Vector<ChangeListener> timeLapseListeners = new Vector<ChangeListener>();
	/**
	 * Null while no time lapse runs; isDoingTimeLapse also requires the timer to be running.
	 */
	Timer timeLapseTimer;
	/**
	 * Commands enabled together in updateControls: duplicate, delete and move frame.
	 */
	private final FRAction[] frameActions;

	public FRWindow(File file, VisualTreeAnimation animation) {
		super(Strings.Get("Frames"));
		// Closing the window does nothing by itself; the listener below routes it through
		// doClose(true), the same path as the exit command.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				doClose(true);
			}
		});
		// One workspace container serves all three modes; the modes differ in what the preview and
		// inspector show, not in the component.
		addMainPanelComponent(workspaceContainer, DEFAULT_MODE);
		addMainPanelComponent(workspaceContainer, RECORD_AUDIO_MODE);
		addMainPanelComponent(workspaceContainer, CAPTURE_MODE);
		preview = new FRPreview(this);
		timeline = new FRTimeline(this);
		inspector = new FRInspector(this);
		// Runs while controller, libraryPanel and editorSheet are still null, so any mode hook
		// reached from here finds them unset; the null checks in updateMode and updateControls
		// allow for that.
		setMode(DEFAULT_MODE);
		controller = new FRController(this);
		libraryPanel = new FRLibraryPanel(this);
		recordSheet = new FRRecordAudioInspectorSheet(this);
		// createEditors also assigns onionSkinEditor, which layoutWindow reads further down, so
		// this line must come first.
		editorSheet = new FREditorInspectorSheet(this, inspector);
		editorSheet.setHeader(new FRInspectorToolbar(this));
		editorSheet.setEditors(createEditors());
		inspector.addSheet(recordSheet);
		inspector.addSheet(editorSheet);
		frameActions = new FRAction[] { actions.duplicateFrame, actions.deleteFrame, actions.moveFrameBack, actions.moveFrameForward };

		timeline.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// While playing the preview only repaints; otherwise scrubbing shows the frame at
				// that time without touching the selection.
				if (controller.isRunning()) preview.repaint(); else showTimeWithoutSelecting(timeline.getSelectedTime());
			}
		});
		getSelectionModel().addChangeListener(new SelectionListener() {
			public void selectionChanged(SelectionModel sm, DocumentNode[] o, DocumentNode[] n) {
				// followSelection is handed to MiscAWT.invokeLater instead of running inside the
				// selection listener.
				MiscAWT.invokeLater(new Runnable() {
					public void run() {
						followSelection();
					}
				});
			}
		});
		libraryPanel.addPropertyChangeListener("cameraPanelShowing", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// Showing the camera panel enters capture mode; hiding it leaves capture mode
				// except during a time lapse, which keeps going with the panel hidden because
				// setDoingTimeLapse itself deselects the camera button.
				if (Boolean.TRUE.equals(e.getNewValue())) setCameraMode(); else if (isCaptureMode() && !isDoingTimeLapse()) setMode(DEFAULT_MODE);
			}
		});
		preview.addPropertyChangeListener("canvas", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// The document editor's "VisualCanvas" value follows the preview's canvas;
				// setAnimation sets it to the first frame at the start.
				if (getDocumentEditor() != null) getDocumentEditor().set("VisualCanvas", e.getNewValue());
			}
		});
		ChangeListener handles = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				PreferenceManager.roaming.setBoolean("frames.nodeHandles", nodeHandlesItem.isSelected());
				PreferenceManager.roaming.setBoolean("frames.fillHandles", fillHandlesItem.isSelected());
				preview.repaint();
			}
		};
		// Node handles default to on and fill handles to off; both are set before the listener is
		// added, so loading the stored values does not write them back.
		nodeHandlesItem.setSelected(PreferenceManager.roaming.getBoolean("frames.nodeHandles", true));
		fillHandlesItem.setSelected(PreferenceManager.roaming.getBoolean("frames.fillHandles", false));
		nodeHandlesItem.addChangeListener(handles);
		fillHandlesItem.addChangeListener(handles);

		// The order matters: layoutWindow needs onionSkinEditor, and projectMenu is still null
		// during setAnimation, so the updateControls inside it returns early and the call two
		// lines down catches up.
		layoutWindow();
		if (animation == null) animation = createAnimation(MoviePreference.getDefaultDocumentDimension());
		setAnimation(animation, file);
		projectMenu = new FramesProjectMenu(this, projectButton);
		updateControls();
		pack();
	}

	Editor[] createEditors() {
		// Kept in a field so layoutWindow can take the onion skin toggle's action from this same
		// editor the inspector shows.
		onionSkinEditor = new FROnionSkinEditor(this, inspector);
		return new Editor[] { new CaptureEditor(), onionSkinEditor, new FRShapeCreationEditor(this), new FRStrokeEditor(this),
				new FRShapesGradientFillEditor(this), new FramesGradientFillEditor(this), new FramesTextBoxEditor(this),
				new FramesTransitionEditor(this), new FRObjectAnimationSequenceEditor(this), new FramesDistributeFramesEditor(this),
				new FRShapeHandleEditor(this) };
	}

	void layoutWindow() {
		JMenuBar bar = new JMenuBar();
		// -1 tells makeMenuItem to give the item no shortcut.
		int none = -1;
		JMenu project = new LocalizedMenu("FRWindow.project");
		project.add(actions.makeMenuItem(actions.newAnimation, false, KeyEvent.VK_N, LocalizedMenuItem.class));
		project.add(actions.makeMenuItem(actions.openAnimation, true, KeyEvent.VK_O, LocalizedMenuItem.class));
		project.add(actions.makeMenuItem(actions.save, false, KeyEvent.VK_S, LocalizedMenuItem.class));
		project.add(actions.makeMenuItem(actions.saveAs, true, none, LocalizedMenuItem.class));
		project.addSeparator();
		project.add(actions.makeMenuItem(actions.importFrames, true, KeyEvent.VK_I, LocalizedMenuItem.class));
		project.add(actions.makeMenuItem(actions.preferences, true, none, LocalizedMenuItem.class));
		project.addSeparator();
		project.add(actions.makeMenuItem(actions.publishCollaborationGroup, true, none, LocalizedMenuItem.class));
		project.add(actions.makeMenuItem(actions.unpublishCollaborationGroup, false, none, LocalizedMenuItem.class));
		project.add(actions.makeMenuItem(actions.chooseCollaborationGroup, true, none, LocalizedMenuItem.class));
		project.add(actions.makeMenuItem(actions.disconnectCollaborationGroup, false, none, LocalizedMenuItem.class));
		project.add(actions.makeMenuItem(actions.resyncCollaborationGroup, false, none, LocalizedMenuItem.class));
		project.addSeparator();
		project.add(actions.makeMenuItem(actions.exit, false, KeyEvent.VK_Q, LocalizedMenuItem.class));
		bar.add(project);
		JMenu edit = new LocalizedMenu("FRWindow.edit");
		edit.add(actions.makeMenuItem(actions.undo, false, KeyEvent.VK_Z, LocalizedMenuItem.class));
		edit.add(actions.makeMenuItem(actions.redo, false, KeyEvent.VK_Y, LocalizedMenuItem.class));
		edit.addSeparator();
		edit.add(actions.makeMenuItem(actions.cut, false, KeyEvent.VK_X, LocalizedMenuItem.class));
		edit.add(actions.makeMenuItem(actions.copy, false, KeyEvent.VK_C, LocalizedMenuItem.class));
		edit.add(actions.makeMenuItem(actions.paste, false, KeyEvent.VK_V, LocalizedMenuItem.class));
		edit.add(actions.makeMenuItem(actions.duplicate, false, KeyEvent.VK_D, LocalizedMenuItem.class));
		edit.add(actions.makeMenuItem(actions.delete, false, none, LocalizedMenuItem.class));
		edit.add(actions.makeMenuItem(actions.selectAll, false, KeyEvent.VK_A, LocalizedMenuItem.class));
		edit.addSeparator();
		edit.add(actions.makeMenuItem(actions.group, false, KeyEvent.VK_G, LocalizedMenuItem.class));
		edit.add(actions.makeMenuItem(actions.ungroup, false, KeyEvent.VK_U, LocalizedMenuItem.class));
		bar.add(edit);
		JMenu frames = new LocalizedMenu("FRWindow.frames");
		frames.add(actions.makeMenuItem(actions.addFrame, false, KeyEvent.VK_E, LocalizedMenuItem.class));
		frames.add(actions.makeMenuItem(actions.duplicateFrame, false, none, LocalizedMenuItem.class));
		frames.add(actions.makeMenuItem(actions.deleteFrame, false, none, LocalizedMenuItem.class));
		frames.add(actions.makeMenuItem(actions.moveFrameBack, false, none, LocalizedMenuItem.class));
		frames.add(actions.makeMenuItem(actions.moveFrameForward, false, none, LocalizedMenuItem.class));
		frames.addSeparator();
		frames.add(actions.makeMenuItem(actions.addText, false, KeyEvent.VK_T, LocalizedMenuItem.class));
		frames.addSeparator();
		frames.add(actions.makeMenuItem(actions.play, false, KeyEvent.VK_P, LocalizedMenuItem.class));
		frames.add(actions.makeMenuItem(actions.goToStart, false, none, LocalizedMenuItem.class));
		frames.add(actions.makeMenuItem(actions.goToEnd, false, none, LocalizedMenuItem.class));
		frames.add(actions.makeMenuItem(actions.fullScreen, false, none, LocalizedMenuItem.class));
		bar.add(frames);
		JMenu view = new LocalizedMenu("FRWindow.view");
		view.add(actions.makeMenuItem(actions.zoomIn, false, KeyEvent.VK_EQUALS, LocalizedMenuItem.class));
		view.add(actions.makeMenuItem(actions.zoomOut, false, KeyEvent.VK_MINUS, LocalizedMenuItem.class));
		view.add(actions.makeMenuItem(actions.zoomToFit, false, none, LocalizedMenuItem.class));
		view.add(actions.makeMenuItem(actions.zoomTo100, false, KeyEvent.VK_0, LocalizedMenuItem.class));
		view.addSeparator();
		final JCheckBoxMenuItem rulers = new JCheckBoxMenuItem(Strings.Get("FRWindow.rulers"));
		rulers.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setRulersVisible(rulers.isSelected());
			}
		});
		view.add(rulers);
		view.add(nodeHandlesItem);
		view.add(fillHandlesItem);
		bar.add(view);
		// objectMenu is added only when it is not null.
		if (objectMenu != null) bar.add(objectMenu);
		setJMenuBar(bar);

		JToolBar tools = new JToolBar();
		tools.setFloatable(false);
		projectButton.setFocusable(false);
		tools.add(projectButton);
		tools.addSeparator();
		tools.add(actions.makeButton(actions.undo));
		tools.add(actions.makeButton(actions.redo));
		tools.addSeparator();
		tools.add(actions.makeButton(actions.addFrame));
		tools.add(actions.makeButton(actions.duplicateFrame));
		tools.add(actions.makeButton(actions.deleteFrame));
		tools.addSeparator();
		tools.add(modeButton("FRWindow.select", VisualCanvasPanel.DEFAULT_MODE));
		tools.add(modeButton("FRWindow.pencil", VisualCanvasPanel.FREEHAND_MODE));
		tools.add(modeButton("FRWindow.pen", VisualCanvasPanel.POLYGON_MODE));
		tools.add(modeButton("FRWindow.shape", VisualCanvasPanel.SHAPE_MODE));
		tools.add(actions.makeButton(actions.addText));
		tools.addSeparator();
		tools.add(actions.makeButton(actions.goToStart));
		tools.add(actions.makeButton(actions.play));
		tools.add(actions.makeButton(actions.goToEnd));
		JToggleButton onion = new JToggleButton();
		// The editor builds the action for this particular button, so the toggle has to exist
		// before its action is made.
		onion.setAction(onionSkinEditor.getOnionSkinAction(onion));
		onion.setFocusable(false);
		tools.add(onion);

		preview.setPreferredSize(new Dimension(500, 380));
		JPanel center = new JPanel(new BorderLayout());
		center.add(getMainPanel(), BorderLayout.CENTER);
		JPanel bottom = new JPanel(new BorderLayout());
		LocalizedButton zoomIn = new LocalizedButton("FRWindow.zoomIn"), zoomOut = new LocalizedButton("FRWindow.zoomOut");
		zoomIn.setAction(actions.zoomIn);
		zoomOut.setAction(actions.zoomOut);
		// The zoom buttons take the zoomIn and zoomOut actions' names and enabled state, while fit
		// and 100 percent are passed in as plain actions.
		final MagnificationPanel magnification = new MagnificationPanel(this, zoomIn, zoomOut, new javax.swing.Action[] { actions.zoomToFit, actions.zoomTo100 });
		// The zoom controls come alive when the frame comes on screen.
		preview.addHierarchyListener(new java.awt.event.HierarchyListener() {
			public void hierarchyChanged(java.awt.event.HierarchyEvent e) {
				if ((e.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) != 0) magnification.updateControls();
			}
		});
		bottom.add(magnification, BorderLayout.NORTH);
		bottom.add(frameList, BorderLayout.CENTER);
		bottom.add(timeline, BorderLayout.SOUTH);
		center.add(bottom, BorderLayout.SOUTH);
		libraryPanel.setPreferredSize(new Dimension(230, 400));
		inspector.setPreferredSize(new Dimension(250, 400));
		JSplitPane left = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, libraryPanel, center);
		JSplitPane right = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, inspector);
		// A resize weight of 1 gives all extra width to the library and centre side, so the
		// inspector keeps its width when the window grows.
		right.setResizeWeight(1);
		JPanel content = new JPanel(new BorderLayout());
		content.add(tools, BorderLayout.NORTH);
		content.add(right, BorderLayout.CENTER);
		// The status bar is placed here and then switched on.
		content.add(getStatusBar(), BorderLayout.SOUTH);
		setContentPane(content);
		setShowingStatusBar(true);
	}

	AbstractButton modeButton(String key, final com.t4l.swing.ScrollablePreview.WorkspaceMode mode) {
		final JToggleButton b = new JToggleButton(Strings.Get(key));
		b.setFocusable(false);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Picking a drawing tool first leaves capture or record mode, so the tool applies
				// to the frame and not to the camera.
				if (isCaptureMode() || isRecordAudioMode()) setMode(DEFAULT_MODE);
				preview.setMode(mode);
			}
		});
		// These toggles are in no button group; each one follows the preview's mode through this
		// listener, which is how only the matching one stays selected.
		preview.addPropertyChangeListener("mode", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				b.setSelected(preview.getMode() == mode);
			}
		});
		b.setSelected(preview.getMode() == mode);
		return b;
	}

	// ---- the animation ----

	/** A new animation of one empty frame, with one empty sound track. */
	public VisualTreeAnimation createAnimation(Dimension size) {
		// One frame of the given size plus one empty sound track, so a new animation has a track
		// for sounds from the start.
		VisualCanvasGroup group = new VisualCanvasGroup();
		group.add(createCanvas(size.width, size.height));
		VisualTreeAnimation anim = new VisualTreeAnimation(group);
		anim.add(new AudioTrack());
		return anim;
	}

	VisualCanvas createCanvas(float w, float h) {
		VisualCanvas c = new VisualCanvas(w, h);
		// New frames get an active white fill.
		c.setFill(java.awt.Color.white);
		c.setFillActive(true);
		return c;
	}

	public VisualCanvas createDefaultCanvas() {
		VisualCanvasGroup g = getVisualRoot();
		// Without an animation the frame is 640 by 480; otherwise it takes the size of the
		// animation's frame group.
		return g == null ? createCanvas(640, 480) : createCanvas(g.getWidth(), g.getHeight());
	}

	/** Replaces the window's animation with a new one of the given shape, asking to save first. */
	public void newAnimation(final MoviePreference.DocumentSize size) {
		new Thread("New Animation") {
			public void run() {
				// askToClose runs on its own thread; when it returns false the current animation
				// stays and nothing else happens.
				if (!com.t4l.window.WindowManager.askToClose(getDocumentEditor(), true, FRWindow.this)) return;
				MiscAWT.runInEventDispatchThread(false, new Runnable() {
					public void run() {
						// The new animation takes the default dimension for the chosen size and
						// has no file, so it is untitled until saved.
						setAnimation(createAnimation(MoviePreference.getDefaultDimension(size)), null);
					}
				});
			}
		}.start();
	}

	/** Shows an animation in this window, in place of the one shown before. */
	void setAnimation(VisualTreeAnimation anim, File file) {
		// Playback stops and capture or record mode ends before the old document goes, so neither
		// works on frames that are about to be replaced.
		controller.stop();
		if (isCaptureMode() || isRecordAudioMode()) setMode(DEFAULT_MODE);
		Document doc = anim.getDocument();
		// An animation that is not yet in a document gets a new one.
		if (doc == null) doc = new Document(anim);
		FileDocumentEditor old = getDocumentEditor();
		// Each animation gets its own selection model and ActionManager, so undo history and
		// selection never carry over from the one shown before.
		FileDocumentEditor editor = new FileDocumentEditor(doc, documentManager, new SelectionModel(), new ActionManager(doc),
				PreferenceManager.roaming, preview.getRepaintable(), file);
		editor.setName(anim.getName());
		VisualCanvasGroup group = anim.getVisualCanvasGroup();
		// An empty frame group leaves first as null; the preview then shows no canvas and nothing
		// is selected.
		VisualCanvas first = group.getCanvasCount() > 0 ? group.getCanvas(0) : null;
		editor.setVisualCanvasPanel(preview);
		editor.set("VisualCanvas", first);
		// The old editor is removed and released before the new one is added, in keeping with
		// getOpenDocumentLimit allowing one document.
		if (old != null) {
			documentManager.removeDocumentEditor(old);
			old.release();
		}
		documentManager.addDocumentEditor(editor);
		preview.setCanvas(first);
		frameList.setGroup(group, getSelectionModel());
		timeline.setSelectedTime(0);
		if (first != null) getSelectionModel().setSelection(new DocumentNode[] { first });
		// Every change the new manager reports triggers documentChanged; the listener is attached
		// to this animation's own manager only.
		getActionManager().addActionManagerListener(new com.t4l.action.ActionManagerListener() {
			public void actionPerformed(com.t4l.action.ActionManagerEvent e) {
				MiscAWT.invokeLater(new Runnable() {
					public void run() {
						documentChanged();
					}
				});
			}
		});
		updateFrameTitle();
		updateControls();
		// Each shown animation starts zoomed to fit.
		preview.setZoom(VisualCanvasPanel.ZOOM_TO_FIT);
	}

	/** After any change to the document: frames, time line and preview follow. */
	void documentChanged() {
		frameList.refresh();
		timeline.setSelectedTime(timeline.getSelectedTime());
		timeline.revalidate();
		timeline.repaint();
		VisualCanvas c = preview.getCanvas();
		VisualCanvasGroup g = getVisualRoot();
		// The preview's canvas is replaced only when it is missing or no longer in the group, for
		// example after its frame was deleted or undone away.
		if (g != null && (c == null || !Arrays.asList(g.getAllCanvases()).contains(c))) {
			VisualCanvas[] all = g.getAllCanvases();
			if (all.length > 0) {
				// The old index is clamped into range: an index of -1 becomes 0, and 7 with four
				// frames left becomes 3.
				int i = Math.min(all.length - 1, Math.max(0, g.getIndexOfCanvas(c)));
				preview.setCanvas(all[i]);
				// The selection is touched only when it is empty, so a selection that survived the
				// change is kept.
				if (getSelectionModel().getSelection().length == 0) getSelectionModel().setSelection(new DocumentNode[] { all[i] });
			}
		}
		// A selected frame that moved takes the play head along.
		if (getSelectionModel().getLeadingSelection() == preview.getCanvas()) followSelection();
		preview.repaint();
		updateControls();
	}

	public VisualTreeAnimation getAnimation() {
		DocumentEditor e = getDocumentEditor();
		if (e == null) return null;
		DocumentNode root = e.getDocument().getRoot();
		// A document whose root is not a VisualTreeAnimation counts as no animation, and every
		// caller then gets null.
		return root instanceof VisualTreeAnimation ? (VisualTreeAnimation) root : null;
	}

	/** The group of the animation's frames. */
	public VisualCanvasGroup getVisualRoot() {
		VisualTreeAnimation anim = getAnimation();
		return anim == null ? null : anim.getVisualCanvasGroup();
	}

	VisualCanvas getCanvasAtTime(double t) {
		VisualCanvasGroup g = getVisualRoot();
		return g == null ? null : g.getCanvasAtTime(t);
	}

	/** Selects the frame showing at a time and shows it. */
	public void syncSelectionToTime(double t) {
		VisualCanvas c = getCanvasAtTime(t);
		// A time with no frame, such as one past the end, changes nothing.
		if (c == null) return;
		preview.setCanvas(c);
		getSelectionModel().setSelection(new DocumentNode[] { c });
	}

	/**
	 * Moves the time line to a time and shows what plays then. During playback the preview
	 * paints by the time line itself, so its canvas is left alone.
	 */
	public void syncPlaybackToTime(double t) {
		timeline.setSelectedTime(t);
		VisualCanvas c = getCanvasAtTime(t);
		// During playback the canvas is left alone, since the preview paints from the time line
		// then; a null or unchanged canvas is also skipped.
		if (c != null && c != preview.getCanvas() && !controller.isRunning()) preview.setCanvas(c);
		preview.repaint();
	}

	/**
	 * Like syncSelectionToTime but without setting the selection, so scrubbing the time line never
	 * changes what is selected.
	 */
	void showTimeWithoutSelecting(double t) {
		VisualCanvas c = getCanvasAtTime(t);
		if (c != null && c != preview.getCanvas()) preview.setCanvas(c);
		preview.repaint();
	}

	/** A frame chosen elsewhere (frame list, time line) moves the time line to its start. */
	void followSelection() {
		DocumentNode lead = getSelectionModel().getLeadingSelection();
		VisualCanvasGroup g = getVisualRoot();
		// Nothing moves during playback, and a selected item that is not a frame only repaints the
		// frame list and time line.
		if (lead instanceof VisualCanvas && g != null && !controller.isRunning()) {
			VisualCanvas c = (VisualCanvas) lead;
			double start = g.getStartTimeOfCanvas(c);
			double t = timeline.getSelectedTime();
			// The play head moves only when it is outside the frame's span from start up to start
			// plus duration: a frame starting at 2.0 and lasting 1.5 keeps a time of 3.0 but moves
			// 3.5 to 2.0.
			if (t < start || t >= start + c.getDuration()) timeline.setSelectedTime(start);
			if (c != preview.getCanvas()) preview.setCanvas(c);
		}
		frameList.repaint();
		timeline.repaint();
	}

	// ---- frames ----

	VisualCanvas[] getSelectedFrames() {
		List<VisualCanvas> list = new ArrayList<VisualCanvas>();
		for (DocumentNode n : getSelectionModel().getSelection())
			if (n instanceof VisualCanvas) list.add((VisualCanvas) n);
		// With no frame selected the frame the preview shows is used, so frame commands still act
		// on something; an animation must be shown, because the group is used without a null
		// check.
		if (list.isEmpty() && preview.getCanvas() != null) list.add(preview.getCanvas());
		VisualCanvasGroup g = getVisualRoot();
		// The result follows the frames' order in the group, not the order in which they were
		// selected.
		DocumentNode[] sorted = g.sortChildren(list.toArray(new DocumentNode[list.size()]));
		return Arrays.copyOf(sorted, sorted.length, VisualCanvas[].class);
	}

	void duplicateFrames() {
		VisualCanvas[] frames = getSelectedFrames();
		VisualCanvas[] copies = new VisualCanvas[frames.length];
		for (int i = 0; i < frames.length; i++)
			copies[i] = (VisualCanvas) frames[i].cloneNode();
		// Copies are made with cloneNode and added together as one addCanvas call.
		addCanvas(copies, CanvasAdditionMode.MODE_DEFAULT, true);
	}

	void deleteFrames() {
		// Selecting exactly the frames first makes delete remove frames and nothing else that was
		// selected.
		getSelectionModel().setSelection(getSelectedFrames());
		delete(false, true);
	}

	/** Moves the selected frames one place back (-1) or forward (1). */
	void moveFrames(int direction) {
		VisualCanvas[] frames = getSelectedFrames();
		VisualCanvasGroup g = getVisualRoot();
		if (frames.length == 0 || g == null) return;
		// The block goes to the first frame's index plus the direction: frames at 3 and 4 of six
		// moving forward get 4, and 4 plus 2 fits six; frames at 4 and 5 would need 7 and are
		// refused.
		int first = g.getIndex(frames[0]);
		int target = first + direction;
		if (target < 0 || target + frames.length > g.getChildCount()) return;
		// Removing first and then adding at the target gives the right place in the shortened
		// list; frames selected apart end up side by side there.
		perform(new RemoveAction(getActionManager().newActionContext(), frames),
				new AddAction(getActionManager().newActionContext(), g, frames, target, false, AddAction.AddType.NORMAL, null), frames);
	}

	/** Performs actions as one undoable step, with the given selection after it. */
	void perform(Action a, Action b, DocumentNode[] selection) {
		try {
			// Both steps run as one CombinedAction, so one undo takes back the whole move or group
			// change and the selection is set to the given nodes afterwards.
			CombinedAction c = new CombinedAction(getActionManager().newActionContext(), Arrays.asList(a, b));
			c.setSelectionAfterAction(selection);
			getActionManager().perform(c);
		} catch (LockedException e) {
			ErrorManager.catchError(this, e);
		}
	}

	/** Cuts as ApplicationFrame does, but deletes only once the copy (made off the event thread) is taken. */
	public void cut() {
		// When the preview can cut on its own, for example inside text being edited, that is all
		// that happens.
		if (preview.cutSelection()) return;
		new Thread("Cut") {
			public void run() {
				// The copy is taken on the worker thread, and delete is queued only after
				// copySelection returns, so nothing is deleted before it has been copied.
				copySelection();
				MiscAWT.invokeLater(new Runnable() {
					public void run() {
						delete(false);
					}
				});
			}
		}.start();
	}

	void group() {
		VisualCanvas c = getCanvas();
		List<VisualMember> members = new ArrayList<VisualMember>();
		for (DocumentNode n : getSelectionModel().getSelection())
			if (n instanceof VisualMember && n.getParent() == c) members.add((VisualMember) n);
		if (members.size() < 2) return;
		DocumentNode[] sorted = c.sortChildren(members.toArray(new DocumentNode[members.size()]));
		VisualMember[] array = Arrays.copyOf(sorted, sorted.length, VisualMember[].class);
		// The group takes the topmost member's place: members at 2 and 5 give 5 minus 2 plus 1,
		// which is 4, and after both are removed index 4 sits just where 5 was.
		int index = c.getIndex(array[array.length - 1]) - array.length + 1;
		VisualMember[] clones = new VisualMember[array.length];
		// The group is built from clones, and the originals are removed, so undo brings back the
		// very members that were there before.
		for (int i = 0; i < array.length; i++) clones[i] = (VisualMember) array[i].cloneNode();
		VisualGroup g = VisualGroup.factory.create(clones);
		perform(new RemoveAction(getActionManager().newActionContext(), array),
				new AddAction(getActionManager().newActionContext(), c, new DocumentNode[] { g }, Math.max(0, index), false, AddAction.AddType.NORMAL, null),
				new DocumentNode[] { g });
	}

	void ungroup() {
		DocumentNode lead = getSelectionModel().getLeadingSelection();
		// Only a group lying directly in a frame can be ungrouped; anything else as the leading
		// selection does nothing.
		if (!(lead instanceof VisualGroup) || !(lead.getParent() instanceof VisualCanvas)) return;
		VisualCanvas c = (VisualCanvas) lead.getParent();
		VisualGroup copy = (VisualGroup) lead.cloneNode();
		VisualMember[] members = copy.ungroup();
		// The group's index is read before the actions run, and removing it does not shift earlier
		// items, so the freed members take its place.
		perform(new RemoveAction(getActionManager().newActionContext(), new DocumentNode[] { lead }),
				new AddAction(getActionManager().newActionContext(), c, members, c.getIndex(lead), false, AddAction.AddType.NORMAL, null),
				members);
	}

	void addTextBox() {
		if (getCanvas() == null) return;
		java.awt.geom.Point2D center = getCenterForNewTextBox();
		// A null centre, where no place for the box is found, adds nothing.
		if (center == null) return;
		VisualTextBox box = new VisualTextBox(Strings.Get("FRWindow.newText"));
		// The placeholder text is cleared as soon as editing begins.
		box.setDeleteTextWhenEditingBegins(true);
		formatDefaultTextbox(box);
		add(box, center, AddAction.AddType.NORMAL, false);
	}

	/** Adds a transition after the selected frame (before the next one). */
	public void addTransition(Transition transition, TransitionOption option) {
		VisualCanvasGroup g = getVisualRoot();
		VisualCanvas[] frames = getSelectedFrames();
		if (g == null || frames.length == 0) return;
		VisualCanvas c = frames[frames.length - 1];
		int index = g.getIndex(c);
		// When the last selected frame is itself a transition, its transition and option are
		// changed in place, keeping its background fill.
		if (c instanceof TransitionCanvas) {
			final TransitionCanvas tc = (TransitionCanvas) c;
			try {
				getActionManager().perform(new com.t4l.visual.action.ChangeTransitionAction(getActionManager().newActionContext(),
						new TransitionCanvas[] { tc }, transition, option, tc.isBackgroundFillActive(), tc.getBackgroundFill()));
			} catch (LockedException e) {
				ErrorManager.catchError(this, e);
			}
			return;
		}
		// A transition needs a following frame that is not a transition; at the end of the
		// animation or before another transition a message is shown instead.
		if (index + 1 >= g.getChildCount() || g.getChildAt(index + 1) instanceof TransitionCanvas) {
			MessageDialog.showErrorDialog(this, Strings.Get("FRWindow.transitionPlacement"));
			return;
		}
		// The transition frame takes the animation's frame size and goes right after the selected
		// frame.
		TransitionCanvas tc = new TransitionCanvas(g.getWidth(), g.getHeight(), transition, option);
		try {
			AddAction a = new AddAction(getActionManager().newActionContext(), g, new DocumentNode[] { tc }, index + 1, false, AddAction.AddType.NORMAL, null);
			getActionManager().perform(a);
		} catch (LockedException e) {
			ErrorManager.catchError(this, e);
		}
	}

	// ---- sounds ----

	/** The time new sounds go to: the time line's time. */
	public double getAudioInsertionTime() {
		return timeline.getSelectedTime();
	}

	/**
	 * Whether a sound track is free at the insertion time. With <code>makeRoom</code> a new
	 * track is added when all are busy.
	 */
	public boolean checkSpaceForNewAudio(boolean makeRoom) {
		// A zero duration asks only whether the insertion moment itself is free on some track.
		return findFreeTrack(getAudioInsertionTime(), 0) != null || (makeRoom && addTrack() != null);
	}

	/** The first track with no sound between time and time + duration, or null. */
	AudioTrack findFreeTrack(double time, double duration) {
		VisualTreeAnimation anim = getAnimation();
		for (int t = 0; anim != null && t < anim.getAudioTrackCount(); t++) {
			if (isFree(anim.getAudioTrack(t), time, duration)) return anim.getAudioTrack(t);
		}
		return null;
	}

	/**
	 * A sound from 2 to 5 makes 4.9 busy and 5 free, since the end is open; a zero duration is
	 * counted as 1e-6, so a single moment inside a sound is busy.
	 */
	static boolean isFree(AudioTrack track, double time, double duration) {
		for (AudioEntry e : track.getAudioEntries())
			if (time < e.getStartTime() + e.getDuration() && time + Math.max(duration, 1e-6) > e.getStartTime()) return false;
		return true;
	}

	/** Adds an empty sound track (not as an undoable step) and returns it. */
	AudioTrack addTrack() {
		VisualTreeAnimation anim = getAnimation();
		if (anim == null) return null;
		AudioTrack track = new AudioTrack();
		try {
			AddAction add = new AddAction(getActionManager().newActionContext(), anim, new DocumentNode[] { track }, -1, false, AddAction.AddType.NORMAL, null);
			// The track is added as a transparent step, and the selection after it is set to the
			// current one so adding a track never moves the selection.
			add.setTransparent(true);
			add.setSelectionAfterAction(getSelectionModel().getSelection());
			getActionManager().perform(add);
			// the action's selection change waits for this thread: never wait on it here
			if (!javax.swing.SwingUtilities.isEventDispatchThread()) getActionManager().waitForAction(add.getActionID(), 2000);
		} catch (LockedException e) {
			// A locked document is reported and gives null, which callers take as no room for the
			// sound.
			ErrorManager.catchError(this, e);
			return null;
		}
		return track;
	}

	/**
	 * Adds a sound at a time, on the track of that index if it is free then, else on a free one.
	 * With <code>matchDuration</code> the selected frames (or the frame shown) are spread over
	 * it. With <code>select</code> it is selected afterwards; with <code>wait</code> this returns
	 * once it is added.
	 */
	public void addAudioEntry(double time, AudioEntry entry, AudioTrack track, boolean matchDuration, boolean select, int trackIndex, boolean wait) {
		entry.setStartTime(time);
		// The frames are read before the sound is added, since adding it may change the selection.
		VisualCanvas[] frames = matchDuration ? getSelectedFrames() : null;
		if (track == null) {
			VisualTreeAnimation anim = getAnimation();
			// The requested track is used only when it exists and is free for the whole sound;
			// next comes the first free track, and last a new one.
			if (trackIndex >= 0 && trackIndex < anim.getAudioTrackCount() && isFree(anim.getAudioTrack(trackIndex), time, entry.getDuration()))
				track = anim.getAudioTrack(trackIndex);
			if (track == null) track = findFreeTrack(time, entry.getDuration());
			if (track == null) track = addTrack();
		}
		// Reaching here with no track means even a new one could not be added, and the sound is
		// dropped.
		if (track == null) return;
		AddAction add = new AddAction(getActionManager().newActionContext(), track, new DocumentNode[] { entry }, -1, false, AddAction.AddType.NORMAL, null);
		// Without select the selection is set back to what it is now, so the new sound does not
		// take it.
		if (!select) add.setSelectionAfterAction(getSelectionModel().getSelection());
		getActionManager().perform(add);
		// Waiting for up to five seconds happens only off the event thread.
		if (wait && !javax.swing.SwingUtilities.isEventDispatchThread()) getActionManager().waitForAction(add.getActionID(), 5000);
		if (matchDuration) {
			try {
				com.t4l.visual.animation.Plan plan = com.t4l.visual.animation.AnimationRules.get().createDistributeCanvasesPlan(entry, frames);
				plan.execute(getDocumentEditor(), null);
			} catch (com.t4l.visual.animation.AnimationRules.PlanException e) {
				// A plan that cannot be made only prints its error; the sound stays added.
				ErrorManager.println(e);
			}
		}
	}

	/**
	 * Adds a sound file at the insertion time; <code>track</code> is the preferred track. A file no
	 * sound toolkit can read is refused with a message.
	 */
	public void addAudioFile(File file, String name, int track, boolean select) {
		// The entry takes the file's name unless a name is given.
		AudioEntry entry = new AudioEntry(getAudioInsertionTime(), file, name == null ? file.getName() : name);
		// A negative natural duration marks a sound that could not be read.
		if (entry.getNaturalDuration() < 0) {
			MessageDialog.showErrorDialog(this, Strings.Get("ApplicationFrame.UnsupportedFileObjectCreationMessage", file.getName()));
			return;
		}
		addAudioEntry(getAudioInsertionTime(), entry, null, false, select, track, true);
	}

	/** Downloads a sound from the library and adds it. */
	public void addAudioFile(ExtendedURL url, String name) {
		try {
			// The temporary file keeps the suffix of the URL's file name, so the sound can be
			// recognised by its type.
			File f = com.t4l.io.FileManager.createTempFile(-1, null, "sound", com.t4l.io.MiscIO.getSuffix(url.getFileName(), true), true);
			java.io.InputStream in = url.getURL().openStream();
			try {
				// REPLACE_EXISTING lets the copy overwrite a file that is already there instead of
				// failing; the stream is closed whether or not the copy succeeds.
				java.nio.file.Files.copy(in, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
			// Downloaded sounds prefer the first track and become selected.
			addAudioFile(f, name, 0, true);
		} catch (java.io.IOException e) {
			ErrorManager.catchError(this, e);
		}
	}

	/** Adds the frames of another Frames project after the current frame. */
	public void addFRFile(File file) {
		importFiles(new IOLocation[] { new FileLocation(file) });
	}

	// ---- import ----

	void importFiles(IOLocation[] locations) {
		// This window is passed as the PageImporter of the import thread.
		new ImportFilesThread(this, locations, this).start();
	}

	public void importCollaborationPages(IOLocation ioLocation) {
		importFiles(new IOLocation[] { ioLocation });
	}

	/**
	 * Adds the chosen pages as frames after the current frame: pictures become frames of their
	 * own, pages of other projects are copied, and of an animation the chosen frames are copied.
	 */
	public void importPages(List<DocumentPage> pages) {
		TaskDescription td = createTaskDescription(Strings.Get("FramesImportDialog.progressDialogNote"), Strings.Get("FramesImportDialog.progressDialogTitle"));
		try {
			// A linked map keeps the sources in the order their pages first appear, so frames are
			// added in that order.
			java.util.Map<IOLocation, List<DocumentPage>> bySource = new java.util.LinkedHashMap<IOLocation, List<DocumentPage>>();
			for (DocumentPage p : pages)
				bySource.computeIfAbsent(p.source, k -> new ArrayList<DocumentPage>()).add(p);
			List<VisualCanvas> canvases = new ArrayList<VisualCanvas>();
			for (List<DocumentPage> chosen : bySource.values()) {
				List<DocumentNode> nodes = new ArrayList<DocumentNode>();
				DocumentPage.getNodesToImport(chosen, nodes, td);
				if (!nodes.isEmpty() && nodes.get(0) instanceof VisualTreeAnimation) {
					// a page's number is its place among the source's pages; it counts the animation's frames
					List<DocumentPage> all = new ArrayList<DocumentPage>();
					DocumentPage.getPages(chosen.get(0).source, all, td);
					List<VisualCanvas> frames = new ArrayList<VisualCanvas>();
					for (VisualCanvas c : ((VisualTreeAnimation) nodes.get(0)).getVisualCanvasGroup().getAllCanvases())
						if ("canvas".equals(c.getXMLObjectType())) frames.add(c);
					for (DocumentPage p : chosen) {
						int index = 0;
						for (DocumentPage q : all)
							if (q.compareTo(p) < 0) index++;
						// A page numbered past the last frame adds nothing.
						if (index < frames.size()) canvases.add((VisualCanvas) frames.get(index).cloneNode());
					}
					continue;
				}
				for (DocumentNode n : nodes) {
					if (n instanceof VisualCanvas) canvases.add((VisualCanvas) n);
					else if (n instanceof VisualImage) canvases.add(com.t4l.ib.pixie.Pixie.createCanvas((VisualImage) n));
				}
			}
			for (VisualCanvas c : canvases) {
				// Each canvas is detached from its source and uncached before it is added here.
				c.removeFromParent();
				c.uncache();
			}
			if (!canvases.isEmpty()) addCanvas(canvases.toArray(new VisualCanvas[canvases.size()]), CanvasAdditionMode.MODE_DEFAULT, true);
		} finally {
			// The progress task finishes even when an import step throws.
			td.finish();
		}
	}

	// ---- capture mode and time lapse ----

	public boolean isCaptureMode() {
		return CAPTURE_MODE.equals(getMode());
	}

	public boolean isRecordAudioMode() {
		return RECORD_AUDIO_MODE.equals(getMode());
	}

	public boolean supportsMode(String mode) {
		return DEFAULT_MODE.equals(mode) || RECORD_AUDIO_MODE.equals(mode) || CAPTURE_MODE.equals(mode);
	}

	/** Shows the camera in place of the frame, ending a time lapse that is running. */
	public void setCameraMode() {
		// The time lapse stops first, and the preview drops any drawing tool so a click is not
		// taken as drawing.
		setDoingTimeLapse(false);
		preview.setMode(VisualCanvasPanel.DEFAULT_MODE);
		setMode(CAPTURE_MODE);
		libraryPanel.getCameraButton().setSelected(true);
	}

	protected void updateMode(String oldMode, String newMode) {
		// The camera shows in capture mode only.
		preview.setCameraShowing(CAPTURE_MODE.equals(newMode));
		if (!CAPTURE_MODE.equals(newMode)) {
			setDoingTimeLapse(false);
			// Leaving capture mode always ends a time lapse and deselects the camera button.
			if (libraryPanel != null && libraryPanel.getCameraButton().isSelected()) libraryPanel.getCameraButton().setSelected(false);
		}
		// the capture rows show in capture mode only, so the editors look again at the mode
		if (editorSheet != null) editorSheet.updateEditors(true);
		updateControls();
	}

	/** Adds the camera's picture as a new frame after the current one. */
	public void captureFrame() {
		// Capturing needs capture mode and an animation; otherwise nothing happens.
		if (!isCaptureMode() || getVisualRoot() == null) return;
		Camera camera = Camera.getDefault();
		java.awt.image.BufferedImage img = preview.getCameraImage();
		// The preview's camera picture comes first; the camera itself is asked only if the preview
		// has none and the camera is open.
		if (img == null && camera.isOpen()) img = camera.getImage();
		if (img == null) return;
		VisualCanvas c = createDefaultCanvas();
		VisualImage image = new VisualImage(img);
		// The picture is stretched over the whole frame, whatever its own proportions.
		image.setBounds(new java.awt.geom.Rectangle2D.Double(0, 0, c.getWidth(), c.getHeight()));
		c.add(image);
		addCanvas(new VisualCanvas[] { c }, CanvasAdditionMode.MODE_DEFAULT, true);
		// The preview gets a fresh picture, so a following capture takes a new one instead of the
		// one just used.
		if (camera.isOpen()) preview.cameraImage = camera.getImage();
	}

	public boolean isDoingTimeLapse() {
		return timeLapseTimer != null && timeLapseTimer.isRunning();
	}

	/** Starts (capturing a frame every interval seconds) or stops the time lapse. */
	public void setDoingTimeLapse(boolean b) {
		// Asking for the current state does nothing and tells no listener.
		if (b == isDoingTimeLapse()) return;
		if (b) {
			if (!isCaptureMode()) setCameraMode();
			// Seconds become milliseconds: the default 2.0 gives 2000 and 0.5 gives 500.
			int ms = (int) (((Number) timeLapseInterval.getValue()).doubleValue() * 1000);
			timeLapseTimer = new Timer(ms, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Each tick starts a new thread for the capture, so the timer's event thread
					// is not held while the picture is taken and added.
					new Thread("Time Lapse Capture") {
						public void run() {
							captureFrame();
						}
					}.start();
				}
			});
			// With no initial delay the first frame is captured at once.
			timeLapseTimer.setInitialDelay(0);
			timeLapseTimer.start();
			// The camera button is deselected while the time lapse runs; the camera panel listener
			// keeps capture mode because isDoingTimeLapse is already true.
			libraryPanel.getCameraButton().setSelected(false);
		} else {
			timeLapseTimer.stop();
			timeLapseTimer = null;
		}
		// Listeners hear of the change only after the timer has started or stopped.
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : timeLapseListeners.toArray(new ChangeListener[0]))
			l.stateChanged(e);
		updateControls();
	}

	public void addTimeLapseListener(ChangeListener l) {
		timeLapseListeners.add(l);
	}

	/** The inspector rows of capture mode: capture now, and the time lapse with its interval. */
	class CaptureEditor extends Editor {
		/**
		 * Uses the shared capture action, so the button is disabled whenever updateControls
		 * disables capture.
		 */
		final JButton captureButton = actions.makeButton(actions.capture);
		final JToggleButton timeLapseButton = new JToggleButton(actions.timeLapse);

		CaptureEditor() {
			super(FRWindow.this);
			timeLapseButton.setFocusable(false);
			// The toggle follows the real state, including a time lapse stopped elsewhere, such as
			// by leaving capture mode.
			addTimeLapseListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					timeLapseButton.setSelected(isDoingTimeLapse());
				}
			});
		}

		public JComponent[][] getComponents() {
			return new JComponent[][] { { captureButton }, { timeLapseButton, timeLapseInterval } };
		}

		public void updateComponents() {
			timeLapseButton.setSelected(isDoingTimeLapse());
		}

		/**
		 * Accepts any object, so shouldShow is what limits these rows to capture mode.
		 */
		public boolean acceptsObject(DocumentNode obj) {
			return true;
		}

		public boolean shouldShow() {
			return isCaptureMode();
		}
	}

	// ---- ApplicationFrame ----

	public Inspector getInspector() {
		return inspector;
	}

	/** The command that closes this window (and the program with its last window). */
	public javax.swing.Action getExitAction() {
		return actions.exit;
	}

	/** Asks for a file to open or import. */
	File chooseFile(String titleKey) {
		return com.t4l.io.MiscFileDialog.openFileDialog(null, this, null, Strings.Get(titleKey), null);
	}

	protected Collection<Preference> getDefinedPreferences() {
		// Starts from the general preferences and adds the movie, frame, interface and FTP ones.
		Vector<Preference> prefs = makeGeneralPrefs(this);
		prefs.add(new MoviePreference());
		prefs.add(new FramePreference());
		prefs.add(new UIPreference());
		prefs.add(new FTPPreference());
		return prefs;
	}

	protected void handlePreferencesUpdate() {
		// A preference change updates the project menu's items and repaints the preview.
		projectMenu.updateMenuItems();
		preview.repaint();
	}

	protected int getOpenDocumentLimit() {
		// One document per window, which setAnimation keeps by releasing the old editor.
		return 1;
	}

	protected Set<String> getSupportedFileFormats(boolean forSaving) {
		return FORMATS;
	}

	public void doSave(TaskDescription td) {
		FileDocumentEditor editor = getDocumentEditor();
		if (editor == null) return;
		com.t4l.collaboration.CollaborationGroup group = getCollaborationGroup();
		// The members of a shared animation follow the owner's save, theirs included.
		if (td != null && group != null && !group.isLocal() && group.isSelfOwned())
			td.addPropertyChangeListener(new com.t4l.doc.collaboration.CollaborationHost.CollaborationSaveTaskListener(this));
		try {
			// The progress task is finished and the title refreshed even when saving throws.
			editor.save(td, false);
		} finally {
			if (td != null) td.finish();
			updateFrameTitle();
		}
	}

	protected void closeProject() {
		// Playback and the time lapse stop before the window is hidden and disposed.
		controller.stop();
		setDoingTimeLapse(false);
		if (isCaptureMode()) setMode(DEFAULT_MODE);
		saveWindowSize();
		setVisible(false);
		dispose();
		// The program ends with its last window, when it was started as the Frames program.
		if (count() == 0 && Frames.getInstance() != null) {
			shutdownCollaborationNetwork();
			System.exit(0);
		}
	}

	public boolean loadDocument(Object source, final OpenDocumentJob job, String errorMessage, TaskDescription td) {
		final VisualTreeAnimation anim;
		// Besides an animation, a bare frame group is accepted and wrapped with one empty sound
		// track; anything else is refused with a message and false.
		if (source instanceof VisualTreeAnimation) {
			anim = (VisualTreeAnimation) source;
		} else if (source instanceof VisualCanvasGroup) {
			anim = new VisualTreeAnimation((VisualCanvasGroup) source);
			anim.add(new AudioTrack());
		} else {
			// Without a job the message gets an empty name.
			MessageDialog.showErrorDialog(this, Strings.Get("FRWindow.notAnAnimation", job == null ? "" : job.getName()));
			return false;
		}
		final File file = job == null ? null : job.getFile();
		// The animation replaces the one shown, whose changes may be saved first (a resync keeps none).
		if (!(job != null && job.isReverting()) && !com.t4l.window.WindowManager.askToClose(getDocumentEditor(), true, this)) {
			// Every return path finishes the progress task.
			if (td != null) td.finish();
			return false;
		}
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
			public void run() {
				setAnimation(anim, file);
				// A joined group follows the animation it brought, from the message its start-up snapshot named.
				if (job instanceof com.t4l.doc.swing.JoinCollaborationGroupJob) {
					com.t4l.collaboration.CollaborationGroup g = ((com.t4l.doc.swing.JoinCollaborationGroupJob) job).getCollaborationGroup();
					setCollaborationGroup(g);
					g.resume();
				}
			}
		});
		if (td != null) td.finish();
		return true;
	}

	public boolean isFileAddedToRecentDocuments(Object source, File file) {
		// Only files with a suffix in FORMATS go to the recent documents.
		return file != null && FORMATS.contains(com.t4l.io.MiscIO.getSuffix(file));
	}

	public DefaultTreeModel getTreeModel() {
		VisualTreeAnimation anim = getAnimation();
		// A new tree model is made on every call.
		return anim == null ? null : new DefaultTreeModel(anim);
	}

	/** Something dropped where no animation is shown opens as a new animation if it can. */
	public void dropOverEmptyWorkspace(Object obj) {
		// Only files are opened; any other dropped object is ignored.
		if (obj instanceof File) open((File) obj);
	}

	public boolean usesMagnificationSlider() {
		return false;
	}

	public boolean supportsTabbedDocuments() {
		return false;
	}

	public JMenuItem[][] getRulerContextualMenuItems() {
		return new JMenuItem[0][];
	}

	public String[] getMediaLibraryKeys() {
		return new String[] { "library.clipart", "library.photo", "library.sounds", "library.transitions" };
	}

	public boolean getMediaLibraryDefaultState(String key) {
		return true;
	}

	protected void pasteAudioEntry(AudioEntry e) {
		// A clone is added, so the pasted sound is a separate node; it prefers the first track,
		// becomes selected and is not waited for.
		addAudioEntry(getAudioInsertionTime(), (AudioEntry) e.cloneNode(), null, false, true, 0, false);
	}

	/** Enables the commands that apply now and refreshes the panels that show the animation. */
	public void updateControls() {
		// During construction controller and projectMenu are still null and the call does nothing;
		// the constructor calls this again at its end.
		if (controller == null || projectMenu == null) return;
		ActionManager am = getActionManager();
		boolean hasDoc = getAnimation() != null;
		boolean running = controller.isRunning();
		// Undo and redo are off during playback.
		actions.undo.setEnabled(am != null && am.canUndo() && !running);
		actions.redo.setEnabled(am != null && am.canRedo() && !running);
		boolean anySelected = getSelectionModel().getSelection().length > 0;
		// Paste and select all are never disabled here.
		for (FRAction a : new FRAction[] { actions.cut, actions.copy, actions.duplicate, actions.delete })
			a.setEnabled(anySelected && !running);
		for (FRAction a : frameActions)
			a.setEnabled(hasDoc && !running);
		VisualCanvasGroup g = getVisualRoot();
		// Set after the loop so it overrides it: delete frame also needs more than one frame, so
		// the last frame cannot be deleted.
		actions.deleteFrame.setEnabled(hasDoc && !running && g != null && g.getCanvasCount() > 1);
		// Renaming the action relabels the toolbar button, which uses setAction; menu items keep
		// their own text.
		actions.play.putValue(javax.swing.Action.NAME, Strings.Get(running ? "FRWindow.stop" : "FRWindow.play"));
		actions.save.setEnabled(hasDoc);
		com.t4l.collaboration.CollaborationGroup group = getCollaborationGroup();
		// A group that is local counts as not shared: publishing needs an unshared animation,
		// unpublishing needs ownership, and leaving or resyncing is only for members who do not
		// own it.
		boolean shared = group != null && !group.isLocal();
		actions.publishCollaborationGroup.setEnabled(hasDoc && !shared);
		actions.unpublishCollaborationGroup.setEnabled(shared && group.isSelfOwned());
		actions.chooseCollaborationGroup.setEnabled(true);
		actions.disconnectCollaborationGroup.setEnabled(shared && !group.isSelfOwned());
		actions.resyncCollaborationGroup.setEnabled(shared && !group.isSelfOwned());
		updateFrameTitle();
		// Capture is off during a time lapse, since the timer captures on its own.
		actions.capture.setEnabled(isCaptureMode() && !isDoingTimeLapse());
		projectMenu.updateMenuItems();
		projectMenu.updateControls();
		timeline.repaint();
		frameList.repaint();
	}
}
