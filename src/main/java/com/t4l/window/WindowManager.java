/*
 * Finds the program's frames and the document editors open in them, blocks and unblocks frames,
 * and closes windows after asking whether to save. Blocking is counted per frame: block and
 * unblock change the count under a lock, then updateGlassPane runs on the event thread. It
 * installs an input-absorbing glass pane when a frame becomes blocked and restores the frame's
 * previous pane when the count reaches zero. The three maps are weakly keyed, so their entries do
 * not keep a frame alive. Closing asks its question on a background thread and disposes the frame
 * on the event thread.
 */
package com.t4l.window;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JPanel;
import javax.swing.MenuSelectionManager;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.MultiFrameApplication;
import com.t4l.error.ErrorManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

/** Keeps track of the program's windows: finding, blocking and closing them. */
public class WindowManager {
	/** True once the program is shutting down. */
	public static volatile boolean systemClosing = false;

	static {
		// The hook runs when the JVM begins to exit, so code still running at that point can check
		// systemClosing.
		Runtime.getRuntime().addShutdownHook(new Thread("WindowManager shutdown") {
			public void run() {
				systemClosing = true;
			}
		});
	}

	/** How many times each frame is blocked, the glass pane it had before, and the cursor shown. */
	private static final Map<ApplicationFrame, Integer> blockCounts = new WeakHashMap<ApplicationFrame, Integer>();
	/**
	 * Entries are added and removed only inside updateGlassPane on the event thread; a key here
	 * means the blocking pane is up.
	 */
	private static final Map<ApplicationFrame, Component> oldGlassPanes = new WeakHashMap<ApplicationFrame, Component>();
	/**
	 * Only the first block of a frame sets this, so nested blocks keep the first cursor.
	 */
	private static final Map<ApplicationFrame, Cursor> cursors = new WeakHashMap<ApplicationFrame, Cursor>();

	public static Frame[] getVisibleFrames() {
		List<Frame> list = new ArrayList<Frame>();
		for (Frame f : Frame.getFrames()) {
			if (f.isVisible()) list.add(f);
		}
		return list.toArray(new Frame[list.size()]);
	}

	/** The active frame, else the most recently made visible frame, else null. */
	public static Frame getForemostFrame() {
		Frame[] frames = getVisibleFrames();
		for (Frame f : frames) {
			if (f.isActive() || f.isFocused()) return f;
		}
		return frames.length == 0 ? null : frames[frames.length - 1];
	}

	/** The main screen's bounds without taskbars and menu bars. */
	public static Rectangle getScreenBounds() {
		// A headless environment has no screen, so a fixed 1024x768 area is returned instead.
		if (GraphicsEnvironment.isHeadless()) return new Rectangle(0, 0, 1024, 768);
		Rectangle r = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration()
				.getBounds();
		Insets i = OSTricks.getScreenInsets();
		// Insets are cut from each side, so a 1920x1080 screen with a 25-pixel top bar gives (0,
		// 25, 1920, 1055).
		return new Rectangle(r.x + i.left, r.y + i.top, r.width - i.left - i.right, r.height - i.top - i.bottom);
	}

	private static List<DocumentEditor> getAllDocumentEditors() {
		List<DocumentEditor> list = new ArrayList<DocumentEditor>();
		for (Frame f : Frame.getFrames()) {
			// Disposed frames and frames without a document manager are skipped, so only editors
			// of live windows are searched.
			if (!(f instanceof ApplicationFrame) || !f.isDisplayable()) continue;
			SimpleDocumentManager m = ((ApplicationFrame) f).getDocumentManager();
			if (m == null) continue;
			for (int a = 0; a < m.getDocumentEditorCount(); a++) {
				list.add(m.getDocumentEditor(a));
			}
		}
		return list;
	}

	/** The open editor of a saved file, or null. */
	public static FileDocumentEditor getDocumentEditor(File file) {
		for (DocumentEditor e : getAllDocumentEditors()) {
			// file must not be null. It is compared by File.equals with each editor's saved file,
			// and an editor that was never saved never matches.
			if (e instanceof FileDocumentEditor && file.equals(((FileDocumentEditor) e).getSavedFile()))
				return (FileDocumentEditor) e;
		}
		return null;
	}

	/** The open editor shared in a collaboration group, or null. */
	public static FileDocumentEditor getDocumentEditorByCollaborationGroupID(String groupID) {
		for (DocumentEditor e : getAllDocumentEditors()) {
			if (e instanceof FileDocumentEditor) {
				FileDocumentEditor fe = (FileDocumentEditor) e;
				// groupID must not be null. Editors outside any group are skipped.
				if (fe.getCollaborationGroup() != null && groupID.equals(fe.getCollaborationGroup().getGroupID()))
					return fe;
			}
		}
		return null;
	}

	/** Stops a frame taking mouse and key input, showing a cursor (null: the wait cursor), until unblocked. */
	public static void block(ApplicationFrame f, Cursor cursor) {
		// The count and the first cursor change together under the lock; the glass pane itself
		// changes later on the event thread.
		synchronized (blockCounts) {
			Integer n = blockCounts.get(f);
			blockCounts.put(f, n == null ? 1 : n + 1);
			if (n == null) cursors.put(f, cursor == null ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : cursor);
		}
		updateGlassPane(f);
	}

	/** Ends one block(); the frame takes input again when every block has ended. */
	public static void unblock(ApplicationFrame f) {
		synchronized (blockCounts) {
			Integer n = blockCounts.get(f);
			// Unblocking a frame that is not blocked does nothing, which lets unblockAll pass
			// every frame through here.
			if (n == null) return;
			if (n > 1) blockCounts.put(f, n - 1);
			else blockCounts.remove(f);
		}
		updateGlassPane(f);
	}

	/** On the event thread, puts up or takes down the input-eating glass pane as the block count says. */
	private static void updateGlassPane(final ApplicationFrame f) {
		MiscAWT.runInEventDispatchThread(false, new Runnable() {
			public void run() {
				// The block state is read again here rather than passed in. When several updates
				// queue up, each one applies the latest state, and the installed check stops the
				// pane from being added or restored twice.
				boolean installed = oldGlassPanes.containsKey(f);
				if (isBlocking(f) && !installed) {
					JPanel glass = new JPanel();
					glass.setOpaque(false);
					// The empty listeners make the glass pane take mouse and motion events, so
					// those events never reach the components below it.
					glass.addMouseListener(new MouseAdapter() {});
					glass.addMouseMotionListener(new MouseAdapter() {});
					glass.addKeyListener(new KeyAdapter() {});
					glass.setCursor(cursors.get(f));
					oldGlassPanes.put(f, f.getGlassPane());
					f.setGlassPane(glass);
					glass.setVisible(true);
					// Taking focus sends key events to the empty key listener instead of to the
					// frame's fields.
					glass.requestFocusInWindow();
				} else if (!isBlocking(f) && installed) {
					Component old = oldGlassPanes.remove(f);
					f.getGlassPane().setVisible(false);
					f.setGlassPane(old);
					// The earlier pane goes back hidden, as it was before the block.
					old.setVisible(false);
				}
			}
		});
	}

	public static boolean isBlocking(ApplicationFrame f) {
		synchronized (blockCounts) {
			return blockCounts.containsKey(f);
		}
	}

	/** Blocks every visible ApplicationFrame (while a dialog of the whole program shows). */
	public static void blockAll() {
		// Only visible frames are blocked, each with the wait cursor.
		for (Frame f : getVisibleFrames()) {
			if (f instanceof ApplicationFrame) block((ApplicationFrame) f, null);
		}
	}

	public static void unblockAll() {
		// This goes over all frames, not only visible ones, so a frame hidden since blockAll still
		// has its block ended.
		for (Frame f : Frame.getFrames()) {
			if (f instanceof ApplicationFrame) unblock((ApplicationFrame) f);
		}
	}

	/** Called before a dialog opens: closes open menus so the dialog isn't hidden behind one. */
	public static void preparingDialog() {
		MiscAWT.runInEventDispatchThread(false, new Runnable() {
			public void run() {
				MenuSelectionManager.defaultManager().clearSelectedPath();
				// Toolkit.sync flushes the toolkit's pending graphics state, so the closed menu is
				// off the screen before the dialog appears.
				Toolkit.getDefaultToolkit().sync();
			}
		});
	}

	/** Whether a modal dialog of the given kind (e.g. FileDialog) is showing. */
	public static boolean isModalDialogShowing(Class<?> type) {
		for (Window w : Window.getWindows()) {
			if (w.isVisible() && w instanceof Dialog && ((Dialog) w).isModal() && type.isInstance(w)) return true;
		}
		return false;
	}

	/**
	 * Asks whether to save an editor's unsaved changes, and saves them if asked to. Returns
	 * whether the editor may close: false if the user cancels (offered if <code>mayCancel</code>)
	 * or the save fails.
	 */
	public static boolean askToClose(FileDocumentEditor editor, boolean mayCancel, MultiFrameApplication frame) {
		// A null or unchanged editor may close without any question.
		if (editor == null || !editor.isDirty()) return true;
		String msg = Strings.Get("WindowManager.SaveChangesMessage", editor.getName());
		int options = mayCancel ? MessageDialog.CANCEL_NO_YES_OPTIONS : MessageDialog.NO_YES_OPTIONS;
		int r = MessageDialog.showQuestionDialog(frame, msg, options);
		// With a cancel button the answers are 0 cancel, 1 no and 2 yes. Shifting them down by one
		// lines them up with the two-button answers, 0 no and 1 yes.
		if (mayCancel) r--; // now -1 cancel, 0 no, 1 yes
		if (r < 0) return false;
		if (r == 0) return true;
		try {
			editor.save();
			// A save that returns but leaves the editor dirty still counts as not saved, so the
			// window stays open.
			return !editor.isDirty();
		} catch (UserCancelledException e) {
			return false;
		} catch (RuntimeException e) {
			// Any other failure is shown to the user and keeps the window open.
			ErrorManager.catchError(frame, e);
			return false;
		}
	}

	/** Closes one window of a program with several, first asking to save its changes if <code>askToSave</code>. */
	public static void tryToClose(final MultiFrameApplication frame, final boolean askToSave) {
		// The question runs on a new thread, so tryToClose returns at once without waiting for the
		// answer.
		Thread t = new Thread("Close Window") {
			public void run() {
				if (askToSave && !askToClose(frame.getDocumentEditor(), true, frame)) return;
				// Only when the answer allows closing is the window size saved and the frame
				// hidden and disposed, on the event thread.
				MiscAWT.runInEventDispatchThread(false, new Runnable() {
					public void run() {
						frame.saveWindowSize();
						frame.setVisible(false);
						frame.dispose();
					}
				});
			}
		};
		t.start();
	}
}
