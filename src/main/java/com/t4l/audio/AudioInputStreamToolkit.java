/*
 * Plays audio files by decoding them to PCM streams, passing each playback iteration through a
 * volume function, and writing the bytes to a system SourceDataLine. The public static
 * playAudioStream walks a plan's iterations in order. For each one it builds a volume function,
 * optionally combined with the document's ducking curve, and hands a fresh stream to the private
 * playAudioStream, which waits for the iteration's start, skips any time already missed and
 * streams until the end or a cancel. Helpers convert streams to PCM, write temporary WAV files,
 * and compute natural durations. Durations are cached in a static map that is checked against each
 * file's length and modification time.
 */
package com.t4l.audio;

import com.bric.audio.WavFileWriter;
import com.bric.audio.WavFormatChunk;
import com.bric.audio.WavPCMAudioInputStreamFilter;
import com.t4l.audio.AudioPlaybackPlan.PlaybackIteration;
import com.t4l.audio.AudioPlaybackPlan.PlaybackIterationListener;
import com.t4l.audio.AudioPlaybackPlan.PrematureStop;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.math.Function;
import com.t4l.math.MinFunction;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Map;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import javazoom.spi.mpeg.sampled.file.MpegEncoding;

/**
 * An AudioToolkit that uses audio streams for playback purposes.
 *
 */
public abstract class AudioInputStreamToolkit extends AudioToolkit {

	/**
	 * Constructs a new AudioInputStreamToolkit able
	 * to perform no recording.
	 */
	public AudioInputStreamToolkit() {
		super();
	}
	
	/**
	 * Constructs a new AudioInputStreamToolkit able
	 * to perform no recording, but to load files
	 * with the specified suffixes.
	 * @see com.t4l.audio.AudioToolkit#AudioToolkit(String[])
	 */
	public AudioInputStreamToolkit(String[] fileSuffixes) {
		super(fileSuffixes);
	}
	
	/**
	 * Performs the actual playing of an audio clip.
	 * @param audioEntry the entry containing information to play
	 * @param iteration the plan to follow
	 */
	@Override
	public Playback play(AudioEntry audioEntry, PlaybackIteration iteration) {
		
		// Uses the subclass's own getAudioInputStream, whereas the static overload below opens
		// files through AudioUtilities; a null stream means the subclass cannot read this file.
		AudioInputStream ais = getAudioInputStream(audioEntry.getFile(), false);
		
		if (ais==null) return BadPlayback.UNSUPPORTED;
		
		Function volumeFunction = audioEntry.getVolumeFunction();
		PlaybackCancellable cancellable = new PlaybackCancellable(audioEntry);
		return playAudioStream(iteration, volumeFunction, ais, cancellable);
	}
		
	/**
	 * Stops at the first iteration whose status is not SUCCESSFUL and returns that status, so
	 * later iterations are never played; an empty plan returns SUCCESSFUL at once.
	 */
	public static Playback playAudioStream(final AudioEntry audio, final AudioPlaybackPlan plan, PlaybackIterationListener progressListener) {
		
		PlaybackIteration[] iterations = plan.getIterations();
		Function clipVolumeFunction = audio.getVolumeFunction();
		// One cancellable is shared by every iteration, so cancelling the entry stops the
		// iteration in progress and ends the loop.
		PlaybackCancellable cancellable = new PlaybackCancellable(audio);
		for (PlaybackIteration iteration : iterations) {
			
			// Reset on each pass so that ducking from one iteration never carries into the next.
			Function currentVolumeFunction = clipVolumeFunction; 
			
			if (iteration.includeDucking && audio.isDucking()) {
				VisualTreeAnimation anim = (VisualTreeAnimation)(audio.getDocument().getRoot());
				Function duckingFunction = anim.getDuckingVolumeFunction();
				// Example: with audioStartTime 2 and getAudioTrackTime(2) returning 10,
				// displacement is 8, so the translated function evaluated at 2 reads the ducking
				// curve at 10.
				double displacement = -iteration.audioStartTime + iteration.getAudioTrackTime(iteration.audioStartTime);
				Function relativeDuckingFunction = new TranslatedFunction(duckingFunction, -displacement);
				currentVolumeFunction = new MinFunction(currentVolumeFunction, relativeDuckingFunction);
			}
			
			// A new stream is opened for each iteration because the private playAudioStream closes
			// the stream it is given.
			AudioInputStream ais = AudioUtilities.getAudioInputStream(audio.getFile(), false);
			
			if (ais==null) return BadPlayback.UNSUPPORTED;
			
			// The listener is attached only while this iteration plays, and the finally removes it
			// even if playback throws.
			if (progressListener != null)
				iteration.addPlaybackListener(progressListener);
			
			try {
				Playback status = playAudioStream(iteration, currentVolumeFunction, ais, cancellable);
				
				if (!GoodPlayback.SUCCESSFUL.equals(status)) {
					return status;
				}
				
			} finally {
				if (progressListener != null)
					iteration.removePlaybackListener(progressListener);
			}			
		}
		return GoodPlayback.SUCCESSFUL;
	}

    /**
     * Shifts f along the x axis: evaluate(x) returns f(x - dx), so a dx of -8 makes evaluate(2)
     * return f(10).
     */
    static class TranslatedFunction implements Function {
    	
    	Function f;
    	double dx;
    	
    	TranslatedFunction(Function f, double displacement) {
    		this.f = f;
    		this.dx = displacement;
    	}
    	
    	public double evaluate(double x) {
    		return f.evaluate(x-dx);
    	}
    }
	
	/**
	 * Returns SUCCESSFUL after the stream ends and the line drains, PREMATURE_STOP on cancel or
	 * PrematureStop, UNSUPPORTED when the format cannot be played, and ERROR for any other
	 * exception.
	 */
	private static Playback playAudioStream(PlaybackIteration iteration, Function volumeFunction, AudioInputStream sourceFileStream, PlaybackCancellable cancellable) {
		
		try {
			
			if (sourceFileStream==null) {
				System.err.println("null AudioInputStream provided");
				return BadPlayback.UNSUPPORTED;
			}
			
			int markerCount = 1;
			long methodStartTime = System.currentTimeMillis();
			if (AudioUtilities.output)
				System.out.println("AudioInputStreamToolkit.playAudioStream()\n\t"+iteration+"\n\tmethodStartTime="+methodStartTime);
			
			AudioInputStream stream;
			// A null iteration plays the stream exactly as given, with no PCM conversion, no
			// volume filter, no start wait and no skipping.
			if (iteration==null) {
				stream = sourceFileStream;
			} else {
				// Reassigned so that the outer finally closes the converted stream.
				sourceFileStream = convertToPCM(sourceFileStream);
				stream = iteration.filter(sourceFileStream, volumeFunction);
			}
			
			if (AudioUtilities.output) {
				System.out.println("AudioInputStreamToolkit.playAudioStream() marker "+markerCount+" = "+System.currentTimeMillis());
				markerCount++;
			}
			// A local switch for the draining and closing messages, separate from the
			// AudioUtilities.output timing markers.
			boolean output = false;
			AudioFormat audioFormat = stream.getFormat();
			if (output)System.out.println("Play input audio format="+audioFormat);
			
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
			// The line format must match the filtered stream's format, because the bytes are
			// written to the line unchanged.
			if (!AudioSystem.isLineSupported(info)) {
				System.err.println("info: " + info);
				System.err.println("AudioToolkit.playAudioStream does not handle this type of audio on this system.");
				return BadPlayback.UNSUPPORTED;
			}
			
			if (AudioUtilities.output) {
				System.out.println("AudioInputStreamToolkit.playAudioStream() marker "+markerCount+" = "+System.currentTimeMillis());
				markerCount++;
			}
			SourceDataLine dataLine = (SourceDataLine) AudioSystem.getLine(info);
			// The line is opened before waiting for the start time, so the wait does not include
			// the cost of opening it.
			dataLine.open(audioFormat);
			// From here on the finally below closes the line, even when waiting or skipping fails.
			try {
				if (AudioUtilities.output) {
					System.out.println("AudioInputStreamToolkit.playAudioStream() marker "+markerCount+" = "+System.currentTimeMillis());
					markerCount++;
				}

				if (iteration!=null) {
					// Blocks until the iteration's scheduled start; the PrematureStop catch below
					// maps an early stop to PREMATURE_STOP.
					iteration.blockUntilStarts(cancellable);
				
					if (AudioUtilities.output) {
						System.out.println("AudioInputStreamToolkit.playAudioStream() marker "+markerCount+" = "+System.currentTimeMillis());
						markerCount++;
					}
					// Time lost between the scheduled start and now is dropped from the head of
					// the stream, keeping playback aligned with the schedule; example: 250 ms at
					// 44100 Hz with 4-byte frames skips 250*44100*4/1000 = 44100 bytes.
					long missedTime = System.currentTimeMillis()-iteration.systemStartTime;
					if (AudioUtilities.output) System.out.println("AudioInputStreamToolkit.playAudioStream() skipping "+missedTime+" ms");
					if (missedTime > 0) {
						// skip missed time;
						long bytesToSkip = (long)(missedTime*audioFormat.getSampleRate()*audioFormat.getFrameSize()/1000f);
						PlaybackIteration.skipFully(stream, bytesToSkip);
					}
				}

				if (AudioUtilities.output) {
					System.out.println("AudioInputStreamToolkit.playAudioStream() marker "+markerCount+" = "+System.currentTimeMillis());
					markerCount++;
				}
			
				dataLine.start();
				if (AudioUtilities.output) {
					System.out.println("AudioInputStreamToolkit.playAudioStream() marker "+markerCount+" = "+System.currentTimeMillis());
					markerCount++;
				}
			
				// One second of audio per read; example: 44100 Hz with 4-byte frames gives 176400
				// bytes.
				int bufferSize = (int) audioFormat.getSampleRate() * audioFormat.getFrameSize(); // 1 second
				byte[] buffer = new byte[bufferSize];

				if (AudioUtilities.output) {
					System.out.println("AudioInputStreamToolkit.playAudioStream() marker "+markerCount+" = "+System.currentTimeMillis());
					markerCount++;
				}
				try {
					boolean dataWritten = false;
					int bytesRead = 0;
					// read returns -1 at end of stream, which ends the loop; a read of 0 just
					// loops again.
					while (bytesRead >= 0) {
						if (cancellable!=null && cancellable.isCancelled()) {
							// Returning here still runs the finally below, which closes the line
							// without draining, so buffered audio is cut off.
							return GoodPlayback.PREMATURE_STOP;
						}
						bytesRead = stream.read(buffer, 0, buffer.length);
						if (bytesRead >= 0) {
							int ptr = 0;
							while (ptr < bytesRead) {
								if (cancellable!=null && cancellable.isCancelled()) {
									return GoodPlayback.PREMATURE_STOP;
								}
								// Writes at most 1024 bytes per call so that cancellation is
								// checked between small chunks; ptr advances by the count the line
								// actually accepted.
								int t = dataLine.write(buffer, ptr, Math.min(bytesRead - ptr, 1024));
								ptr+=t;
								if (AudioUtilities.output && !dataWritten) {
									dataWritten=true;
									System.out.println("AudioInputStreamToolkit.playAudioStream() wrote data at "+System.currentTimeMillis());
								}
							}
						}
					}
				} catch (IOException e) {
					// A read failure ends the loop early, but the buffered audio is still drained
					// and SUCCESSFUL is returned.
					e.printStackTrace();
				}
				if (output) System.out.println("Play.playAudioStream draining line.");
				// Blocks until the line has played everything written, so the method returns only
				// after the audio has been heard.
				dataLine.drain();
			} finally {
				if (output) System.out.println("Play.playAudioStream closing line.");
				dataLine.close();
			}
			return GoodPlayback.SUCCESSFUL;
		} catch (PrematureStop ps) {
			return GoodPlayback.PREMATURE_STOP;
		} catch (Exception e) {
			// Any other failure, including a failure to obtain or open the line, is reported to
			// ErrorManager and not rethrown.
			ErrorManager.println(e);
			return BadPlayback.ERROR;
		} finally {
			// Closing the stream, converted or not, releases the file it reads.
			try { if (sourceFileStream!=null) sourceFileStream.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * Performs whatever conversion is necessary to play the stream on the 
	 * current system's default audio device.  Streams that are already
	 * PCM signed or unsigned are returned without conversion.
	 */
	public static AudioInputStream convertToPCM(AudioInputStream stream) {
		
		AudioFormat format = stream.getFormat();
		AudioFormat.Encoding encoding = format.getEncoding();
		
		// PCM streams go back unchanged, so the caller may receive the same object it passed in.
		if (AudioFormat.Encoding.PCM_SIGNED.equals(encoding)
				|| AudioFormat.Encoding.PCM_UNSIGNED.equals(encoding)) {
			return stream;
		} 
		
		// Rounded to the nearest whole rate, for example 22050.0 becomes 22050 and 11025.4 becomes
		// 11025.
		int sampleRate = (int) (format.getSampleRate()+.5); 
		int sampleSizeInBits = format.getSampleSizeInBits();
		boolean bigEndian = format.isBigEndian();
		boolean signed;
		// 16-bit sources become signed and 8-bit sources unsigned, keeping the source byte order;
		// MPEG encodings of other sizes are decoded to 16-bit signed little-endian.
		if (sampleSizeInBits==16) {
			signed = true;
		} else if (sampleSizeInBits==8) {
			signed = false;
		} else if (encoding.equals(MpegEncoding.MPEG1L1) ||
		encoding.equals(MpegEncoding.MPEG1L2) ||
		encoding.equals(MpegEncoding.MPEG1L3) ||
		encoding.equals(MpegEncoding.MPEG2DOT5L1) ||
		encoding.equals(MpegEncoding.MPEG2DOT5L2) ||
		encoding.equals(MpegEncoding.MPEG2DOT5L3) ||
		encoding.equals(MpegEncoding.MPEG2L1) ||
		encoding.equals(MpegEncoding.MPEG2L2) ||
		encoding.equals(MpegEncoding.MPEG2L3)) {
			signed = true;
			sampleSizeInBits = 16;
			bigEndian = false;
		} else {
			// Unknown encodings fall back to 16-bit signed and keep the source byte order; if the
			// system has no such conversion, AudioSystem throws IllegalArgumentException.
			System.err.println("warning: unrecognized audio format\n"+format);
			signed = true;
			sampleSizeInBits = 16; // just a guess
		}
		AudioFormat targetFormat = new AudioFormat(sampleRate, sampleSizeInBits, format.getChannels(), signed, bigEndian);
		return AudioSystem.getAudioInputStream(targetFormat, stream);
	}

	/**
	 * Returns an audio input stream for the given file.
	 */
	public abstract AudioInputStream getAudioInputStream(File file, boolean allowStreaming);
		
	/**
	 * Converts the given file to a temporary PCM WAV file.
	 * Returns null if the file cannot be read as audio.
	 */
	public static File convertToWAV(File file) throws IOException {
		// Streaming is allowed here because the whole file is read once from start to end.
		AudioInputStream in = AudioUtilities.getAudioInputStream(file, true);
		
		File newFile = FileManager.createTempFile(-1, null, "converted", "wav", true);
		
		try {
			
		    if (in==null) return null;
		    
			in = convertToPCM(in);
			
		    if (in==null) return null;
		    
			// Streams whose format cannot be written to a WAV file are wrapped in a filter before
			// the format chunk is built from them.
			if (!WavPCMAudioInputStreamFilter.isWavCompatible(in.getFormat()))
				in = new WavPCMAudioInputStreamFilter(in);
			
			WavFileWriter writer = new WavFileWriter(newFile);
	        try {
	            AudioFormat format = in.getFormat();
	            // compression code 1 = PCM
	            WavFormatChunk formatChunk = new WavFormatChunk(1, format.getChannels(), (long)format.getSampleRate(), format.getSampleSizeInBits());
	            // The format chunk is written before any sample data.
	            writer.writeFormat(formatChunk);

	            byte[] data = new byte[4096];
	    		
	            int t = in.read(data);
	            while (t != -1) {
		            writer.writeSample(data, 0, t);
	    			t = in.read(data);
	            }
			} finally {
	            // The writer is closed before the input stream, which the outer finally closes.
	            writer.close();
			}			
		} finally {
		    if (in!=null) in.close();
		}
		
		return newFile;
	}
	
    @Override
    public void shutdown() {}
    
	/**
	 * A snapshot of a file's length and modification time, taken when its duration was computed.
	 */
	static class NaturalDurationValue{
		final long lastModified;
		final long fileLength;
		final double naturalDurationValue;
		NaturalDurationValue(File f, double naturalDuration) {
			this.naturalDurationValue = naturalDuration;
			this.lastModified = f.lastModified();
			this.fileLength = f.length();
		}
		/**
		 * Stale when the length differs or the file was modified after the snapshot; an older
		 * timestamp is still treated as valid.
		 */
		boolean isInvalid(File file) {
			if (file.length()!=fileLength) return true;
			if (file.lastModified() > lastModified) return true;
			return false;
		}
	}
	
	/**
	 * Static, so every toolkit instance shares it; Hashtable makes single calls synchronized, but
	 * two threads that miss at once both compute the duration, and the last put wins.
	 */
	private static Map<File, NaturalDurationValue> cachedDurations = new Hashtable<File, NaturalDurationValue>();
	
	@Override
	public double getNaturalDuration(AudioEntry audio) throws Exception {
		File file= audio.getFile();
		NaturalDurationValue v = cachedDurations.get(file);
		// A cache miss or a stale entry recomputes the duration and replaces the entry; a failed
		// computation throws and leaves the cache unchanged.
		if (v == null || v.isInvalid(file)) {
			double duration = calculateNaturalDuration(file);
			v = new NaturalDurationValue(file, duration);			
			cachedDurations.put(file, v);
		}
		return v.naturalDurationValue;
	}
	
	private double calculateNaturalDuration(File file) throws InvalidMidiDataException, IOException, UnsupportedAudioFileException {

		String type = MiscIO.getSuffix(file);
		if (type==null) type="";
		// The suffix is compared without regard to case, so "MID" and "Midi" both use the MIDI
		// sequence length.
		if (type.equalsIgnoreCase("mid") || type.equalsIgnoreCase("midi")) {
			Sequence sequence = MidiSystem.getSequence(file); 
			long microseconds = sequence.getMicrosecondLength();
			// microseconds to seconds
			return microseconds / 1000000.0;
		} else {
			// The finally closes in1; in2 is either the same stream or a conversion that reads
			// from it.
			AudioInputStream in1 = getAudioInputStream(file, true);
			try {
				AudioInputStream in2 = convertToPCM(in1);
				double time = in2.getFrameLength();
				AudioFormat format = in2.getFormat();
				// A negative frame length means the length is unknown, so the stream is read to
				// the end and its bytes are counted; example: 176400 bytes of 16-bit stereo at
				// 44100 Hz gives 176400/44100/4 = 1.0 second.
				if (time < 0) {
					long byteLength = skipAllBytes(in2);
					int bytesPerSample = format.getSampleSizeInBits()/8*format.getChannels();
					time = (double)byteLength/format.getSampleRate()/bytesPerSample;
					return time;
				}
				// Example: 88200 frames at a frame rate of 44100 gives 2.0 seconds.
				time /= format.getFrameRate(); // divide # of frames by frame rate = duration in seconds
				return time;
			} finally {
				try {
					in1.close();
				} catch (Exception e) {}
			}
		}
	}
    
    // if the frame length is not known, we just have to skip through the whole stream
    private static long skipAllBytes(InputStream in) throws IOException {
    	// Returns the number of bytes read until end of stream; four zero-length reads in a row
    	// are treated as the end.
    	byte[] data = new byte[4096];
		long sum = 0;
		long t = in.read(data);
		int zeros = 0;
		while (t != -1) {
			sum += t;
			t = in.read(data);
			if (t==0) {
				zeros++;
				if (zeros==4) t=-1;
			} else {
				zeros=0;
			}
		}
		return sum;
    }
    
	@Override
	public boolean stop(AudioEntry audio) throws Exception {
		// Playback here runs on the caller's thread and is stopped through the entry's
		// cancellable, so this method reports that it stopped nothing.
		return false;
	}

	@Override
	public Type getDataType(AudioEntry audio) {
		return Type.SOUND;
	}

	@Override
	public AudioEntry record(Component host)
			throws UnsupportedOperationException, UnsupportedEncodingException {
		return null;
	}

	@Override
	public boolean queueClip(AudioEntry audio) {
		// Queuing only checks whether the file is supported; nothing is stored, so isQueued always
		// returns false.
		if (isSupported(audio.getFile())) {
			return true;
		}
		return false;
	}

	@Override
	public void removeFromQueue(AudioEntry audio) {
	}

	@Override
	public boolean isQueued(AudioEntry audio) {
		return false;
	}

	@Override
	public void clearQueue() {
	}
}
