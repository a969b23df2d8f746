/*
 * Checks that a FileLogger given false appends to an existing file. A multi-line message is split
 * into lines that each start with a bracketed date and time, then four upper-case hex digits, then
 * a tab.
 */
package com.t4l.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLoggerTest {
	@TempDir
	File dir;

	@Test
	void appendsTimestampedLinesAndEmptiesFirstWhenAsked() throws Exception {
		File f = new File(dir, "log.txt");
		Files.writeString(f.toPath(), "old\r\n");
		FileLogger kept = new FileLogger(f, false);
		kept.println("one\ntwo");
		List<String> lines = Files.readAllLines(f.toPath());
		assertEquals(3, lines.size());
		assertEquals("old", lines.get(0));
		assertTrue(lines.get(1).matches("\\[\\d{4}-\\d\\d-\\d\\d .*0x[0-9A-F]{4}\\]\tone"), lines.get(1));
		assertTrue(lines.get(2).endsWith("]\ttwo"));

		// Given true and 2, the old file is gone after the first print and holds two lines after
		// the second.
		FileLogger fresh = new FileLogger(f, true, 2);
		fresh.print("a");
		assertFalse(f.exists());
		fresh.print("b");
		assertEquals(2, Files.readAllLines(f.toPath()).size());
	}
}
