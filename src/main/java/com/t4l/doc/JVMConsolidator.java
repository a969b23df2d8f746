/*
 * Lets only one copy of a program serve a user at a time, coordinating the copies through a
 * loopback port. The first call to initialize binds the port and starts a daemon thread that
 * accepts connections one by one and passes each to receive. A later start fails to bind, so
 * handOver connects to that port instead. It sends its arguments as absolute paths and waits for
 * the reply. The receiving copy collects the paths and gives them to
 * OpenDocumentManager.openDocuments.
 */
package com.t4l.doc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one running copy of a program per user. The first start listens on a loopback port; a
 * second start hands its file arguments to the first over that port and should then quit.
 */
public class JVMConsolidator {
	/**
	 * Null until this process has bound the port; once set, initialize returns true at once, and
	 * the accept thread reads it.
	 */
	private static ServerSocket server;

	private JVMConsolidator() {
	}

	/** The loopback port for a program: the "t4l.consolidator.port" property, or one derived from its class name. */
	static int getPort(Class<?> appClass) {
		String s = System.getProperty("t4l.consolidator.port");
		if (s != null) return Integer.parseInt(s);
		// Math.floorMod keeps the offset in 0..9999 even for a negative hash, so the port lies in
		// 40000..49999; a hash of -7 gives 9993 and port 49993.
		return 40000 + Math.floorMod(appClass.getName().hashCode(), 10000);
	}

	/**
	 * Returns true when this is the first running copy (it then listens for later starts), and
	 * false when the arguments were handed to a copy already running.
	 */
	public static synchronized boolean initialize(Class<?> appClass, String[] args) {
		// A repeat call in the process that already listens changes nothing.
		if (server != null) return true;
		int port = getPort(appClass);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try {
			// A busy port is taken to mean another copy is listening; the backlog of 50 limits
			// queued connections.
			server = new ServerSocket(port, 50, loopback);
		} catch (IOException e) {
			// Returns false only when a running copy answered "OK"; when none answers, this start
			// carries on as the first copy but without a listener.
			return !handOver(loopback, port, args);
		}
		Thread t = new Thread("JVMConsolidator") {
			@Override
			public void run() {
				while (true) {
					try (Socket s = server.accept()) {
						receive(s);
					} catch (IOException e) {
						// accept fails once the socket is closed, which ends the thread; other
						// errors are printed and the loop waits for the next start.
						if (server.isClosed()) return;
						System.err.println("JVMConsolidator: " + e);
					}
				}
			}
		};
		// As a daemon, the listener does not keep the JVM running after the program's other
		// threads end.
		t.setDaemon(true);
		t.start();
		return true;
	}

	/** Sends the arguments, one a line, then an empty line, and waits for "OK". */
	private static boolean handOver(InetAddress host, int port, String[] args) {
		try (Socket s = new Socket(host, port)) {
			// Bounds the wait for the reply to ten seconds; after that, readLine throws and the
			// hand-over counts as failed.
			s.setSoTimeout(10000);
			Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			for (String arg : args) {
				// Paths are made absolute here because the receiving process resolves relative
				// names against its own working directory.
				w.write(new File(arg).getAbsolutePath() + "\n");
			}
			// The empty line ends the list, matching the loop in receive; an empty argument cannot
			// end it early, since it becomes the working directory's path.
			w.write("\n");
			w.flush();
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			return "OK".equals(r.readLine());
		} catch (IOException e) {
			System.err.println("JVMConsolidator: no running copy answered on port " + port + ": " + e);
			return false;
		}
	}

	private static void receive(Socket s) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		List<File> files = new ArrayList<File>();
		// Reading stops at the empty line or at end of stream, so a sender that closes early still
		// has its lines opened.
		for (String line = r.readLine(); line != null && line.length() > 0; line = r.readLine()) {
			files.add(new File(line));
		}
		PrintWriter w = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
		// The reply goes out, autoflushed, before any document is opened, so the waiting start can
		// quit without waiting for the open.
		w.println("OK");
		System.out.println("JVMConsolidator: a second start handed over " + files);
		// A second start with no arguments only gets its "OK"; nothing is opened.
		if (!files.isEmpty()) OpenDocumentManager.openDocuments(files.toArray(new File[files.size()]));
	}
}
