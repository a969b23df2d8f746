/*
 * Base window for a document-based drawing application. It keeps the open documents in a
 * SimpleDocumentManager and shows the selected editor's VisualCanvasPanel in a workspace
 * container, or an empty drop-target panel when no visual document is selected. Edit commands
 * (add, duplicate, delete, copy, paste, zoom, page insertion) first give the canvas panel a
 * chance, then fall back to AddAction, RemoveAction or CombinedAction objects performed on the
 * selected editor's ActionManager, usually off the event thread. Document-manager and selection
 * listeners feed updateControls, the frame title, canvas caching jobs and link repair. A static
 * collaboration network, started off the event thread and replaced by a trivial network on failure
 * or shutdown, supports publishing, joining, saving and resyncing shared documents, and text-box
 * editing holds action-manager locks. A shared idle clock lets a background timer queue garbage
 * collection once every visible frame agrees.
 */
package com.t4l.doc.swing;

import com.bric.swing.DialogFooter;
import com.bric.swing.QDialog;
import com.bric.swing.io.IOLocation;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.audio.AudioEntry;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.collaboration.CollaborationUserNotApprovedException;
import com.t4l.collaboration.TrivialCollaborationNetwork;
import com.t4l.collaboration.jms.JMSCollaborationDiscoveryNetworkFactory;
import com.t4l.collaboration.jms.impl.PrefsInetAddressFactory;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.DocumentOpener;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.collaboration.CollaborationClient;
import com.t4l.doc.collaboration.CollaborationHost;
import com.t4l.doc.collaboration.CollaborationIcons;
import com.t4l.doc.collaboration.CollaborationService;
import com.t4l.editor.AudioEntryEditor;
import com.t4l.error.ErrorManager;
import com.t4l.export.MyK12ShareLocationPane;
import com.t4l.geom.RectangularTransform;
import com.t4l.html.Hyperlink;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceMenuItem;
import com.t4l.io.location.CollaborationLocation;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.math.UnitConversion;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.ApplicationLibraryPreference;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.prefs.general.HandleSizePreference;
import com.t4l.prefs.general.LargerDialogFontSizePreference;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.prefs.general.LocalePreference;
import com.t4l.prefs.general.NettrekkerPreference;
import com.t4l.prefs.general.OnlineLibraryPreference;
import com.t4l.prefs.general.PrintHandlingPreference;
import com.t4l.prefs.general.ProxyPreference;
import com.t4l.prefs.general.SpellCheckPreference;
import com.t4l.prefs.general.TextBoxPreference;
import com.t4l.prefs.general.TooltipsPreference;
import com.t4l.prefs.general.UIPreference;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.prefs.general.UserLibraryPreference;
import com.t4l.slideshow.SlideShow;
import com.t4l.swing.FeedbackManager;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.IntegerPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.StartupDialogManager;
import com.t4l.swing.SwingWorker;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.IOLocationLibraryObject;
import com.t4l.swing.library.MinimalLibraryPanel;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.PaintableVector;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeGridAction;
import com.t4l.visual.action.SetUnitsAction;
import com.t4l.visual.animation.AnimationRules;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.controls.ShapeAddingMode;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.text.TextRules;
import com.t4l.window.WindowManager;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultTreeModel;

/**
 * Use this class for the main windows of a document-based application.
 */
public abstract class ApplicationFrame extends JFrame implements DocumentOpener, Localizable {
    private static final long serialVersionUID = 1L;

    /**
     * Shared by every frame. It starts as a trivial placeholder so callers never read null.
     * initializeCollaborationNetwork swaps in a real network, and shutdownCollaborationNetwork
     * puts a trivial one back.
     */
    protected static CollaborationNetwork collaborationNetwork = new TrivialCollaborationNetwork();
    /**
     * Host or client service for the selected document's group, created by setCollaborationGroup
     * according to whether the group is self-owned. requestSave casts it to CollaborationClient
     * when the group is not self-owned.
     */
    protected CollaborationService collaborationService;
    /**
     * Root-pane client property key under which setMode stores the current mode string; getMode
     * reads it back from the same place.
     */
    public static final String WORKSPACE_MODE_PROPERTY = "ApplicationFrame.workspaceMode";
    /**
     * Both roaming preference keys default to true, so collaboration counts as enabled unless
     * either key has been stored as false.
     */
    static public boolean isCollaborationEnabled() {
        return PreferenceManager.roaming.getBoolean("collaboration.available", true) && 
                PreferenceManager.roaming.getBoolean("collaboration.enabled", true);
    }
    
    /**
     * True only once a real network has replaced the trivial placeholder. The join, choose and
     * publish commands check this and show a message instead of contacting the network.
     */
    static public boolean isCollaborationInitialized() {
        return collaborationNetwork != null && !(collaborationNetwork instanceof TrivialCollaborationNetwork);
    }
    
    /**
     * Selects how addCanvas runs its AddAction. DEFAULT performs it off the event thread.
     * TRANSPARENT performs it on the caller's thread with the action marked transparent. INITIAL
     * calls doAction directly, bypassing perform, and can select the new canvases.
     */
    public enum CanvasAdditionMode {
        MODE_DEFAULT,
        MODE_TRANSPARENT,
        MODE_INITIAL
    }
    
    /**
     * Key under which each canvas (as a transient value) and each document editor store the
     * Repaintable that RepaintableDelegate forwards its requests to.
     */
    protected static final String KEY_REPAINTABLE = "Repaintable";

    /**
     * Thrown by SelectionComparator when a compared node has no parent, because such a node has no
     * index to sort by.
     */
    public static class MissingParentException extends TechnicalException {
        private static final long serialVersionUID = 1L;
    }
    
    /**
     * Orders nodes by the sum of their indices up to the enclosing canvas group.
     */
    public class SelectionComparator implements Comparator<DocumentNode> {
        SelectionComparator() {}

        /**
         * Each node's key is its index in its parent, plus each ancestor's index in its own
         * parent, climbing until the parent reached is a VisualCanvasGroup or has no parent.
         * Example: a node at index 2 inside a member at index 3, on a canvas at index 1 of a
         * group, gets 2 + 3 + 1 = 6. Nodes in different branches can therefore share a key.
         */
        @Override
        public int compare(DocumentNode first, DocumentNode second) {
            DocumentNode firstParent = first.getParent();
            if (firstParent == null) {
                throw new MissingParentException();
            }
            int firstIndex = firstParent.getIndex(first);
            while (firstParent.getParent() != null && !(firstParent instanceof VisualCanvasGroup)) {
                firstIndex += firstParent.getParent().getIndex(firstParent);
                firstParent = firstParent.getParent();
            }
            DocumentNode secondParent = second.getParent();
            if (secondParent == null) {
                throw new MissingParentException();
            }
            int secondIndex = secondParent.getIndex(second);
            while (secondParent.getParent() != null && !(secondParent instanceof VisualCanvasGroup)) {
                secondIndex += secondParent.getParent().getIndex(secondParent);
                secondParent = secondParent.getParent();
            }
            // Negative when the first node's key is smaller, zero when the keys are equal.
            return firstIndex - secondIndex;
        }

    }

    /**
     * Holds a single child: the selected visual editor's canvas panel, or emptyWorkspacePanel when
     * no visual editor is selected. The child is swapped whenever the document manager reports a
     * change.
     */
    public class WorkspaceContainer extends MainPanelComponent {
        /**
         * One constraint object, reused for the single child, so the child fills the whole
         * container in both directions.
         */
        GridBagConstraints gbc = new GridBagConstraints();

        public WorkspaceContainer() {
            setLayout(new GridBagLayout());
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.fill = GridBagConstraints.BOTH;

            // Manager change events can arrive on any thread, so the swap goes through
            // MiscAWT.runInEventDispatchThread before touching Swing components.
            documentManager.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    MiscAWT.runInEventDispatchThread(true, false, new Runnable() {
                        @Override
                        public void run() {
                            updateContents();
                        }
                    });
                }
            });
            // Fills the container immediately; otherwise it would stay empty until the first
            // document-manager change.
            updateContents();
        }

        /**
         * Compares the wanted panel with the current first child by identity and rebuilds only
         * when they differ. Repeated change events for the same editor therefore skip the
         * removeAll/add/validate cycle.
         */
        protected void updateContents() {
            DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
            JComponent desiredPanel = null;
            // The instanceof test already excludes null. Editors that are not visual fall through
            // to the empty workspace panel.
            if (docEditor != null && docEditor instanceof VisualDocumentEditor) {
                desiredPanel = ((VisualDocumentEditor)docEditor).getVisualCanvasPanel();
            }
            if (desiredPanel == null) desiredPanel = emptyWorkspacePanel;

            if (getComponentCount() == 0 || getComponent(0) != desiredPanel) {
                removeAll();
                add(desiredPanel, gbc);
                validate();
            }
        }
    }

    /**
     * Shown when no visual document is selected. It is its own drop target: dropped files are
     * opened and other accepted data goes to dropOverEmptyWorkspace. The panel is shaded while an
     * acceptable drag hovers over it.
     */
    class EmptyWorkspacePanel extends JPanel implements DropTargetListener {
        private static final long serialVersionUID = 1L;

        public EmptyWorkspacePanel() {
            initializeDropTarget();
            setBackground(Application.workspaceBackground);
        }

        /**
         * Paints the translucent shadow over the normal painting only while isDraggingOver has
         * been set by the drag callbacks.
         */
        @Override
        public void paint(Graphics g) {
            super.paint(g);
            if (isDraggingOver) {
                g.setColor(shadow);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        }

        /**
         * Delegates to dragOver, so entering and moving share the same flavor check and highlight
         * logic.
         */
        @Override
        public void dragEnter(DropTargetDragEvent e) {
            if (!isDropEnabled()) {
                e.rejectDrag();
                return;
            }

            dragOver(e);
        }

        /**
         * Clears the highlight only when drops are enabled. When drops are disabled every drag is
         * rejected, so the highlight was never set.
         */
        @Override
        public void dragExit(DropTargetEvent e) {
            if (isDropEnabled()) setDraggingOver(false);
        }

        /**
         * Accepts only data flavors that VisualMember.accepts recognises. A MOVE request is
         * honoured; any other requested action is accepted as COPY.
         */
        @Override
        public void dragOver(DropTargetDragEvent e) {
            if (!isDropEnabled()) {
                e.rejectDrag();
                return;
            }
            try {
                DataFlavor[] df = e.getCurrentDataFlavors();
                boolean dataFlavorAccepted = VisualMember.accepts(df);

                if (!dataFlavorAccepted) {
                    setDraggingOver(false);
                    e.rejectDrag();
                } else {
                    int preferredAction = e.getDropAction();
                    if (preferredAction == DnDConstants.ACTION_MOVE) {
                        e.acceptDrag(DnDConstants.ACTION_MOVE);
                    } else {
                        e.acceptDrag(DnDConstants.ACTION_COPY);
                    }
                    setDraggingOver(true);
                }
            } catch (RuntimeException exception) {
                // Clears the highlight before rethrowing, so a failing flavor check does not leave
                // the panel shaded.
                setDraggingOver(false);
                throw exception;
            }
        }

        /**
         * Toggled by setDropEnabled. When false, every drag and drop callback rejects at once.
         */
        boolean dropEnabled = true;

        public boolean isDropEnabled() {return dropEnabled;}

        public void setDropEnabled(boolean dropEnabled) {this.dropEnabled = dropEnabled;}

        /**
         * Repeats the flavor check, because a drop is not guaranteed to follow an accepted
         * dragOver. It then decodes the transferable and opens or forwards each item.
         */
        @Override
        public void drop(DropTargetDropEvent e) {
            if (!isDropEnabled()) {
                e.rejectDrop();
                return;
            }

            // A rejected drop also clears the shade that an earlier dragOver may have set.
            DataFlavor[] df = e.getCurrentDataFlavors();
            boolean dataFlavorAccepted = VisualMember.accepts(df);
            if (!dataFlavorAccepted) {
                setDraggingOver(false);
                e.rejectDrop();
                return;
            }

            int preferredAction = e.getDropAction();
            if (preferredAction == DnDConstants.ACTION_MOVE) {
                e.acceptDrop(DnDConstants.ACTION_MOVE);
            } else {
                e.acceptDrop(DnDConstants.ACTION_COPY);
            }
            setDraggingOver(false);

            Transferable t = e.getTransferable();
            // Decoded with no preferred types, giving either a single object or a List of objects.
            Object obj = ClipboardManager.decodeTransferable(t, new String[0]);

            Point location = e.getLocation();
            try {
                Vector<Object> drops = new Vector<Object>();

                // A list (for example several dragged files) is sorted by natural order before
                // each element is dropped. Elements that are not mutually Comparable make the sort
                // throw, and the catch below prints that.
                if (obj instanceof List) {
                    @SuppressWarnings("rawtypes")
                    List list = (List)obj;
                    Collections.sort(list);
                    for (int i=0; i < list.size(); i++) {
                        Object element = list.get(i);
                        drop(element);
                    }
                } else {
                    drop(obj);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            e.dropComplete(true);
        }

        /**
         * Files go through openDocument, which skips ignorable names. Every other object is handed
         * to the subclass through dropOverEmptyWorkspace.
         */
        public void drop(Object obj) throws Exception {
            if (obj instanceof File) {
                File file = (File)obj;
                openDocument(file);
            } else {
                dropOverEmptyWorkspace(obj);
            }
        }

        /**
         * A change of drop action during the drag reruns the same acceptance logic as dragOver.
         */
        @Override
        public void dropActionChanged(DropTargetDragEvent e) {
            if (!isDropEnabled()) {
                e.rejectDrag();
                return;
            }
            dragOver(e);
        }

        DropTarget dropTarget;

        /**
         * Called from the constructor. The DropTarget registers this panel as both the target
         * component and the listener.
         */
        protected void initializeDropTarget() {dropTarget = new DropTarget(this, this);}

        @Override
        public DropTarget getDropTarget() {return dropTarget;}

        public boolean isDraggingOver() {return isDraggingOver;}

        private boolean isDraggingOver = false;
        /**
         * Repaints only when the flag actually changes, so the stream of dragOver events does not
         * trigger a repaint each time.
         */
        public void setDraggingOver(boolean b) {
            if (isDraggingOver == b) return;
            isDraggingOver = b;
            repaint();
        }

        /**
         * Dark gray with alpha 55 out of 255, so the workspace stays visible under the shade.
         */
        Color shadow = new Color(100, 100, 100, 55);

    }

    /**
     * Background job that caches a canvas unless that canvas is shown by the selected editor when
     * the job runs. The check happens at run time because the selection can change between
     * queueing and running.
     */
    class CacheCanvasJob extends Job {
        VisualCanvas vc;

        public CacheCanvasJob(VisualCanvas vc) {
            if (vc == null) throw new NullPointerException();
            this.vc = vc;
            // Priority handed to the job manager; the shared garbage-collection job reports 0.
            setPriority(50);
        }

        @Override
        public void run() {
            VisualCanvas currentSelectedCanvas = null;
            DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
            if (docEditor instanceof VisualDocumentEditor) {
                currentSelectedCanvas = ((VisualDocumentEditor)docEditor).getVisualCanvasPanel().getCanvas();
            }
            // The canvas on screen stays uncached so it can be drawn directly.
            if (currentSelectedCanvas == vc) return;
            vc.cache();
        }
    }

    /**
     * Created in a field initializer, before the constructor body builds WorkspaceContainer, so
     * the container always has a fallback panel.
     */
    protected EmptyWorkspacePanel emptyWorkspacePanel = new EmptyWorkspacePanel();
    protected WorkspaceContainer workspaceContainer;
    /**
     * Shared list of running tasks. Whichever FeedbackManager is installed observes this same
     * vector through setTaskDescriptions.
     */
    protected WatchableVector<TaskDescription> taskDescriptions = new WatchableVector<TaskDescription>();
    protected FeedbackManager feedbackManager;

    /**
     * Dialog-based manager created lazily by any of the three methods below. It is used when no
     * other feedback manager is set.
     */
    protected ApplicationFrameDialogFeedbackManager defaultFeedbackManager;

    /**
     * Passing null installs the default manager. The previous manager first receives a fresh,
     * empty vector so it stops showing this frame's tasks, then the new one receives
     * taskDescriptions. The constructor calls this with null, so feedbackManager is never null
     * afterwards.
     */
    public void setFeedbackManager(FeedbackManager m) {
        // Same manager again: nothing to rewire.
        if (feedbackManager != null && m == feedbackManager) return;
        if (defaultFeedbackManager == null) defaultFeedbackManager = new ApplicationFrameDialogFeedbackManager(this);
        if (m == null) m = defaultFeedbackManager;

        if (feedbackManager != null) feedbackManager.setTaskDescriptions(new WatchableVector<TaskDescription>());
        feedbackManager = m;
        feedbackManager.setTaskDescriptions(taskDescriptions);
    }

    /**
     * Falls back to the default manager if this is called before the constructor has installed
     * one.
     */
    public FeedbackManager getFeedbackManager() {
        if (defaultFeedbackManager == null) defaultFeedbackManager = new ApplicationFrameDialogFeedbackManager(this);
        if (feedbackManager == null) return defaultFeedbackManager; else return feedbackManager;
    }

    public ApplicationFrameDialogFeedbackManager getDefaultFeedbackManager() {
        if (defaultFeedbackManager == null) defaultFeedbackManager = new ApplicationFrameDialogFeedbackManager(this);
        return defaultFeedbackManager;
    }

    /**
     * A null text or title becomes an empty string. The task is registered in taskDescriptions, so
     * the feedback manager shows it, and the caller is responsible for finishing it.
     */
    public TaskDescription createTaskDescription(int value, int maximum, String text, String title) {
        if (text == null) text = "";
        if (title == null) title = "";
        TaskDescription taskDescription = new TaskDescription(value, maximum, text, title);
        showTaskDescription(taskDescription);
        return taskDescription;
    }

    /**
     * Returns the vector's add result; adding the same task twice is not prevented here.
     */
    public boolean showTaskDescription(TaskDescription taskDescription) {return taskDescriptions.add(taskDescription);}

    /**
     * A snapshot array, so callers can iterate while tasks are being added or removed elsewhere.
     */
    public TaskDescription[] getTaskDescriptions() {return taskDescriptions.toArray(new TaskDescription[taskDescriptions.size()]);}

    public TaskDescription createTaskDescription(String text, String title) {
        if (text == null) text = "";
        if (title == null) title = "";
        TaskDescription taskDescription = new TaskDescription(text, title);
        showTaskDescription(taskDescription);
        return taskDescription;
    }

    /**
     * Path of a list file in the user's home directory. When load receives a job for this exact
     * file, each line of the file is treated as a path to open, and the file is then deleted.
     */
    public static String OSX_LAUNCH_FILELIST = SystemConfiguration.getUserHomePath() + ".webblender_list.list";

    /** The last time an event was processed by any ApplicationFrame.  This is used to decide
     * when the application is idle enough to run garbage collection.
     */
    static long lastEventTime = System.currentTimeMillis();

    /** The last time the window was activated.
     */
    static long lastWindowActivated = 0;

    /**
     * Load errors are swallowed so the dialog still opens. After the dialog closes, property
     * listeners receive preferences.updated and the subclass hook applies the changes.
     */
    public void showPreferences() {
        PreferenceDialog prefDialog = new PreferenceDialog(this, getDefinedPreferences());
        try {
            prefDialog.load();
        } catch (Exception e) {}
        prefDialog.showDialog(this, Strings.Get("dialogPreferencesTitle"));
        // The old and new values are the same object. The overridden firePropertyChange below
        // delivers this event even though the standard check would suppress it.
        firePropertyChange("preferences.updated", PreferenceManager.roaming, PreferenceManager.roaming);
        handlePreferencesUpdate();
    }

    /**
     * For preferences.updated, each listener is called directly before the superclass call. The
     * superclass then drops the event because its values are equal and non-null, so each listener
     * hears it once.
     */
    @Override
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // the old and new values are the same object here, so the listeners are notified directly
        if (propertyName.equals("preferences.updated")) {
            PropertyChangeListener[] l = getPropertyChangeListeners();
            PropertyChangeEvent evt = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
            for (int i = 0; i < l.length; i++) {
                PropertyChangeListener pcl = l[i];
                pcl.propertyChange(evt);
            }
        }
        super.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Preferences listed in the dialog. makeGeneralPrefs builds a common set that subclasses can
     * start from.
     */
    protected abstract Collection<Preference> getDefinedPreferences();

    /**
     * Called after the preferences dialog closes so the subclass can apply changed settings.
     */
    protected abstract void handlePreferencesUpdate();

    /**
     * Every event processed by any frame resets the shared idle clock that the timer in the static
     * initializer reads.
     */
    @Override
    protected void processEvent(AWTEvent e) {
        lastEventTime = System.currentTimeMillis();
        super.processEvent(e);
    }

    /**
     * One shared job instance for all frames, queued by the idle timer only when every visible
     * frame allows it.
     */
    private static Job gcJob = new Job() {
        @Override
        public void run() {
            if (Debugger.isDebugging()) System.out.println("ApplicationFrame running gc");
            long start = System.currentTimeMillis();
            System.gc();
            System.runFinalization();
            if (Debugger.isDebugging()) System.out.println("cleanMemory: " + (System.currentTimeMillis() - start) + "ms");
        }

        @Override
        public int getPriority() {return 0;}
    };

    /**
     * Returns false as soon as one visible ApplicationFrame is in playback mode or declines
     * through shouldRunGCJob. With no visible ApplicationFrame it returns true.
     */
    private static boolean readyForGCJob() {
        Frame[] list = WindowManager.getVisibleFrames();
        for (int i = 0; i < list.length; i++) {
            if (list[i] instanceof ApplicationFrame) {
                ApplicationFrame appFrame = (ApplicationFrame)list[i];
                VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
                if (vcp != null && vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE) return false;
                if (!appFrame.shouldRunGCJob()) return false;
            }
        }
        return true;
    }

    // Periodically runs garbage collection once the application has been idle for a while.
    static {
        // Scheduled every 10000 ms. Garbage collection is queued only after more than 20000 ms
        // with neither an event nor a window activation. Example: last event at t=0 s; the ticks
        // at 10 s and 20 s do nothing, and the tick at 30 s sees 30000 > 20000.
        Runnable idleTimeRunnable = new Runnable() {
            @Override
            public void run() {
                long lastInterestingTime = Math.max(lastEventTime, lastWindowActivated);
                long elapsedTime = System.currentTimeMillis() - lastInterestingTime;
                if (elapsedTime > 20000L) {
                    // Reset even when collection is refused, so the next attempt needs another
                    // quiet stretch of over 20 s rather than retrying on every tick.
                    lastEventTime = System.currentTimeMillis();
                    if (readyForGCJob() && !SlideShow.isPlaying()) {
                        JobManager.background.addJob(gcJob);
                    }
                }
            }
        };
        BackgroundRunnableScheduler.scheduleTimedRunnable(idleTimeRunnable, 10000L);
    }

    /**
     * By default only an active, not-busy frame agrees. readyForGCJob needs every visible frame to
     * agree, so any visible inactive frame holds collection back unless a subclass overrides this.
     */
    protected boolean shouldRunGCJob() {
        return isActive() && !isReallyBusy();
    }

    /**
     * Wiring happens in a fixed order: selection pre-listener, panel property fan-out, minimum
     * size, document manager and its listeners, window and resize listeners, repaint overlay,
     * canvas caching on document switches, feedback manager, workspace container, and finally
     * collaboration start-up off the event thread.
     */
    public ApplicationFrame(String s) {
        super(s);

        // Registered as a pre-change listener, so text editing on deselected nodes stops before
        // ordinary selection listeners run.
        if (textBoxEditingChangeListener != null) {
            selectionModelDelegate.addPreChangeListener(textBoxEditingChangeListener);
        }

        // Forwards every property event from registered canvas panels to vcpListeners. It does
        // nothing until addVCPPropertyChangeListener creates that vector.
        masterPropertyChangeListener = new PropertyChangeListener() {
            
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (vcpListeners == null) return;
                
                for (PropertyChangeListener l : vcpListeners) {
                    l.propertyChange(evt);
                }
                
            }
        };

        // Installs the minimum-size enforcement; on Mac this does nothing.
        lockInMinSize();
        // Subclasses that return false leave objectMenu null.
        if (useDefaultObjectMenu()) {
            objectMenu = new LocalizedMenu("ApplicationFrame.ObjectMenuName");
        }

        // Created before WorkspaceContainer and the listeners below, because all of them read
        // documentManager.
        documentManager = new SimpleDocumentManager(this, getOpenDocumentLimit());
        // One listener object receives action-manager, list-data and selection-change events and
        // turns them into updateControls calls.
        DocumentManagerListener documentManagerListener = new DocumentManagerListener();
        SimpleDocumentManager manager = getDocumentManager();
        manager.addActionListener(documentManagerListener);
        manager.getList().addListDataListener(documentManagerListener);
        manager.addChangeListener(documentManagerListener);
        // After a selection change, the controls are refreshed and the panel is switched to the
        // canvas holding the leading selection.
        getSelectionModelDelegate().addChangeListener(new SelectionListener() {
        	@Override
            public void selectionChanged(
				SelectionModel selectionModel,
				DocumentNode[] oldSelection,
				DocumentNode[] newSelection) {
                // The runnable requeues itself once, so the update runs two event-queue passes
                // after the selection change.
                SwingUtilities.invokeLater(new Runnable() {
                    int i = 0;
                    @Override
                    public void run() {
                        // requeue once so the update runs after the pending events
                        i++;
                        if (i < 2) {SwingUtilities.invokeLater(this); return;}
                        updateControls();
                        guaranteeLeadingVisible();                    
                    }});
            }});
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowDeactivated(WindowEvent e) {
                // Control state depends on which frame is active, so both deactivation and
                // activation schedule a refresh on the event queue.
                MiscAWT.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateControls();
                    }
                });
            }

            @Override
            public void windowActivated(WindowEvent e) {
                if (OSTricks.usingMac) {
                    // refresh menubar
                    JMenuBar mb = getJMenuBar();
                    // Each menu's enabled flag is flipped twice, which leaves it unchanged while
                    // still changing it.
                    for (int i=0; i < mb.getMenuCount(); i++) {
                        JMenu m = mb.getMenu(i);
                        m.setEnabled(!m.isEnabled());
                        m.setEnabled(!m.isEnabled());
                    }

                }
                MiscAWT.invokeLater(new Runnable() { public void run() {updateControls();}});
                // An activation counts as activity for the idle garbage-collection timer.
                lastWindowActivated = System.currentTimeMillis();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                // Lets the action manager release memory once a frame has closed.
                ActionManager.cleanMemory();
            }
        });

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                // Above 2000 pixels the width is logged once, and pack() recomputes the bounds
                // from the saved rectangle or the screen.
                int w = getBounds().width;
                if (w > 2000) {
                    System.err.println("Window width exceeds 2000 pixels: " + w);
                    ErrorManager.printOnce(new IllegalArgumentException("Window width exceeds 2000 pixels: " + w));
                    pack();
                }
            }
        });

        // Debug overlay at layer 10. It stays hidden unless repaint testing is switched on in the
        // debugger.
        getRootPane().getLayeredPane().add(new RepaintPanel(), new Integer(10));

        // Any time we switch documents, we cache any canvases that are not already cached.
        documentManager.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // In DEFAULT mode the selected editor's canvas is uncached. Every other uncached
                // canvas gets a background CacheCanvasJob. In other modes the selected canvas may
                // be queued too, but the job skips it while it is still shown.
                int selectedIndex = documentManager.getSelectedDocumentEditorIndex();
                for (int index = 0; index < documentManager.getDocumentEditorCount(); index++) {
                    DocumentEditor docEditor = documentManager.getDocumentEditor(index);
                    if (docEditor instanceof VisualDocumentEditor) {
                        VisualCanvasPanel vcp = ((VisualDocumentEditor)docEditor).getVisualCanvasPanel();
                        if (vcp == null) continue;
                        VisualCanvas vc = vcp.getCanvas();
                        if (DEFAULT_MODE.equals(getMode()) && vc != null && index == selectedIndex) {
                            // we don't cache the canvas that is about to be displayed
                            vc.uncache();
                        } else if (vc != null && !vc.isCached()) {
                            JobManager.background.addJob(new CacheCanvasJob(vc));
                        }
                    }
                }
            }});

        // Installs the default dialog manager and hands it taskDescriptions.
        setFeedbackManager(null);

        // Built only after documentManager and emptyWorkspacePanel exist, since its constructor
        // reads both.
        workspaceContainer = new WorkspaceContainer();

        // Network start-up runs off the event thread. The static method is synchronized, so frames
        // constructed together do not start it concurrently.
        MiscAWT.runOffEventDispatchThread(false, new Runnable() {
            @Override
            public void run() {
                initializeCollaborationNetwork();                
            }
        });

        block();
        unBlock();

    }
    
    /**
     * Non-forcing form: does nothing once a real network is running.
     */
    static public synchronized void initializeCollaborationNetwork() {
        initializeCollaborationNetwork(false);
    }
    
    /** Starts the collaboration network if it is not already started (or if forced) and collaboration
     * has been enabled in the preferences.
     */
    static public synchronized void initializeCollaborationNetwork(boolean force) {
        // Without force, only a trivial network is replaced. With force, a new network is created
        // even if a real one is already running.
        if (isCollaborationEnabled() && (collaborationNetwork instanceof TrivialCollaborationNetwork || force)) {
            try {
                // The discovery name is the lower-cased application name, then the major version,
                // then "discovery". Example: an application named Demo at major version 3 uses
                // demo3discovery.
                collaborationNetwork = 
                    new JMSCollaborationDiscoveryNetworkFactory().createDiscoveryNetwork(
                        Application.getApplicationName().toLowerCase() + 
                        Application.getApplicationMajorVersion() + "discovery", new PrefsInetAddressFactory(PreferenceManager.roaming));
                collaborationNetwork.start();
            } catch (Exception e) {
                ErrorManager.println(e);
                collaborationNetwork = new TrivialCollaborationNetwork();
                try {
                    collaborationNetwork.start();
                } catch (CollaborationException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Closes every frame's non-local group first (owned groups are unpublished, joined ones
     * detached and closed), stops the network, and installs a trivial network even if stopping
     * failed.
     */
    static public synchronized void shutdownCollaborationNetwork() {
        if (collaborationNetwork != null) {
            try {
                closeAllCollaborationGroups();
                collaborationNetwork.stop();
            } catch (CollaborationException e) {
                ErrorManager.println(e);
            }
            
            collaborationNetwork = new TrivialCollaborationNetwork();
        }
    }

    public ApplicationFrame() {
        // Untitled frame; updateFrameTitle sets the title later.
        this(null);
    }

    /**
     * Counts only visible frames, as reported by WindowManager, that are ApplicationFrames.
     */
    public static int count() {
        Frame[] f = WindowManager.getVisibleFrames();
        int n = 0;

        for (int i = 0; i < f.length; i++) {
            Frame fr = f[i];
            if (fr instanceof ApplicationFrame) n++;
        }

        return n;
    }

    /**
     * Passed to the SimpleDocumentManager when the constructor creates it.
     */
    protected abstract int getOpenDocumentLimit();

    // Convenience methods delegated to the selected VisualCanvasPanel
    public VisualCanvasPanel getVisualCanvasPanel() {
        // Assumes the selected editor is a VisualDocumentEditor. Returns null when nothing is
        // selected.
        VisualDocumentEditor docEditor = (VisualDocumentEditor)getDocumentManager().getSelectedDocumentEditor();
        if (docEditor == null) return null;
        return docEditor.getVisualCanvasPanel();
    }

    /**
     * Selects the editor whose document root is the canvas's root; getDocumentEditor throws if no
     * open editor matches.
     */
    public void setSelectedCanvas(VisualCanvas canvas) {
        DocumentEditor docEditor = getDocumentEditor(canvas);
        documentManager.setSelectedDocumentEditor(docEditor);
    }

    /**
     * Matches by document root identity, so any canvas of an open document finds its editor.
     * Editors without a panel or canvas are skipped.
     */
    protected VisualDocumentEditor getDocumentEditor(VisualCanvas canvas) {
        for (int i = 0; i < getDocumentManager().getDocumentEditorCount(); i++) {
        	VisualDocumentEditor docEditor = (VisualDocumentEditor)getDocumentManager().getDocumentEditor(i);
            VisualCanvasPanel vcp = docEditor.getVisualCanvasPanel();
            if (vcp == null || vcp.getCanvas() == null) continue;
            if (vcp.getCanvas().getDocument().getRoot() == canvas.getDocument().getRoot()) {
                return docEditor;
            }
        }
        throw new RuntimeException("The canvas \"" + canvas + "\" was not found in any of the open documents.");
    }

    @Override
    public void pack() {
        boolean isMaximized = false;

        // The saved window state is only restored on Windows.
        if (OSTricks.usingWindows) {
            try {
                // Only MAXIMIZED_BOTH and NORMAL are honoured. Any other stored value, and a
                // missing one, becomes maximized.
                int state = PreferenceManager.roaming.getInt(getClass().getName() + ".frame.state", JFrame.MAXIMIZED_BOTH);
                if (state != JFrame.MAXIMIZED_BOTH && state != JFrame.NORMAL) {
                    state = JFrame.MAXIMIZED_BOTH;
                }
                isMaximized = state == JFrame.MAXIMIZED_BOTH;
                setExtendedState(state);
            } catch (RuntimeException e) {e.printStackTrace();}
        }

        if (!isMaximized) {
            Rectangle screenSize = WindowManager.getScreenBounds();

            // The default rectangle is centered on the screen with the screen's own size, so it
            // equals the screen bounds.
            int centerX = screenSize.width/2 + screenSize.x;
            int centerY = screenSize.height/2 + screenSize.y;

            Dimension d = new Dimension(screenSize.width, screenSize.height);
            int x = centerX - d.width/2;
            int y = centerY - d.height/2;
            Rectangle defaultRect = new Rectangle(x, y, d.width, d.height);
            Rectangle frameRect = PreferenceManager.roaming.getRectangle(getClass().getName() + ".frame.rect", defaultRect);
            // A saved rectangle is discarded if it extends past the screen or is smaller than the
            // minimum frame size. Example: on a 1280x800 screen with a 730x600 minimum, a saved
            // 500x400 rectangle is replaced by the full screen.
            if (!screenSize.contains(frameRect) || 
                    frameRect.getWidth() < getApplicationFrameMinSize().width || 
                    frameRect.getHeight() < getApplicationFrameMinSize().height) {
                frameRect = defaultRect;
            }

            // Applied when the target is at least as wide or at least as tall as the current
            // frame. It is skipped only when both dimensions would shrink.
            if (frameRect.width >= this.getWidth() || frameRect.height >= this.getHeight()) {
                setBounds(frameRect);
                setLocation(frameRect.x, frameRect.y);
            }
        }
        // Persists the resulting bounds and state so the next pack starts from them.
        saveWindowSize();
    }

    
    public CollaborationGroup getCollaborationGroup() {
        // Null when no document is selected.
        if (getDocumentEditor() == null) return null;
        return getDocumentEditor().getCollaborationGroup();
    }
    
    /** Replace the current collaboration group.
     */
    public void setCollaborationGroup(CollaborationGroup group) {
        // With no selected document, the given group is closed instead of being attached.
        if (getDocumentEditor() == null) {
            try {
                group.close();
            } catch (CollaborationException e) {
                e.printStackTrace();
            }
            return;
        }
        CollaborationGroup oldGroup = getDocumentEditor().getCollaborationGroup();
        // The old group is stopped and closed only when a collaboration service exists. The editor
        // then takes the new group, and a host service is created for a self-owned group, a client
        // service otherwise.
        if (oldGroup != group) {
            if (oldGroup != null) {
	            if (collaborationService != null) {
	                collaborationService.stop();
	                try {
	                    oldGroup.close();
	                } catch (CollaborationException e) {
	                    ErrorManager.println(e);
	                }
	            }
            }
            getDocumentEditor().setCollaborationGroup(group);
            updateControls();
            // The new group must be non-null. Callers detach by passing a new
            // LocalCollaborationGroup.
            if (group.isSelfOwned()) {
                collaborationService = new CollaborationHost(this, group);
            } else {
                collaborationService = new CollaborationClient(this, group);
            }
        }
    }

    protected void doChooseCollaborationGroup() {
        // Lists groups that match the current version and shows a message when there are none.
        // Otherwise it opens a chooser in which clicking an item, or pressing OK with an item
        // selected, joins that group.
        if (!isCollaborationInitialized()) {showCollaborationNetworkNotInitialized(); return;}

        List<? extends CollaborationGroupListing> listings = null;
        try {
            // A listing error is printed and treated like an empty list.
            listings = Lists.newArrayList(Iterables.filter(collaborationNetwork.listAvailableGroups(), Application.getCurrentVersionPredicate()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listings == null || listings.size() == 0) {
            MessageDialog.showMessageDialog(this, Strings.Get("Pixie.JoinCollaborationGroupDialog.NoneAvailable"), Strings.Get("Pixie.JoinCollaborationGroupDialog.Title"));
            return;
        }

        JPanel collaborationJoinPanel = new JPanel(new GridBagLayout());
        DialogFooter footer = DialogFooter.createDialogFooter(DialogFooter.OK_CANCEL_OPTION, DialogFooter.ESCAPE_KEY_TRIGGERS_CANCEL);
        final QDialog d = new QDialog(this, Strings.Get("Pixie.JoinCollaborationGroupDialog.Title"), null, collaborationJoinPanel, footer, true);
        final ApplicationFrame frame = this;

        IOLocationLibraryObject collabLibraryObject = new IOLocationLibraryObject(new CollaborationLocation.Directory(getCollaborationNetwork(), Application.getCurrentVersionPredicate()));
        // Selecting an item inside the panel disposes the dialog and joins at once, without
        // waiting for OK.
        MinimalLibraryPanel collaborationJoinLibraryPanel = new MinimalLibraryPanel(this, collabLibraryObject, "PixieProjectMenu.joinCollaboration.header", null, false) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void itemSelected(Point2D p2) {
                IOLocationLibraryObject label = (IOLocationLibraryObject)getList().getSelectedValue();
                if (label == null) return;

                d.dispose();
                CollaborationLocation collabLoc = (CollaborationLocation)label.getIOLocation();
                frame.joinCollaborationGroup(collabLoc.getCollaborationGroupListing());
            }
        };
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH ;
        collaborationJoinPanel.add(collaborationJoinLibraryPanel, gbc);
        // Shows the groups as icons in three columns, with the add hotspot turned off.
        ResourceLabelListCellRenderer renderer = new ResourceLabelListCellRenderer.Columns(LibraryViewPreference.Mode.icon, 3, collaborationJoinLibraryPanel.getList());
        renderer.setShowAddHotspot(ResourceLabelListCellRenderer.HotspotOption.off);
        collaborationJoinLibraryPanel.getList().setCellRenderer(renderer);
        collaborationJoinPanel.setPreferredSize(new Dimension(400, 400));
        collaborationJoinPanel.setMinimumSize(new Dimension(400, 400));
        d.setMinimumSize(new Dimension(400,400));

        d.pack();

        d.setLocationRelativeTo(this);
        // The footer is read right after show(), so this relies on show() returning only once the
        // dialog has closed.
        d.show();

        if (footer.getLastSelectedComponent() == footer.getButton(DialogFooter.OK_OPTION)) {
            IOLocationLibraryObject label = (IOLocationLibraryObject)collaborationJoinLibraryPanel.getList().getSelectedValue();
            if (label == null) return;

            d.dispose();
            CollaborationLocation collabLoc = (CollaborationLocation)label.getIOLocation();
            joinCollaborationGroup(collabLoc.getCollaborationGroupListing());
        }
    }
    
    private void showCollaborationNetworkNotInitialized() {
        MessageDialog.showMessageDialog(this, Strings.Get("ApplicationFrame.Collaboration.NotInitialized"), Strings.Get("ApplicationFrame.Collaboration.NotInitializedTitle"));
    }

    public void joinCollaborationGroup(final CollaborationGroupListing listing) {
        // If a window already edits this group, it is brought forward. Otherwise a SwingWorker
        // requests to join with an indeterminate task, and finished() loads the joined group or
        // explains a refusal.
        if (!isCollaborationInitialized()) {showCollaborationNetworkNotInitialized(); return;}
        
        try {
            // if this group is already open, then bring it to the front.
            DocumentEditor existingEditor = WindowManager.getDocumentEditorByCollaborationGroupID(listing.getGroupID());
            if (existingEditor != null) {
                bringEditorToFront(existingEditor);
                return;
            }

            SwingWorker worker = new SwingWorker() {
                Exception ex;
                // Runs off the event thread. A CollaborationException is kept in ex and null
                // returned, so finished() can choose the right message.
                public Object construct() {
                    td = createTaskDescription(Strings.Get("Pixie.JoinCollaborationGroup.RequestingText", listing.getGroupName()), Strings.Get("Pixie.JoinCollaborationGroup.RequestingTitle"));
                    td.setIndeterminate(true);
                    try {
                        return collaborationNetwork.join(listing, td);
                    } catch (CollaborationException e) {
                        ex = e;
                        return null;
                    }
                }
                TaskDescription td;
                public void finished() {
                    // A cancelled task skips all follow-up, including loading a group that was
                    // joined anyway.
                    if (!td.isCancelled()) {
                        td.finish();
                        CollaborationGroup group = (CollaborationGroup)get();
                        if (group != null) {
                            try {
                                // Loading the group goes through the same job queue as opening
                                // files.
                                JoinCollaborationGroupJob job = new JoinCollaborationGroupJob(group, false);
                                load(job);
                            } catch (CollaborationException e) {
                                e.printStackTrace();
                            }
                        } else if (ex != null) {
                            // Denial and timeout get their own messages; any other failure is only
                            // printed.
                            if (ex instanceof CollaborationUserNotApprovedException.Denied) {
                                MessageDialog.showMessageDialog(ApplicationFrame.this, Strings.Get("Pixie.JoinCollaborationGroup.RequestDeniedText", listing.getGroupName()), Strings.Get("Pixie.JoinCollaborationGroup.RequestDeniedTitle"));
                            } else if (ex instanceof CollaborationUserNotApprovedException.TimedOut) {
                                MessageDialog.showMessageDialog(ApplicationFrame.this, Strings.Get("Pixie.JoinCollaborationGroup.RequestTimedOutText", listing.getGroupName()), Strings.Get("Pixie.JoinCollaborationGroup.RequestTimedOutTitle"));
                            } else {
                                ex.printStackTrace();
                            }
                        }
                    }
                }};
            worker.start();
        } catch (Exception e) {
            ErrorManager.println(e);
        }
    }

    protected static void closeAllCollaborationGroups() {
    	// Frame.getFrames includes hidden frames, so every frame of the application is handled;
    	// local groups are left alone.
    	List<Frame> allFrames = Arrays.asList(getFrames());
    	
        for (ApplicationFrame appFrame : Iterables.filter(allFrames, ApplicationFrame.class)) {
        	CollaborationGroup collaborationGroup = appFrame.getCollaborationGroup();
        	if (collaborationGroup != null && !collaborationGroup.isLocal()) {
	            // Owned groups are unpublished. Joined groups are swapped for a local group and
	            // their window closed without asking to save.
	            if (collaborationGroup.isSelfOwned()) {
	                appFrame.doUnpublishCollaborationGroup();
	            } else {
	                appFrame.setCollaborationGroup(new LocalCollaborationGroup());
	                appFrame.doClose(false);
	            }
        	}
        }
    }
    
    protected void doUnpublishCollaborationGroup() {
        // Ends any active control, closes the current group, then switches the editor to a local
        // group. updateControls runs even when closing fails.
        unselectControls();
        try {
            getDocumentEditor().getCollaborationGroup().close();
            setCollaborationGroup(new LocalCollaborationGroup());
        } catch (Exception e) {
            ErrorManager.println(e);
            return;
        } finally {
            updateControls();
        }
    }

    /**
     * No-op hook for subclasses that can import pages from a collaboration location.
     */
    public void importCollaborationPages(IOLocation ioLocation) {}

    /**
     * Suffixes supported for reading (false) or writing (true). canSave asks with false.
     */
    protected abstract Set<String> getSupportedFileFormats(boolean forSaving);

    public boolean canSave(FileDocumentEditor docEditor) {
        // True when the editor has unsaved actions, was never saved, or was saved under a suffix
        // not in the supported reading formats.
        boolean canSave = docEditor.getActionManager().isDirty();
        File savedFile = docEditor.getSavedFile();
        if (savedFile == null) {canSave = true;} 
        else {
            String suffix = MiscIO.getSuffix(savedFile);
            Set<String> formats = getSupportedFileFormats(false);
            if (!formats.contains(suffix)) {
                canSave = true;
            }
        }
        
        return canSave;
    }
    
    
    /** Starts a save on a new thread, or asks the collaboration group to save
     * when this frame is a collaboration client.
     */
    public boolean requestSave(TaskDescription taskDescription) {
        // Returns false when nothing is selected.
        FileDocumentEditor docEditor = getDocumentEditor();
        if (docEditor == null) return false;

        // Audio playback is stopped before anything else.
        AudioEntryEditor.stopAll();
        final boolean canSave = canSave(docEditor);
        // Nothing to save. Without a task, the frame is blocked with a wait cursor for 400 ms.
        // With a task, the task is finished and the group is sent a SAVE_UPDATE message carrying
        // it.
        if (!canSave) {
            if (taskDescription == null) {
                Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
                block(waitCursor);
                // A helper thread sleeps, then hands unBlock back to the event thread.
                Thread unblock = new Thread("unblock") {
                    public void run() {
                        try {
                            sleep(400);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        MiscAWT.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                unBlock();
                            }
                        });
                    }
                };
                unblock.start();
            } else {
                taskDescription.finish();
                
                // tell the group that nothing was saved
                CollaborationMessage.CollaborationSaveMessage cancelMsg = new CollaborationMessage.CollaborationSaveMessage(
                    getCollaborationGroup().getSelf(), null, "SAVE_UPDATE", null, taskDescription);
                try {
                    getCollaborationGroup().sendMessage(cancelMsg);                
                } catch (CollaborationException exception) {
                    exception.printStackTrace();
                }
                
            }
            return false;

        }

        if (taskDescription == null) {
            taskDescription = createSaveTask(false);
        }

        // For a group this frame does not own, the client may already hold a matching save task.
        // In that case the task is shown in a dialog, a local cancel of it is relayed to the group
        // as SAVE_UPDATE, and no new save starts.
        if (!getCollaborationGroup().isSelfOwned()) {
	        TaskDescription activeTask = ((CollaborationClient)collaborationService).getSaveTask(taskDescription);
	        if (activeTask != null) {
	            activeTask.addPropertyChangeListener(new PropertyChangeListener() {
	                @Override
	                public void propertyChange(PropertyChangeEvent e) {
	                    if ("cancelled".equals(e.getPropertyName())) {
	                        TaskDescription task = (TaskDescription)e.getSource();
	                        
	                        TaskDescription abstractTask = ((CollaborationClient)collaborationService).getSaveTask(task);
	                        if (abstractTask != null) {
		                        // Relays only when the local task is cancelled while the client's
		                        // own task is not, so a cancel already recorded on the client's
		                        // task is not sent again.
		                        if (!abstractTask.isCancelled() && task.isCancelled()) {
		                            CollaborationMessage.CollaborationSaveMessage cancelMsg = new CollaborationMessage.CollaborationSaveMessage(
		                                getCollaborationGroup().getSelf(), null, "SAVE_UPDATE", null, task);
		                            try {
		                                getCollaborationGroup().sendMessage(cancelMsg);
		                            } catch (CollaborationException exception) {
		                                exception.printStackTrace();
		                            }
		                        }
	                        }
	                    }
	                }
	            });
	            getDefaultFeedbackManager().showSaveTaskInDialog(activeTask);
	            showTaskDescription(activeTask);
	            return true;
	        }
        } else {
            // For an owned group, a running task with the same queueID means this same
            // action-queue state is already being saved. Its dialog is shown instead of starting a
            // second save.
            String myQueueID = taskDescription.getValue("queueID");
            TaskDescription[] tasks = getTaskDescriptions();
            for (int i=0; i < tasks.length; i++) {
                if (myQueueID.equals(tasks[i].getValue("queueID"))) {
                    getDefaultFeedbackManager().showSaveTaskInDialog(tasks[i]);
                    return false;
                }
            }
        }

        // A non-owned group is asked to save with DO_SAVE. Otherwise the subclass doSave runs on a
        // new thread and this method returns at once.
        if (!getCollaborationGroup().isSelfOwned()) {
            doCollaborationSave(taskDescription);
            return true;
        }

        final TaskDescription saveTask = taskDescription;
        Thread t = new Thread() {
            @Override
            public void run() {
                doSave(saveTask);
            }
        };
        t.start();

        return true;
    }

    private void doCollaborationSave(TaskDescription saveTask) {
        // The task is registered only after the message has been sent; a send failure is printed
        // and leaves the task unshown.
        try {
            CollaborationMessage.CollaborationSaveMessage saveMsg = new CollaborationMessage.CollaborationSaveMessage(
                getCollaborationGroup().getSelf(), null, "DO_SAVE", null, saveTask);
            getCollaborationGroup().sendMessage(saveMsg);
            showTaskDescription(saveTask);
        } catch (CollaborationException e) {
            e.printStackTrace();
        }
    }

    /** Creates a default task for the task pane.
     * @param show if this value is true, then this taskDescription is registered in the task pane;
     *   otherwise it is not.
     * @return task description for this save
     */
    protected TaskDescription createSaveTask(boolean show) {
        String note = Strings.Get("PixieFrame.WritingFile");
        String title = Strings.Get("PixieFrame.SavingDocument");
        TaskDescription saveTask = null;
        // The show flag decides whether the task is registered, and so displayed, right away.
        if (show) saveTask = createTaskDescription(note, title);
        else saveTask = new TaskDescription(note, title);
        // Tags the task with the collaborator and the action-queue state. requestSave compares
        // queueID to detect a second save of the same state.
        saveTask.setValue("collaboratorID", getCollaboratorID());
        String queueID = getActionManager().getQueueStateID();
        saveTask.setValue("queueID", queueID);
        return saveTask;
    }

    protected void doPublishToCollaborationGroup() {
        // Runs on a new thread. An unsaved document is offered for saving, and answer 0 aborts.
        // Publishing is refused while the document still needs saving. Otherwise the user picks an
        // icon, which is stored on the root node, and a group named after the document is
        // published.
        if (!isCollaborationInitialized()) {showCollaborationNetworkNotInitialized(); return;}
        
        unselectControls();
        new Thread() {
            @Override
            public void run() {
                if (canSave(getDocumentEditor())) {
                    int r = MessageDialog.showQuestionDialog(ApplicationFrame.this, Strings.Get("Pixie.PublishCollaborationGroup.Save"), MessageDialog.CANCEL_OK_OPTIONS, Strings.Get("Pixie.PublishCollaborationGroup.SaveTitle"), "Pixie.PublishCollaborationGroup.SaveDialogKey");
                    if (r == 0) {
                        return;
                    } else {
                        doSave(null);
                    }
                }
                
                if (canSave(getDocumentEditor())) {
                    MessageDialog.showErrorDialog(ApplicationFrame.this, Strings.Get("Pixie.PublishCollaborationGroup.SaveRequiredWarning"));
                } else {
                    String publishName = getDocumentEditor().getName();
                    DocumentNode root = getDocumentEditor().getDocument().getRoot();
                    String previousIcon = (String)root.getValue("collaboration.icon");
                    String icon = CollaborationIcons.showChooseIconDialog(ApplicationFrame.this, publishName, previousIcon);
                    // Closing the icon dialog throws UserCancelledException on this worker thread,
                    // which ends it.
                    if (icon == null) throw new UserCancelledException();
                    root.setValue("collaboration.icon", icon);
                    try {
                        // The version is passed as text through Float.toString. The returned group
                        // becomes the editor's group and starts the host service.
                        CollaborationGroup group = collaborationNetwork.publish(publishName, icon, Application.getApplicationName(), Float.toString(Application.getApplicationVersion()));
                        setCollaborationGroup(group);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        updateControls();
                    }
                }
            }
        }.start();
    }

    /**
     * Returns a new DelegatingCollaborationNetwork on every call instead of the static field
     * itself.
     */
    public static CollaborationNetwork getCollaborationNetwork() {return new DelegatingCollaborationNetwork();}

    public void unselectControls() {
        // Ends any active canvas control, stops editing of the leading text box, and repaints. A
        // scroll pane is looked through to the text box it wraps.
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null) return;
        vcp.unselect();
        Object obj = getSelectionModel().getLeadingSelection();

        if (obj instanceof VisualScrollPane) obj = ((VisualScrollPane)obj).getChildAt(0);
        if (obj instanceof VisualTextBox) {
            VisualTextBox t = (VisualTextBox)obj;
            if (t.isEditing()) setTextBoxEditing(t, false);
        }

        vcp.repaint();
    }

    protected void doCollaborationBlock() {
        // Shows the team panel in a dialog with a single OK button, centered on the screen.
        CollaborationShowTeamPanel blockPanel = new CollaborationShowTeamPanel(this);
        DialogFooter footer = DialogFooter.createDialogFooter(DialogFooter.OK_OPTION, DialogFooter.ESCAPE_KEY_TRIGGERS_DEFAULT);
        String title = Strings.Get("Pixie.showTeam.dialogTitle");
        QDialog dialog = new QDialog(this,title);
        dialog.setContent(blockPanel);
        dialog.setFooter(footer);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);

    }

    public String getCollaboratorID() {
        // Requires a collaboration group; with none, this throws NullPointerException.
        return getCollaborationGroup().getSelf().getCollaboratorID();
    }

    protected void doResyncCollaborationGroup() {
        // Only a group this frame does not own can be resynced. It is paused and reloaded through
        // a job; if the job cannot be created, the group is advanced with null and resumed so it
        // does not stay paused.
        CollaborationGroup group = getCollaborationGroup();
        if (!group.isSelfOwned()) {
            try {
                group.pause();
                JoinCollaborationGroupJob job = new JoinCollaborationGroupJob(group, true);
                load(job);
            } catch (CollaborationException e) {
                group.advanceTo(null);
                group.resume();
                e.printStackTrace();
            }
        }
    }

    protected void doDisconnectCollaborationGroup() {
        // Answer 1 detaches and closes without saving, answer 2 detaches and saves locally, and
        // anything else cancels. Detaching installs a local group and resets the editor.
        unselectControls();
        String dialogText = Strings.Get("PixieFrame.Collaboration.SaveLocalCopyMessage");
        int response = MessageDialog.showQuestionDialog(this,
            dialogText, MessageDialog.CANCEL_NO_YES_OPTIONS);
        
        if (response == 1 || response == 2) {
            setCollaborationGroup(new LocalCollaborationGroup());
            getDocumentEditor().reset();
            
            if (response == 2) {
                doSave(null);

            } else {
                doClose(false);
            }
        }
    }

    /**
     * Subclass save. requestSave calls it on its own thread; doPublishToCollaborationGroup and
     * doDisconnectCollaborationGroup call it with null.
     */
    public abstract void doSave(TaskDescription taskDescription);

    private void guaranteeLeadingVisible() {
        // Switches the canvas panel to the canvas containing the leading selection. A component
        // that has no canvas is reported with its ancestor chain, and a stack trace is printed
        // once.
        SelectionModel selectionModel = getSelectionModel();
        if (selectionModel == null) return;
        Object obj = selectionModel.getLeadingSelection();
        if (obj == null) return;

        if (obj instanceof VisualComponent) {
            VisualCanvas vc = ((VisualComponent)obj).getCanvas();
            if (vc == null) {
                // report the detached node and its ancestors
                for (DocumentNode n = (VisualComponent)obj; n != null; n = n.getParent()) {
                    if (n instanceof DocumentNode) {
                        System.err.println(n + " (" + n.getClass().getName() + ") " + ((DocumentNode)obj).getUniqueID());
                    } else {
                        System.err.println(n + " (" + n.getClass().getName() + ")");
                    }
                }
                System.err.println(Strings.Get("canvasObjectError", obj.getClass().getName()));
                String s = ErrorManager.getStackTrace();
                ErrorManager.printOnce(s);
            }
            if (vc != null) {
                VisualCanvasPanel vcp = getVisualCanvasPanel();
                if (vcp != null) vcp.setCanvas(vc);
            }
        }
    }

    @Override
    public void hide() {
        // Off the event thread, this goes through setVisible(false), which requeues the call onto
        // the event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            super.hide();
        } else {
            setVisible(false);
        }
    }

    @Override
    public void show() {
        // On the event thread, showing also marks all startup dialog jobs active.
        if (SwingUtilities.isEventDispatchThread()) {
            super.show();
            StartupDialogManager.setAllJobsActive();
        } else {
            setVisible(true);
        }
    }

    @Override
    public void setVisible(final boolean b) {
        // Visibility changes only on the event thread. Other threads requeue the call, and a
        // warning is logged when debugging.
        if (SwingUtilities.isEventDispatchThread()) {
            super.setVisible(b);
            StartupDialogManager.setAllJobsActive();
        } else {
            if (Debugger.isDebugging()) {
                ErrorManager.println(new AWTException("Adjusting visibility from some thread other than the AWTThread."));
            }
            Runnable r = new Runnable() {
                @Override
                public void run() {setVisible(b);}
            };
            MiscAWT.invokeLater(r);
        }
    }

    @Override
    public void toFront() {
        // Always-on-top is switched on and off again after toFront, on Java versions above 1.4,
        // where setAlwaysOnTop exists.
        super.toFront();
        if (SystemConfiguration.getJavaVersion() > 1.4) {
            setAlwaysOnTop(true);
            setAlwaysOnTop(false);
        }
    }

    /**
     * Ends text editing on nodes that were removed from the selection.
     */
    SelectionListener textBoxEditingChangeListener = new SelectionListener() {
        @Override
		public void selectionChanged(
			SelectionModel selectionModel,
			DocumentNode[] oldSelection,
			DocumentNode[] newSelection) {

            // Collects nodes that were in the old selection but are absent, by identity, from the
            // new one; the set drops duplicates.
            HashSet<DocumentNode> obsoleteNodes = new HashSet<DocumentNode>();

            for (DocumentNode node : oldSelection) {
                boolean contains = false;
                for (DocumentNode newNode : newSelection) {
                    if (newNode == node) contains = true;
                }
                if (!contains) obsoleteNodes.add(node);
            }

            DocumentNode[] obsoleteArray = obsoleteNodes.toArray(new DocumentNode[obsoleteNodes.size()]);
            // Recurses into children too, so editing also stops in text boxes nested inside
            // deselected members.
            setTextBoxEditing(obsoleteArray, false);
        }
    };

    public boolean setTextBoxEditing(DocumentNode[] members, boolean editing) {
        // Visits each node and all of its descendants and switches every VisualTextBox found.
        // Returns true if any of them ended in the requested state.
        boolean returnValue = false;
        for (int i = 0; i < members.length; i++) {
            if (members[i] instanceof VisualTextBox) {
                returnValue = setTextBoxEditing((VisualTextBox)members[i], editing) || returnValue;
            }
            returnValue = setTextBoxEditing(members[i].getChildArray(), editing) || returnValue;
        }
        return returnValue;
    }

    /**
     * Tracks, per text-box ID, the lock transaction held while the box is being edited, so that
     * exactly those locks can be released when editing ends.
     */
    class EditingTextBoxTransactions {
        Map<Long,Long> textIDtoTransactionIDMap = new Hashtable<Long,Long>();
        Map<Long,Collection<? extends DocumentNodeLock.LockProperties>> textIDtoLocksMap = new Hashtable<Long,Collection<? extends DocumentNodeLock.LockProperties>>();

        /**
         * A box that already holds a transaction succeeds at once. Otherwise a fresh transaction
         * ID is tried for the box's lock properties; both maps are filled only on success, so a
         * refused attempt leaves no entry.
         */
        boolean acquire(VisualTextBox textBox) {
            Long currentTransaction = textIDtoTransactionIDMap.get(textBox.getID());
            if (currentTransaction != null) {
                if (Debugger.isDebugging()) System.out.println("AF:: Already locked");
                return true;
            }
            // attempt to acquire a lock and register the
            // acquired lock in the respective hashmaps
            long newTransaction = Action.ActionIDGenerator.nextLong();
            System.out.println("AF:: Trying new transaction: " + newTransaction);
            Collection<? extends DocumentNodeLock.LockProperties> locks = DocumentNodeLock.lockProperties(textBox);
            if (getActionManager().acquireLocks(newTransaction, locks)) {
                textIDtoTransactionIDMap.put(textBox.getID(), newTransaction);
                textIDtoLocksMap.put(textBox.getID(), locks);
                System.out.println("AF:: Succeeded new transaction: " + newTransaction);
                return true;
            }
            System.out.println("AF:: Failed new transaction: " + newTransaction);
            return false;
        }

        void release(VisualTextBox textBox) {
            // The transaction is removed first, so a second release for the same box does nothing.
            Long transactionID = textIDtoTransactionIDMap.remove(textBox.getID());
            if (transactionID != null) {
                Collection<? extends DocumentNodeLock.LockProperties> locks = textIDtoLocksMap.remove(textBox.getID());
                System.out.println("AF:: Releasing transaction: " + transactionID);
                getActionManager().releaseLocks(transactionID, locks);
            }
        }
    }
    EditingTextBoxTransactions editingTextBoxTransactions = new EditingTextBoxTransactions();

    /**
     * Starting to edit needs the box's locks; if they are refused, it returns false without
     * touching the box. Stopping releases the locks first. The box counts as focused when it is
     * the leading selection or lies inside the leading member. Returns whether the box reached the
     * requested state.
     */
    public boolean setTextBoxEditing(VisualTextBox vtb, boolean editing) {
        if (Debugger.isDebugging()) System.out.println("AF:: Setting textbox editing: " + editing);
        if (editing) {
            if (!editingTextBoxTransactions.acquire(vtb) ){
                return false;
            }
        } else {
            editingTextBoxTransactions.release(vtb);
        }
        DocumentNode leading = getSelectionModel().getLeadingSelection();
        boolean focused = false;
        if (leading != null) { 
            if (leading == vtb) {focused = true;}
            else if (leading instanceof VisualMember && leading.isAncestorOf(vtb)) {focused = true;}
        }
        vtb.setEditing(editing, focused);
        return vtb.isEditing() == editing;
    }

	public void openDocument(File file) {
        openDocument(new File[]{file});
    }

    public void openDocument(File[] files) {
        // Names listed in DocumentOpener.ignorableNames are skipped case-insensitively. If nothing
        // is left, nothing is opened.
        Vector<File> f = new Vector<File>();

        for (int i = 0; i < files.length; i++) {
            String n = files[i].getName();
            String[] ignore = DocumentOpener.ignorableNames;
            boolean ignored = false;
            for (int j = 0; j < ignore.length; j++) {
                if (ignore[j].equalsIgnoreCase(n)) ignored = true;
            }
            if (!ignored) f.add(files[i]);
        }

        if (f.size() > 0) open(f.toArray(new File[f.size()]));
    }
    
    public abstract void doClose(boolean askToSave);

    public void open(File file) {open(new File[] {file});}

    public void open(File[] files) {
        // A single file that is already open is brought to the front. Otherwise every file not yet
        // open becomes an OpenFileJob, and all of them are queued together through load.
        if (files.length == 1) {
            // if the frame is already open, then bring it to the front.

            File file = files[0];
            DocumentEditor existingEditor = WindowManager.getDocumentEditor(file);
            if (existingEditor != null) {
                bringEditorToFront(existingEditor);
                return;
            }
        }

        List<OpenFileJob> jobs = new ArrayList<OpenFileJob>();

        for (File file : files) {
            DocumentEditor existingEditor = WindowManager.getDocumentEditor(file);
            if (existingEditor == null) jobs.add(new OpenFileJob(file, false));
        }

        if (jobs.size() == 0) return;
        
        load(jobs);
    }

    protected void bringEditorToFront(DocumentEditor existingEditor) {
        // Selects the editor if this frame holds it, then raises and de-iconifies the window that
        // contains its canvas panel.
        if (getDocumentManager().containsDocumentEditor(existingEditor)) {
            getDocumentManager().setSelectedDocumentEditor(existingEditor);
        }

        Frame frame = this;

        if (existingEditor instanceof VisualDocumentEditor) {
            VisualCanvasPanel vcp = ((VisualDocumentEditor)existingEditor).getVisualCanvasPanel();

            Window w = SwingUtilities.getWindowAncestor(vcp);
            // Only another window is raised here; this frame's state is still set to normal.
            if (w != this) w.toFront();
            if (w instanceof Frame) {
                frame = (Frame)w;
                frame.setState(JFrame.NORMAL);
            }
        }
    }

    public abstract boolean loadDocument(Object source,
        final OpenDocumentJob job,
        final String errorMessage,
        TaskDescription taskDescription);

    /** Returns null if there is no open document. If the open document is a saved file, then
     * its human-readable filename is returned; otherwise, the document name is returned.
     */
    public String getOpenDocumentName() {
        DocumentEditor documentEditor = getDocumentEditor();
        String docName = null;

        if (documentEditor instanceof FileDocumentEditor) {
            // Saved files show their human-readable file name; unsaved documents fall back to the
            // editor name.
            FileDocumentEditor docEditor = (FileDocumentEditor)documentEditor;
            File file = docEditor.getSavedFile();
            if (file != null) {
                docName = MiscIO.getHumanReadableFileName(file);
            } else {
                docName = docEditor.getName();
            }
            return docName;
        }
        if (documentEditor != null) return documentEditor.getName();

        return null;
    }

    public boolean isInSlideShow() {
        return SLIDE_MODE.equals(getMode());
    }

    /**
     * Subclasses report heavy work here; while this is true, shouldRunGCJob holds back idle
     * garbage collection.
     */
    public boolean isReallyBusy() {return false;}

    public String updateFrameTitle() {
        // The document name and group are read on the caller's thread. The title is the
        // application name, then " - " and the document name, then for a non-local group a
        // parenthesised sharing note, followed by the owner's user name when the group is not
        // self-owned. It is set on the event thread only when it changed, and the document name is
        // returned.
        final String docName = getOpenDocumentName();
        final CollaborationGroup collaboration;
        if (getDocumentEditor() == null) {
            collaboration = null;
        } else {
            collaboration = getDocumentEditor().getCollaborationGroup();
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                final String appName = Application.getApplicationName();
                final StringBuilder title = new StringBuilder(appName);

                if (docName != null) {
                    title.append(" - " + docName);
                }
                if (collaboration != null && !collaboration.isLocal()) {
                    title.append(" (");
                    if (collaboration.isSelfOwned()) {
                        title.append(Strings.Get("ApplicationFrame.Collaboration.SharingFrameTitle"));
                    } else {
                        title.append(Strings.Get("ApplicationFrame.Collaboration.SharedFrameTitle"));
                        title.append(" ");
                        title.append(collaboration.getOwner().getUserName());
                    }
                    title.append(")");
                }

                String s = title.toString();
                if (!s.equals(getTitle())) setTitle(s);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            MiscAWT.invokeLater(r);
        }

        return docName;
    }

    /**
     * Single selection model exposed by the frame. The document listener adds each newly selected
     * editor's model to it.
     */
    SelectionModelDelegate selectionModelDelegate = new SelectionModelDelegate(this);
    RepaintableDelegate repaintableDelegate = new RepaintableDelegate();

    /**
     * Forwards repaint requests to the Repaintable stored under KEY_REPAINTABLE: on the canvas
     * that owns the objects, or on the selected editor for objects that are not components.
     */
    public class RepaintableDelegate implements Repaintable {

        RepaintableDelegate() {}

        @Override
        public Rectangle getBounds(Object[] array) {
            // All components in the array must share one canvas, otherwise this throws. Objects
            // that are not components do not affect the choice but are passed on. With no canvas
            // found, the result is an empty rectangle at 0,0.
            if (array == null || array.length == 0) return new Rectangle(0,0,0,0);
            VisualCanvas parent = null;

            for (int i=0; i < array.length; i++) {
                if (array[i] instanceof VisualComponent) {
                    VisualComponent c = (VisualComponent)array[i];
                    VisualCanvas vc = c.getCanvas();
                    if (parent == null) parent = vc;
                    else if (parent != vc) throw new RuntimeException(Strings.Get("ApplicationFrame.IllegalPaintError"));
                }
            }

            if (parent == null) return new Rectangle(0,0,0,0);

            return ((Repaintable)parent.getTransientValue(KEY_REPAINTABLE)).getBounds(array);
        }

        @Override
        public void repaintAll() {
            // Repaints only the canvas that is currently displayed.
            if (getVisualCanvasPanel() == null) return;
            VisualCanvas parent = getVisualCanvasPanel().getCanvas();
            if (parent == null) return;
            ((Repaintable)parent.getTransientValue(KEY_REPAINTABLE)).repaintAll();
        }

        @Override
        public void repaint(Object obj) {
            // A component climbs to its canvas; a component not attached to any canvas is ignored.
            // Any other object goes to the selected editor's repaintable, which requires an editor
            // to be selected.
            if (obj == null) return;
            VisualCanvas parent = null;

            if (obj instanceof VisualComponent) {
                VisualComponent c = (VisualComponent)obj;
                // Climbs parents until the enclosing canvas is reached, or none is.
                while (c != null && !(c instanceof VisualCanvas)) {
                    c = (VisualComponent)c.getParent();
                }
                parent = (VisualCanvas)c;
                if (parent == null) return;
                ((Repaintable)parent.getTransientValue(KEY_REPAINTABLE)).repaint(obj);
            } else {
                DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
                ((Repaintable)docEditor.get(KEY_REPAINTABLE, null)).repaint(obj);
            }
        }

        @Override
        public void repaint(Rectangle r) {
            // Requires a selected editor holding a repaintable under KEY_REPAINTABLE.
            DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
            ((Repaintable)docEditor.get(KEY_REPAINTABLE, null)).repaint(r);
        }

        @Override
        public void repaint(Object[] array) {
            // Same single-canvas rule as getBounds; an empty array or one without components does
            // nothing.
            if (array == null || array.length == 0) return;
            VisualCanvas parent = null;

            for (int i=0; i < array.length; i++) {
                if (array[i] instanceof VisualComponent) {
                    VisualComponent c = (VisualComponent)array[i];
                    VisualCanvas vc = c.getCanvas();
                    if (parent == null) parent = vc;
                    else if (parent != vc) throw new RuntimeException(Strings.Get("ApplicationFrame.IllegalPaintError"));
                }
            }

            if (parent == null) return;

            ((Repaintable)parent.getTransientValue(KEY_REPAINTABLE)).repaint(array);
        }
    }

    /**
     * Queue drained by OpenDocumentsThread. load appends to it only while holding this vector's
     * lock.
     */
    Vector<OpenDocumentJob> waitingDocuments = new Vector<OpenDocumentJob>();

    public void load(OpenDocumentJob job) {load(Arrays.asList(job));}

    /**
     * The single worker draining waitingDocuments; a new one is started only when none is alive.
     */
    private Thread openDocumentsThread = null;
    public void load(List<? extends OpenDocumentJob> jobs) {
        // A null list throws. Jobs are appended under the queue lock and a worker is started if
        // none is alive, so documents requested while others are opening join the same queue.
        if (jobs == null) throw new NullPointerException(Strings.Get("ApplicationFrame.NoFileError"));

        synchronized(waitingDocuments) {
            boolean addedFromIB = false;
            File tmpList = new File(OSX_LAUNCH_FILELIST);

            for (OpenDocumentJob job : jobs) {
                // A job for the launch list file reads the file line by line and queues an
                // OpenFileJob for each path that exists and is readable; the list file is then
                // deleted.
                if (tmpList.equals(job.getFile())) {
                    addedFromIB = true;
                    try {
                        FileReader fr = new FileReader(tmpList);
                        BufferedReader br = new BufferedReader(fr);
                        String line = null;

                        while ((line = br.readLine()) != null) {
                            File f = new File(line);
                            if (f.exists() && f.canRead())
                                waitingDocuments.add(new OpenFileJob(f, false));
                        }
                        br.close();
                        fr.close();
                        tmpList.delete();
                    } catch (Exception e) {
                        ErrorManager.println(e);
                    }
                }
            }

            // When the launch list was found, the given jobs, the list file's own job included,
            // are not queued.
            if (!addedFromIB) waitingDocuments.addAll(jobs);
            if (openDocumentsThread == null || !openDocumentsThread.isAlive()) {
                openDocumentsThread = new OpenDocumentsThread(this);
                openDocumentsThread.start();
            }
        }
    }

    public abstract boolean isFileAddedToRecentDocuments(Object source, File file);

    public DocumentNode parseNewDocument(File file, TaskDescription taskDescription, boolean revert, boolean shouldFinishMonitor) throws Exception {
        // A new parser is made for every parse through getDocumentParser.
        return getDocumentParser().parse(this, file, taskDescription, revert, shouldFinishMonitor);
    }

    /**
     * Subclasses may return their own parser type.
     */
    public DocumentParser getDocumentParser() {return new DocumentParser();}

    public void zoomIn() {
        // Without a canvas panel, a user-facing error is thrown.
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null) {
            throw new UserFriendlyException(Strings.Get("ApplicationFrame.ZoomInError"));
        }

        vcp.zoomIn();
    }

    public void zoomOut() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null) {
            throw new UserFriendlyException(Strings.Get("ApplicationFrame.ZoomOutError"));
        }

        vcp.zoomOut();
    }

    public void zoomToEverything() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null) throw new RuntimeException(Strings.Get("ApplicationFrame.ZoomError"));
        // Zoom commands are passed to the panel as mode strings.
        vcp.setZoom("ZOOM TO EVERYTHING");
    }

    public void zoomToFit() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null) throw new RuntimeException(Strings.Get("ApplicationFrame.ZoomError"));
        vcp.setZoom("ZOOM TO FIT");
    }

    public void zoomTo100() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null) throw new UserFriendlyException(Strings.Get("ApplicationFrame.ZoomError"));
        vcp.setZoom("ZOOM TO 100");
    }

    public void unselect() {
        // The panel gets the first chance to deselect; only if it declines is the selection
        // cleared to an empty array.
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null && vcp.unselect()) return;
        unselectObjects();
    }

    protected void unselectObjects() {
        SelectionModel s = getSelectionModel();
        if (s != null) s.setSelection(new DocumentNode[0]);
    }
    
    /**
     * Every overload below ends in the six-argument add. Forms without a center flag request
     * centering only when loc is null, and transparency is always off.
     */
    public final void add(VisualMember[] m, Point2D loc, AddAction.AddType type) {
        add(m, loc, type, false, true, false);
    }
    
    public final void add(VisualMember m[], Point2D loc, AddAction.AddType type, boolean resize) {
        add(m, loc, type, false, resize, false);
    }
    
    public final void add(VisualMember m[], AddAction.AddType type, boolean center, boolean resize) {
        add(m, null, type, center, resize, false);
    }

    public final void add(VisualMember m, Point2D loc, AddAction.AddType type) {
        add(new VisualMember[] {m}, loc, type, loc == null, true, false);
    }
    
    public final void add(VisualMember m, Point2D loc, AddAction.AddType type, boolean resize) {
        add(new VisualMember[] {m}, loc, type, false, resize, false);
    }

    public final void add(VisualMember m, Point2D loc) {
        add(new VisualMember[] {m}, loc, AddAction.AddType.NORMAL, loc == null, true, false);
    }

    public final void add(VisualMember m, AddAction.AddType type, boolean center, boolean resize) {
        add(new VisualMember[] {m}, type, center, resize);
    }

    public abstract DefaultTreeModel getTreeModel();

	/**
	 * Parses the file with a new task. A parsed member is added directly, and a parsed canvas is
	 * first converted to one member. The member is tagged with its source file. Returns null on
	 * success, or the error text on failure.
	 */
	public final String add(File file, boolean showErrorDialog) {
		try {
            Object obj = getDocumentParser().parse(this, file, createTaskDescription(Strings.Get("ApplicationFrame.LoadingFileProgressMessage"), Strings.Get("ApplicationFrame.AddingFileTitle")), false);
            if (obj instanceof VisualMember) {
                ((VisualMember)obj).setTransientValue("source", file, true);
                add((VisualMember)obj, null);
            } else if (obj instanceof VisualCanvas) {
                VisualMember m = ((VisualCanvas)obj).convertToVisualMember(true);
                // A canvas that cannot be converted is rejected with a message naming the file.
                if (m == null) throw new IllegalArgumentException(Strings.Get("ApplicationFrame.UnsupportedFileObjectCreationMessage", file.getName()));
                m.setTransientValue("source", file, true);
                add(m, null);
            } else {
                throw new IllegalArgumentException(Strings.Get("ApplicationFrame.UnrecognizedObjectError") + obj.getClass().getName());
            }
            return null;
        } catch (Exception e) {
            String error = e.getMessage();
            ErrorManager.println(e);
            if (showErrorDialog) {
                // Only IllegalArgumentException messages are shown as they are. Other failures
                // show a generic message naming the file, while the raw message is still returned.
                if (!(e instanceof IllegalArgumentException)) {
                    error = Strings.Get("ApplicationFrame.FileLoadErrorMessage", file.getName());
                }
                MessageDialog.showErrorDialog(this, error);
            }
            return error;
        }
	}

    /** Returns true if a text box on the current canvas is being edited.
     */
    public boolean isTextBoxInEditingMode() {
        return getTextBoxInEditingMode() != null;
    }

    public VisualTextBox getTextBoxInEditingMode() {
        // Searches only the current canvas, depth first in child order, and returns the first text
        // box in editing mode.
        VisualCanvas vc = getCanvas();
        if (vc == null) return null;
        for (int i=0; i < vc.getChildCount(); i++) {
            DocumentNode node = vc.getChildAt(i);
            VisualTextBox b = getTextBoxInEditingMode(node);
            if (b != null) return b;
        }
        return null;
    }

    private VisualTextBox getTextBoxInEditingMode(DocumentNode n) {
        if (n instanceof VisualTextBox) {
            VisualTextBox t = (VisualTextBox)n;
            if (t.isEditing()) {
                return t;
            }
        }
        for (int i = 0; i < n.getChildCount(); i++) {
            DocumentNode child = n.getChildAt(i);
            VisualTextBox vtb = getTextBoxInEditingMode(child);
            if (vtb != null) return vtb;
        }
        return null;
    }
    public VisualCanvas[] getCanvases() {
        // One entry per open editor, in manager order. Every editor must be a visual editor with a
        // panel.
        DocumentManager docManager = getDocumentManager();
        VisualCanvas[] array = new VisualCanvas[docManager.getDocumentEditorCount()];
        for (int i=0; i < array.length; i++) {
            VisualDocumentEditor docEditor = (VisualDocumentEditor)docManager.getDocumentEditor(i);
            array[i] = docEditor.getVisualCanvasPanel().getCanvas();
        }
        return array;
    }

    /** When adding a VisualTextBox to the canvas, contextually formatting it 
     * as appropriate to the canvas is nice.  To standardize the way textboxes are 
     * formatted in the canvas, this method is provided for clients to perform
     * that formatting.
     *
     * @param m
     */
    protected  void formatDefaultTextbox(VisualTextBox m) {
        // Applies the roaming default font, falling back to the default family, and the default
        // size of 24.
        String font = PreferenceManager.roaming.getString("textbox.font.default", FontUtilities.defaultFont().getFamily());
        float size = PreferenceManager.roaming.getFloat("textbox.fontsize.default", 24f);

        m.setFontName(font);
        m.setFontSize(size);

        VisualCanvas vc = getCanvas();
        if (vc != null) {
            // An inactive fill counts as none. A Color fill with HSB brightness below 0.5 turns
            // the text white. Example: fill 0,0,128 has brightness 128/255 ≈ 0.502 and is kept;
            // 0,0,100 gives ≈ 0.39 and turns the text white. Other paint types leave the text fill
            // alone.
            Paint p = vc.getFill();
            if (!vc.isFillActive()) p = null;
            if (p instanceof Color) {
                // on a dark canvas fill, use a white text fill.
                float[] f = new float[3];
                int r = ((Color)p).getRed();
                int g = ((Color)p).getGreen();
                int b = ((Color)p).getBlue();
                Color.RGBtoHSB(r, g, b, f);
                if (f[2] < .5)
                    m.setFill(Color.white);
            }
        }
    }

    /**
     * Same as the full form, without a progress task.
     */
    public final void add(VisualMember [] member ,
            Point2D loc, AddAction.AddType type,
            boolean center, boolean resize,
            boolean transparent) {
        add(member, loc, type, center, resize, transparent, null);
    }

    public void add(final VisualMember [] member ,
            Point2D loc, final AddAction.AddType type,
            boolean center, boolean resize,
            final boolean transparent,
            final TaskDescription taskDescription) {
       final  VisualCanvas canvas = getCanvas();
        // Requires a current canvas; this is checked before any member is moved.
        if (canvas == null) {
            throw new NullPointerException(Strings.Get("ApplicationFrame.NoFrameError"));
        }
        
        if (loc != null) {
            // Progress counts members, and cancellation is checked before each one.
            if (taskDescription != null) {
                taskDescription.setIndeterminate(false);
                taskDescription.setMaximum(member.length);
                taskDescription.setProgress(0);
            }
            for (int i=0; i < member.length; i++) {
                if (taskDescription != null) {
                    taskDescription.checkCancellation();
                    taskDescription.setProgress(i);		    
                }
                VisualMember m = member[i];
                Rectangle2D r = m.getBounds();
                double cx = r.getCenterX();
                double cy = r.getCenterY();
                // Translates by the difference between loc and the member's center. Example:
                // bounds 0,0,100,50 has center 50,25, so loc 200,100 moves it by 150,75.
                m.translate(loc.getX() - cx, loc.getY() - cy);
                center = false; // don't center the object if you have a location and you're moving it already
            }
        } else if (type != AddAction.AddType.PASTED) {

            // center objects that have an unknown location to add
            center = true;
        }

        // After fitting, a located member is centered on loc again and then pushed back inside the
        // canvas. Example: a 100-wide member centered at x=20 starts at -30, giving tx=30; a right
        // edge at 850 on an 800-wide canvas gives tx=-50.
        if (resize) {
            if (taskDescription != null) {
                taskDescription.setIndeterminate(false);
                taskDescription.setMaximum(member.length);
                taskDescription.setProgress(0);
            }
            for (int i=0; i < member.length; i++) {
                if (taskDescription != null) {
                    if (taskDescription.isCancelled()) throw new UserCancelledException();
                    taskDescription.setProgress(i);
                }
                VisualMember m = member[i];
                fitMemberOnCanvas(canvas, m);

                if (loc != null) {
                    Rectangle2D r = m.getBounds();
                    double cx = r.getCenterX();
                    double cy = r.getCenterY();
                    m.translate(loc.getX() - cx, loc.getY() - cy);
                    center = false; // don't center the object if you have a location and you're moving it already

                    // now adjust the object so it doesn't wander off-canvas
                    r = m.getBounds();
                    double tx = 0;
                    double ty = 0;
                    if (r.getX() < 0) tx = -r.getX();
                    if (r.getY() < 0) ty = -r.getY();
                    if (r.getX() + r.getWidth() > canvas.getWidth()) {
                        tx += canvas.getWidth() - (r.getX() + r.getWidth());
                    }
                    if (r.getY() + r.getHeight() > canvas.getHeight()) {
                        ty += canvas.getHeight() - (r.getY() + r.getHeight());
                    }
                    if (tx != 0 || ty != 0) {
                        m.translate(tx, ty);
                    }
                }
            }
        }

        // A cancel during the loops is caught here, before the action is queued.
        if (taskDescription != null && taskDescription.isCancelled()) {
            throw new UserCancelledException();
        }
        
        final boolean fCenter = center;
        // The AddAction is built and performed off the event thread. A LockedException drops the
        // add without any message.
        MiscAWT.runOffEventDispatchThread(false, new Runnable() {
            @Override
            public void run() {
                try {
                    if (taskDescription != null) {
                        taskDescription.setIndeterminate(true);
                    }

                    DocumentEditor docEditor = getDocumentEditor();
                    if (docEditor == null) {
                        throw new NullPointerException(Strings.Get("ApplicationFrame.NoDocumentError"));
                    }

                    AddAction addAction =
                        new AddAction(docEditor.getActionManager().newActionContext(), canvas, member, addIndex(), fCenter, type, null);
                    if (transparent) addAction.setTransparent(true);
                    addAction.addActionHook(shiftFocusToContentPanel);
                    addAction.addActionHook(cacheAndUncache);
                    docEditor.getActionManager().perform(addAction);
                } catch (LockedException e) {
                }
            }
        });

    }

    /**
     * Supplies the blank page for addCanvas(mode, selectAfterAdd).
     */
    public abstract VisualCanvas createDefaultCanvas();

    public final void addCanvas(CanvasAdditionMode mode, boolean selectAfterAdd) {
        addCanvas(createDefaultCanvas(), mode, selectAfterAdd);
    }

    public final void addCanvas(VisualCanvas canvas, CanvasAdditionMode mode, boolean selectAfterAdd) {
        addCanvas(new VisualCanvas[] {canvas}, mode, selectAfterAdd);
    }

    /**
     * The group of the current canvas, or null when no canvas is shown. Subclasses may return
     * another destination.
     */
    protected VisualCanvasGroup getNewCanvasDestination() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        VisualCanvas currentCanvas = vcp == null ? null : vcp.getCanvas();
        return currentCanvas == null ? null : currentCanvas.getCanvasGroup();
    }

    /**
     * Commits any shape being drawn and, unless mixed page sizes are supported, scales the new
     * canvases to the group's size. It picks an insertion point, switches the panel to default
     * mode, and performs an AddAction as the mode requires.
     */
    public void addCanvas(final VisualCanvas[] canvas, CanvasAdditionMode mode, final boolean selectAfterAdd) {
        if (mode == null) mode = CanvasAdditionMode.MODE_DEFAULT;
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        VisualCanvas currentCanvas = vcp == null ? null : vcp.getCanvas();
        VisualCanvasGroup group = getNewCanvasDestination();

        ShapeAddingMode[] modes = ShapeAddingMode.getMultiple(vcp, ShapeAddingMode.class);
        // Shapes still being drawn are committed before the pages change.
        for (int i = 0; i < modes.length; i++) {modes[i].commitShape(true);}

        // force all canvases to match the dimensions of the selected frame
        float docWidth = group.getWidth();
        float docHeight = group.getHeight();

        // Contents are scaled by the width and height ratios and the size is set to the group's.
        // Example: a 400x300 canvas added to an 800x600 group has its contents scaled by 2 and 2.
        if (!isMultiplePageSizeSupported()) {
	        for (int i = 0; i < canvas.length; i++) {
	            if (canvas[i].getWidth() != docWidth || canvas[i].getHeight() != docHeight) {
	                double widthRatio = docWidth / canvas[i].getWidth();
	                double heightRatio = docHeight / canvas[i].getHeight();
	                RectangularTransform transform =
	                    new RectangularTransform(widthRatio, heightRatio, 0, 0);
	                canvas[i].moveContents(transform);
	                canvas[i].setWidth(docWidth);
	                canvas[i].setHeight(docHeight);
	            }
	        }
        }

        // The base index is the current canvas's position if it belongs to the group, else 0. It
        // is raised to the highest selected canvas of the group, and with no canvas shown it is 0.
        // The AddAction inserts at base + 1.
        int index = -1;
        if (vcp != null && vcp.getCanvas() == null) {
            index = 0;
        } else {
            if (currentCanvas != null && currentCanvas.getParent() == group) {
                index = group.getIndexOfCanvas(currentCanvas);
            } else index = 0;
            Object[] obj = getSortedSelection();
            for (int i=0; i < obj.length; i++) {
                if (obj[i] instanceof VisualCanvas) {
                    VisualCanvas vc = (VisualCanvas)obj[i];
                    if (vc.getParent() == group) {
                        int vcindex = group.getIndexOfCanvas(vc);
                        if (vcindex > index) index = vcindex;
                    }
                }
            }
        }

        final CanvasAdditionMode fMode = mode;
        final VisualCanvasGroup fGroup = group;
        final int fIndex = index;
        // The panel's mode before the switch to default is handed to the AddAction through
        // setActionMode.
        ScrollablePreview.WorkspaceMode workspaceModeBefore = null;
        if (vcp != null) {
            workspaceModeBefore = vcp.getMode();
            vcp.setMode(ScrollablePreview.ScrollablePreviewWorkspaceMode.DEFAULT_MODE);
        }
        final ScrollablePreview.WorkspaceMode workspaceModeBefore2 = workspaceModeBefore;

        final TaskDescription taskDescription = createTaskDescription("add canvas", "app");

        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
                    AddAction addAction = 
                        new AddAction(docEditor.getActionManager().newActionContext(), fGroup, canvas,
                        fIndex + 1, false, AddAction.AddType.NORMAL, taskDescription);
                    // Cancellation is checked once before the action; after that the task cannot
                    // be cancelled.
                    taskDescription.checkCancellation();
                    taskDescription.setCancellable(false);
                    addAction.setActionMode(workspaceModeBefore2);
                    // MODE_INITIAL runs the action directly in the current context and may select
                    // the new canvases. The other modes perform it, finish the task, and wait with
                    // a limit of canvas count times 1500; three canvases give 4500.
                    if (fMode.equals(CanvasAdditionMode.MODE_INITIAL)) {
                        addAction.doAction(docEditor.getActionManager().getActionContext(), null);
                        if (selectAfterAdd) {
                            getSelectionModel().setSelection(canvas);
                        }
                    } else {
                        addAction.setTransparent(fMode.equals(CanvasAdditionMode.MODE_TRANSPARENT));
                        docEditor.getActionManager().perform(addAction);
                        taskDescription.finish();
                        docEditor.getActionManager().waitForAction(addAction.getActionID(), canvas.length * 1500);
                    }
                } catch (LockedException e) {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    // The task is finished on every path; failures are only printed.
                    taskDescription.finish();
                }
            }
        };

        // DEFAULT runs off the event thread. The other modes run on the caller's thread before
        // addCanvas returns.
        if (mode.equals(CanvasAdditionMode.MODE_DEFAULT)) {
            MiscAWT.runOffEventDispatchThread(false, r);
        } else {
            r.run();
        }
    }

    /**
     * Determines whether multiple different sized pages are supported in a document.
     * This is used to automatically scale the size of the pages in a document so 
     * they all match.
     * 
     */
    protected boolean isMultiplePageSizeSupported() {return false;}
    
    
    /**
     * After an add, changed components on the displayed canvas are uncached and all others cached,
     * matching what the document listener does for whole canvases.
     */
    ActionHook cacheAndUncache = new ActionHook() {
        @Override
        public void run(Action.ActionContext context, Action action) {
            Object[] obj = action.getChangedObjects(context);
            VisualCanvas current = getCanvas();
            for (int i=0; i < obj.length; i++) {
                if (obj[i] instanceof VisualComponent) {
                    VisualComponent c = (VisualComponent)obj[i];
                    if (c.getCanvas() == current) c.uncache(); else c.cache();
                }
            }
        }};
    /**
     * Requires a canvas panel at the moment the hook runs.
     */
    Runnable shiftFocusToContentPanel = new Runnable() {
        @Override
        public void run() {getVisualCanvasPanel().getContentPanel().requestFocus();}};

    /**
     * Shared comparator used by getSortedSelection.
     */
    protected SelectionComparator selectionComparator = new SelectionComparator();

    /**
     * Returns an empty array when there is no model or no selection. Otherwise the selection is
     * ordered by SelectionComparator, which throws MissingParentException for a parentless node.
     */
    protected DocumentNode[] getSortedSelection() {
        SelectionModel selectionModel = getSelectionModel();
        DocumentNode[] obj = (selectionModel == null) ? new DocumentNode[0] : selectionModel.getSelection();

        if (obj == null || obj.length == 0) return new DocumentNode[0];

        // Arrays.asList is a view, so sorting it also reorders the array the model returned.
        List<DocumentNode> selection = Arrays.asList(obj);
        Collections.sort(selection, selectionComparator);
        
        return DocumentNodeUtils.toDocumentNodeArray(selection);
    }
    
    public SelectionModel getSelectionModel() {return getSelectionModelDelegate();}

    public SelectionModelDelegate getSelectionModelDelegate() {return selectionModelDelegate;}

    public RepaintableDelegate getRepaintableDelegate() {return repaintableDelegate;}

    /**
     * Returns one below the child count when a name text box exists, else the child count.
     * Example: 5 children including a name box give 4. Requires a current canvas.
     */
    public int addIndex() {
        VisualCanvas canvas = getCanvas();
        if (VisualTextBox.getNameTextBox(canvas, false) != null) {
            return 	canvas.getChildCount() - 1;
        } else {
            return 	canvas.getChildCount();
        }
    }

    /**
     * Receives data that is not a file when it is dropped on the empty workspace.
     */
    public abstract void dropOverEmptyWorkspace(Object obj);

    /**
     * Default margin of 20 on each side.
     */
    public void fitMemberOnCanvas(VisualCanvas c, VisualMember m) {
        fitMemberOnCanvas(c, m, 20);
    }

    /** Scales down a member so it fits on the VisualCanvas.
     *
     * @param c
     * @param m
     */

    public void fitMemberOnCanvas(VisualCanvas c, VisualMember m, int insets) {
        // Text boxes are formatted by TextRules instead. Other members are shrunk by one factor to
        // fit the canvas minus the insets, never enlarged, and shifted to stay on the canvas.
        if (m instanceof VisualTextBox && c != null) {
            VisualTextBox vtb = (VisualTextBox)m;
            TextRules.get().doFormatNewTextBox(vtb, c);
            return;
        }

        Rectangle2D cbounds = c.getBounds();
        Rectangle2D mbounds = m.getBounds();

        double x = insets;
        double y = insets;
        // Insets apply only to sides longer than 80. Example: an 800x600 canvas with insets 20
        // gives 760x560, while a 60-wide canvas keeps 60.
        double width = (cbounds.getWidth() > 80) ? cbounds.getWidth() - insets * 2 : cbounds.getWidth();
        double height = (cbounds.getHeight() > 80) ? cbounds.getHeight() - insets * 2 : cbounds.getHeight();

        double xratio = width / mbounds.getWidth();
        double yratio = height / mbounds.getHeight();

        // The smaller ratio keeps proportions. Example: a 1520x280 member on that 760x560 area
        // gives xratio 0.5 and yratio 2.0, so 0.5 is used.
        double ratio = Math.min(xratio, yratio);

        double tx = 0;
        double ty = 0;

        // now adjust the object so it doesn't wander off-canvas

        if (mbounds.getX() < x) tx = x - mbounds.getX();
        if (mbounds.getY() < y) ty = y - mbounds.getY();

        // A right or bottom overflow replaces the left or top correction. Both are computed from
        // the unscaled bounds.
        if (mbounds.getX() + mbounds.getWidth() > cbounds.getWidth()) {
            tx = cbounds.getWidth() - (mbounds.getX() + mbounds.getWidth());
        }
        if (mbounds.getY() + mbounds.getHeight() > cbounds.getHeight()) {
            ty = cbounds.getHeight() - (mbounds.getY() + mbounds.getHeight());
        }

        // A zero-size member gives an infinite ratio, which this caps at 1.
        ratio = Math.min(ratio, 1.0);	// do not scale up

        // A zero ratio, from a zero canvas side, leaves the size unchanged.
        if (ratio <= 0) ratio = 1.0;

        // Bounds are rewritten only when something changes. On failure the inputs are printed
        // before rethrowing.
        if (ratio < 1 || tx != 0 || ty != 0) {
            Rectangle2D newBounds = new Rectangle2D.Double(mbounds.getX() + tx,
                mbounds.getY() + ty,
                mbounds.getWidth() * ratio,
                mbounds.getHeight() * ratio);
            try {
                m.setBounds(newBounds);
            } catch (RuntimeException e) {
                System.err.println("fitMemberOnCanvas xratio = " + xratio);
                System.err.println("fitMemberOnCanvas yratio = " + yratio);
                System.err.println("fitMemberOnCanvas cbounds = " + cbounds);
                System.err.println("fitMemberOnCanvas mbounds = " + mbounds);

                throw e;
            }
        }
    }

    public void duplicate() {
        // The panel may duplicate its own selection first; otherwise the selected members are
        // cloned with an offset.
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null && vcp.duplicateSelection()) return;
        duplicateSelection(true);
    }

    public ActionManager getActionManager() {
        // Null when no document is selected.
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor != null) {
            return docEditor.getActionManager();
        }
        return null;
    }

    public abstract boolean usesMagnificationSlider();
    public boolean includeZoomToEverything() {return true;}

    public FileDocumentEditor getDocumentEditor() {
        // Casts the selected editor to FileDocumentEditor; null when none is selected.
        return (FileDocumentEditor)getDocumentManager().getSelectedDocumentEditor();
    }

    protected boolean duplicateSelection(boolean offset) {
        return duplicateSelection(getDocumentEditor(), offset);
    }

    /**
     * Groups the selection by canvas and clones each selected direct child of each canvas with its
     * locked, cloneable and protected flags cleared. Copies are offset by 20 where allowed. One
     * CombinedAction of per-canvas AddActions is performed off the event thread, and the clone of
     * the leading node is tagged so its added copy becomes the new lead.
     */
    public boolean duplicateSelection(final DocumentEditor docEditor, boolean offset) {
        SelectionModel m = docEditor.getSelectionModel();
        DocumentNode[] selection = m.getSelection();
        final DocumentNode currentLead = m.getLeadingSelection();

        // Requires a non-empty selection whose first node is a VisualMember.
        if (!(selection[0] instanceof VisualMember)) {
            throw new IllegalArgumentException("Cannot duplicate selection of type: " + selection[0].getClass().getName());
        }

        Vector<VisualCanvas> canvases = new Vector<VisualCanvas>();

        for (int i=0; i < selection.length; i++) {
            VisualCanvas canvas = ((VisualComponent)selection[i]).getCanvas();
            if (canvas != null && !canvases.contains(canvas)) canvases.add(canvas);
        }

        // Nodes without a canvas are ignored; with none left, nothing is duplicated.
        if (canvases.size() == 0) return false;
        // The key includes the current time, so each run uses its own marker name.
        final String leadingKey = "leading" + System.currentTimeMillis();

        final ListMultimap<VisualCanvas, VisualMember> toAdd = LinkedListMultimap.create();
        for (int i=0; i < canvases.size(); i++) {
            VisualCanvas canvas = canvases.get(i);
            DocumentNode[] s = canvas.sortChildren(selection);
            for (int j=0; j < s.length; j++) {
                // Clears the indicated flag on the selected nodes before they are cloned.
                if (s[j] instanceof VisualComponent) ((VisualComponent)s[j]).setIndicated(false);
            }

            for (int j=0; j < s.length; j++) {
                for (int k=0; k < canvas.getChildCount(); k++) {
                    // Only direct children of this canvas are cloned; selected nodes nested inside
                    // members are skipped.
                    if (canvas.getChildAt(k).equals(s[j]) && s[j] instanceof VisualMember) {
                        VisualMember newSelectedMember = (VisualMember)s[j].cloneNode();
                        toAdd.put(canvas, newSelectedMember);
                        newSelectedMember.setLocked(false);
                        newSelectedMember.setCloneable(false);
                        newSelectedMember.setProtected(false);
                        if (offset) {
                            int tx=20;
                            int ty=20;
                            if (canvas.isConstrainingChildren()) {
                                Rectangle2D bounds = newSelectedMember.getBounds();
                                // On a canvas that constrains its children, the offset shrinks to
                                // keep the copy inside. Example: maxX 790 on an 800-wide canvas
                                // gives tx = 10; maxX 810 gives -10, moving it left.
                                if (bounds.getMaxX()+20 > canvas.getWidth()) tx = (int)(canvas.getWidth() - bounds.getMaxX());
                                if (bounds.getMaxY()+20 > canvas.getHeight()) ty = (int)(canvas.getHeight() - bounds.getMaxY());
                            }
                            newSelectedMember.translate(tx,ty);
                        }
                        if (s[j] == currentLead) newSelectedMember.setTransientValue(leadingKey, Boolean.TRUE);
                    }
                }
            }
        }

        final TaskDescription td = createTaskDescription(Strings.Get("ApplicationFrame.Duplicating"), Strings.Get("ApplicationFrame.DuplicatingTitle"));

        MiscAWT.runOffEventDispatchThread(false, new Runnable() {
            @Override
            public void run() {
                try {
                    List<AddAction> addActions = Lists.newArrayList();
                    ArrayList<VisualMember> newSelection = new ArrayList<VisualMember>();
                    for (VisualCanvas c : toAdd.keySet()) {
                        td.checkCancellation();
                        try {
                            List<VisualMember> duplicates = toAdd.get(c);
                            // A LockedException skips that canvas; the other canvases are still
                            // duplicated.
                            AddAction addAction = new AddAction(docEditor.getActionManager().newActionContext(), c, duplicates.toArray(new VisualMember[duplicates.size()]), addIndex(), false, AddAction.AddType.CLONED, td);
                            addActions.add(addAction);
                            newSelection.addAll(duplicates);
                        } catch (LockedException e) {
                            // if it didn't work, then we just ignore that page for duplication!
                        }
                    }
                    try {
                        CombinedAction action = new CombinedAction(docEditor.getActionManager().newActionContext(), addActions);
                        ActionHook runnable = new ActionHook() {
                            @Override
                            public void run(Action.ActionContext context, Action subAction) {
                                // When a sub-action finishes, its post-action node carrying the
                                // leading marker becomes the leading selection.
                                if (subAction.getState() == Action.ActionState.STATE_FINISHED) {
                                    DocumentNode[] obj = subAction.getSelectionAfterAction(context);
                                    for (int i = 0; i < obj.length; i++) {
                                        if (obj[i].getTransientValue(leadingKey) != null) {
                                            docEditor.getSelectionModel().setLeadingSelection(obj[i]);
                                        }
                                    }
                                }
                            }
                        };

                        action.addActionHook(runnable);
                        action.setUseSubActionPostSelections(CombinedAction.PostActionSelection.RECALCULATE_IF_UNDEFINED);
                        td.checkCancellation();
                        // After this point the task can no longer be cancelled.
                        td.setCancellable(false);
                        docEditor.getActionManager().perform(action);
                    } catch (LockedException e2) {}
                } finally {
                    td.finish();
                }
            }});
        // Returns true once the work has been queued, not when it finishes.
        return true;
    }

    public void delete(boolean fromKey) {
        delete(fromKey, false);
    }

    public void delete(boolean fromKey, boolean canDeleteCanvas) {
        // The panel gets the first chance; otherwise the selection is removed.
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null) {
            if (vcp.deleteSelection()) return;
        }

        deleteSelection(fromKey, canDeleteCanvas);
    }
    protected void deleteSelection(boolean fromKey) {deleteSelection(fromKey, false);}

    protected void deleteSelection(boolean fromKey, boolean canDeleteCanvas) {
        // Each selected node is replaced by its top-most VisualMember ancestor and protected
        // components are dropped. The rest is removed by one RemoveAction, or by an animation plan
        // for the one application whose name is checked below when canvases or canvas groups are
        // selected.
        DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
        if (docEditor == null) return;
        Object[] s = docEditor.getSelectionModel().getSelection();

        VisualCanvasPanel vcp = getVisualCanvasPanel();

        if (s.length == 0) return;
        if (s.length == 1 && s[0] instanceof VisualCanvas && fromKey && !canDeleteCanvas) {
            if (vcp == null || vcp.getContentPanel().hasFocus()) { 
                return; // a lone canvas is only deleted by key when the content panel lacks focus
            }
        }
        try {

            // A set, so several selected nodes inside the same member delete that member only
            // once.
            Set<DocumentNode> newSelection = new HashSet<DocumentNode>();
            DocumentNode[] selection = docEditor.getSelectionModel().getSelection();
            for (int i = 0; i < selection.length; i++) {
                // Writes the top-most ancestor back into the selection array.
                while (selection[i].getParent() instanceof VisualMember) {
                    selection[i] = selection[i].getParent();
                }

                // skip protected components
                if (selection[i] instanceof VisualComponent) {
                    if (!((VisualComponent)selection[i]).isProtected()) {
                        newSelection.add(selection[i]);
                    }
                } else {
                    newSelection.add(selection[i]);
                }
            }
            selection = newSelection.toArray(new DocumentNode[newSelection.size()]);
            
            boolean selectionContainsCanvasesOrVCGs = false;
            for (DocumentNode t : selection) {
                if (t instanceof VisualCanvas || t instanceof VisualCanvasGroup) {
                    selectionContainsCanvasesOrVCGs = true;
                }
            }

            // Only an application whose name contains this word routes canvas deletions through an
            // animation remove plan.
            if(Application.getApplicationName().contains("Frames") && selectionContainsCanvasesOrVCGs) {
            	
            	Plan plan = AnimationRules.get().createRemovePlan(selection);
            	plan.execute(docEditor, null);
            } else {
                RemoveAction r = new RemoveAction(docEditor.getActionManager().newActionContext(), selection);

                docEditor.getActionManager().perform(r);
            }
        } catch (LockedException e2) {
            e2.printStackTrace();
        } catch (AnimationRules.PlanException e) {
        	e.printStackTrace();
        }
    }


    /**
     * When false, saved bounds are cleared and not written again, while the window state is still
     * stored.
     */
    private boolean savingWindowSize = true;

    public void setSavingWindowSize(boolean b) {
        savingWindowSize = b;
        if (!b) PreferenceManager.roaming.setRectangle(getClass().getName() + ".frame.rect", null);
    }

    /**
     * Stores bounds and extended state under keys prefixed by the concrete class name, so each
     * subclass keeps its own geometry.
     */
    public void saveWindowSize() {
        Rectangle r = getBounds();
        if (savingWindowSize) PreferenceManager.roaming.setRectangle(getClass().getName() + ".frame.rect", r);
        if (SystemConfiguration.getJavaVersion() > 1.3) {
            try {
                int state = getExtendedState();
                // An iconified window is stored as NORMAL, so the next start does not begin
                // minimized.
                if (state == JFrame.ICONIFIED) state = JFrame.NORMAL;
                PreferenceManager.roaming.setInt(getClass().getName() + ".frame.state", state);
                
                // a maximized window keeps no saved bounds
                if (state == JFrame.MAXIMIZED_BOTH) PreferenceManager.roaming.setRectangle(getClass().getName() + ".frame.rect", null);
            } catch (RuntimeException e) {e.printStackTrace();}
        }
    }

    // Off the event dispatch thread, this schedules dispose() with invokeLater.
    public void dispose() {
        // Geometry is saved before disposing, and only on the event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            saveWindowSize();
            super.dispose();
        } else {
            Runnable r = new Runnable() {
                @Override
                public void run() {dispose();}
            };
            MiscAWT.invokeLater(r);
        }
    }

    /**
     * Overlay sized to the frame. When repaint testing is on, each paint fills it with a shifting
     * hue at alpha 60, showing which areas repaint.
     */
    class RepaintPanel extends JComponent {
        RepaintPanel() {
            // Starting size; the first mask paint resizes it to the frame.
            setBounds(0,0,1000,1000);
            setVisible(false);

            // Not focusable because we want all clicks to pass through here down to the UI elements below
            setFocusable(false);

            // Useful to test if repainting/screen flashing is happening:
            debuggerListener = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    testingRepaint = Debugger.getMask(Debugger.Mask.REPAINT);
                    setVisible(testingRepaint);
                }
            };
            // Updates the overlay's visibility whenever the debugger's masks change.
            Debugger.addInstanceChangeListener(debuggerListener);
        }

        boolean testingRepaint = false;
        @Override
        public void paint(Graphics g) {
            if (testingRepaint) paintMask(g);
        }

        private final ChangeListener debuggerListener;

        float hue = 0;
        private void paintMask(Graphics g) {
            setBounds(0,0,ApplicationFrame.this.getWidth(),ApplicationFrame.this.getHeight());
            // Hue advances by 0.27 per paint and restarts at 0 past 1: 0.27, 0.54, 0.81, then 0,
            // so consecutive repaints differ in color.
            hue += .27f;
            if (hue > 1f) hue = 0f;
            Color c = Color.getHSBColor(hue, 1f, 1f);
            c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 60);
            g.setColor(c);
            g.fillRect(0,0,getWidth(), getHeight());
        }

    }

    /**
     * Panels placed in the main card panel. setMode calls updateMode on each of them when the mode
     * changes.
     */
    public static class MainPanelComponent extends JPanel {
        public MainPanelComponent() {super();}

        public MainPanelComponent(boolean isDoubleBuffered) {super(isDoubleBuffered);}

        public MainPanelComponent(LayoutManager layout, boolean isDoubleBuffered) {super(layout, isDoubleBuffered);}

        public MainPanelComponent(LayoutManager layout) {super(layout);}

        public void updateMode(String oldMode, String newMode) {

        }
    }

    /**
     * Card layout showing one main panel component at a time.
     */
    CardLayout mainPanelLayout = new CardLayout();
    JPanel mainPanel = new JPanel(mainPanelLayout);

    public JPanel getMainPanel() {return mainPanel;}

    /**
     * Links a component to the mode names it serves and to a card name made of "id" and a counter.
     */
    static class MainPanelComponentInfo {
        final JComponent comp;
        final Set<String> keys = new HashSet<String>();
        final String cardLayoutID;
        MainPanelComponentInfo(JComponent comp, String key) {
            this.comp = comp;
            // The static counter is shared by all frames, so card names never repeat.
            this.cardLayoutID = "id" + (panelIDCtr++);
            addKey(key);
        }

        void addKey(String s) {keys.add(s);}
    }

    static private int panelIDCtr = 0;
    Set<MainPanelComponentInfo> mainPanelComponents = new HashSet<MainPanelComponentInfo>();
    /**
     * A component is added to the card panel only once; adding it for another mode just records
     * the extra name. In both cases it becomes the visible card, but the stored mode does not
     * change.
     */
    public void addMainPanelComponent(JComponent c, final String mode) {
        MainPanelComponentInfo info = getMainPanelComponentInfo(c);
        if (info == null) {
            info = new MainPanelComponentInfo(c, mode);
            mainPanelComponents.add(info);
            mainPanel.add(info.comp, info.cardLayoutID);
        } else {
            info.addKey(mode);
        }
        mainPanelLayout.show(mainPanel, info.cardLayoutID);
    }

    private MainPanelComponentInfo getMainPanelComponentInfo(JComponent c) {
        final Iterator<MainPanelComponentInfo> iter = mainPanelComponents.iterator();
        while (iter.hasNext()) {
            MainPanelComponentInfo info = iter.next();
            if (info.comp == c) return info;
        }
        return null;
    }

    /**
     * Returns the first component registered for the mode. The set has no fixed order, so if two
     * components claim one mode, either may be found.
     */
    private MainPanelComponentInfo getMainPanelComponentInfo(String modeName) {
        final Iterator<MainPanelComponentInfo> iter = mainPanelComponents.iterator();
        while (iter.hasNext()) {
            MainPanelComponentInfo info = iter.next();
            if (info.keys.contains(modeName)) return info;
        }
        return null;
    }

    /**
     * Null until setMode is first called.
     */
    public String getMode() {
        return (String)getRootPane().getClientProperty(WORKSPACE_MODE_PROPERTY);
    }

    /**
     * Subclass hook, called last in setMode.
     */
    protected void updateMode(String oldMode, String newMode) {}

    protected MainPanelComponent[] getMainPanelComponents() {
        List<MainPanelComponent> list = new Vector<MainPanelComponent>(mainPanelComponents.size());
        final Iterator<MainPanelComponentInfo> iter = mainPanelComponents.iterator();
        while (iter.hasNext()) {
            MainPanelComponentInfo info = iter.next();
            if (info.comp instanceof MainPanelComponent) {
                list.add((MainPanelComponent)info.comp);
            }
        }
        return list.toArray(new MainPanelComponent[list.size()]);
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it stores the mode, notifies each main
     * panel component, refreshes the inspector, shows the mode's card and calls updateMode. The
     * mode needs a registered component, because its card name is read at the switch.
     */
    final public void setMode(String newMode) {
        MainPanelComponentInfo info = getMainPanelComponentInfo(newMode);

        String oldMode = getMode();
        if (oldMode == null || !oldMode.equals(newMode)) {
            getRootPane().putClientProperty(WORKSPACE_MODE_PROPERTY, newMode);
            MainPanelComponent[] comps = getMainPanelComponents();
            for (MainPanelComponent c : comps) {
                c.updateMode(oldMode, newMode);
            }
            Inspector inspector = getInspector();
            if (inspector != null) {inspector.updateSheet();}
            mainPanelLayout.show(mainPanel, info.cardLayoutID);
            updateMode(oldMode, newMode);
        }
    }

    public boolean isCaptureMode() {return false;}

    public boolean isRecordAudioMode() {return false;}

    public void setTransformControlsMode(int mode) {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        VisualTransformControls vtc = VisualComponentControls.get(vcp, VisualTransformControls.class);
        // Repaints only when the controls accept the new mode.
        if (vtc != null && vtc.setMode(mode)) vcp.repaint();
    }

    public int getTransformControlsMode() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        VisualTransformControls vtc = VisualComponentControls.get(vcp, VisualTransformControls.class);
        if (vtc != null) return vtc.getMode();
        // -1 when no transform controls are attached.
        return -1;
    }

    public abstract Inspector getInspector();

    public MagnificationSlider getMagnificationSlider() {
        // Null for applications without a slider; otherwise created on first request and reused.
        if (!usesMagnificationSlider()) return null;
        if (magnificationSlider == null) {
            magnificationSlider = new MagnificationSlider(this);
        }
        return magnificationSlider;
    }
    protected MagnificationSlider magnificationSlider;

    protected void copySelection() {
        // Runs only off the event thread; a call made on the event thread restarts the method on a
        // new thread.
        if (SwingUtilities.isEventDispatchThread()) {
            Thread copyThread = new Thread("ApplicationFrame:copySelection") {
                @Override
                public void run() {copySelection();}
            };
            copyThread.start();
            return;
        }

        DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
        if (docEditor == null) return;
        
        final TaskDescription taskDescription = createTaskDescription(Strings.Get("ApplicationFrame.copyDialog.message.preparing"), Strings.Get("ApplicationFrame.copyDialog.title"));

        // Clones the root-level selected nodes in document order and detaches the clones. They are
        // wrapped with their lead in a PaintableVector, or a plain Vector if that fails, and
        // posted to the clipboard. A single text box, or a scroll pane around one, is posted
        // alone.
        try {

            taskDescription.setCancellable(true);
            DocumentNode[] selection =
                DocumentNodeUtils.sort(docEditor.getSelectionModel().getSelection());
            DocumentNode[] copyableSelection =
                DocumentNodeUtils.filterRootObjects(selection);
            DocumentNode lead = docEditor.getSelectionModel().getLeadingSelection();
            // The lead defaults to the first copy and is replaced by the leading node's copy when
            // that node is among the copies.
            DocumentNode copyableLead =
                copyableSelection.length > 0 ? copyableSelection[0] : null;

            for (int i=0; i < copyableSelection.length; i++) {
                taskDescription.setProgress(i, copyableSelection.length);
                taskDescription.checkCancellation();
                DocumentNode obj = copyableSelection[i];
                // The lead is mapped to its clone, so the vector's lead belongs to the copied
                // nodes.
                if (obj == lead) copyableLead = obj;
                obj = obj.cloneNode();
                obj.removeFromParent();
                if (copyableLead == copyableSelection[i]) copyableLead = obj;
                copyableSelection[i] = obj;
            }

            Vector<DocumentNode> vector;
            try {
                vector = new PaintableVector<DocumentNode>(copyableSelection, copyableLead, taskDescription);
            } catch (Exception e) {
                // If building the PaintableVector fails, the same clones are still posted as a
                // plain vector.
                vector = new Vector<DocumentNode>();
                for (int i=0; i < copyableSelection.length; i++) vector.add(copyableSelection[i]);
            }

            taskDescription.setCancellable(false);
            Object obj = vector;

            if (copyableSelection.length == 1) {
                boolean isTextBox = copyableSelection[0] instanceof VisualTextBox;
                isTextBox = isTextBox || 
                        copyableSelection[0] instanceof VisualScrollPane && 
                               (((VisualScrollPane)copyableSelection[0]).getChildAt(0) instanceof VisualTextBox);
                    
                if (isTextBox) obj = copyableSelection[0];
            }

            ClipboardManager.postClipboardContents(obj, this, true);
        } finally {
            // The task is finished even when cloning is cancelled or fails.
            taskDescription.finish();
        }
    }

    public void copy() {
        // Each edit command gives the canvas panel the first chance and falls back to the frame's
        // own handling when the panel returns false.
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null && vcp.copySelection()) return;
        
        copySelection();
    }

    public void paste() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null && vcp.pasteFromClipboard()) return;
        pasteClipboard();
    }

    public void selectAll() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null && vcp.selectAll()) return;
        selectAllObjects();
    }

    protected void selectAllObjects() {
        // Selects every direct child of the current canvas and returns focus to the content panel
        // so keyboard commands reach it.
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        VisualCanvas canvas = getCanvas();
        if (vcp == null || canvas == null) return;
        DocumentNode[] list = new DocumentNode[canvas.getChildCount()];
        for (int i=0; i < canvas.getChildCount(); i++) list[i] = canvas.getChildAt(i);
        getSelectionModel().setSelection(list);
        vcp.getContentPanel().requestFocus();
    }

    /**
     * Hook for pasted audio; the default ignores it.
     */
    protected void pasteAudioEntry(AudioEntry e) {}

    public void pasteObjects(Object[] obj) {
        // Clears lock flags on components, hands audio to pasteAudioEntry, rejects canvas groups,
        // counts canvases and members, and converts other objects to members. Members are then
        // added as one PASTED batch; a mix of canvases and members is refused.
        final String appName = Application.getApplicationName();
        int canvasCtr = 0;
        int memberCtr = 0;

        VisualCanvas vc = getCanvas();
        if (vc == null) {return;}
        final Rectangle r = new Rectangle(0,0,vc.getWidth(), vc.getHeight());
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualComponent) {
                ((VisualComponent)obj[i]).setLocked(false);
                ((VisualComponent)obj[i]).setCloneable(false);
                ((VisualComponent)obj[i]).setProtected(false);
            } else if (obj[i] instanceof AudioEntry) {
                pasteAudioEntry((AudioEntry)obj[i]);
                // Audio is removed from the array so the counting below skips it.
                obj[i] = null;
            }
            if (obj[i] == null) continue;
            if (obj[i] instanceof VisualCanvasGroup) {
                MessageDialog.showErrorDialog(this, Strings.Get("ApplicationFrame.PasteError", appName));
                return;
            } else if (obj[i] instanceof VisualCanvas) {
                canvasCtr++;
            }
            else if (obj[i] instanceof VisualMember) {
                memberCtr++;
                VisualMember m = (VisualMember)obj[i];

                Rectangle2D r2 = m.getBounds();
                // Members lying wholly outside the canvas are centered on it.
                if (!r.intersects(r2)) {
                    vc.center(m);
                }
            }
            else if (obj[i] instanceof VisualMember[]) {
                memberCtr += ((VisualMember[])obj[i]).length;
            } else {
                Object oldObject = obj[i];
                obj[i] = null;
                try {
                    // Foreign objects are converted, fitted and centered. A conversion failure
                    // aborts the whole paste with an error dialog.
                    VisualMember[] m = VisualMember.createVisualMember(oldObject, null);
                    obj[i] = m;
                    layoutPastedObjects(m);
                    memberCtr += m.length;
                } catch (Exception e) {ErrorManager.println(e);}
                if (obj[i] == null) {
                    System.err.println("Unsupported object class: " + oldObject.getClass().getName());
                    MessageDialog.showErrorDialog(this, Strings.Get("ApplicationFrame.ClipboardReadError", appName));
                    return;
                }
            }
        }

        // Nothing pasteable, such as audio alone: returns quietly.
        if (memberCtr == 0 && canvasCtr == 0) return;

        if (memberCtr != 0 && canvasCtr != 0) {
            System.err.println("Cannot paste both page objects and pages at the same time (what goes where?  I'm not sure.)\nmemberCtr = " + memberCtr + " canvasCtr = " + canvasCtr);
            MessageDialog.showErrorDialog(this, Strings.Get("ApplicationFrame.ClipboardPasteError", appName));
            return;
        }

        if (memberCtr > 0) {
            // A flat array is built from single members and member arrays, in clipboard order.
            VisualMember[] m = new VisualMember[memberCtr];
            memberCtr = 0;
            for (int i = 0; i < obj.length; i++) {
                if (obj[i] instanceof VisualMember) m[memberCtr++] = (VisualMember) obj[i];
                else if (obj[i] instanceof VisualMember[]) {
                    VisualMember[] array = (VisualMember[])obj[i];
                    for (int j=0; j < array.length; j++) m[memberCtr++] = array[j];
                }
            }
            // No location and no resizing; the PASTED type keeps centering off.
            add(m, null, AddAction.AddType.PASTED, false, false, false);
        }
        return;
    }

    public void layoutPastedObjects(VisualMember[] m) {
        // Shrinks each member to fit, centers it and spell-checks text boxes. Requires a current
        // canvas.
        VisualCanvas c = getCanvas();
        for (int i=0; i < m.length; i++) {
            fitMemberOnCanvas(c, m[i]);
            c.center(m[i]);
            if (m[i] instanceof VisualTextBox) {
                ((VisualTextBox)m[i]).checkSpelling();
            }
        }
    }

    /**
     * Null leaves the clipboard type choice to ClipboardManager.
     */
    public String[] getPreferredClipboardTypes() {return null;}

	protected void pasteClipboard() {
		// Uses ClipboardManager.javaObjects when set and reads the clipboard only when it is null.
		Object obj = ClipboardManager.javaObjects;
		if (obj == null) obj = ClipboardManager.getClipboardContents(getPreferredClipboardTypes());
		Object[] array;
		if (obj instanceof List) {
                List<?> v = (List<?>) obj;
                array = v.toArray();
		} else {
			array = new Object[] {obj};
		}
		// Document nodes are cloned, so pasting twice does not reuse the stored nodes.
		for (int i=0; i < array.length; i++) {
			if (array[i] instanceof DocumentNode) array[i] = ((DocumentNode)array[i]).cloneNode();
		}
		pasteObjects(array);
	}

    public abstract void updateControls();

    public void cut() {
        // The panel gets the first chance; otherwise a copy followed by a delete that is not
        // treated as a key press.
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null && vcp.cutSelection()) return;
        copy();
        delete(false);
    }

    /**
     * Blocking is delegated to WindowManager; block(cursor) shows that cursor while blocked.
     */
    public void unBlock() {WindowManager.unblock(this);}
    public void block() {WindowManager.block(this, null);}
    public void block(Cursor cursor) {WindowManager.block(this, cursor);}
    public boolean isBlocking() {return WindowManager.isBlocking(this);}

    /**
     * Mode strings stored by setMode. The constructor's caching listener tests DEFAULT_MODE, and
     * isInSlideShow tests SLIDE_MODE.
     */
    public static final String DEFAULT_MODE = "DEFAULT_APPLICATION_FRAME_MODE";
    public static final String SLIDE_MODE = "APPLICATION_FRAME_SLIDE_MODE";
    public abstract boolean supportsTabbedDocuments();
    /**
     * Only the default mode is supported unless a subclass adds others.
     */
    public boolean supportsMode(String applicationFrameMode) {
        return DEFAULT_MODE.equals(applicationFrameMode);
    }
    public boolean areRulersVisible() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null) return getVisualCanvasPanel().areRulersVisible();
        return false;
    }

    public void setRulersVisible(boolean b) {
        // Sets the flag on both the panel and the current canvas.
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null) getVisualCanvasPanel().setRulersVisible(b);

        VisualCanvas vc = getCanvas();
        if (vc != null) getCanvas().setRulersVisible(b);
    }

    public boolean useDefaultObjectMenu() {return true;}

    /**
     * Minimum used by lockInMinSize and pack; it is smaller on small screens.
     */
    protected Dimension getApplicationFrameMinSize() {
        if (UIPreference.isSmallScreen()) {
            return new Dimension(600, 500);
        }
        return new Dimension(730, 600);
    }

    public JStatusBar getStatusBar() {return statusBar;}

    JStatusBar statusBar = new JStatusBar();
    JPanel contentPane = new JPanel();

    boolean showingStatusBar = false;
    /**
     * Repacks, which reapplies saved or screen-sized bounds, then repaints.
     */
    public void setShowingStatusBar(boolean showingStatusBar) {
        if (this.showingStatusBar != showingStatusBar) {
            this.showingStatusBar = showingStatusBar;
            statusBar.setVisible(showingStatusBar);
            pack();
            repaint();
        }
    }

    public boolean isShowingStatusBar() {return showingStatusBar;}

    /**
     * Except on Mac, each resize below the minimum is pushed back up. Example: 500x700 on a normal
     * screen becomes 730x700.
     */
    protected void lockInMinSize() {
        if (OSTricks.usingMac) return;
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                Dimension minSize = getApplicationFrameMinSize();
                setSize(
                    getWidth() < minSize.width ? minSize.width : getWidth(),
                    getHeight() < minSize.height ? minSize.height : getHeight());
            }
        });
    }
    protected LocalizedMenu objectMenu;
    public LocalizedMenu getObjectMenu() {return objectMenu;}

    public VisualCanvas getCanvas() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null) return null;
        return vcp.getCanvas();
    }
    protected SimpleDocumentManager documentManager;
    public SimpleDocumentManager getDocumentManager() {return documentManager;}

    public abstract JMenuItem[][] getRulerContextualMenuItems();

    public abstract String[] getMediaLibraryKeys();
    public abstract boolean getMediaLibraryDefaultState(String key);

	/**
	 * Collapses bursts of action events into one pending updateControls through the dirty flag,
	 * and repairs links after adds and removes. On editor switches it attaches the new selection
	 * model, uncaches the shown canvas, caches the others, and refreshes the title, slider and
	 * controls.
	 */
	class DocumentManagerListener implements ListDataListener, ChangeListener, ActionManagerListener {
        boolean dirty = false;
        public void actionPerformed(ActionManagerEvent e) {
            synchronized (this) {
                // Each event queues the runnable, but the first one to run clears the flag, so the
                // rest return early.
                dirty = true;
                SwingUtilities.invokeLater(updaterRunnable);
                Action obj = e.getSourceAction();
                if (obj instanceof AddAction ||obj instanceof RemoveAction) {
                    proofLinks();
                }
            }
        }
        Runnable updaterRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized(DocumentManagerListener.this) {
                    if (!dirty) return;
                    dirty = false;
                }
                updateControls();
            }
        };
        @Override
        public void stateChanged(ChangeEvent e) {
            DocumentManager documentManager = getDocumentManager();
            String name = "";
            DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
            VisualCanvas newCanvas = null;
            if (docEditor != null) {
                SelectionModel sm = docEditor.getSelectionModel();
                // The newly selected editor's model joins the frame's selection delegate.
                selectionModelDelegate.addSelectionModel(sm);

                newCanvas = (VisualCanvas)docEditor.get("VisualCanvas", null);
                if (newCanvas != null) {
                    name = newCanvas.getName();
                    name = MiscIO.getFileNameWithoutSuffix(name);
                    newCanvas.uncache();
                }
            }
            
            for (int i=0; i < documentManager.getDocumentEditorCount(); i++) {
                docEditor = documentManager.getDocumentEditor(i);
                VisualCanvas c = (VisualCanvas)docEditor.get("VisualCanvas", null);
                if (c != newCanvas) {
                    c.cache();
                }
            }
            
            updateFrameTitle();
            VisualCanvas vc = getCanvas();
            if (vc != null) {
                // Reselects the editor of the shown canvas and points the magnification slider at
                // the new panel.
                setSelectedCanvas(vc);
                MagnificationSlider ms = getMagnificationSlider();
                if (ms != null) {ms.setVisualCanvasPanel(getVisualCanvasPanel());}
            }
            updateControls();
            // Fired with null selections so listeners re-read the new model.
            selectionModelDelegate.fireListeners(null, null);
        }
        
        
        @Override
        public void contentsChanged(ListDataEvent e) {updateControls();}
        @Override
        public void intervalAdded(ListDataEvent e) {contentsChanged(e);}
        @Override
        public void intervalRemoved(ListDataEvent e) {contentsChanged(e);}
    }

    protected void proofLinks() {
        // Walks the current document from its root. A link to a node is pointed at the live node
        // with the same ID, or replaced by that ID when the node is gone; numeric links are
        // reattached once their ID exists again.
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor instanceof VisualDocumentEditor) {
            VisualCanvasPanel vcp = ((VisualDocumentEditor)docEditor).getVisualCanvasPanel();
            if (vcp == null) return;
            VisualCanvas vc = vcp.getCanvas();
            if (vc == null) return;
            DocumentNode root = vc.getDocument().getRoot();
            proofLinks(root);
        }
    }

    private void proofLinks(DocumentNode node) {
        if (node instanceof VisualComponent) {
            Hyperlink[] links = ((VisualComponent)node).getLinks();
            for (int i=0; i < links.length; i++) {
                if (links[i].getObject() instanceof DocumentNode) {
                    DocumentNode l2 = (DocumentNode)links[i].getObject();
                    Object child = node.getDocument().getObjectByID(l2.getID());
                    // Target gone: the ID is stored so the link can be restored later.
                    if (child == null) {
                        links[i].setObject(new Long(l2.getID()));
                    } else if (child != l2) {
                        links[i].setObject(child);
                    }
                }
                else if (links[i].getObject() instanceof Number) {
                    long id = ((Number)links[i].getObject()).longValue();
                    Object child = node.getDocument().getObjectByID(id);
                    if (child != null) {
                        links[i].setObject(child);
                    }
                }
            }

            int i = node.getChildCount();
            if (node instanceof DocumentNode) i = node.getChildCount();
            for (int j=0; j < i; j++) proofLinks(node.getChildAt(j));
        }

        for (int j=0; j < node.getChildCount(); j++) {
            DocumentNode n = node.getChildAt(j);
            proofLinks(n);
        }
    }

    /**
     * For the current canvas, or every canvas in its group, collects unlocked members whose bounds
     * do not touch the canvas. All of them are removed in one transparent CombinedAction, and the
     * method waits for it.
     */
    public void removeOutlyingMembers() {
        VisualCanvas currentCanvas = null;
        DocumentEditor docEditor = getDocumentEditor();

        if (docEditor == null) return;
        currentCanvas = getCanvas();
        if (currentCanvas == null) return;

        VisualCanvas[] allCanvases = new VisualCanvas[] {currentCanvas};
        if (currentCanvas.getCanvasGroup() != null) {
            allCanvases = currentCanvas.getCanvasGroup().getAllCanvases();
        }

        List<Action> actions = Lists.newArrayList();
        for (VisualCanvas vc : allCanvases) {
            Rectangle canvasBounds = vc.getBounds().getBounds();

            Vector<VisualMember> v = new Vector<VisualMember>(vc.getChildCount());
            for (int i=0; i < vc.getChildCount(); i++) {
                // Every direct canvas child is cast to VisualMember.
                VisualMember m = (VisualMember)vc.getChildAt(i);
                Rectangle mb = m.getBounds().getBounds();
                if (!canvasBounds.intersects(mb) && !m.isLocked()) {
                    v.add(m);
                }
            }

            if (v.size() > 0) {
                VisualMember[] children = v.toArray(new VisualMember[v.size()]);
                try {
                    RemoveAction removeAction =
                        new RemoveAction(docEditor.getActionManager().newActionContext(), children);
                    actions.add(removeAction);
                } catch (LockedException e2) {
                    e2.printStackTrace();
                }
            }
        }
        if (actions.size() > 0) {
			try {
				CombinedAction removeAllAction = new CombinedAction(docEditor.getActionManager().newActionContext(), actions);
				removeAllAction.setTransparent(true);
				docEditor.getActionManager().perform(removeAllAction);
				docEditor.getActionManager().waitForAction(removeAllAction.getActionID());
			} catch (Exception e) {
	        	ErrorManager.println(e);			
			}
        }
    }

    public void updateLocale(Locale newLocale) {
        // Switches the string tables to the new locale.
        Strings.updateLocale(newLocale);
    }

    protected Point2D getCenterForNewTextBox() {
        // Starts at the canvas center and steps diagonally by NEW_TEXT_BOX_OFFSET while more than
        // 200 units remain below and to the right. An untouched, unlocked text box near a spot is
        // selected instead and null returned; an empty spot is returned at once.
        if (getCanvas() == null) return null;

        Point2D desiredCenter = getCanvas().getCenter();

        while ((getCanvas().getHeight() > desiredCenter.getY() + 200) &&
            getCanvas().getWidth() > desiredCenter.getX() + 200) {
            // Searches within a radius of 40 around the spot.
            VisualMember m = getUnusedTextBoxNear(desiredCenter, 20*2);
            boolean untouched = isUntouched(m);
            if (m == null) return desiredCenter;	  // they want a new textbox
            else {
                if (untouched && !m.isLocked()) {
                    // select the top-level member on the canvas
                    while (!(m.getParent() instanceof VisualCanvas)) 
                        m = (VisualMember)m.getParent();  
                    getSelectionModel().setLeadingSelection(m);
                    getVisualCanvasPanel().setMode(ScrollablePreview.DEFAULT_MODE);
                    return null; //don't add textbox if an available textbox has been found
                }
                // Example: from 400,300 the spot moves to 440,340, then 480,380, until less than
                // 200 remains to the bottom or right edge.
                desiredCenter.setLocation(desiredCenter.getX() + NEW_TEXT_BOX_OFFSET,
                    desiredCenter.getY() + NEW_TEXT_BOX_OFFSET);
            }
        }
        // When room runs out, the last position minus one offset is returned.
        desiredCenter.setLocation(desiredCenter.getX() - NEW_TEXT_BOX_OFFSET,
            desiredCenter.getY() - NEW_TEXT_BOX_OFFSET);
        return desiredCenter;
    }
    
    /**
     * Public and mutable, shared by all frames.
     */
    public static int NEW_TEXT_BOX_OFFSET = 40;
    
    /**
     * Looks through a bubble's second child and a scroll pane's first child to find the text. True
     * only for text still set to clear when editing begins; null gives false.
     */
    protected static boolean isUntouched(VisualMember m) {
        VisualMember text = m instanceof VisualTextBox ? (VisualTextBox)m : null;
        if (m instanceof VisualBubble) text = (VisualMember)m.getChildAt(1);
        if (text instanceof VisualScrollPane) text = (VisualMember)text.getChildAt(0);
        if (text instanceof VisualTextBox) {
            return ((VisualTextBox)text).isDeleteTextWhenEditingBegins();
        }
        return false;
    }
    
    /** 
     * @return either a VisualTextBox untouched by user near the desiredCenter
     * or null if there are none near
     */
    protected VisualTextBox getUnusedTextBoxNear(Point2D desiredCenter,
        int fudgeRadius) {
        VisualMember m = null;
        VisualTextBox textBox = null;

        DocumentNode[] currentElements = getVisualCanvasPanel().getCanvas().getChildArray();
        for (int i=currentElements.length-1; i >= 0; i--) {
            m = (VisualMember)currentElements[i];
            if (m instanceof VisualBubble) m = (VisualMember)m.getChildAt(1);
            if (m instanceof VisualScrollPane) m = (VisualMember)m.getChildAt(0);
            textBox = null;
            if (m instanceof VisualTextBox) textBox = (VisualTextBox)m;

            if (textBox != null && textBox.isUnused()) {
	            Rectangle2D bounds = textBox.getBounds();
	            Point2D center = new Point2D.Double(bounds.getCenterX(),bounds.getCenterY());
	            if (desiredCenter.distance(center) < fudgeRadius)
	                return textBox;
            	}
        }
        return null;
    }
    
    protected ResourceMenuItem createCheckForUpdatesMenuItem(final String applicationString, final int majorVersion, final float version) {
        return new ResourceMenuItem(Strings.getDefaultStrings(), "Application.menuCheckForUpdates", null) {
            
            @Override
            public URL getURL() {
                // The major version is turned into a letter: 1 gives 'A', 3 gives 'C'.
                char versionLetter = (char)('A' + majorVersion - 1);
                String productName = applicationString + versionLetter;
                String versionString = "" + version;
                String platform = OSTricks.getSimpleOSName();
                String locale = Locale.getDefault().getLanguage();
                // A localized template is filled with language, product name, version and OS name.
                // A malformed result falls back to the item's own URL.
                String updateURL = 
                    Strings.getDefaultStrings().get("Application.CheckForUpdatesURL", locale, productName, versionString, platform);
                try {
                    return new URL(updateURL);
                } catch (MalformedURLException e) {
                    return super.getURL();
                }
            }
           
        };
        
    }
        
    /**
     * Builds the common preference list in a fixed order. The collaboration preference is added
     * only when collaboration.available is not false.
     */
    public static Vector<Preference> makeGeneralPrefs(ApplicationFrame frame) {
        Vector<Preference> v = new Vector<Preference>();
        v.add(new LocalePreference());
        v.add(new ApplicationLibraryPreference(frame));
        v.add(new OnlineLibraryPreference(frame));
        v.add(new NettrekkerPreference(frame));
        v.add(new UserLibraryPreference(frame));
        v.add(new ProxyPreference());
        if (PreferenceManager.roaming.getBoolean("collaboration.available", true)) {
            v.add(new CollaborationPreference());
        }
        v.add(new TextBoxPreference());
        v.add(new SpellCheckPreference(true));
        v.add(new UndoLimitPreference());
        v.add(new PrintHandlingPreference());
        v.add(new HandleSizePreference());
        v.add(new LibraryViewPreference());
        v.add(new LargerDialogFontSizePreference());
        v.add(new TooltipsPreference());
        return v;
    }
    
    /** Renders the visual member into a single VisualImage object.
     */
    public static VisualImage rasterizeVisualMember(VisualMember member, Rectangle2D preferredBounds) {
        // Works on an unlocked clone, so the original is untouched. The clone is transformed to
        // preferredBounds before painting, so preferredBounds sets the rendered size, while the
        // image is placed at the original bounds.
        member = (VisualMember)member.cloneNode();
        member.setLocked(false);
        Rectangle2D bounds = member.getBounds();
        
        // member and all the children will be translated and scaled to the right bounds
        member.transform(new RectangularTransform(member.getBounds(), preferredBounds));

        BufferedImage rasterizedImage = MiscAWT.paint(new Object[] {member}, null, false, true, true);
        VisualImage rasterizedMember = new VisualImage(rasterizedImage);
        // the resulting image is placed at the member's original bounds
        rasterizedMember.setBounds(bounds);

        return rasterizedMember;
    }
    
    
    public static VisualImage rasterizeVisualMembers(VisualMember[] members) {
        // Sorts the caller's array in place by each member's index in its own parent; pairs
        // involving a parentless member compare equal.
        Arrays.sort(members, new Comparator<DocumentNode>() {
            public int compare(DocumentNode first, DocumentNode second) {
                DocumentNode firstParent = first.getParent();
                DocumentNode secondParent = second.getParent();
                if (firstParent == null || secondParent == null) return 0;
                Integer firstIndex = firstParent.getIndex(first);
                Integer secondIndex = secondParent.getIndex(second); 
                return firstIndex.compareTo(secondIndex);
            }});
        // The combined bounds of all members become the image's bounds.
        Rectangle2D bounds = MiscAWT.getBounds(members, null, false);
        BufferedImage rasterizedImage = MiscAWT.paint(members, null, false, false, true);
        VisualImage rasterizedMember = new VisualImage(rasterizedImage);
        // the resulting image is placed at the members' combined bounds
        rasterizedMember.setBounds(bounds);

        return rasterizedMember;
    }
    
    /**
     * Keeps a slider, a percentage field and the selected canvas panel's zoom in step. Reentry
     * counters stop each control's listener from reacting to changes made by the others.
     */
    private static class MagnificationSlider extends JPanel {
        LocalizedLabel label = new LocalizedLabel(Strings.getDefaultStrings(), "ApplicationFrame.ZoomLabel");
        FloatSlider slider = new FloatSlider(0f, 1f);
        /**
         * Percentage field limited to 10..1000, matching the zoom range of 0.1..10.
         */
        IntegerPanel intPanel = new IntegerPanel(10, 1000, 100, 5);
        Icon moreIcon = new ImageIcon(MagnificationSlider.class.getResource("resources/small_round_button.png"));
        JButton moreButton = new JButton(moreIcon);
        JPopupMenu popup = new JPopupMenu();
        
        public float getMagnification() {
            return magnification;
        }
        
        float magnification = 1f;
        
        public void setMagnification(float nm) {
            setMagnification(nm, false);
        }
                
        /**
         * Updates the slider and the field, then applies the zoom to the current panel if it
         * differs and lies within 0.1..10. forceUpdate pushes the value even when unchanged, which
         * is used when syncing from a panel.
         */
        private void setMagnification(float newMagnification, boolean forceUpdate ) {
            if (!forceUpdate && newMagnification == magnification) return;
            magnification = newMagnification;
            setSliderValue(newMagnification);
            adjustingIntPanel++;
            // Rounded percentage clamped to 10..1000. Example: 1.234 becomes 123.
            int i = (int)(newMagnification * 100 + .5f);
            if (i < 10) i = 10;
            if (i > 1000) i = 1000;
            intPanel.setInt(i);
            adjustingIntPanel--;
            
            // Attaches to the frame's panel lazily when none has been set.
            if (currentVCP == null) if (frame.getVisualCanvasPanel() != null) setVisualCanvasPanel(frame.getVisualCanvasPanel());
            if (currentVCP != null) {
                float f = (float)currentVCP.getZoom();
                if (f != newMagnification && newMagnification >= .1 && newMagnification <= 10) {
                    adjustingVCP++;
                    currentVCP.setZoom(newMagnification);
                    adjustingVCP--;
                }
            } else System.out.println("Can't set magnification, the current VCP is null.");
        }
        
        private int adjustingVCP = 0;

        private int adjustingSlider = 0;
        ChangeListener sliderListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Ignores slider moves made by setSliderValue.
                if (adjustingSlider > 0) return;
                setMagnification(getSliderValue());
            }
        };

        private int adjustingIntPanel = 0;
        ChangeListener intPanelListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Ignores field changes made by setMagnification itself.
                if (adjustingIntPanel > 0) return;
                float f = (float)intPanel.getInt() / 100f;
                setMagnification(f);
            }
        };
        
        /**
         * Last known zoom per panel, held weakly so closed panels can be collected.
         */
        WeakHashMap<VisualCanvasPanel,Float> table = new WeakHashMap<VisualCanvasPanel,Float>();
        VisualCanvasPanel currentVCP;
        /**
         * A panel's zoom change is recorded and forced into the controls.
         */
        PropertyChangeListener vcpListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("zoom")) {
                    VisualCanvasPanel vcp = (VisualCanvasPanel)e.getSource();
                    table.put(vcp, new Float(vcp.getZoom()));
                    setMagnification((float)vcp.getZoom(), true);
                }
            }};
        
        public void setVisualCanvasPanel(VisualCanvasPanel vcp) {
            // Without a panel the controls are disabled. A panel seen for the first time gets the
            // listener once and has its zoom recorded; a known panel restores its recorded zoom.
            currentVCP = vcp;
            MiscAWT.setEnabled(this, vcp != null);
            if (vcp == null) return;

            Float f = table.get(vcp);
            if (f == null) {
                table.put(vcp, new Float(vcp.getZoom()));
                vcp.addPropertyChangeListener(vcpListener);
                setMagnification((float)vcp.getZoom(), true);
            }
            else setMagnification(f.floatValue(), true);
        }

        protected Vector<ChangeListener> listeners;
        public void addChangeListener(ChangeListener l) {
            if (listeners == null) listeners = new Vector<ChangeListener>();
            listeners.add(l);
        }
        public void removeChangeListener(ChangeListener l) {
            if (listeners == null) return;
            listeners.remove(l);
        }
        protected void fireChangeListener() {
            // A failing listener is printed and the remaining ones still run.
            if (listeners == null) return;
            for (int i=0; i < listeners.size(); i++) {
                ChangeListener l = listeners.get(i);
                try {
                    l.stateChanged(new ChangeEvent(this));
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        public MagnificationSlider(final ApplicationFrame frame) {
            super(new GridBagLayout());
            this.frame = frame;
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 1;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(3,3,3,3);
            
            // Label, slider, field and menu button sit in one row; only the slider stretches
            // horizontally.
            add(label, c);
            c.gridx++;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(slider, c);
            c.gridx++;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            add(intPanel, c);
            c.gridx++;
            add(moreButton, c);
            moreButton.setBorderPainted(false);
            moreButton.setContentAreaFilled(false);
            slider.addChangeListener(sliderListener);
            intPanel.addChangeListener(intPanelListener);
            
            zoomToEverything = new JMenuItem(Strings.Get("ApplicationFrame.ZoomToEverthingMenu"));
            zoomToFit = new JMenuItem(Strings.Get("ApplicationFrame.ZoomToFitMenu"));
            zoomToSize = new JMenuItem(Strings.Get("ApplicationFrame.ZoomToSizeMenu"));
            if (frame.includeZoomToEverything()) popup.add(zoomToEverything);
            popup.add(zoomToFit);
            popup.add(zoomToSize);
            zoomToEverything.addActionListener(popupListener);
            zoomToFit.addActionListener(popupListener);
            zoomToSize.addActionListener(popupListener);
            
            {
                Dimension d = slider.getPreferredSize();
                // Fixed preferred width of 100 for the slider.
                d.width = 100;
                slider.setPreferredSize(d);
            }
            moreButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (popup.isVisible()) {
                        popup.setVisible(false);
                    }
                    else {
                        Dimension d = popup.getPreferredSize();
                        // Opens the popup directly above the button, offset upward by the popup's
                        // own height.
                        popup.show(moreButton, 0, 0 - d.height);
                    }
                }});
        }
        
        JMenuItem zoomToEverything;
        JMenuItem zoomToFit;
        JMenuItem zoomToSize;
                
        /**
         * Piecewise linear map from slider 0..1 to zoom 0.1..10 with 1.0 at the midpoint. Example:
         * 0.25 gives (0.5*90+10)/100 = 0.55, and 0.75 gives (0.5*900+100)/100 = 5.5.
         */
        public float getSliderValue() {
            // returns a value from .1 to 10
            float f = slider.getFloatValue();
            if (f < .5) {
                f *= 2;
                f *= 90f;
                f += 10f;		// at .5, it's 100
                return f / 100f;
            } else {
                f = (f - .5f)*2f;
                f *= 900f;
                f += 100f;		// at .5, it's 100
                return f / 100f;
            }
        }
        /**
         * Inverse of getSliderValue after clamping to 0.1..10. Example: 0.55 gives (0.45/0.9)/2 =
         * 0.25, and 5.5 gives (4.5/9)/2+0.5 = 0.75.
         */
        public void setSliderValue(float magnification) {
            // is .1 to 10
            adjustingSlider++;
            if (magnification < .1f) magnification = .1f;
            if (magnification > 10f) magnification = 10f;

            if (magnification < 1) {
                float f = magnification;
                f -= .1f;
                f = (float)(f / .9);
                slider.setFloatValue(f / 2f);
            } else {
                float f = magnification;
                f -= 1f;
                f /= 9f;
                slider.setFloatValue(f / 2f + .5f);
            }
            adjustingSlider--;
        }
        
        ActionListener popupListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Popup commands are ignored when no panel is attached.
                if (currentVCP == null) return;
                Object src = e.getSource();
                if (src == zoomToEverything) MagnificationSlider.this.zoomEverything();
                else if (src == zoomToFit) MagnificationSlider.this.zoomToFit();
                else if (src == zoomToSize) MagnificationSlider.this.zoom100();
            }
        };
        public void zoomEverything() {frame.zoomToEverything();}
        public void zoomToFit() {frame.zoomToFit();}
        public void zoom100() {frame.zoomTo100();}
        public void zoomIn() {if (Tech4Learning.isDebugging()) System.out.println("Magnification Slider: received request to zoom in");frame.zoomIn();}
        public void zoomOut() {if (Tech4Learning.isDebugging()) System.out.println("Magnification Slider: received request to zoom out");frame.zoomOut();}
        
        ApplicationFrame frame;
    }

    /**
     * On first use, creates the listener vector and hooks the document manager so each newly
     * selected panel receives masterPropertyChangeListener. A listener already present is not
     * added again.
     */
    public void addVCPPropertyChangeListener(final PropertyChangeListener propertyChangeListener) {
        synchronized (masterPropertyChangeListener) {
            if (vcpListeners == null) {
                vcpListeners = new Vector<PropertyChangeListener>();
                
                getDocumentManager().addChangeListener(new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent e) {
                        registerVCP();
                    }
                });
                
                registerVCP();
            }
        }
        
        if (!vcpListeners.contains(propertyChangeListener)) {
            vcpListeners.add(propertyChangeListener);
        }
    }
    
    /**
     * A client property marks panels that already carry the master listener, so returning to a
     * document does not add it twice.
     */
    private void registerVCP() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null) return;
        
        if (vcp.getClientProperty("ApplicationFrame.VCPListener") == null) {
            vcp.putClientProperty("ApplicationFrame.VCPListener", Boolean.TRUE);
            vcp.addPropertyChangeListener(masterPropertyChangeListener);
        }
    }
    
    // This listener is registered for all the VCPs and it dispatches the events to
    // any registered listeners.  This is necessary so we don't have to keep track of the open vcps 
    // to remove listeners. 
    PropertyChangeListener masterPropertyChangeListener;
    Vector<PropertyChangeListener> vcpListeners;
    public void removeVCPPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        synchronized (masterPropertyChangeListener) {
            if (vcpListeners == null) return;
            vcpListeners.remove(propertyChangeListener);
        }
    }

    /** Shows the dialog to share the current document to MyK12.
     */
    protected void showMyK12ShareDialog() {
        // Opens the sharing dialog for this frame.
        MyK12ShareLocationPane.showDialog(this);
    }

    /** Sets the current canvas to the specified units.
     */
    public void setCanvasUnits(final UnitConversion.Unit newUnits) {
        // Does nothing with no canvas or unchanged units. A LockedException is reported through
        // ErrorManager.
        try {
            final VisualCanvas currentCanvas = getCanvas();
            if (currentCanvas == null) return;
            if (currentCanvas.getUnits() == newUnits) return;
            SetUnitsAction setUnitsAction = new SetUnitsAction(getDocumentEditor().getActionManager().newActionContext(), new VisualCanvas[] {currentCanvas}, newUnits);
            getDocumentEditor().getActionManager().perform(setUnitsAction);
        } catch (LockedException e) {
            ErrorManager.catchError(this, e);
        }
    }

    public void setGuideAndGridSnap(boolean snap) {
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor == null) throw new NullPointerException("There doesn't appear to be a document editor open/selected.");
        
        VisualCanvas canvas = getCanvas();
        // Snapping counts as on only when both grid and guide snapping are on. A ChangeGridAction
        // is performed only when that differs from the request.
        boolean autoAlignOn = canvas.getGuides().isGridSnapOn() && canvas.getGuides().isGuideSnapOn();
        System.out.println("requesting to set it to: " + snap + ", it currently is: " + autoAlignOn);
        if (autoAlignOn != snap) {
            try {
                ChangeGridAction action = new ChangeGridAction(docEditor.getActionManager().newActionContext(), canvas, VisualCanvas.Guides.SNAP, snap);
                docEditor.getActionManager().perform(action);
            } catch (LockedException e) {}
        }
    }
    
    
    public boolean supportsStatusBarTasks() {return false;}
    
    final protected void doSaveAs(final boolean asCopy) {
        // Prepares the window manager for a dialog, then runs saveAs on a new thread.
        WindowManager.preparingDialog();
        Thread t = new Thread("Save-Thread") {
            @Override
            public void run() {saveAs(asCopy);}};
        t.start();
    }
    
    protected void saveAs(boolean asCopy) {
        // Clears the saved file so save() asks for a location, keeping the old file as the last
        // saved file. Afterwards a document in a group it does not own keeps no saved file;
        // otherwise a copy, or a save that left no file, restores the previous one.
        try {
            unselectControls();
            AudioEntryEditor.stopAll();
            FileDocumentEditor docEditor = getDocumentEditor();
            File prevSavedFile = docEditor.getSavedFile();
            
            // temporary setLastSavedFile...
            docEditor.setLastSavedFile(prevSavedFile);
            
            // set to null to throw up choose file dialog
            docEditor.setSavedFile(null);
            try {
                docEditor.save(null, asCopy);
            } catch (UserCancelledException cancelled) {
                
            }
            if (!docEditor.getCollaborationGroup().isSelfOwned()) docEditor.setSavedFile(null); 
            else 
                if (asCopy || docEditor.getSavedFile() == null) docEditor.setSavedFile(prevSavedFile);
            updateFrameTitle();
        } catch (Exception e) {
            e.printStackTrace();            
        }
    }


    /**
     * Checks the first editor of every visible frame. If any is dirty or has never been saved,
     * asks whether to save first. Answer 1 saves each dirty first editor on a worker thread,
     * raises the foremost frame again and then exports; otherwise the export starts at once.
     * runInEDT chooses between the event thread and a new export thread.
     */
    public void checkSaveBeforeExport(final Runnable exportRunnable, final boolean runInEDT) {
        
        String exportSaveKey = "save.before.export";
        Frame[] f = WindowManager.getVisibleFrames();
        boolean isDirty =false;
        for (int i=0; i < f.length; i++) {
            Frame fr = f[i];
            if (fr instanceof ApplicationFrame) {
                ApplicationFrame appFrame = (ApplicationFrame)fr;
            	DocumentManager docManager = appFrame.getDocumentManager(); 
            	FileDocumentEditor de = (FileDocumentEditor)docManager.getDocumentEditor(0);
            	File saved = de.getSavedFile();
				if (de.isDirty() || saved == null) isDirty = true;
            }
        }
        if (isDirty) {
            String msg = Strings.Get("SaveBeforeExportMessage");
            String title = Strings.Get("SaveBeforeExportTitle");
            int r = MessageDialog.showDialog(this, title, MessageDialog.QUESTION_ICON, msg, null, MessageDialog.interpretOptions(MessageDialog.NO_YES_OPTIONS), null, null, exportSaveKey, true);
            if (r == 1) {
                Thread thread = new Thread("save") {
                    @Override
                    public void run() {
                        // The foremost frame is captured before saving and raised afterwards,
                        // since saving may bring other frames forward.
                        Frame front = WindowManager.getForemostFrame();
                        Frame[] f = WindowManager.getVisibleFrames();
                        for (int i=0; i < f.length; i++) {
                            Frame fr = f[i];
                            if (fr instanceof ApplicationFrame) {
                                ApplicationFrame appFrame = (ApplicationFrame)fr;
                                DocumentManager docManager = appFrame.getDocumentManager();
                                FileDocumentEditor de = (FileDocumentEditor)docManager.getDocumentEditor(0);
                                if (de.isDirty()) {
                                    de.save();
                                }
                            }
                        }
                        front.toFront();
                        front.setState(JFrame.NORMAL);


                        if (runInEDT) {
                            MiscAWT.runInEventDispatchThread(false, exportRunnable);
                        } else {
                            Thread t = new Thread(exportRunnable, "export-thread");
                            t.start();
                        }
                    }};
                MiscAWT.runOffEventDispatchThread(false, thread);
            }
            else {
                if (runInEDT) {
                    MiscAWT.runInEventDispatchThread(false, exportRunnable);
                } else {
                    Thread t = new Thread(exportRunnable, "export-thread");
                    t.start();
                }
            }
        }
        else {
            if (runInEDT) {
                MiscAWT.runInEventDispatchThread(false, exportRunnable);
            } else {
                Thread t = new Thread(exportRunnable, "export-thread");
                t.start();
            }
        }        
    }

} // end class
