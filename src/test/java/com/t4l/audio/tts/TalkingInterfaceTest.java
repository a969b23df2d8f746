/*
 * Drives the default TalkingInterface with synthetic mouse-moved events over a panel holding a
 * button with a tooltip and a label without one. The tooltip text goes to the log file named by
 * the speech.log system property. Two moves over the button must give exactly one spoken line,
 * with the HTML tags removed. A move over the label must add nothing, and so must an event sent
 * after setRunning(false).
 */
package com.t4l.audio.tts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Talking tooltips: the tooltip under the mouse is spoken (to the speech log) once. */
public class TalkingInterfaceTest {

	@Test
	public void testTooltipSpokenOnce(@TempDir File dir) throws Exception {
		File log = new File(dir, "speech.log");
		System.setProperty("speech.log", log.getPath());
		JPanel panel = new JPanel(null);
		JButton button = new JButton("Play");
		button.setToolTipText("<html>Play the <b>movie</b></html>");
		button.setBounds(0, 0, 100, 30);
		JLabel label = new JLabel("no tooltip");
		label.setBounds(0, 40, 100, 30);
		panel.add(button);
		panel.add(label);
		panel.setSize(100, 80);

		TalkingInterface ti = TalkingInterface.getDefaultInterface();
		ti.setSpeakTooltipsOnly(true);
		ti.setRunning(true);
		// y = 10 and 12 both fall inside the button (0 to 30); y = 50 falls inside the label (40
		// to 70).
		for (int y : new int[] { 10, 12, 50 })
			ti.eventDispatched(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, 20, y, 0, false));
		ti.setRunning(false);
		ti.eventDispatched(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, 20, 10, 0, false));

		// Waits up to 5 s for the log to appear, then 300 ms more so any later lines would also be
		// written.
		for (int i = 0; i < 50 && !log.exists(); i++)
			Thread.sleep(100);
		Thread.sleep(300);
		List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
		assertEquals(1, lines.size(), lines.toString());
		// Only the text after the first tab is compared, so whatever the line holds before the tab
		// is ignored.
		assertEquals("Play the movie", lines.get(0).substring(lines.get(0).indexOf('\t') + 1));
	}
}
