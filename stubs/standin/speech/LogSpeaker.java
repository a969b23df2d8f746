/*
 * A plain stand-in for a speech synthesizer (these machines have no voice or sound card): each
 * "spoken" text is appended as a timestamped line to a log file. The file is named by the system
 * property "speech.log" (default: frames-speech.log in the temp directory).
 */
package standin.speech;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Speaks by writing the text to a log. */
public class LogSpeaker {
	public static File getLogFile() {
		String path = System.getProperty("speech.log");
		return path != null ? new File(path) : new File(System.getProperty("java.io.tmpdir"), "frames-speech.log");
	}

	/** Appends one line: the time and the text. */
	public synchronized void speak(String text) throws IOException {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "\t"
				+ text.replace('\n', ' ') + "\n";
		try (Writer w = new OutputStreamWriter(new FileOutputStream(getLogFile(), true), StandardCharsets.UTF_8)) {
			w.write(line);
		}
	}
}
