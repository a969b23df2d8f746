/*
 * Tests that FileConverter.convert runs a conversion in a child JVM and copies its progress into
 * the caller's task. UpperCaseConverter writes the text, whether it ran in a child or here, and
 * the settings, so the output shows where the conversion ran. Progress lines are read on another
 * thread, so the test polls before checking the task. A missing source makes convert throw, and
 * the task is left unfinished.
 */
package com.t4l.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;

/** A conversion runs in a child JVM and its progress comes back into the caller's task. */
class FileConverterTest {
	/** Upper-cases a text file, saying where it ran. */
	public static class UpperCaseConverter extends FileConverter {
		@Override
		protected void doConvert(File source, File dest, String settings, TaskDescription td, boolean inChildProcess) {
			try {
				// The maximum is 2, and progress goes 1 then 2, so the caller's task should end at
				// 2 of 2.
				td.setMaximum(2);
				td.setNote("converting " + source.getName());
				td.setProgress(1);
				String text = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8).toUpperCase();
				// For "hello" with settings "fast" in a child, this writes "HELLO child fast".
				Files.write(dest.toPath(), (text + (inChildProcess ? " child " : " here ") + settings).getBytes(StandardCharsets.UTF_8));
				td.setProgress(2);
			} catch (IOException e) {
				// A failed read or write is rethrown unchecked, since doConvert declares no
				// exceptions.
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	void convertsInChildJvmAndReportsProgress(@TempDir Path dir) throws Exception {
		// Preferences are kept in the temporary folder and set up before converting.
		System.setProperty("t4l.settings.dir", dir.toString());
		PreferenceManager.initialize("test.pref", null);
		File source = dir.resolve("in.txt").toFile();
		File dest = dir.resolve("out.txt").toFile();
		Files.write(source.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		TaskDescription td = new TaskDescription();

		new UpperCaseConverter().convert(source, dest, "fast", td);

		assertEquals("HELLO child fast", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));
		// the progress lines are read on another thread, which may still be finishing
		for (int i = 0; i < 100 && td.getProgress() != 2; i++) Thread.sleep(50);
		assertEquals(2, td.getMaximum());
		assertEquals(2, td.getProgress());
		assertEquals("converting in.txt", td.getNote());
		assertTrue(td.isFinished());

		// a source that is missing fails the conversion, and the caller hears of it
		TaskDescription failed = new TaskDescription();
		assertThrows(RuntimeException.class, () -> new UpperCaseConverter().convert(dir.resolve("none.txt").toFile(), dest, "fast", failed));
		// The failed conversion must not mark its task finished.
		assertFalse(failed.isFinished());
	}
}
