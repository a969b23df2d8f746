/*
 * Puts a task's note above a progress bar and refreshes both from the task whenever it fires a
 * property change. The listener may run on any thread, so it hands the refresh to
 * MiscAWT.invokeLater. The constructor runs the refresh once directly to show the starting state.
 */
package com.t4l.swing;

import com.t4l.awt.MiscAWT;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/** Shows one task: its note over a progress bar, kept up to date as the task changes. */
public class FeedbackPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	final TaskDescription task;
	JLabel note = new JLabel(" ");
	JProgressBar bar = new JProgressBar();

	Runnable update = new Runnable() {
		public void run() {
			String s = task.getNote();
			// An empty note shows as one space so the label keeps its height.
			note.setText(s == null || s.length() == 0 ? " " : s);
			bar.setIndeterminate(task.isIndeterminate());
			// A maximum of at least 1 keeps a task that reports 0 from leaving the bar with no
			// range.
			bar.setMaximum(Math.max(1, task.getMaximum()));
			bar.setValue(task.getProgress());
		}
	};

	public FeedbackPanel(TaskDescription task) {
		super(new GridBagLayout());
		this.task = task;
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 3, 0);
		add(note, c);
		c.gridy++;
		add(bar, c);
		// The listener is never removed, so the task keeps a reference to this panel for as long
		// as the task lives.
		task.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				MiscAWT.invokeLater(update);
			}
		});
		update.run();
	}

	public TaskDescription getTaskDescription() {
		return task;
	}
}
