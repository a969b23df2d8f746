/*
 * A small replacement for outside code (com.bric.qt.io.JPEGMovWriter), written from its callers:
 * writes a QuickTime .mov file with one Motion-JPEG video track (each frame with its own
 * duration) and one uncompressed PCM track per sound. javax.imageio encodes the JPEG frames and
 * javax.sound converts audio that is not 8/16-bit PCM.
 */
package com.bric.qt.io;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Writes frames and sounds to a .mov file as they are added; close() writes the index. */
public class JPEGMovWriter {
	/** Ticks per second of the movie and of the video track. */
	static final int TIME_SCALE = 1000;

	static class AudioTrack {
		String fourcc;
		AudioFormat format;
		long offset, frames;
		float startTime;
	}

	private final RandomAccessFile out;
	private final List<Long> frameOffsets = new ArrayList<Long>();
	private final List<Integer> frameSizes = new ArrayList<Integer>();
	private final List<Integer> frameTicks = new ArrayList<Integer>();
	private final List<AudioTrack> audioTracks = new ArrayList<AudioTrack>();
	private final List<AudioInputStream> audioStreams = new ArrayList<AudioInputStream>();
	private double videoTime = 0;
	private long videoTicks = 0;
	private int width = -1, height = -1;
	private boolean closed = false;

	public JPEGMovWriter(File file) throws IOException {
		out = new RandomAccessFile(file, "rw");
		out.setLength(0);
		out.writeInt(20);
		out.writeBytes("ftypqt  ");
		out.writeInt(0x20050300);
		out.writeBytes("qt  ");
		out.writeInt(1); // an mdat with a 64-bit size, filled in on close
		out.writeBytes("mdat");
		out.writeLong(0);
	}

	/**
	 * Adds a frame shown for <code>duration</code> seconds, JPEG-encoded at <code>quality</code>
	 * (0-1). All frames must have the size of the first.
	 */
	public synchronized void addFrame(float duration, BufferedImage image, float quality) throws IOException {
		checkOpen();
		if (width == -1) {
			width = image.getWidth();
			height = image.getHeight();
		} else if (image.getWidth() != width || image.getHeight() != height) {
			throw new IllegalArgumentException("frame size " + image.getWidth() + "x" + image.getHeight()
					+ " differs from " + width + "x" + height);
		}
		byte[] jpeg = encodeJPEG(image, quality);
		frameOffsets.add(out.getFilePointer());
		frameSizes.add(jpeg.length);
		out.write(jpeg);
		// ticks are rounded from the running total, so rounding errors don't add up
		videoTime += duration;
		long end = Math.round(videoTime * TIME_SCALE);
		frameTicks.add((int) Math.max(1, end - videoTicks));
		videoTicks = Math.max(end, videoTicks + 1);
	}

	private static byte[] encodeJPEG(BufferedImage image, float quality) throws IOException {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
		if (!writers.hasNext())
			throw new IOException("no JPEG encoder");
		ImageWriter writer = writers.next();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (MemoryCacheImageOutputStream imageOut = new MemoryCacheImageOutputStream(bytes)) {
			writer.setOutput(imageOut);
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality);
			BufferedImage rgb = image;
			if (image.getType() != BufferedImage.TYPE_INT_RGB && image.getType() != BufferedImage.TYPE_3BYTE_BGR) {
				rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				rgb.createGraphics().drawImage(image, 0, 0, null);
			}
			writer.write(null, new IIOImage(rgb, null, null), param);
		} finally {
			writer.dispose();
		}
		return bytes.toByteArray();
	}

	/**
	 * Adds a sound that plays from <code>startTime</code> until <code>endTime</code> (in seconds
	 * of the movie), read from the beginning of <code>audio</code>. A shorter stream makes a
	 * shorter track. The stream is read now and closed by close(true).
	 */
	public synchronized void addAudioTrack(AudioInputStream audio, float startTime, float endTime) throws IOException {
		checkOpen();
		if (audio == null)
			throw new NullPointerException("no audio stream");
		audioStreams.add(audio);
		AudioFormat f = audio.getFormat();
		boolean pcm = AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding())
				|| AudioFormat.Encoding.PCM_UNSIGNED.equals(f.getEncoding());
		if (!pcm || (f.getSampleSizeInBits() != 8 && f.getSampleSizeInBits() != 16)) {
			f = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
			audio = AudioSystem.getAudioInputStream(f, audio);
		}
		AudioTrack t = new AudioTrack();
		t.format = f;
		t.startTime = startTime;
		if (f.getSampleSizeInBits() == 8)
			t.fourcc = AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding()) ? "twos" : "raw ";
		else
			t.fourcc = f.isBigEndian() ? "twos" : "sowt";
		int frameSize = f.getFrameSize();
		long maxBytes = (long) Math.max(0, (endTime - startTime) * f.getFrameRate()) * frameSize;
		t.offset = out.getFilePointer();
		byte[] buffer = new byte[64 * 1024 - (64 * 1024) % frameSize];
		long written = 0;
		while (written < maxBytes) {
			int n = audio.read(buffer, 0, (int) Math.min(buffer.length, maxBytes - written));
			if (n <= 0)
				break;
			out.write(buffer, 0, n);
			written += n;
		}
		long extra = written % frameSize;
		if (extra != 0) {
			written -= extra;
			out.seek(t.offset + written);
		}
		t.frames = written / frameSize;
		if (t.frames > 0)
			audioTracks.add(t);
	}

	private void checkOpen() {
		if (closed)
			throw new IllegalStateException("this writer is closed");
	}

	/**
	 * Writes the movie header and closes the file.
	 * 
	 * @param closeAudioStreams whether to close the streams given to addAudioTrack as well.
	 */
	public synchronized void close(boolean closeAudioStreams) throws IOException {
		if (closed)
			return;
		closed = true;
		try {
			long mdatEnd = out.getFilePointer();
			out.setLength(mdatEnd);
			out.seek(28);
			out.writeLong(mdatEnd - 20);
			out.seek(mdatEnd);
			out.write(createMovieAtom());
		} finally {
			out.close();
			if (closeAudioStreams) {
				for (AudioInputStream in : audioStreams) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/** Builds nested atoms: start() writes a size placeholder and type, end() fills the size in. */
	static class AtomBuilder {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream data = new DataOutputStream(bytes);
		final List<Integer> starts = new ArrayList<Integer>();

		AtomBuilder start(String type) throws IOException {
			starts.add(data.size());
			data.writeInt(0);
			data.writeBytes(type);
			return this;
		}

		AtomBuilder end() {
			int start = starts.remove(starts.size() - 1);
			byte[] b = bytes.toByteArray();
			int size = b.length - start;
			bytes.reset();
			b[start] = (byte) (size >> 24);
			b[start + 1] = (byte) (size >> 16);
			b[start + 2] = (byte) (size >> 8);
			b[start + 3] = (byte) size;
			bytes.write(b, 0, b.length);
			return this;
		}

		AtomBuilder i32(long v) throws IOException {
			data.writeInt((int) v);
			return this;
		}

		AtomBuilder i16(int v) throws IOException {
			data.writeShort(v);
			return this;
		}

		AtomBuilder i8(int v) throws IOException {
			data.writeByte(v);
			return this;
		}

		AtomBuilder str(String s) throws IOException {
			data.writeBytes(s);
			return this;
		}

		AtomBuilder matrix() throws IOException {
			return i32(0x10000).i32(0).i32(0).i32(0).i32(0x10000).i32(0).i32(0).i32(0).i32(0x40000000);
		}

		/** A fixed-length Pascal string. */
		AtomBuilder pstr(String s, int length) throws IOException {
			i8(s.length()).str(s);
			for (int a = s.length() + 1; a < length; a++)
				i8(0);
			return this;
		}
	}

	private byte[] createMovieAtom() throws IOException {
		long movieDuration = videoTicks;
		for (AudioTrack t : audioTracks)
			movieDuration = Math.max(movieDuration, getMovieTicks(t));
		int trackCount = (frameSizes.isEmpty() ? 0 : 1) + audioTracks.size();
		AtomBuilder a = new AtomBuilder();
		a.start("moov");
		a.start("mvhd").i32(0).i32(0).i32(0).i32(TIME_SCALE).i32(movieDuration).i32(0x10000).i16(0x100);
		a.i16(0).i32(0).i32(0).matrix().i32(0).i32(0).i32(0).i32(0).i32(0).i32(0).i32(trackCount + 1).end();
		int trackID = 1;
		if (!frameSizes.isEmpty())
			writeVideoTrack(a, trackID++);
		for (AudioTrack t : audioTracks)
			writeAudioTrack(a, t, trackID++);
		a.end();
		return a.bytes.toByteArray();
	}

	private long getMovieTicks(AudioTrack t) {
		return Math.round(t.startTime * TIME_SCALE) + Math.round(t.frames * (double) TIME_SCALE / t.format.getFrameRate());
	}

	private static void trackHeader(AtomBuilder a, int id, long duration, boolean audio, int w, int h) throws IOException {
		a.start("tkhd").i32(0xF).i32(0).i32(0).i32(id).i32(0).i32(duration).i32(0).i32(0).i16(0).i16(0);
		a.i16(audio ? 0x100 : 0).i16(0).matrix().i32(w << 16).i32(h << 16).end();
	}

	private static void mediaStart(AtomBuilder a, int timeScale, long duration, String subtype, String name) throws IOException {
		a.start("mdia");
		a.start("mdhd").i32(0).i32(0).i32(0).i32(timeScale).i32(duration).i16(0).i16(0).end();
		a.start("hdlr").i32(0).str("mhlr").str(subtype).i32(0).i32(0).i32(0).pstr(name, name.length() + 1).end();
	}

	private static void dataInfo(AtomBuilder a) throws IOException {
		a.start("hdlr").i32(0).str("dhlr").str("alis").i32(0).i32(0).i32(0).pstr("", 1).end();
		a.start("dinf").start("dref").i32(0).i32(1).start("alis").i32(1).end().end().end();
	}

	private void writeVideoTrack(AtomBuilder a, int id) throws IOException {
		a.start("trak");
		trackHeader(a, id, videoTicks, false, width, height);
		mediaStart(a, TIME_SCALE, videoTicks, "vide", "Video");
		a.start("minf");
		a.start("vmhd").i32(1).i16(0x40).i16(0x8000).i16(0x8000).i16(0x8000).end();
		dataInfo(a);
		a.start("stbl");
		a.start("stsd").i32(0).i32(1).start("jpeg").i32(0).i16(0).i16(1).i16(0).i16(0).str("appl").i32(0).i32(512);
		a.i16(width).i16(height).i32(72 << 16).i32(72 << 16).i32(0).i16(1).pstr("Photo - JPEG", 32).i16(24).i16(-1).end().end();
		// durations as runs of equal values
		List<int[]> runs = new ArrayList<int[]>();
		for (int ticks : frameTicks) {
			if (!runs.isEmpty() && runs.get(runs.size() - 1)[1] == ticks)
				runs.get(runs.size() - 1)[0]++;
			else
				runs.add(new int[] { 1, ticks });
		}
		a.start("stts").i32(0).i32(runs.size());
		for (int[] run : runs)
			a.i32(run[0]).i32(run[1]);
		a.end();
		a.start("stsc").i32(0).i32(1).i32(1).i32(1).i32(1).end();
		a.start("stsz").i32(0).i32(0).i32(frameSizes.size());
		for (int size : frameSizes)
			a.i32(size);
		a.end();
		chunkOffsets(a, frameOffsets);
		a.end().end().end().end();
	}

	private static void chunkOffsets(AtomBuilder a, List<Long> offsets) throws IOException {
		long max = 0;
		for (long offset : offsets)
			max = Math.max(max, offset);
		boolean wide = max > 0xFFFFFFFFL;
		a.start(wide ? "co64" : "stco").i32(0).i32(offsets.size());
		for (long offset : offsets) {
			if (wide)
				a.i32(offset >>> 32);
			a.i32(offset);
		}
		a.end();
	}

	private void writeAudioTrack(AtomBuilder a, AudioTrack t, int id) throws IOException {
		int rate = Math.round(t.format.getSampleRate());
		long mediaTicks = Math.round(t.frames * (double) TIME_SCALE / t.format.getFrameRate());
		long startTicks = Math.round(t.startTime * TIME_SCALE);
		a.start("trak");
		trackHeader(a, id, startTicks + mediaTicks, true, 0, 0);
		a.start("edts").start("elst").i32(0).i32(startTicks > 0 ? 2 : 1);
		if (startTicks > 0)
			a.i32(startTicks).i32(-1).i32(0x10000);
		a.i32(mediaTicks).i32(0).i32(0x10000).end().end();
		mediaStart(a, rate, t.frames, "soun", "Sound");
		a.start("minf");
		a.start("smhd").i32(0).i16(0).i16(0).end();
		dataInfo(a);
		a.start("stbl");
		a.start("stsd").i32(0).i32(1).start(t.fourcc).i32(0).i16(0).i16(1).i16(0).i16(0).i32(0);
		a.i16(t.format.getChannels()).i16(t.format.getSampleSizeInBits()).i16(0).i16(0).i32((long) rate << 16).end().end();
		a.start("stts").i32(0).i32(1).i32(t.frames).i32(1).end();
		a.start("stsc").i32(0).i32(1).i32(1).i32(t.frames).i32(1).end();
		a.start("stsz").i32(0).i32(t.format.getFrameSize()).i32(t.frames).end();
		List<Long> offsets = new ArrayList<Long>();
		offsets.add(t.offset);
		chunkOffsets(a, offsets);
		a.end().end().end().end();
	}
}
