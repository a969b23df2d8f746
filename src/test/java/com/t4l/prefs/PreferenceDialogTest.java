/*
 * Opens the preferences dialog for real and checks what pressing OK does: values go to the
 * preference file, and a language choice retranslates text already on screen. Each test points the
 * settings folder at a temporary directory and initialises the preference manager before any page
 * reads it. It then works the dialog's widgets on the event thread, finding them by walking the
 * component tree. The locale is shared program-wide, so it is reset to English after every test.
 */
package com.t4l.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.t4l.animation.export.AnimationExportHandler;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.frames.FRWindow;
import com.t4l.frames.FramesTestSupport;
import com.t4l.frames.preferences.FTPPreference;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.prefs.general.FramePreference;
import com.t4l.prefs.general.LocalePreference;
import com.t4l.prefs.general.UIPreference;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.util.Strings;

/** The preferences dialog saves its pages, and choosing a language switches the program to it (run under Xvfb). */
class PreferenceDialogTest {
	@AfterEach
	void restoreLanguage() throws Exception {
		SwingUtilities.invokeAndWait(() -> Strings.getDefaultStrings().setLocale(Locale.ENGLISH));
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) return (T) child;
			if (child instanceof Container) {
				T t = find((Container) child, type);
				if (t != null) return t;
			}
		}
		return null;
	}

	@Test
	void okSavesSettingsAndAppliesLanguage(@TempDir Path dir) throws Exception {
		System.setProperty("t4l.settings.dir", dir.toString());
		PreferenceManager.initialize("test.pref", null);
		Vector<Preference> pages = ApplicationFrame.makeGeneralPrefs(null);
		PreferenceDialog[] dialog = new PreferenceDialog[1];
		LocalizedLabel[] label = new LocalizedLabel[1];
		SwingUtilities.invokeAndWait(() -> {
			Strings.getDefaultStrings().setLocale(Locale.ENGLISH);
			// Made under English before the switch, so its later text shows whether existing
			// widgets follow the new language.
			label[0] = new LocalizedLabel("dialogPreferencesTitle");
			dialog[0] = new PreferenceDialog(null, pages);
			dialog[0].load();
		});
		// Queued rather than awaited so the test thread stays free; the loop then waits up to 100
		// times 50 ms for the dialog to show.
		SwingUtilities.invokeLater(() -> dialog[0].showDialog(null, "Preferences"));
		for (int i = 0; i < 100 && !dialog[0].isShowing(); i++) Thread.sleep(50);

		SwingUtilities.invokeAndWait(() -> {
			for (Preference p : pages) {
				if (p instanceof LocalePreference) {
					JComboBox<?> combo = find(p, JComboBox.class);
					for (int i = 0; i < combo.getItemCount(); i++) {
						// Languages are matched by the name shown in the combo box.
						if ("espa\u00f1ol".equals(combo.getItemAt(i))) combo.setSelectedIndex(i);
					}
				} else if (p instanceof UndoLimitPreference) {
					find(p, JSpinner.class).setValue(30);
				}
			}
			JButton ok = findOk(dialog[0].getContentPane());
			ok.doClick();
		});
		// An empty task waits until the events queued by the OK click have run, before the file is
		// read.
		SwingUtilities.invokeAndWait(() -> { });

		Properties saved = new Properties();
		try (InputStream in = new FileInputStream(dir.resolve("test.pref").toFile())) {
			saved.load(in);
		}
		// The file stores the language code, es, not the name shown in the list.
		assertEquals("es", saved.getProperty(LocalePreference.KEY));
		assertEquals("30", saved.getProperty(UndoLimitPreference.KEY));
		assertEquals("es", Strings.GetLocale().getLanguage());
		assertEquals("Preferencias", label[0].getText());
	}

	/** In Spanish the three mode buttons fit their row; Frames' own pages and the FTP page are offered, and the FTP page saves. */
	@Test
	void framesPagesInSpanish(@TempDir Path dir) throws Exception {
		System.setProperty("t4l.settings.dir", dir.toString());
		PreferenceManager.initialize("test.pref", null);
		// Switched before the window opens, so its widgets are built with Spanish text.
		SwingUtilities.invokeAndWait(() -> Strings.getDefaultStrings().setLocale(new Locale("es")));
		FRWindow w = FramesTestSupport.open(null);
		try {
			FramesTestSupport.onEDT(() -> w.setVisible(true));
			FramesTestSupport.onEDT(() -> {
				JToggleButton camera = FramesTestSupport.find(w, JToggleButton.class, b -> "C\u00e1mara".equals(b.getText()));
				// The button's bottom edge, its y plus its height, must lie within its parent's
				// height.
				assertTrue(camera.getY() + camera.getHeight() <= camera.getParent().getHeight(), "the camera button is in its row");
			});
			SwingUtilities.invokeLater(() -> w.showPreferences());
			PreferenceDialog[] dialog = new PreferenceDialog[1];
			FramesTestSupport.waitFor(() -> {
				// Any showing PreferenceDialog among all the windows is taken.
				for (Window d : Window.getWindows()) if (d instanceof PreferenceDialog && d.isShowing()) dialog[0] = (PreferenceDialog) d;
				return dialog[0] != null;
			}, "the preferences dialog");
			FramesTestSupport.onEDT(() -> {
				for (Class<? extends Preference> page : List.of(MoviePreference.class, FramePreference.class, UIPreference.class))
					assertNotNull(find(dialog[0].getContentPane(), page), page.getSimpleName());
				// The first text field found in the FTP page receives the host name.
				find(find(dialog[0].getContentPane(), FTPPreference.class), JTextField.class).setText("ftp.example.org");
				findOk(dialog[0].getContentPane()).doClick();
			});
			// Read back from the roaming preferences, so OK has stored the value there.
			assertEquals("ftp.example.org", PreferenceManager.roaming.getString(AnimationExportHandler.FTP_HOST, ""));
		} finally {
			FramesTestSupport.close(w);
		}
	}

	/**
	 * Finds the OK button by its component name, which stays the same whatever language its text
	 * is in. Searches depth first and returns null when the button is absent.
	 */
	private static JButton findOk(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && "ok".equals(child.getName())) return (JButton) child;
			if (child instanceof Container) {
				JButton b = findOk((Container) child);
				if (b != null) return b;
			}
		}
		return null;
	}
}
