/*
 * Speaks the text of whatever component the mouse moves over, while it is registered as an AWT
 * event listener and switched on. eventDispatched finds the deepest component under the pointer,
 * getText climbs from it toward the root for the first tooltip (or, if allowed, button or label
 * text), plain reduces that to spoken words, and speak queues it on one background thread.
 * lastText keeps one text from being repeated while the pointer stays over it.
 */
package com.t4l.audio.tts;

import com.t4l.error.ErrorManager;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import standin.speech.LogSpeaker;

/**
 * Speaks the tooltip (or, optionally, the label) of the component under the mouse. It listens to
 * mouse-motion events from the AWT toolkit; each text is spoken once until the mouse moves to
 * something that says something else.
 */
public class TalkingInterface implements AWTEventListener {
	private static TalkingInterface defaultInterface;

	public static synchronized TalkingInterface getDefaultInterface() {
		if (defaultInterface == null)
			defaultInterface = new TalkingInterface();
		return defaultInterface;
	}

	private final LogSpeaker speaker = new LogSpeaker();
	/**
	 * One daemon thread: texts are spoken one at a time in order, the event thread never waits,
	 * and the thread does not keep the program alive.
	 */
	private final ExecutorService speechThread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Talking Interface");
		t.setDaemon(true);
		return t;
	});
	private boolean running = false;
	private boolean speakTooltipsOnly = true;
	private String lastText = null;

	public void setRunning(boolean running) {
		this.running = running;
		// Forgetting the last text lets the first text after a restart be spoken even if it
		// matches the one before.
		lastText = null;
	}

	public boolean isRunning() {
		return running;
	}

	/** When false, the text of labels and buttons without tooltips is spoken too. */
	public void setSpeakTooltipsOnly(boolean b) {
		speakTooltipsOnly = b;
	}

	public void eventDispatched(AWTEvent event) {
		if (!running || event.getID() != MouseEvent.MOUSE_MOVED || !(event instanceof MouseEvent))
			return;
		MouseEvent e = (MouseEvent) event;
		Component src = e.getComponent();
		if (src == null)
			return;
		// The event is converted into the deepest component's coordinates because
		// getToolTipText(MouseEvent) reads them relative to that component.
		Component c = SwingUtilities.getDeepestComponentAt(src, e.getX(), e.getY());
		if (c == null)
			c = src;
		String text = getText(c, SwingUtilities.convertMouseEvent(src, e, c));
		if (text == null || text.equals(lastText))
			return;
		lastText = text;
		speak(text);
	}

	private String getText(Component c, MouseEvent e) {
		for (; c != null; c = c.getParent()) {
			if (c instanceof JComponent) {
				String t = ((JComponent) c).getToolTipText(e);
				if (t == null && !speakTooltipsOnly) {
					if (c instanceof AbstractButton)
						t = ((AbstractButton) c).getText();
					else if (c instanceof JLabel)
						t = ((JLabel) c).getText();
				}
				t = plain(t);
				if (t != null)
					return t;
			}
			// The event follows the walk upward, so each parent is asked with coordinates in its
			// own space.
			if (c.getParent() != null)
				e = SwingUtilities.convertMouseEvent(c, e, c.getParent());
		}
		return null;
	}

	/** Strips HTML tags and extra spaces; null for empty text. */
	private static String plain(String t) {
		if (t == null)
			return null;
		// For example <html><b>Save</b>&nbsp;file</html> becomes Save file: tags and &nbsp; turn
		// into spaces, runs of whitespace collapse to one, and the ends are trimmed.
		t = t.replaceAll("<[^>]*>", " ").replaceAll("&nbsp;", " ").replaceAll("\\s+", " ").trim();
		return t.length() == 0 ? null : t;
	}

	/** Speaks the text on the speech thread, so the event thread never waits. */
	public void speak(final String text) {
		speechThread.execute(() -> {
			try {
				speaker.speak(text);
			} catch (Exception ex) {
				ErrorManager.println(ex);
			}
		});
	}
}
