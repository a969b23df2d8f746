package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.FakeModalDialog;
import com.t4l.i18n.LocalizedButton;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A modal progress dialog.  This class displays {@link FeedbackPanel}s in the content of a
 * {@link FakeModalDialog}.
 *
 */

public class ModalDialogFeedbackManager extends FakeModalDialog implements FeedbackManager {

	private static final long serialVersionUID = 1L;

	WatchableVector<TaskDescription> taskDescriptions;
	
	JPanel progressBarPanel = new JPanel(new GridBagLayout());

	/**
	 * Read from roaming preferences when they exist. Otherwise the default is 300 ms.
	 */
	int displayDelay =
			PreferenceManager.roaming == null ? 300 : PreferenceManager.roaming.getInt("Feedback.dialogDisplayMillis", 300);

	private boolean panelsDirty = false;
	/**
	 * Coalesces update requests. The flag is cleared before updatePanels runs, so a change that
	 * arrives during the update schedules one more pass instead of being lost.
	 */
	Runnable updatePanelsRunnable = new Runnable() {
		public void run() {
			synchronized(updatePanelsRunnable) {
				panelsDirty = false;
			}
			updatePanels();
		}
	};
	
	LocalizedButton cancelButton =
			new LocalizedButton(Strings.getDefaultStrings(), "ApplicationFrame.CancelButton");

	/**
	 * For indeterminate tasks, progress and max changes are ignored because the bar would not
	 * change. A cancelled or finished task is dropped from the list and from the panel cache. The
	 * list listener then schedules the rebuild.
	 */
	PropertyChangeListener taskPropertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			if ("progress".equals(evt.getPropertyName()) ||
				"max".equals(evt.getPropertyName())) {
				TaskDescription src = (TaskDescription) evt.getSource();
				if (src.isIndeterminate()) return;
			}
			if ( "cancelled".equals(evt.getPropertyName()) ||
					"finished".equals(evt.getPropertyName())) {
				TaskDescription src = (TaskDescription) evt.getSource();
				taskDescriptions.remove(src);
				descToFP.remove(src);
			} else {
				updatePanelsLater();
			}
		}
	};

	/**
	 * Runs on every list change and is also called with a null event from setTaskDescriptions, so
	 * it must not read the event.
	 */
	ListDataListener taskDescriptionListListener = new ListDataListener() {
		public void contentsChanged(ListDataEvent e) {
			TaskDescription[] array = getTaskDescriptionArray();
			for (TaskDescription t : array) {
				t.addPropertyChangeListener(taskPropertyListener);
			}
			updatePanelsLater();
		}
		public void intervalAdded(ListDataEvent e) {
			contentsChanged(e);
		}
		public void intervalRemoved(ListDataEvent e) {
			contentsChanged(e);
		}
	};
	/**
	 * Constructs a FeedbackDialog displaying the progress and status of a single operation
	 *
	 * @param f The parent JFrame for this modal dialog
	 * @param taskDescription the operation to be displayed
	 */
	public ModalDialogFeedbackManager(JFrame f, TaskDescription taskDescription) {
		this(f);
		WatchableVector<TaskDescription> list = new WatchableVector<TaskDescription>();
		list.add(taskDescription);
		setTaskDescriptions(list);
	}

	/**
	 * Constructs a FeedbackDialog without any progress panels.   Panels will later be added
	 * via the {@link #setTaskDescriptions(WatchableVector)} method.
	 *
	 * @param f The parent JFrame for this modal dialog
	 */
	public ModalDialogFeedbackManager(JFrame f) {
		super(f);
		// Iterates over a snapshot, because cancelling a task can remove it from the live list.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				TaskDescription[] currentTasks = getTaskDescriptionArray();
				for (TaskDescription t : currentTasks) {
					if (t.isCancellable()) t.cancel();
				}
			}
		});
		getContentPane().setLayout(new GridBagLayout());

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				for (int i = 0; i < progressBarPanel.getComponentCount(); i++) {
					Component c = progressBarPanel.getComponent(i);
					if (c instanceof FeedbackPanel) {
						FeedbackPanel f = (FeedbackPanel) c;
						TaskDescription task = f.getTaskDescription();
						if (task.isCancellable()) {
							task.cancel();
							progressBarPanel.remove(f);
							// the next component now sits at this index
							i--;
						}
					}

					if (progressBarPanel.getComponentCount() == 0)
						setVisible(false);
				}
			}
		});

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		getContentPane().add(progressBarPanel, c);
		c.gridy ++;
		c.weighty = 0;

		// Keeps the dialog at least 300 pixels wide, however narrow the panels are.
		JPanel widthEnforcer = new JPanel();
		widthEnforcer.setPreferredSize(new Dimension(300, 2));
		getContentPane().add(widthEnforcer, c);

		c.gridy ++;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(5, 5, 5, 5);
		getContentPane().add(cancelButton, c);
		// With no tasks yet, the first pass hides the dialog and clears the title.
		updatePanelsLater();
		setResizable(false);
	}

	/**
	 * At most one update is queued at a time. The flag is guarded by the runnable's monitor so
	 * calls from any thread agree on it.
	 */
	private void updatePanelsLater() {
		synchronized (updatePanelsRunnable) {
			if (panelsDirty) {
				return;
			} else {
				panelsDirty = true;
			}
		}
		MiscAWT.invokeLater(updatePanelsRunnable);
	}

	/**
	 * Sets the display delay.  Feedback may be requested at the beginning of operations that
	 * may take a relatively short time.  If the operation takes less than the display delay,
	 * the dialog associated with the feedback will be displayed with a slight delay in order
	 * to avoid distracting dialogs that appear and disappear quickly.
	 *
	 * @param millis
	 */
	public void setDisplayDelay(int millis) {
		displayDelay = millis;
	}

	/** Returns the display delay.  **/
	public int getDisplayDelay() {
		return displayDelay;
	}

	/**
	 * Returns a copy, so callers may iterate while listeners add or remove tasks. With no list
	 * set, the copy is empty.
	 */
	protected TaskDescription[] getTaskDescriptionArray() {
		if (taskDescriptions == null) return new TaskDescription[0];
		return taskDescriptions.toArray(new TaskDescription[taskDescriptions.size()]);
	}
	
	/**
	 * Sets the list of TaskDescriptions whose Feedback is to be displayed in the dialog.
	 * The dialog list data listener and runs the task completed logic as tasks are cancelled
	 * or completed.
	 */
	public void setTaskDescriptions(WatchableVector<TaskDescription> taskDescriptions) {
		// Setting the same list again is a no-op, so the listener is not added twice. Passing null
		// when a list is already set throws at addListDataListener, after the old listener is
		// removed.
		if (this.taskDescriptions == taskDescriptions) return;
		if (this.taskDescriptions != null) {
			this.taskDescriptions.removeListDataListener(taskDescriptionListListener);
		}
		taskDescriptions.addListDataListener(taskDescriptionListListener);
		this.taskDescriptions = taskDescriptions;
		// Attaches the property listener to tasks already in the new list.
		taskDescriptionListListener.contentsChanged(null);
		updatePanelsLater();
	}

	/**
	 * One panel per task, so rebuilds reuse existing panels. Entries are removed when the task is
	 * cancelled or finishes.
	 */
	private Hashtable<TaskDescription, FeedbackPanel> descToFP = new Hashtable<TaskDescription, FeedbackPanel>();

	/** Returns a FeedbackPanel for the specified task **/
	private FeedbackPanel getFeedbackPanel(TaskDescription desc) {
		FeedbackPanel panel = descToFP.get(desc);
		if (panel == null) {
			panel = new FeedbackPanel(desc);
			descToFP.put(desc, panel);
		}
		return panel;
	}

	private void updatePanels() {
		TaskDescription[] array = getTaskDescriptionArray();
		updatePanels(array);
	}

	/**
	 * Long.MAX_VALUE means no delayed show is pending. Then now minus it is negative and never
	 * exceeds the delay.
	 */
	private long lastActivationTime = Long.MAX_VALUE;

	/**
	 * Updates the panels representing tasks with status
	 */
	protected void updatePanels(TaskDescription[] array) {
		boolean canCancel = false;
		boolean requiresUpdating = false;
		FeedbackPanel[] panelArray = new FeedbackPanel[array.length];
		for (int i = 0; i < array.length; i ++) {
			TaskDescription td = array[i];
			if (td.isCancellable()) canCancel = true;
			panelArray[i] = getFeedbackPanel(td);
			if (panelArray[i].getParent() != progressBarPanel) {
				requiresUpdating = true;
			}
		}
		if (progressBarPanel.getComponentCount() != array.length) requiresUpdating = true;
		if (cancelButton.isVisible() != canCancel) requiresUpdating = true;

		if (requiresUpdating) {
			progressBarPanel.removeAll();
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(5, 5, 5, 5);
			c.gridx = 0;
			c.weightx = 1;
			c.weighty = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			for (int i = 0; i < array.length; i++) {
				c.gridy = i;
				progressBarPanel.add(panelArray[i], c);
			}
			cancelButton.setVisible(canCancel);
			progressBarPanel.revalidate();
			progressBarPanel.invalidate();
			progressBarPanel.validate();
			progressBarPanel.revalidate();
			progressBarPanel.invalidate();
			progressBarPanel.validate();
			pack();
		}
		// Closing is left to the window listener, which cancels only cancellable tasks.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		adjustFeedbackDialogTitle();

		if (array.length == 0) {
			setVisible(false);
			lastActivationTime = Long.MAX_VALUE;
		} else {
			// Centers only once, so later updates keep a position the user chose.
			if (!moved) {
				setLocationRelativeTo(null);
				moved = true;
			}
			if (!isVisible()) {
				boolean mustBeVisible = false;
				for (TaskDescription td : array) if (!td.isHideable()) mustBeVisible = true;
				
				setBlocking(true);
				// Tasks that are not hideable show at once. Otherwise, with a 300 ms delay, a
				// first pass at 1000 records 1000 and starts a timer. The pass at 1301 shows the
				// dialog. If every task ended first, the array is empty and the dialog stays
				// hidden.
				if (System.currentTimeMillis() - lastActivationTime > displayDelay || mustBeVisible) {
					setVisible( true );
				} else {
					if (lastActivationTime == Long.MAX_VALUE) {
						lastActivationTime = System.currentTimeMillis();
					}

					Timer timer = new Timer(displayDelay, new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							updatePanels();
						}
					});

					timer.setRepeats(false);
					timer.start();
				}
			}
		}
	}

	private boolean moved = false;

	/**
	 * The title is empty with no panels, the task's title with one, and a localized shared title
	 * with several. It is set only when it differs.
	 */
	private void adjustFeedbackDialogTitle() {
		int count = progressBarPanel.getComponentCount();
		String s = "";
		if (count == 0) {
		} else if (count == 1) {
			FeedbackPanel panel = (FeedbackPanel) progressBarPanel.getComponent(0);
			s = panel.getTaskDescription().getTitle();
		} else {
			s = Strings.Get("ApplicationFrame.MultipleOperationsTitle");
		}
		String currentTitle = getTitle();
		if (currentTitle == null || !currentTitle.equals(s)) {
			setTitle(s);
		}
	}
}
