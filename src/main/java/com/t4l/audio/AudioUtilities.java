package com.t4l.audio;

import com.bric.audio.PCMUtils;
import com.bric.audio.WavFileWriter;
import com.bric.audio.WavFormatChunk;
import com.bric.audio.WavPCMAudioInputStreamFilter;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.math.Function;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.MiscQT;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.animation.VisualTreeAnimation;

import gnu.trove.TFloatArrayList;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

public class AudioUtilities {
	/**
	 * When true, only toolkits that are AudioInputStreamToolkits are used.
	 */
	public static boolean SUPPORT_STREAMS_ONLY = false;

	/**
	 * Debug tracing, off unless the roaming preferences exist and enable "audioOutput".
	 */
	protected static boolean output = PreferenceManager.roaming == null ? false
			: PreferenceManager.roaming.getBoolean("audioOutput", false);

	/**
	 * Maps an entry to the toolkit that last succeeded with it in play, getNaturalDuration or
	 * queueClip. That toolkit is asked first next time. Entries are never removed.
	 */
	private static Hashtable<AudioEntry, AudioToolkit> preferredToolkits = new Hashtable<AudioEntry, AudioToolkit>();

	/**
	 * The registered toolkits. The toolkits at the end of this list are tried
	 * first.
	 */
	private static Vector<AudioToolkit> toolkits = new Vector<AudioToolkit>();

	/**
	 * Set before any toolkit loads, so loading is attempted only once even if toolkits fail.
	 */
	private static boolean checked = false;

	public static String KEY_AUDIO = "audio";
	public static String KEY_QUALITY = "quality";
	public static String VALUE_QUALITY_BEST = "wav.best";
	public static String VALUE_QUALITY_HIGH = "wav.high";
	public static String VALUE_QUALITY_MED = "wav.med";
	public static String VALUE_QUALITY_DEFAULT = "wav.default";
	public static String VALUE_QUALITY_LOW = "wav.low";
	public static String VALUE_M4A_DEFAULT = "m4a.default";
	public static String VALUE_M4V_DEFAULT = "m4v.default";

	/**
	 * Returns a fresh array, so loops are unaffected by toolkits added meanwhile. Filtering keeps
	 * the original order, so "last is best" still holds.
	 */
	private static AudioToolkit[] getToolkits() {
		if (!SUPPORT_STREAMS_ONLY) {
			return toolkits.toArray(new AudioToolkit[toolkits.size()]);
		} else {
			List<AudioInputStreamToolkit> newList = new ArrayList<AudioInputStreamToolkit>(
					toolkits.size());
			for (int i = 0; i < toolkits.size(); i++) {
				AudioToolkit toolkit = toolkits.get(i);
				if (toolkit instanceof AudioInputStreamToolkit) {
					newList.add((AudioInputStreamToolkit) toolkit);
				}
			}
			return newList.toArray(new AudioInputStreamToolkit[newList.size()]);
		}
	}

	/**
	 * Loads the toolkits named in the "audioToolkits" preference (a
	 * space-separated list of class names) the first time it is called.
	 */
	public static void initialize() {
		if (!checked) {
			checked = true;
			// Requires PreferenceManager.roaming to be set. Names load in list order, and later
			// ones are added on top, so with the default list JavaAudioInputStreamToolkit is tried
			// first.
			String classNames = PreferenceManager.roaming.getString(
							"audioToolkits",
							"com.t4l.audio.JLayerAudioToolkit "
							+ "com.t4l.ds.DSAudioToolkit "
							+ "com.t4l.audio.QTAudioToolkit "
							+ "com.t4l.audio.SimpleAudioPlayerToolkit "
							+ "com.t4l.audio.QTAudioInputStreamToolkit "
							+ "com.t4l.audio.JavaAudioInputStreamToolkit");
			// Split on single spaces, so a doubled space yields an empty name, which fails to load
			// and is only reported.
			String[] names = classNames.split(" ");
			for (String toolkitName : names)
				initializeToolkit(toolkitName);
		}
	}

	/**
	 * The class needs a public no-argument constructor. Any Throwable, including a missing native
	 * library, is logged, and loading continues with the next name.
	 */
	private static void initializeToolkit(String className) {
		try {
			Class<? extends Object> toolkitClass = Class.forName(className);
			addAudioToolkit((AudioToolkit) toolkitClass.newInstance());
			String simpleName = className.substring(className.lastIndexOf('.') + 1);
			System.out.println(simpleName + " added successfully.");
		} catch (Throwable error) {
			System.err.println("The toolkit \"" + className +
					"\" was not initialized:");
			ErrorManager.println(error);
		}
	}

	/**
	 * Equivalent to calling addAudioToolkit(toolkit, true).
	 */
	public static void addAudioToolkit(AudioToolkit toolkit) {
		addAudioToolkit(toolkit, true);
	}

	protected static TreeSet<String> customReadableTypes = null;
	protected static TreeSet<String> readableTypes = new TreeSet<String>();

	/**
	 * Restricts the types that AudioUtilities will support. The
	 * filenameFilter will only be able to select from these files, and
	 * <code>supportsReadingFileType(type)</code> will return false for all
	 * types except these.
	 * 
	 * @param readable
	 *            the complete list of allowed types.
	 */
	public static void setReadableTypes(String[] readable) {
		// Stored as given, while supportsReadingFileType lowercases its argument, so these types
		// must be lowercase to match. Clearing the filter makes getFilenameFilter rebuild it with
		// the restriction.
		customReadableTypes = new TreeSet<String>(Arrays.asList(readable));
		filenameFilter = null;
	}

	/**
	 * true appends, so the toolkit is tried first; false inserts at index 0, so it is tried last.
	 * Its suffixes are registered in lowercase.
	 */
	public static
			void
			addAudioToolkit(AudioToolkit toolkit, boolean addToTopOfStack) {
		if (addToTopOfStack)
			toolkits.add(toolkit);
		else
			toolkits.insertElementAt(toolkit, 0);
		String[] suffixes = toolkit.getReadableFileSuffixes();
		for (int i = 0; i < suffixes.length; i++)
			readableTypes.add(suffixes[i].toLowerCase());
	}

	/**
	 * Returns true if a toolkit supports reading the file type. If a type
	 * filter is set and the type is not included in that filter, this returns
	 * false.
	 */
	public static boolean supportsReadingFileType(String type) {
		// A null type throws here. Matching is case-insensitive only because both sets store
		// lowercase.
		type = type.toLowerCase();
		if (customReadableTypes != null && !customReadableTypes.contains(type))
			return false;
		if (readableTypes.contains(type))
			return true;
		return false;
	}

	/**
	 * Plays an audioEntry.
	 * 
	 * @return the resulting playback, or
	 *         <code>AudioToolkit.BadPlayback.UNSUPPORTED</code> if no toolkit
	 *         could play it.
	 */
	public static AudioToolkit.Playback
			play(AudioEntry audio,
					AudioPlaybackPlan plan,
					AudioPlaybackPlan.PlaybackIterationListener progressListener) {
		// Order of attempts: the Java Sound stream path, then the toolkit remembered for this
		// entry, then every toolkit newest first. The stream path's result is returned unless it
		// is UNSUPPORTED. Later attempts only count a GoodPlayback as success.
		initialize();
		if (plan == null) {
			// default plan
			plan = new AudioPlaybackPlan(audio, true);
		}

		/*
		 * Play as a Java Sound stream first if that is enabled.
		 */
		if(PreferenceManager.roaming.getBoolean("useJavaSoundPlayback", true)){
			try{
				AudioToolkit.Playback result = AudioInputStreamToolkit.playAudioStream(audio, plan, progressListener);
				if(!AudioToolkit.BadPlayback.UNSUPPORTED.equals(result)){
					if(output)
						System.out.println("AU: play (as stream) " + audio.getName() + " " +
								result);
					return result;
				}
			}catch(Exception e){
				ErrorManager.println(e);
			}
		}

		AudioToolkit.Playback returnValue = null;

		try {
			// A failure here falls through to the full loop, which may try the same toolkit again.
			AudioToolkit preferred = preferredToolkits.get(audio);
			if (preferred != null) {
				returnValue = plan.execute(audio, preferred, progressListener);
				if (returnValue instanceof AudioToolkit.GoodPlayback) {
					if (output)
						System.out
								.println("AU: play " + preferred.getClass().getName() + " (pref) " +
									audio.getName() + " " + returnValue);
					return returnValue;
				}
			}
		} catch (Throwable error) {/*
									 * do nothing continue looping through the
									 * toolkits
									 */
		}

		AudioToolkit[] toolkitArray = getToolkits();

		// Remember that the last toolkit added is the best.
		for (int i = (toolkitArray.length - 1); i >= 0; i--) {
			try {
				AudioToolkit toolkit = toolkitArray[i];

				returnValue = plan.execute(audio, toolkit, progressListener);

				if (!(returnValue instanceof AudioToolkit.GoodPlayback))
					continue; // try the next toolkit
				preferredToolkits.put(audio, toolkit); // remember what toolkit
														// already works with
														// this audio
				if (output)
					System.out
							.println("AU: play " + toolkit.getClass().getName() + " " +
								audio.getName() + " " + returnValue);
				return returnValue;
			} catch (UnsupportedOperationException error) {
			/*
			 * Tried to execute an audio file that is unsupported. Remain in the
			 * loop to try subsequent toolkits.
			 */
			} catch (Throwable error) {
				System.err.println("The following error occurred when the " +
						"toolkit \"" + toolkitArray[i].getClass().getName() +
						"\" tried to play the file \"" +
						audio.getFile().getName() + "\":");
				ErrorManager.println(error);
			}
		}
		if (output)
			System.out.println("AU: play: no toolkits");
		return AudioToolkit.BadPlayback.UNSUPPORTED;
	}

	public static AudioToolkit.Playback play(AudioEntry audio, long start,
		boolean includeDucking) {
		initialize();
		AudioPlaybackPlan plan;
		plan = new AudioPlaybackPlan(audio, start, includeDucking);

		return play(audio, plan, null);
	}

	static SuffixFileFilter filenameFilter = null;

	/**
	 * Built once and cached until setReadableTypes clears it. Suffixes keep their own case in the
	 * filter but are compared lowercase against the restriction.
	 */
	public static SuffixFileFilter getFilenameFilter() {
		initialize();
		if (filenameFilter == null) {
			Set<String> suffixes = new TreeSet<String>();

			AudioToolkit[] toolkitArray = getToolkits();
			for (int i = 0; i < toolkitArray.length; i++) {
				String[] toolkitSuffixes = toolkitArray[i].getReadableFileSuffixes();
				for (int j = 0; j < toolkitSuffixes.length; j++)
					if (customReadableTypes == null ||
							customReadableTypes.contains(toolkitSuffixes[j].toLowerCase()))
						suffixes.add(toolkitSuffixes[j]);
			}

			filenameFilter = new SuffixFileFilter(suffixes
					.toArray(new String[suffixes.size()]),
					"Supported Audio Files");

			if (output)
				System.out.println("AU: getFilenameFilter " + filenameFilter);
		}
		return filenameFilter;
	}

	/**
	 * A parent that is neither Dialog nor Frame fails the cast; the error is logged and null is
	 * returned. Returns null also when the dialog yields no file or the user cancels.
	 */
	public static AudioEntry record(Component parent) {
		initialize();
		AudioEntry entry = null;
		try {
			File file;
			SimpleJavaAudioCaptureDialog captureDialog;
			if (parent instanceof Dialog) {
				captureDialog = new SimpleJavaAudioCaptureDialog((Dialog) parent);
			} else {
				captureDialog = new SimpleJavaAudioCaptureDialog((Frame) parent);
			}
			captureDialog.setVisible(true);
			file = captureDialog.getFile();
			if (file == null) {
				return null;
			}
			entry = new AudioEntry(0.0, file, Strings.Get("QTAudioToolkit.DefaultRecordedAudioName"));
		} catch (UserCancelledException e) {
			ErrorManager.println(e);
			return null;
		} catch (UnsupportedOperationException error) {/*
															 * do nothing
															 */
		} catch (Throwable error) {
			System.err.println("The following error occurred when the " +
					"audio recorder tried to record an audio entry.");
			ErrorManager.println(error);
		}
		return entry;
	}

	/**
	 * Time and stack trace are recorded before any toolkit is tried, so failed stop attempts are
	 * recorded too. Both tables are keyed by file, not by entry.
	 */
	public static boolean stop(AudioEntry audio) {
		initialize();
		/*
		 * Record when and from where stop was last called for this file.
		 */
		stopTimeTable.put(audio.getFile(), new Long(System.currentTimeMillis()));
		stopStackTraceTable.put(audio.getFile(), ErrorManager.getStackTrace());

		boolean success = false;
		try {
			AudioToolkit preferred = preferredToolkits.get(audio);
			if (preferred != null) {
				success = preferred.stop(audio);
				if (success)
					return true;
			}
		} catch (Throwable error) {/*
									 * do nothing continue looping through the
									 * toolkits
									 */
		}

		AudioToolkit[] toolkitArray = getToolkits();

		// Remember that the last toolkit added is the best.
		for (int i = (toolkitArray.length - 1); i >= 0; i--) {
			try {
				success = toolkitArray[i].stop(audio);
				if (!success)
					continue;
				return true;
			} catch (UnsupportedOperationException error) {/*
															 * do nothing and
															 * remain in the
															 * loop
															 */
			} catch (Throwable error) {
				try {
					System.err.println("The following error occurred when the " +
							"toolkit \"" + toolkitArray[i].getClass().getName() +
							"\" tried to stop playing the file \"" +
							audio.getFile().getName() + "\":");
					ErrorManager.println(error);
				} catch (Throwable th) {/*
											 * ignore errors while reporting
											 */
				}
			}
		}
		return false;
	}

	/**
	 * Newest first. A toolkit that fails is reported and the rest are still shut down.
	 */
	public static void shutdown() {
		for (int i = (toolkits.size() - 1); i >= 0; i--)
			try {
				toolkits.elementAt(i).shutdown();
			} catch (Throwable error) {
				System.err.println("The following error occurred when the " +
						"toolkit \"" + toolkits.elementAt(i).getClass().getName() +
						"\" tried to shutdown:");
				error.printStackTrace();
			}
	}

	/**
	 * Builds a closed outline of the audio: x is the index of an averaged bucket, y is the mean
	 * absolute sample value, mirrored below zero on the way back. Returns null when the
	 * "waveformEnabled" preference is off, when no toolkit yields a stream, or when any exception
	 * occurs. A width of 0 makes the division throw, which also ends in null.
	 */
	public static Shape getWaveform(AudioEntry entry, Integer widthInPixels) {

		if (!PreferenceManager.roaming.getBoolean("waveformEnabled", true))
			return null;

		AudioInputStream audioIn = null;
		try {
			audioIn = AudioUtilities.getAudioInputStream(
					entry.getFile(), true);
			if (audioIn == null)
				return null;
			audioIn = AudioInputStreamToolkit.convertToPCM(audioIn);

			if (widthInPixels == null)
				widthInPixels = new Integer(1000);
			AudioFormat format = audioIn.getFormat();
			// Based on the entry's natural duration, not on the stream's own length.
			int totalSamples = (int) (format.getSampleRate() * entry
					.getNaturalDuration()); // samplerate is samples per second
			// Number of decoded samples averaged into one point of the outline. For 44100 Hz and
			// 10 s at 1000 pixels: totalSamples = 441000, so 441 samples per point. When
			// totalSamples is below the width this is 0, and every sample becomes its own point.
			int numberOfSamplesPerPixel = totalSamples /
					widthInPixels.intValue();

			int numberOfSamplesPerSecond = (int) format.getSampleRate();
			int numberOfVisualSamplesPerSecond = 100;

			if (widthInPixels != null) {
				int seconds = totalSamples / numberOfSamplesPerSecond;
				if (seconds < 1)
					seconds = 1;
				int pixelsPerSecond = widthInPixels.intValue() / seconds;
				if (pixelsPerSecond < 1)
					pixelsPerSecond = 1;
				numberOfVisualSamplesPerSecond = pixelsPerSecond;
			}

			int sampleIncrement = numberOfSamplesPerSecond /
					numberOfVisualSamplesPerSecond;
			int bytesPerSample = format.getSampleSizeInBits() / 8;
			sampleIncrement -= sampleIncrement % bytesPerSample;

			if (bytesPerSample == 0)
				throw new RuntimeException("bytesPerSample=0");

			TFloatArrayList waveformSamples = new TFloatArrayList();

			float avg = 0;
			int samplesInAvg = 0;

			byte[] data = new byte[4096];

			boolean signed = format.getEncoding().equals(
					AudioFormat.Encoding.PCM_SIGNED);
			// Half of the unsigned range, used to centre unsigned samples on zero: for 8 bits this
			// is 2^7 = 128, so stored values 0..255 become -128..127 before the absolute value is
			// taken.
			int signedOffset = (int) (Math.pow(2, format.getSampleSizeInBits() - 1) + .5);
			int bytesRead;
			while ((bytesRead = audioIn.read(data)) != -1) {
				for (int i = 0; i < bytesRead; i += bytesPerSample) {
					// unsigned samples are shifted so they are centered on zero
					int sample = PCMUtils.decodeSample(data, i, (format.getSampleSizeInBits() / 8),
							signed, format.isBigEndian());
					if (!signed)
						sample -= signedOffset;
					if (sample < 0)
						sample = -sample;
					avg += sample;
					samplesInAvg++;
					if (samplesInAvg >= numberOfSamplesPerPixel) {
						waveformSamples.add(avg / samplesInAvg);
						avg = 0;
						samplesInAvg = 0;
					}
				}
			}
			if (samplesInAvg != 0) {
				// get what remains too
				waveformSamples.add(avg / samplesInAvg);
			}

			GeneralPath shape = new GeneralPath();
			shape.moveTo(0, 0);
			for (int i = 0; i < waveformSamples.size(); i++) {
				float amplitude = waveformSamples.get(i);
				shape.lineTo(i, amplitude);
			}
			shape.lineTo(waveformSamples.size(), 0);
			for (int i = waveformSamples.size() - 1; i >= 0; i--)
				shape.lineTo(i, -1 * waveformSamples.get(i));
			shape.closePath();
			return shape;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the converted stream closes the file too.
			try {
				if (audioIn != null)
					audioIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Reads up to <code>amt</code> bytes from <code>in</code> into
	 * <code>dest</code>, stopping early only at the end of the stream.
	 * 
	 * @return the number of bytes read.
	 */
	private static synchronized int readFully(InputStream in, byte dest[], int amt) throws IOException {
		// A single read may return fewer bytes than asked, so this loops. It returns less than amt
		// only at end of stream, and 0 when already there.
		int offset = 0;
		int read;
		int readSoFar = 0;
		while ((readSoFar < amt) && (read = in.read(dest, offset, amt - offset)) != -1) {
			offset += read;
			readSoFar += read;
		}
		return offset;
	}

	/**
	 * Returns the product of the audio entry's volume function and, when
	 * ducking is included, the movie's volume function.
	 */
	private static class FadingAndDuckingVolumeFunction implements Function {
		final Function audioEntryVolumeFunction;
		final Function movieVolumeFunction;
		final AudioPlaybackPlan.PlaybackIteration playbackIteration;

		/**
		 * @param playbackIteration
		 *            the iteration being played; its
		 *            <code>includeDucking</code> field decides whether the
		 *            movie volume function is applied.
		 */
		public FadingAndDuckingVolumeFunction(Function audioEntryVolumeFunction,
			AudioPlaybackPlan.PlaybackIteration playbackIteration, Function movieVolumeFunction) {
			this.audioEntryVolumeFunction = audioEntryVolumeFunction;
			if (playbackIteration.includeDucking)
				this.movieVolumeFunction = movieVolumeFunction;
			else
				this.movieVolumeFunction = null;
			this.playbackIteration = playbackIteration;
		}

		public double evaluate(double audioEntryTime) {
			double volume = audioEntryVolumeFunction.evaluate(audioEntryTime);

			if (movieVolumeFunction != null) {
				double movieTime = playbackIteration.getAudioTrackTime(audioEntryTime);
				volume *= movieVolumeFunction.evaluate(movieTime);
			}

			return volume;
		}
	}

	/**
	 * Retrieves a file for exporting purposes. The original file is returned
	 * when it needs no changes; otherwise a temporary wav file is created with
	 * the clipping, fading and ducking applied.
	 * 
	 * @param taskDescription
	 *            This can be null.
	 *            This provides a way for the user to cancel the task.
	 */
	public static File getExportableAudioFile(AudioEntry audioEntry, boolean mustReturnWavFile,
		TaskDescription taskDescription) throws IOException {

		if (audioEntry == null)
			throw new NullPointerException();
		if (taskDescription == null)
			taskDescription = new TaskDescription();

		final double naturalDuration = audioEntry.getNaturalDuration();
		final double duration = audioEntry.getDuration();
		// All time comparisons in this method use a 0.001 s tolerance.
		final boolean isNormalDuration = Math.abs(naturalDuration - duration) < .001;

		File file = audioEntry.getFile();
		String fileType = MiscIO.getSuffix(file);
		boolean isClipped = Math.abs(audioEntry.getClipStartTime().doubleValue() -
				0) > .001 ||
				Math.abs(audioEntry.getClipStopTime().doubleValue() - naturalDuration) > .001;
		boolean isFaded = Math.abs(audioEntry.getFadeInTime().doubleValue() -
				audioEntry.getClipStartTime().doubleValue()) > .001 ||
				Math.abs(audioEntry.getFadeOutTime().doubleValue() -
						audioEntry.getClipStopTime().doubleValue()) > .001;
		boolean isDucking = audioEntry.isDucking();
		// When a wav file is not required, any file type counts as correct.
		boolean isCorrectFileType = (mustReturnWavFile) ? "wav".equalsIgnoreCase(fileType) : true;

		// The original file is returned only when nothing differs by more than 0.001 s and the
		// type is acceptable. Any one difference forces a rewrite to a temporary wav file.
		if (!(isClipped || isFaded || isDucking || !isCorrectFileType || !isNormalDuration))
			return file;

		// create a temp file that can be exported with fades and clips

		AudioPlaybackPlan plan = new AudioPlaybackPlan(audioEntry, 0, true);
		WavFormatChunk format = null;
		byte[] data = new byte[4096];

		// get the movie audio volume function
		Function movieFunction;

		// The movie volume function is found only when the entry's grandparent is a
		// VisualTreeAnimation. Otherwise a ducking entry is still rewritten, but with its own
		// volume only.
		if (audioEntry.isDucking() &&
				audioEntry.getParent().getParent() instanceof VisualTreeAnimation) {
			VisualTreeAnimation anim =
					(VisualTreeAnimation) audioEntry
						.getParent().getParent();
			movieFunction = anim.getDuckingVolumeFunction();
		} else
			movieFunction = null;

		WavFileWriter writer = null;
		try {

			// Temp file prefix built from at most 15 ASCII letters of the entry name; "My Song 2"
			// gives "exportMySong".
			StringBuffer name = new StringBuffer();
			for (int i = 0; i < audioEntry.getName().length() && name.length() < 15; i++) {
				char ch = audioEntry.getName().charAt(i);
				if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
					name.append(ch);
				}
			}
			File outputFile = FileManager.createTempFile(-1, null, "export" + name, "wav", true);

			writer = new WavFileWriter(outputFile);

				AudioPlaybackPlan.PlaybackIteration[] playbackIterations = plan.getIterations();
				for (AudioPlaybackPlan.PlaybackIteration currentPlayback : playbackIterations) {
				taskDescription.checkCancellation();

				// Each iteration reopens the source file and reads it from the start. The
				// iteration's filter applies its own clipping and the combined volume.
				AudioInputStream audioIn = AudioUtilities.getAudioInputStream(file, true);
				if (audioIn == null)
					throw new IOException("no audio toolkit reads " + file.getName());
					try {

						// write sound
						Function volumeFunction = new FadingAndDuckingVolumeFunction(audioEntry.getVolumeFunction(),
								currentPlayback, movieFunction);

						audioIn = AudioInputStreamToolkit.convertToPCM(audioIn);
						audioIn = currentPlayback.filter(audioIn, volumeFunction);

						if (!WavPCMAudioInputStreamFilter.isWavCompatible(audioIn.getFormat())) {
						throw new RuntimeException("this audio stream is not " +
								"compatible with wav files");
					}

					// The wav header is written once, from the first iteration's stream. Later
					// iterations are appended as raw bytes, so they must decode to the same
					// format.
					if (format == null) {

						AudioFormat sourceFormat = audioIn.getFormat();
						int bitsPerSample = sourceFormat.getSampleSizeInBits();

						if (bitsPerSample != 8 && bitsPerSample != 16)
							throw new IOException("unsupported bitsPerSample = " +
									bitsPerSample);

						int bytesPerSample = sourceFormat.getSampleSizeInBits() / 8;
						int numberOfChannels = sourceFormat.getChannels();
						float sampleRate = sourceFormat.getSampleRate();
						// Format tag 1 is plain PCM in the WAV format. The sample rate is rounded,
						// so 44099.6 becomes 44100.
						format = new WavFormatChunk(1, numberOfChannels, (int) (sampleRate + .5),
								bytesPerSample * 8);

						writer.writeFormat(format);
					}

					// readFully returns 0 only at end of stream, which ends this loop.
					// Cancellation is checked before every buffer is written.
					for (int bytesRead; (bytesRead = readFully(audioIn, data, data.length)) > 0;) {
						taskDescription.checkCancellation();
						writer.writeSample(data, 0, bytesRead);
					}
				} finally {
					audioIn.close();
				}
			}

			return outputFile;

		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns null if the file is unsupported by the toolkits.
	 * 
	 * @param blockUntilAvailable
	 *            passed on to the toolkit that creates the stream.
	 */
	public static AudioInputStream getAudioInputStream(File audioFile,
		boolean blockUntilAvailable) {
		// Only stream toolkits are asked, newest first. A stream that is null, has no encoding, or
		// is ULAW is passed over. Unlike play, the toolkit that succeeds is not remembered.
		initialize();
		AudioInputStream returnValue = null;

		AudioToolkit[] toolkitArray = getToolkits();

		// Remember that the last toolkit added is the best.
		for (int i = (toolkitArray.length - 1); i >= 0; i--) {
			AudioToolkit toolkit = toolkitArray[i];
			try {
				if (!(toolkit instanceof AudioInputStreamToolkit))
					continue;
				AudioInputStreamToolkit streamToolkit =
						(AudioInputStreamToolkit) toolkit;
				if (!streamToolkit.isSupported(audioFile))
					continue;
				returnValue = streamToolkit.getAudioInputStream(audioFile,
						blockUntilAvailable);
				AudioFormat format = returnValue == null ? null : returnValue.getFormat();
				AudioFormat.Encoding encoding = format == null? null: format.getEncoding();
				// ULAW streams are not accepted
				boolean acceptableEncoding = encoding!=null && !AudioFormat.Encoding.ULAW.equals(encoding);
				if(!acceptableEncoding) {
					// A rejected stream is closed, so its file is not left open.
					if (returnValue != null)
						returnValue.close();
					continue;
				}
				
				if (output)
					System.out.println("AU: getAudioInputStream " + toolkit.getClass().getName() + " " +
							audioFile.getAbsolutePath() + " " + returnValue.getFormat());
				return returnValue;
			} catch (UnsupportedOperationException error) {
			/*
			 * Tried to create an AudioInputStream of an audio file that is not
			 * supported. Remain in the loop to try subsequent toolkits.
			 */
			} catch (Throwable error) {
				System.err.println("The following error occurred when the " +
						"toolkit \"" + toolkit.getClass().getName() +
						"\" tried to get the sample iterator " +
						"\"" + audioFile.getName() + "\":");
				ErrorManager.println(error);
			}
		}
		if (output)
			System.out.println("AU: getAudioInputStream: no toolkits");
		return null;
	}

	/**
	 * Only a result above zero counts. Zero, negative and NaN results all move on to the next
	 * toolkit. Returns -1 when none succeeds.
	 */
	public static double getNaturalDuration(AudioEntry audio) {
		initialize();
		double duration = -1;
		try {
			AudioToolkit preferred = preferredToolkits.get(audio);
			if (preferred != null) {
				duration = preferred.getNaturalDuration(audio);
				if (duration > 0) {
					if (output)
						System.out.println("AU: getNaturalDuration " + preferred.getClass().getName() + " (pref) " +
								audio.getName() + " " + duration);
					return duration;
				}
			}
		} catch (Throwable error) {/*
									 * do nothing continue looping through the
									 * toolkits
									 */
		}

		AudioToolkit[] toolkitArray = getToolkits();

		// Remember that the last toolkit added is the best.
		for (int i = (toolkitArray.length - 1); i >= 0; i--) {
			AudioToolkit toolkit = toolkitArray[i];
			try {
				duration = toolkit.getNaturalDuration(audio);
				if (!(duration > 0))
					continue; // try the next toolkit
				preferredToolkits.put(audio, toolkit); // remember what toolkit
														// already works with
														// this audio
				if (output)
					System.out.println("AU: getNaturalDuration " + toolkit.getClass().getName() + " " +
							audio.getName() + " " + duration);
				return duration;
			} catch (UnsupportedOperationException error) {
			/*
			 * Tried to execute an audio file that is unsupported. Remain in the
			 * loop to try subsequent toolkits.
			 */
			} catch (Throwable error) {
				System.err.println("The following error occurred when the " +
						"toolkit \"" + toolkit.getClass().getName() +
						"\" tried to play the file " +
						"\"" + audio.getFile().getName() + "\":");
				ErrorManager.println(error);
			}
		}
		if (output)
			System.out.println("AU: getNaturalDuration: no toolkits");
		return -1;
	}

	/**
	 * A null type means "try the next toolkit". The toolkit that answers is not remembered.
	 */
	public static AudioToolkit.Type getDataType(AudioEntry audio) {
		initialize();
		try {
			AudioToolkit preferred = preferredToolkits.get(audio);
			if (preferred != null) {
				AudioToolkit.Type type = preferred.getDataType(audio);
				if (type != null) {
					if (output)
						System.out.println("AU: getDataType " + preferred.getClass().getName() + " (pref) " +
								audio.getName() + " " + type);
					return type;
				}
			}
		} catch (Throwable error) {/*
									 * do nothing continue looping through the
									 * toolkits
									 */
		}

		AudioToolkit[] toolkitArray = getToolkits();

		// Remember that the last toolkit added is the best.
		for (int i = (toolkitArray.length - 1); i >= 0; i--) {
			AudioToolkit toolkit = toolkitArray[i];
			try {
				AudioToolkit.Type type = toolkit.getDataType(audio);
				if (type == null)
					continue;
				if (output)
					System.out.println("AU: getDataType " + toolkit.getClass().getName() + " " +
							audio.getName() + " " + type);
				return type;
			} catch (UnsupportedOperationException error) {
			/*
			 * Tried to execute an audio file that is unsupported. Remain in the
			 * loop to try subsequent toolkits.
			 */
			} catch (Throwable error) {
				System.err.println("The following error occurred when the " +
						"toolkit \"" + toolkit.getClass().getName() +
						"\" tried to get the data type of " +
						"\"" + audio.getFile().getName() + "\":");
				ErrorManager.println(error);
			}
		}
		return null;
	}

	/**
	 * Resamples the audio file of the entry, replacing the entry's file with
	 * the result.
	 */
	public static void resampleAudioEntry(AudioEntry audioEntry, String quality) throws IOException {
		File originalFile = audioEntry.getFile();
		File file = audioEntry.getFile();

		String type = MiscIO.getSuffix(file.getName(), true);

		boolean useQT = QTMiddleMan.isQTJavaWorking() &&
				OSTricks.usingMac;
		// Exact, case-sensitive comparison with "mov".
		boolean needsQT = type.equals("mov");

		if (!useQT && !needsQT) {
			file = MiscJavaAudio.resampleAudioFile(file, quality);
		} else if (useQT) {
			file = MiscQT.resampleAudioFile(file, quality);
		} else {
			file = MiscQT.extractAudioAsWAVFile(file, quality);
		}

		if (file == null)
			return;

		if (!file.equals(originalFile)) {
			audioEntry.setFile(file);
			// The replaced file is deleted only when it is a temp file, and the "original file"
			// value is then cleared.
			if (FileManager.isTempFile(originalFile)) {
				originalFile.delete();
				audioEntry.setValue("original file", null);
			}
		}
	}

	/**
	 * Queues the audio on the first toolkit that accepts it.
	 * 
	 * @return whether the audio could be queued on any of the audio toolkits
	 * @see #clearQueues()
	 **/
	public static boolean queueClip(AudioEntry audio) {
		initialize();
		boolean success = false;
		try {
			AudioToolkit preferred = preferredToolkits.get(audio);
			if (preferred != null) {
				success = preferred.queueClip(audio);
				if (output)
					System.out.println("AU: queue " + preferred.getClass().getName() + " (pref) " + audio.getName());
				return success; /* return whether success is true or not */
			}
		} catch (Throwable error) {/*
									 * do nothing continue looping through the
									 * toolkits
									 */
		}

		AudioToolkit[] toolkitArray = getToolkits();

		// Remember that the last toolkit added is the best.
		for (int i = (toolkitArray.length - 1); i >= 0; i--) {
			AudioToolkit toolkit = toolkitArray[i];
			try {
				success = toolkit.queueClip(audio);
				if (!success)
					continue; // try the next toolkit
				preferredToolkits.put(audio, toolkit); // remember what toolkit
														// already works with
														// this audio
				if (output)
					System.out.println("AU: queue " + toolkit.getClass().getName() + " " + audio.getName());
				return true;
			} catch (UnsupportedOperationException error) {
			/*
			 * Tried to execute an audio file that is unsupported. Remain in the
			 * loop to try subsequent toolkits.
			 */
			} catch (Throwable error) {
				// ignored; try the next toolkit
			}
		}
		if (output)
			System.out.println("AU: queue: no toolkits");
		return false;
	}

	/**
	 * @see #queueClip(AudioEntry)
	 **/
	public static void clearQueues() {
		// No exception handling: a toolkit that throws stops the remaining ones and the exception
		// reaches the caller.
		for (int i = (toolkits.size() - 1); i >= 0; i--)
			toolkits.elementAt(i).clearQueue();
	}

	private static Hashtable<File, Long> stopTimeTable = new Hashtable<File, Long>();

	public static long stopLastCalledAt(AudioEntry e) {
		return stopLastCalledAt(e.getFile());
	}

	/**
	 * 0 when stop was never called for this file.
	 */
	public static long stopLastCalledAt(File f) {
		Long time = stopTimeTable.get(f);
		if (time == null)
			return 0;
		else
			return time.longValue();
	}

	private static Hashtable<File, String> stopStackTraceTable = new Hashtable<File, String>();

	public static String stopLastCalled(AudioEntry e) {
		return stopLastCalled(e.getFile());
	}

	/**
	 * null when stop was never called for this file.
	 */
	public static String stopLastCalled(File f) {
		return stopStackTraceTable.get(f);
	}
}
