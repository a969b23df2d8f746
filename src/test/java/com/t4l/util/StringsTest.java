/*
 * Checks Strings lookups in English: argument filling and missing keys. Then checks a switch to
 * Spanish that updates a live button and falls back to English key by key. The locale is global,
 * so each test saves it, forces English and restores it afterwards.
 */
package com.t4l.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.t4l.i18n.LocalizedButton;

class StringsTest {
	Locale before;

	@BeforeEach
	void english() {
		before = Strings.GetLocale();
		Strings.updateLocale(Locale.ENGLISH);
	}

	@AfterEach
	void restore() {
		Strings.updateLocale(before);
	}

	@Test
	void fillsInArgumentsAndReportsMissingKeys() {
		assertEquals("Importing \"sea.wav\"...", Strings.Get("Frames.importingSoundFile", "sea.wav"));
		assertEquals("Step 2 of 5", Strings.Get("ExportStatus.stepAofB", 2, 5));
		// A missing key comes back as itself, and null comes back as an empty string.
		assertEquals("No.Such.Key", Strings.Get("No.Such.Key"));
		assertEquals("", Strings.Get(null));
	}

	@Test
	void languageSwitchUpdatesTextAndWidgets() throws Exception {
		LocalizedButton button = new LocalizedButton(Strings.getDefaultStrings(), "RecordAudioInspector.recordText");
		assertEquals("Record", button.getText());
		Strings.updateLocale(new Locale("es"));
		// An empty task waits until anything the switch queued on the event thread has run, so the
		// button's text is settled.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertEquals("es", Strings.GetLocale().getLanguage());
		assertEquals("Grabar", button.getText());
		assertEquals("\u00bfDesea guardar los cambios de \u00aba.f5d\u00bb?", Strings.Get("WindowManager.SaveChangesMessage", "a.f5d"));
		// a key the translation lacks falls back to English
		assertEquals("Dashed", Strings.Get("IBShapesEditor.Dash"));
	}
}
