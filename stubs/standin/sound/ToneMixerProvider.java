/*
 * A plain stand-in for a sound card, which these machines lack: a javax.sound.sampled mixer
 * (registered as a service provider in src/main/resources/META-INF/services) whose capture line
 * yields a generated 440 Hz tone and whose playback line consumes bytes at the real rate, so
 * the program's own recording and playback run through AudioSystem as on a real card.
 */
package standin.sound;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/** Provides the stand-in sound card. */
public class ToneMixerProvider extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("Stand-in sound card", "Frames", "Tone capture, timed playback", "1.0") {
	};
	static final ToneMixer MIXER = new ToneMixer();

	/** Bytes consumed by all playback lines so far (for checks). */
	public static volatile long bytesPlayed = 0;

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info == INFO)
			return MIXER;
		throw new IllegalArgumentException("unknown mixer " + info);
	}

	static boolean isSupported(AudioFormat f) {
		return (AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding()) || AudioFormat.Encoding.PCM_UNSIGNED.equals(f.getEncoding()))
				&& (f.getSampleSizeInBits() == 8 || f.getSampleSizeInBits() == 16)
				&& (f.getChannels() == 1 || f.getChannels() == 2);
	}

	static AudioFormat[] formats() {
		List<AudioFormat> list = new ArrayList<AudioFormat>();
		for (int bits = 8; bits <= 16; bits += 8)
			for (int ch = 1; ch <= 2; ch++)
				for (boolean signed : new boolean[] { true, false })
					for (boolean big : new boolean[] { false, true })
						list.add(new AudioFormat(signed ? AudioFormat.Encoding.PCM_SIGNED : AudioFormat.Encoding.PCM_UNSIGNED,
								AudioSystem.NOT_SPECIFIED, bits, ch, bits / 8 * ch, AudioSystem.NOT_SPECIFIED, big));
		return list.toArray(new AudioFormat[list.size()]);
	}

	/** A line with listeners and no controls. */
	static abstract class PlainLine implements Line {
		final List<LineListener> listeners = new ArrayList<LineListener>();

		/**
		 * These lines have no controls, so getControl for a type such as
		 * FloatControl.Type.MASTER_GAIN throws here, where the JDK's own playback lines offer
		 * gain, mute and pan controls.
		 */
		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no controls");
		}

		public void addLineListener(LineListener listener) {
			listeners.add(listener);
		}

		public void removeLineListener(LineListener listener) {
			listeners.remove(listener);
		}
	}

	static class ToneMixer extends PlainLine implements Mixer {
		final DataLine.Info playInfo = new DataLine.Info(SourceDataLine.class, formats(), AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
		final DataLine.Info captureInfo = new DataLine.Info(TargetDataLine.class, formats(), AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[] { playInfo };
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[] { captureInfo };
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) && isPlay(info) ? getSourceLineInfo() : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return isLineSupported(info) && !isPlay(info) ? getTargetLineInfo() : new Line.Info[0];
		}

		static boolean isPlay(Line.Info info) {
			return info.getLineClass().isAssignableFrom(SourceDataLine.class);
		}

		public boolean isLineSupported(Line.Info info) {
			Class<?> c = info.getLineClass();
			if (!c.isAssignableFrom(SourceDataLine.class) && !c.isAssignableFrom(TargetDataLine.class))
				return false;
			if (c == Line.class || c == DataLine.class)
				return false;
			if (info instanceof DataLine.Info)
				for (AudioFormat f : ((DataLine.Info) info).getFormats())
					if (!isSupported(f))
						return false;
			return true;
		}

		public Line getLine(Line.Info info) throws LineUnavailableException {
			if (!isLineSupported(info))
				throw new IllegalArgumentException("unsupported line " + info);
			AudioFormat f = null;
			if (info instanceof DataLine.Info && ((DataLine.Info) info).getFormats().length > 0)
				f = ((DataLine.Info) info).getFormats()[0];
			if (f == null || f.getSampleRate() == AudioSystem.NOT_SPECIFIED)
				f = new AudioFormat(44100, f == null ? 16 : f.getSampleSizeInBits(), f == null ? 2 : f.getChannels(), true, false);
			return isPlay(info) ? new PlayLine(f) : new CaptureLine(f);
		}

		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		/**
		 * No open lines are ever listed, whereas Mixer.getSourceLines and getTargetLines report
		 * the lines currently open on the mixer.
		 */
		public Line[] getSourceLines() {
			return new Line[0];
		}

		public Line[] getTargetLines() {
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("synchronization is not supported");
		}

		public void unsynchronize(Line[] lines) {
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}

		public Line.Info getLineInfo() {
			return new Line.Info(Mixer.class);
		}

		/**
		 * Opening and closing the mixer do nothing and isOpen is always true, where a real mixer
		 * reports closed until opened and after close.
		 */
		public void open() {
		}

		public void close() {
		}

		public boolean isOpen() {
			return true;
		}
	}

	/**
	 * A line with a clock: while running, frames pass at the format's rate. <code>position</code>
	 * counts the bytes the clock has passed when it last stopped.
	 */
	static abstract class ClockLine extends PlainLine implements DataLine {
		AudioFormat format;
		int bufferSize;
		boolean open, running;
		long position, runStart;

		ClockLine(AudioFormat format) {
			this.format = format;
		}

		double byteRate() {
			return format.getFrameRate() * format.getFrameSize();
		}

		/** The bytes the clock has passed, as a whole number of frames. */
		synchronized long clock() {
			long p = position;
			if (running)
				p += (long) ((System.nanoTime() - runStart) / 1e9 * byteRate());
			return p - p % format.getFrameSize();
		}

		void fire(LineEvent.Type type) {
			LineEvent e = new LineEvent(this, type, getLongFramePosition());
			for (LineListener l : listeners.toArray(new LineListener[0]))
				l.update(e);
		}

		public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
			if (!isSupported(format))
				throw new IllegalArgumentException("unsupported format " + format);
			this.format = format;
			this.bufferSize = bufferSize > 0 ? bufferSize - bufferSize % format.getFrameSize()
					: (int) (byteRate() / 2) / format.getFrameSize() * format.getFrameSize();
			open = true;
			fire(LineEvent.Type.OPEN);
		}

		public void open(AudioFormat format) throws LineUnavailableException {
			open(format, AudioSystem.NOT_SPECIFIED);
		}

		public void open() throws LineUnavailableException {
			open(format);
		}

		public synchronized void start() {
			if (!open || running)
				return;
			runStart = System.nanoTime();
			running = true;
			fire(LineEvent.Type.START);
		}

		public synchronized void stop() {
			if (!running)
				return;
			position = clock();
			running = false;
			notifyAll();
			fire(LineEvent.Type.STOP);
		}

		public synchronized void close() {
			if (!open)
				return;
			stop();
			open = false;
			notifyAll();
			fire(LineEvent.Type.CLOSE);
		}

		public boolean isOpen() {
			return open;
		}

		public boolean isRunning() {
			return running;
		}

		/**
		 * Active simply follows running, even while a playback buffer has run dry, where
		 * DataLine.isActive turns false once the line stops doing input or output.
		 */
		public boolean isActive() {
			return running;
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			return bufferSize;
		}

		public int getFramePosition() {
			return (int) getLongFramePosition();
		}

		public long getLongFramePosition() {
			return clock() / format.getFrameSize();
		}

		public long getMicrosecondPosition() {
			return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}

		/** Waits up to ms milliseconds (woken early by stop and close). */
		synchronized void pause(long ms) {
			try {
				wait(Math.max(1, ms));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Playback: written bytes are consumed by the clock; a full buffer makes write wait. */
	static class PlayLine extends ClockLine implements SourceDataLine {
		long written;

		PlayLine(AudioFormat f) {
			super(f);
		}

		public Line.Info getLineInfo() {
			return MIXER.playInfo;
		}

		/** Bytes written but not yet played. */
		synchronized int queued() {
			long c = clock();
			if (c >= written && running) {
				// the buffer ran dry: the clock waits for new data
				position = written;
				runStart = System.nanoTime();
				c = written;
			}
			return (int) (written - c);
		}

		/**
		 * Stopping the line does not end a waiting write; only close or having written everything
		 * does, where SourceDataLine.write returns early once the line is stopped or flushed.
		 */
		public int write(byte[] b, int off, int len) {
			if (len % format.getFrameSize() != 0)
				throw new IllegalArgumentException("not a whole number of frames: " + len);
			int done = 0;
			while (done < len && open) {
				int room = bufferSize - queued();
				if (room <= 0) {
					// a full buffer waits for the clock (or, before start, for start or close)
					pause(running ? (long) (1000.0 * (-room + format.getFrameSize()) / byteRate()) + 1 : 5);
					continue;
				}
				int n = Math.min(room, len - done);
				n -= n % format.getFrameSize();
				if (n <= 0) {
					pause(1);
					continue;
				}
				synchronized (this) {
					written += n;
				}
				bytesPlayed += n;
				done += n;
			}
			return done;
		}

		public int available() {
			return bufferSize - queued();
		}

		/**
		 * On a stopped line this returns at once, queued bytes or not, where DataLine.drain on a
		 * stopped line with queued data blocks until the line runs and empties its queue.
		 */
		public void drain() {
			while (open && running) {
				int q = queued();
				if (q <= 0)
					return;
				pause((long) (1000.0 * q / byteRate()) + 1);
			}
		}

		public synchronized void flush() {
			written = clock();
		}
	}

	/** Capture: the clock makes a 440 Hz tone available; read waits for the bytes asked for. */
	static class CaptureLine extends ClockLine implements TargetDataLine {
		long read;

		CaptureLine(AudioFormat f) {
			super(f);
		}

		public Line.Info getLineInfo() {
			return MIXER.captureInfo;
		}

		public int available() {
			return (int) Math.min(Integer.MAX_VALUE, clock() - read);
		}

		public int read(byte[] b, int off, int len) {
			if (len % format.getFrameSize() != 0)
				throw new IllegalArgumentException("not a whole number of frames: " + len);
			int done = 0;
			while (done < len && open) {
				int n = Math.min(available(), len - done);
				if (n <= 0) {
					if (!running)
						break;
					pause((long) (1000.0 * (len - done) / byteRate()) + 1);
					continue;
				}
				tone(b, off + done, n, read / format.getFrameSize());
				read += n;
				done += n;
			}
			return done;
		}

		private void tone(byte[] b, int off, int len, long frame) {
			int bytes = format.getSampleSizeInBits() / 8, ch = format.getChannels();
			boolean signed = AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding());
			for (int i = 0; i < len; i += format.getFrameSize(), frame++) {
				double v = 0.3 * Math.sin(2 * Math.PI * 440 * frame / format.getFrameRate());
				for (int c = 0; c < ch; c++) {
					int p = off + i + c * bytes;
					if (bytes == 1) {
						int s = (int) (v * 127);
						b[p] = (byte) (signed ? s : s + 128);
					} else {
						int s = (int) (v * 32767);
						if (!signed)
							s += 32768;
						b[p + (format.isBigEndian() ? 0 : 1)] = (byte) (s >> 8);
						b[p + (format.isBigEndian() ? 1 : 0)] = (byte) s;
					}
				}
			}
		}

		public void drain() {
			while (open && running && available() > 0)
				pause(5);
		}

		public synchronized void flush() {
			read = clock();
		}
	}
}
