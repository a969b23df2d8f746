/*
 * Three grouped toggle buttons that set a Frames window's mode. Capture goes to the window through
 * setCameraMode, and edit and record go through the inspector's setMode. The other direction runs
 * through a property listener on the root pane: every WORKSPACE_MODE_PROPERTY change calls update,
 * which lights the matching button.
 */
package com.t4l.frames;

import com.t4l.awt.InspectorComponent;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.i18n.LocalizedString;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The row of mode buttons heading the inspector sheets of a Frames window: editing, recording
 * sound and capturing from the camera.
 */
public class FRInspectorToolbar implements InspectorComponent {
	final FRWindow window;
	final JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
	final JToggleButton editButton = new JToggleButton();
	final JToggleButton recordButton = new JToggleButton();
	final JToggleButton captureButton = new JToggleButton();

	public FRInspectorToolbar(FRWindow window) {
		this.window = window;
		panel.setOpaque(false);
		ButtonGroup group = new ButtonGroup();
		add(group, editButton, "FRInspectorToolbar.edit");
		add(group, recordButton, "FRInspectorToolbar.record");
		add(group, captureButton, "FRInspectorToolbar.capture");
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Capture goes straight to the window because FRInspector.Mode has no capture
				// value.
				if (e.getSource() == captureButton) {
					FRInspectorToolbar.this.window.setCameraMode();
				} else {
					FRInspectorToolbar.this.window.inspector.setMode(e.getSource() == recordButton ? FRInspector.Mode.RECORD_AUDIO : FRInspector.Mode.DEFAULT);
				}
			}
		};
		// Listening to the property keeps the buttons right when the mode is changed from
		// elsewhere too.
		window.getRootPane().addPropertyChangeListener(FRWindow.WORKSPACE_MODE_PROPERTY, new java.beans.PropertyChangeListener() {
			public void propertyChange(java.beans.PropertyChangeEvent e) {
				update();
			}
		});
		editButton.addActionListener(l);
		recordButton.addActionListener(l);
		captureButton.addActionListener(l);
	}

	private void add(ButtonGroup group, JToggleButton b, String key) {
		// The text is read once, when the toolbar is built.
		b.setText(new LocalizedString.Basic(key).getLocalizedText());
		// Clicking a mode button leaves the keyboard focus where it was.
		b.setFocusable(false);
		// narrow side margins keep the three buttons in one row of the inspector in every language
		b.setMargin(new Insets(2, 4, 2, 4));
		group.add(b);
		panel.add(b);
	}

	/** Marks the button of the window's current mode. */
	public void update() {
		// Capture is tested first, so it wins if the window reports both capture and record-audio.
		JToggleButton b = window.isCaptureMode() ? captureButton : window.isRecordAudioMode() ? recordButton : editButton;
		// In the group this unselects the other two; it fires no action event, so nothing goes
		// back to the window.
		b.setSelected(true);
	}

	public void populate(InspectorGridBagLayout layout) {
		// update runs before the panel is added, so the right button is lit when the sheet
		// appears.
		update();
		layout.addRow(panel, 0, true);
	}
}
