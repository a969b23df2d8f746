/*
 * Checks that a second start of the program hands its file arguments to the copy already running.
 * The test JVM first calls JVMConsolidator.initialize on a free port and registers Opener as the
 * document opener. It then launches a second JVM through main with one file name and the same
 * port. That child's initialize returns false, so it exits with 3. The parent must then receive
 * the file as an Opener construction, which fills opened and releases latch. The port property is
 * set before the first initialize, and the opener is registered before the child starts.
 */
package com.t4l.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.t4l.Registrar;

/** A second start hands its files to the running copy and is told to quit. */
class JVMConsolidatorTest {
	/**
	 * Static, because the running copy builds Opener from its class and not through this test
	 * instance; the test reads the list once latch opens.
	 */
	static final List<File> opened = new ArrayList<File>();
	/**
	 * Counts down on the first Opener built; the test waits up to 10 seconds on it, since the
	 * hand-off may land after the child has already exited.
	 */
	static final CountDownLatch latch = new CountDownLatch(1);

	/** Stands for the application class: built with the files handed over. */
	public static class Opener {
		public Opener(File[] files) {
			opened.addAll(Arrays.asList(files));
			latch.countDown();
		}
	}

	/** The second start: exits 0 when it should run on, 3 when it handed over. */
	public static void main(String[] args) {
		System.exit(JVMConsolidator.initialize(JVMConsolidatorTest.class, args) ? 0 : 3);
	}

	@Test
	void secondStartHandsItsFilesToTheFirst() throws Exception {
		int port;
		// Port 0 asks the system for a free port; the socket is closed at once so the consolidator
		// can bind that port itself.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty("t4l.consolidator.port", "" + port);
		assertTrue(JVMConsolidator.initialize(JVMConsolidatorTest.class, new String[0]));
		// A Registrar whose key is null and never valid; only Opener.class, the second argument,
		// matters here.
		OpenDocumentManager.addDocumentOpener(new Registrar() {
			public String getRegistrationKey() {
				return null;
			}

			public boolean isValidKey(String key) {
				return false;
			}
		}, Opener.class);

		// Same Java and class path as the test, with the port passed as a system property and a
		// relative file name, which the parent expects back as an absolute file against the shared
		// working directory.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dt4l.consolidator.port=" + port, JVMConsolidatorTest.class.getName(), "story.f5d").inheritIO().start();
		assertEquals(3, p.waitFor());
		assertTrue(latch.await(10, TimeUnit.SECONDS));
		assertEquals(Arrays.asList(new File("story.f5d").getAbsoluteFile()), opened);
	}
}
