/*
 * Shows a modal dialog that drives one JavaAudioRecorder: the record button toggles setRecording,
 * a Swing timer refreshes the elapsed time while recording, and OK, Cancel or the window's close
 * box all go through close. close always stops a running recording first, keeps the recorder's
 * file only for OK, and hides the dialog, which ends the modal setVisible(true) call so the caller
 * can then read getFile.
 */
package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A modal dialog that records one sound with a JavaAudioRecorder: Record, Stop, then OK keeps
 * the recording and Cancel discards it.
 */
public class SimpleJavaAudioCaptureDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private final JavaAudioRecorder recorder;
	private final JButton recordButton = new JButton(Strings.Get("RecordAudioInspector.recordText"));
	private final JButton okButton = new JButton(Strings.Get("OK"));
	private final JButton cancelButton = new JButton(Strings.Get("ApplicationFrame.CancelButton"));
	private final JLabel timeLabel = new JLabel("0:00");
	/**
	 * A Swing timer fires on the event thread every 200 ms, so updateTime can set the label
	 * directly; it runs only between the start and stop calls in setRecording.
	 */
	private final Timer timer = new Timer(200, e -> updateTime());
	private long startTime;
	private boolean recording = false;
	/**
	 * Set only by close, so it stays null until the dialog has been closed.
	 */
	private File file;

	/**
	 * The recorder is built before the layout; anything thrown while doing so reaches the caller
	 * and no dialog exists.
	 */
	public SimpleJavaAudioCaptureDialog(Frame owner) throws Exception {
		super(owner, Strings.Get("RecordAudioInspector.recordOptions"), true);
		recorder = new JavaAudioRecorder();
		init();
	}

	public SimpleJavaAudioCaptureDialog(Dialog owner) throws Exception {
		super(owner, Strings.Get("RecordAudioInspector.recordOptions"), true);
		recorder = new JavaAudioRecorder();
		init();
	}

	private void init() {
		JPanel top = new JPanel(new FlowLayout());
		top.add(recordButton);
		top.add(timeLabel);
		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		bottom.add(cancelButton);
		bottom.add(okButton);
		// OK starts disabled and is enabled only once a stopped recording has produced an entry.
		okButton.setEnabled(false);
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(top, BorderLayout.CENTER);
		content.add(bottom, BorderLayout.SOUTH);
		setContentPane(content);
		recordButton.addActionListener((ActionEvent e) -> setRecording(!recording));
		okButton.addActionListener((ActionEvent e) -> close(true));
		cancelButton.addActionListener((ActionEvent e) -> close(false));
		// Closing the window is routed to close(false), so it acts like Cancel and still stops a
		// running recording.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent e) {
				close(false);
			}
		});
		pack();
		setLocationRelativeTo(getOwner());
	}

	private void setRecording(boolean b) {
		try {
			if (b) {
				recorder.startRecording();
				startTime = System.currentTimeMillis();
				timer.start();
				recordButton.setText(Strings.Get("RecordAudioInspector.stopText"));
				okButton.setEnabled(false);
			} else {
				// The timer stops first so the label freezes at the recorded length.
				timer.stop();
				recorder.stopRecording();
				recordButton.setText(Strings.Get("RecordAudioInspector.recordText"));
				okButton.setEnabled(recorder.getAudioEntry() != null);
			}
			// The flag changes only after every step succeeded; if the recorder throws, the error
			// is printed and the flag keeps its previous value.
			recording = b;
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	private void updateTime() {
		// Whole seconds since the start, shown as m:ss; for example 65000 ms gives s = 65 and the
		// text 1:05.
		long s = (System.currentTimeMillis() - startTime) / 1000;
		timeLabel.setText(s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60);
	}

	private void close(boolean keep) {
		// Stopping first lets the recorder finish its entry before it is read below.
		if (recording)
			setRecording(false);
		AudioEntry entry = recorder.getAudioEntry();
		// Cancel, or OK with nothing recorded, leaves file null.
		file = keep && entry != null ? entry.getFile() : null;
		setVisible(false);
	}

	/** The recorded file, or null if nothing was recorded or the dialog was cancelled. */
	public File getFile() {
		return file;
	}
}
