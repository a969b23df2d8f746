package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * FileLogger provides simple low level logging to a plain text file, while
 * providing the same interface as System.out.println(), so that switching back
 * and forth between the conosle and a log file is incredibly easy.
 * 
 * It can be set to save frequently so you can tail it or very infrequently if
 * you wish to reduce the number of operations.
 * 
 * It is also dependable: when the VM is shutdown, the remaining log items will
 * be saved.
 * 
 * All printed lines are timestamped. If necessary, the timestamps can be
 * turned off (and then on again) using setTimeStampVisible().
 */
public class FileLogger {
	/**
	 * These four hex digits give a unique identifier to each time the VM is run
	 * on the machine.
	 */
	private static String createUniqueID() {
		// Seeded from the clock and padded to four hex digits. For example, 255 becomes "0x00FF".
		Random r = new Random(System.currentTimeMillis());
		int i = r.nextInt(65536);
		String s = Integer.toString(i, 16);
		while (s.length() < 4) {
			s = "0" + s;
		}
		return "0x" + s.toUpperCase();
	}

	static final String uniqueProcessID = createUniqueID();

	File file;

	// internal log
	StringBuffer sb = new StringBuffer();
	int savingFrequency = 0;
	int savingCtr = 0;

	boolean timeStampVisible = true;

	/**
	 * Initialize the logger to use a File object to save data. Will create the
	 * file if necessary, and then delete it if asked to start with an empty
	 * file.
	 * <p>
	 * A unique hex ID number is inserted into each time stamp, which is unique
	 * for that run of the VM.
	 * 
	 * @param file
	 *            The File object to save data to.
	 * @param emptyFirst
	 *            If true, the file will be deleted first.
	 * @throws IOException
	 *             Thrown if the file is invalid or can't be written.
	 */
	public FileLogger(File file, boolean emptyFirst) throws IOException {
		if (file == null) {
			throw new IllegalArgumentException(
					"The file passed to a FileLogger cannot be null.");
		}
		try {
			// The file is created first so that canWrite has something to check. When emptyFirst
			// is set it is then deleted, and saveLog creates it again.
			file.createNewFile();
		} catch (IOException e) {
			System.err.println("An error occurred while trying to create "
					+ "the file \"" + file.getAbsolutePath() + "\".");
			throw e;
		}
		if (!file.canWrite()) {
			throw new IllegalArgumentException(
					"Attempted use the file \"" + file.getName() + "\" as a"
							+ " log, but that file is write-protected.");
		}
		this.file = file;
		if (emptyFirst) {
			file.delete();
		}

		// Flushes whatever is still buffered when the VM exits. The hook holds this logger, so the
		// logger stays reachable until exit.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				saveLog();
			}
		});
	}

	/**
	 * Initializes the logger and sets how often it will log.
	 */
	public FileLogger(File file, boolean emptyFirst, int loggingFrequency)
			throws IOException {
		this(file, emptyFirst);
		setLoggingFrequency(loggingFrequency);
	}

	protected void finalize() {
		saveLog();
	}

	/**
	 * SimpleDateFormat is used only inside the synchronized timeStamp.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss:SSS Z");

	/** Add a time stamp and a unique ID to the next line. */
	private synchronized void timeStamp() {
		if (timeStampVisible) {
			sb.append("[");
			sb.append(formatter.format(new Date()));
			sb.append(" ");
			sb.append(uniqueProcessID);
			sb.append("]\t");
		}
	}

	/**
	 * Send an object to the logs. This is equivalent to println() - it is
	 * included to allow editing of the logging process.
	 * 
	 * @param object
	 *            The object to save to the file.
	 */
	public boolean print(Object object) {
		return _printObj(object);
	}

	/**
	 * Send an object to the logs. This is equivalent to print() - it is
	 * included to allow editing of the logging process.
	 * <p>
	 * This method can print multiple lines. If object contains newline
	 * characters, they will be handled, and each line will get a timestamp.
	 * 
	 * @param object
	 *            The object to save to the file.
	 */
	public boolean println(Object object) {
		return _printObj(object);
	}

	// does the actual work
	private synchronized boolean _printObj(Object object) {
		if (object == null) {
			timeStamp();
			sb.append("null\r\n"); // append something even for null objects
		} else {
			String s = object.toString();
			// An empty string writes nothing but still counts toward the save counter.
			if (s.length() > 0) {
				if (s.indexOf("\n") == -1) {
					timeStamp();
					sb.append(s + "\r\n");
				} else {
					// Each line is logged with its own timestamp, and empty pieces are skipped.
					// Every recursive call also increments savingCtr, so "a\nb" counts three.
					String[] returnSplit = s.split("\n", -1);
					for (int i = 0; i < returnSplit.length; i++) {
						_printObj(returnSplit[i]);
					}
				}
			}
		}

		savingCtr++;
		// A frequency of 0 or 1 saves on every call.
		if (savingCtr >= savingFrequency) {
			savingCtr = 0;
			return saveLog();
		}
		return true;
	}

	/** Appends the buffered records to the log file. */
	public boolean saveLog() {
		boolean returnValue = false;
		synchronized (this) {
			try {
				file.createNewFile();
				// Appends to the file. The buffer is cleared only after a write succeeds, so
				// entries from a failed write are kept for the next attempt. Failures return
				// false.
				try (FileOutputStream os = new FileOutputStream(
						file.getAbsolutePath(), true)) {
					os.write(sb.toString().getBytes());
				}
				sb.delete(0, sb.length());
				returnValue = true;
			} catch (Exception e) { // pass
			}
		}
		return returnValue;
	}

	/** Sets the frequency of logging. */
	public boolean setLoggingFrequency(int f) {
		synchronized (this) {
			savingFrequency = f;
			// Setting the frequency to the current count or lower saves at once. The method
			// returns false when no save happens.
			if (savingCtr >= savingFrequency) {
				savingCtr = 0;
				return saveLog();
			}
		}
		return false;
	}

	/** Switch on and off the timestamps */
	public void setTimeStampVisible(boolean b) {
		timeStampVisible = b;
	}

	/** Check the timestamps */
	public boolean isTimeStampVisible() {
		return timeStampVisible;
	}
}
