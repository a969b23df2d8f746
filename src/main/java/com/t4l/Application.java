/*
 * Holds the running program's name and version in static fields and offers the start-up checks a
 * main method calls one by one: debugging flags, look and feel, profiler detection, a background
 * registration check, and Java, OS, hardware and screen requirements. A failed requirement is
 * printed to standard error and, when a display exists, shown in a dialog queued on the event
 * thread; a mandatory one ends the process instead. A subclass supplies makeFrame(). initialize()
 * records the instance, installs the global error handler, then builds the window and opens the
 * files named in the arguments on the event dispatch thread.
 */
package com.t4l;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import com.google.common.base.Predicate;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

/**
 * The base of a Tech4Learning program: its name and version, the start-up checks
 * (debugging, look and feel, registration, system requirements) and its first window.
 */
public abstract class Application {
	public static final Color LIGHT_BLUE = new Color(0xd6e3f3);

	/** Colours the program's panels use; null leaves the look and feel's. */
	public static Color lightPanel, inspectorBackground, inspectorLabelBackground, workspaceBackground;
	public static Color SPLASH_SCREEN_TEXT_COLOR = Color.black;

	/** The running program, once it has been initialized. */
	protected static Application runtimeInstance;

	/**
	 * These defaults hold until setApplication() runs. The name titles the warning dialogs and is
	 * used to match shared projects.
	 */
	private static String applicationName = "Application";
	private static float applicationVersion = 1;

	/**
	 * Both flags are written by the registration thread and read by others, and volatile makes
	 * those writes visible. registered is written before registrationChecked (in the finally), so
	 * a reader that sees the check done also sees its result.
	 */
	private static volatile boolean registrationChecked = false;
	private static volatile boolean registered = false;

	/** The program's main window, made by makeFrame(). */
	protected ApplicationFrame frame;

	/** Sets this program's name ("Frames"), its short name ("FR") and its version (5.03). */
	public static void setApplication(String name, String abbreviation, float version) {
		applicationName = name;
		applicationVersion = version;
	}

	public static String getApplicationName() {
		return applicationName;
	}

	public static float getApplicationVersion() {
		return applicationVersion;
	}

	/** 5 for version 5.03. */
	public static int getApplicationMajorVersion() {
		// The cast truncates toward zero: 5.03 becomes 5 and 4.99 becomes 4.
		return (int) applicationVersion;
	}

	/** Accepts shared projects of this program with the same major version. */
	public static Predicate<CollaborationGroupListing> getCurrentVersionPredicate() {
		return new Predicate<CollaborationGroupListing>() {
			public boolean apply(CollaborationGroupListing listing) {
				// A null listing never matches, and neither does a listing from another program;
				// names are compared ignoring case.
				if (listing == null || !applicationName.equalsIgnoreCase(listing.getApplication())) return false;
				try {
					// Only the integer parts are compared, so a listing at 5.1 matches a running
					// 5.03. A version that is null or not a number throws inside parseFloat and is
					// rejected.
					return (int) Float.parseFloat(listing.getApplicationVersion()) == getApplicationMajorVersion();
				} catch (RuntimeException e) {
					return false;
				}
			}
		};
	}

	/**
	 * Turns debugging on for "-debug"; "-debug:MASK" (e.g. "-debug:REPAINT") also switches on
	 * one debugging aid.
	 */
	public static void initializeDebugger(String[] args) {
		for (String arg : args) {
			// Plain -debug only switches debugging on; several -debug: arguments may each add a
			// mask.
			if (arg.equals("-debug")) {
				Debugger.setDebugging(true);
			} else if (arg.startsWith("-debug:")) {
				Debugger.setDebugging(true);
				try {
					// substring(7) drops the seven characters of -debug: and the rest is
					// upper-cased, so -debug:repaint is looked up as REPAINT.
					Debugger.setMask(Debugger.Mask.valueOf(arg.substring(7).toUpperCase()), true);
				} catch (IllegalArgumentException e) {
					// An unknown or empty name leaves debugging on but sets no mask.
					System.err.println("Unknown debugging option: " + arg);
				}
			}
		}
	}

	/** Uses the system's look and feel. */
	public static void setLookAndFeel() {
		try {
			// On failure the error is logged and Swing keeps its current look and feel.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	/** When the JVM runs under a profiling agent, says so and turns on debugging output. */
	public static void checkProfiler() {
		// These are the JVM's own start-up options, not the program's arguments; each agent option
		// found prints one line.
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (arg.startsWith("-agentlib") || arg.startsWith("-agentpath") || arg.startsWith("-javaagent")) {
				System.out.println("Profiler detected: " + arg);
				Debugger.setDebugging(true);
			}
		}
	}

	/**
	 * Checks, on its own thread, whether this copy holds a valid registration key. Without one
	 * the copy is recorded as unregistered. checkedRegistration() is true once this is done.
	 */
	public static void checkRegistration(final Registrar registrar) {
		Thread t = new Thread("Registration Check") {
			public void run() {
				try {
					// A null key counts as unregistered without asking the registrar to validate
					// it.
					String key = registrar.getRegistrationKey();
					registered = key != null && registrar.isValidKey(key);
					if (!registered) {
						System.out.println("This copy of " + applicationName + " is not registered.");
					}
				} catch (RuntimeException e) {
					registered = false;
					ErrorManager.println(e);
				} finally {
					// This is set whatever happened, so callers polling checkedRegistration() are
					// never left waiting.
					registrationChecked = true;
				}
			}
		};
		// The thread is a daemon, so a slow registrar cannot keep the JVM from exiting.
		t.setDaemon(true);
		t.start();
	}

	public static boolean checkedRegistration() {
		return registrationChecked;
	}

	public static boolean isRegistered() {
		return registered;
	}

	/**
	 * Warns when Java is older than <code>minJava</code>, or a Mac runs an OS older than
	 * 10.<code>macMinor</code>.<code>macBugFix</code>.
	 */
	public static void checkOSRequirements(float minJava, int macMinor, int macBugFix, String appName) {
		// The versions are compared as numbers: with minJava 1.8 and Java 17 running, 17 is not
		// below 1.8, so there is no warning.
		if (SystemConfiguration.getJavaVersion() < minJava) {
			warn(Strings.Get("Application.JavaRequirementsWarning", appName, minJava, System.getProperty("java.version")));
		}
		if (OSTricks.usingMac) {
			// Only the second and third parts are read: 10.3.9 gives minor 3 and bug fix 9, and a
			// missing part counts as 0.
			String[] v = System.getProperty("os.version", "").split("\\.");
			int minor = v.length > 1 ? Integer.parseInt(v[1]) : 0;
			int bugFix = v.length > 2 ? Integer.parseInt(v[2]) : 0;
			// With a requirement of 10.4.0, version 10.3.9 warns because 3 is less than 4, while
			// 10.4.0 passes; the bug fix matters only when the minors are equal.
			if (minor < macMinor || (minor == macMinor && bugFix < macBugFix)) {
				warn(Strings.Get("Application.OSRequirementsWarning", appName, "10." + macMinor + "." + macBugFix));
			}
		}
	}

	/**
	 * Warns when the computer has less memory (MB) or a slower processor (MHz) than required:
	 * <code>mac</code> holds both minimums for Macs, <code>other</code> for other systems.
	 * If <code>mandatory</code>, the program then quits.
	 */
	public static void checkCPURequirements(int[] mac, int[] other, String appName, boolean mandatory) {
		// Each array is {minimum MB, minimum MHz}: index 0 is memory and index 1 is processor
		// speed.
		int[] req = OSTricks.usingMac ? mac : other;
		long memoryMB = getPhysicalMemoryMB();
		int mhz = getProcessorMHz();
		// A value of -1 means it couldn't be measured, and that test is skipped. With req {2048,
		// 1000}, 1024 MB of memory warns even when the speed is unknown.
		if ((memoryMB > 0 && memoryMB < req[0]) || (mhz > 0 && mhz < req[1])) {
			String msg = Strings.Get("Application.CPURequirementsWarning", appName, req[0], req[1]);
			if (mandatory) {
				// A mandatory failure prints to standard error and exits before any dialog could
				// be shown.
				System.err.println(msg);
				System.exit(1);
			}
			warn(msg);
		}
	}

	private static long getPhysicalMemoryMB() {
		java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		// Total physical memory can only be read through the com.sun.management extension of the
		// bean; other JVMs give -1, which callers treat as unknown.
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			return ((com.sun.management.OperatingSystemMXBean) os).getTotalMemorySize() / (1024 * 1024);
		}
		return -1;
	}

	/** The processor speed where the system reports it (/proc/cpuinfo), else -1. */
	private static int getProcessorMHz() {
		// Only systems with a readable /proc/cpuinfo report a speed; elsewhere -1 makes callers
		// skip the speed test.
		File f = new File("/proc/cpuinfo");
		if (!f.canRead()) return -1;
		try (BufferedReader r = new BufferedReader(new FileReader(f))) {
			String s;
			while ((s = r.readLine()) != null) {
				// The first matching line wins. For cpu MHz : 2400.000, everything up to the colon
				// is dropped and the fraction is truncated, giving 2400.
				if (s.startsWith("cpu MHz")) return (int) Float.parseFloat(s.substring(s.indexOf(':') + 1).trim());
			}
		} catch (Exception e) {
			// A read or parse failure is reported once and falls through to -1.
			ErrorManager.printOnce(e);
		}
		return -1;
	}

	/**
	 * Checks that a screen is at least <code>min</code> in size; returns true if it isn't.
	 * With <code>anyScreen</code> one large enough screen will do, otherwise the main screen must be.
	 * If <code>warn</code> the user is told; if <code>mandatory</code> the program then quits.
	 */
	public static boolean checkScreenRequirements(Component parent, Dimension min, String appName, boolean mandatory,
			boolean warn, boolean anyScreen) {
		// Without a display there is nothing to measure, so the check passes.
		if (GraphicsEnvironment.isHeadless()) return false;
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		// With anyScreen every attached screen is tried; otherwise only the default one is.
		GraphicsDevice[] devices = anyScreen ? env.getScreenDevices() : new GraphicsDevice[] { env.getDefaultScreenDevice() };
		for (GraphicsDevice d : devices) {
			Rectangle r = d.getDefaultConfiguration().getBounds();
			// The first screen at least min in both width and height ends the check. A 1280x800
			// screen passes a 1024x768 minimum, but a 1280x720 one fails on height.
			if (r.width >= min.width && r.height >= min.height) return false;
		}
		String msg = Strings.Get("Application.ScreenRequirementsWarning", appName, min.width, min.height);
		// As in checkCPURequirements, mandatory ends the process before any dialog.
		if (mandatory) {
			System.err.println(msg);
			System.exit(1);
		}
		if (warn) warn(parent, msg);
		// true means the screen is too small, whether or not the user was told.
		return true;
	}

	private static void warn(String msg) {
		warn(null, msg);
	}

	/** Shows a warning without holding up the caller. */
	private static void warn(final Component parent, final String msg) {
		// The message always reaches standard error, even when no dialog can be shown.
		System.err.println(msg);
		if (GraphicsEnvironment.isHeadless()) return;
		MiscAWT.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(parent, msg, applicationName, JOptionPane.WARNING_MESSAGE);
			}
		});
	}

	/** Prints the system properties, memory, processors and screens, for support. */
	public static void profileEnvironment() {
		StringBuilder sb = new StringBuilder("Environment of " + applicationName + " " + applicationVersion + ":\n");
		// The properties are copied into a TreeMap so they print sorted by name.
		Map<Object, Object> props = new TreeMap<Object, Object>(System.getProperties());
		for (Map.Entry<Object, Object> e : props.entrySet()) {
			sb.append("  ").append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
		}
		Runtime rt = Runtime.getRuntime();
		sb.append("  processors = ").append(rt.availableProcessors()).append('\n');
		// This is the heap limit of this JVM, not the machine's memory.
		sb.append("  max memory = ").append(rt.maxMemory() / (1024 * 1024)).append(" MB\n");
		// This may print -1 where physical memory can't be read.
		sb.append("  physical memory = ").append(getPhysicalMemoryMB()).append(" MB\n");
		if (!GraphicsEnvironment.isHeadless()) {
			for (GraphicsDevice d : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
				sb.append("  screen ").append(d.getIDstring()).append(" = ").append(d.getDefaultConfiguration().getBounds()).append('\n');
			}
		}
		System.out.print(sb);
	}

	/** The paths of files, as command line arguments. */
	public static String[] createStringArguments(File[] files) {
		String[] s = new String[files.length];
		for (int a = 0; a < files.length; a++) {
			// The paths are absolute and keep the order of the files, so they can be passed to
			// initialize() as if typed on the command line.
			s[a] = files[a].getAbsolutePath();
		}
		return s;
	}

	/**
	 * Tells the user once when QuickTime for Java, which some media need, is missing.
	 * <code>msg</code> is the warning to show.
	 */
	public static void checkQTJava(ApplicationFrame frame, String msg) {
		try {
			// The class is only loaded to see whether it is present. Throwable is caught because a
			// missing or broken library fails with an Error such as NoClassDefFoundError or
			// UnsatisfiedLinkError, not an exception.
			Class.forName("quicktime.QTSession");
		} catch (Throwable t) {
			// qtWarned makes the warning appear at most once per run, however often this is
			// called.
			if (qtWarned) return;
			qtWarned = true;
			System.err.println(msg);
			// Unlike warn(), this shows the modal dialog directly, so the caller waits until it is
			// dismissed.
			if (!GraphicsEnvironment.isHeadless())
				JOptionPane.showMessageDialog(frame, msg, applicationName, JOptionPane.WARNING_MESSAGE);
		}
	}

	private static boolean qtWarned = false;

	/** Makes the program's main window and puts it in <code>frame</code>. */
	protected abstract void makeFrame();

	/**
	 * Makes the main window (showing it if <code>show</code>) and opens the files named in
	 * <code>args</code>; options (arguments starting with "-") are skipped. Errors that leave the
	 * program's threads are shown to the user from then on.
	 */
	protected void initialize(String[] args, final boolean show) {
		// This is set first, so code run while the window is being made can already reach this
		// instance.
		runtimeInstance = this;
		// From here on, any uncaught exception on any thread goes to ErrorManager with the main
		// window as parent; frame is still null until makeFrame() has run.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				ErrorManager.catchError(frame, e);
			}
		});
		final List<File> files = new ArrayList<File>();
		for (String arg : args) {
			// Options such as -debug are skipped here. Paths that don't exist are reported and
			// dropped, so open() only receives existing files.
			if (arg.startsWith("-")) continue;
			File f = new File(arg);
			if (f.exists()) files.add(f);
			else System.err.println("Application: no such file \"" + arg + "\"");
		}
		// The window is built on the event dispatch thread, as Swing requires for its components.
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
			public void run() {
				makeFrame();
				// makeFrame() must have set frame by this point, since it is used here at once.
				if (Tech4Learning.frameIconImage != null) frame.setIconImage(Tech4Learning.frameIconImage);
				if (show) frame.setVisible(true);
				// Files are opened only after the window exists, and after it is made visible when
				// show is true.
				if (!files.isEmpty()) frame.open(files.toArray(new File[files.size()]));
			}
		});
	}
}
