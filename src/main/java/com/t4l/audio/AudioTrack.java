/*
 * A document node that groups audio entries. play works out how far the track has run and starts
 * each entry that has not yet finished on its own daemon thread through AudioUtilities.play. stop
 * asks AudioUtilities to stop each entry in turn.
 */
package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;

import java.util.ArrayList;
import java.util.List;

/**
 * A track of sounds (AudioEntry children) that play together against the clock.
 */
public class AudioTrack extends DocumentNode {
	private static final long serialVersionUID = 1L;

	public AudioTrack() {
	}

	public AudioTrack(StaxDocumentReader reader, DocumentNodeParseContext context, TaskDescription td) {
		loadKeys(reader, context);
		loadChildren(reader, context, td);
	}

	@Override
	public String getXMLObjectType() {
		return "audiotrack";
	}

	public AudioEntry[] getAudioEntries() {
		List<AudioEntry> list = new ArrayList<AudioEntry>();
		// Children of other types are skipped.
		for (DocumentNode child : getChildArray())
			if (child instanceof AudioEntry)
				list.add((AudioEntry) child);
		return list.toArray(new AudioEntry[list.size()]);
	}

	/**
	 * Starts every sound of the track on its own thread.
	 * 
	 * @param systemTime the System.currentTimeMillis() at which time zero of the track plays;
	 *            sounds that began before now start part-way through.
	 */
	public void play(final long systemTime) {
		// Example: a systemTime 2000 ms in the past gives now = 2.0 s on the track.
		double now = (System.currentTimeMillis() - systemTime) / 1000.0;
		for (final AudioEntry entry : getAudioEntries()) {
			// Entries that have already ended are not started; one starting at 0 s and lasting 1.5
			// s is skipped when now is 2 s.
			if (entry.getStartTime() + entry.getDuration() <= now)
				continue;
			Thread t = new Thread("Play " + entry.getName()) {
				@Override
				public void run() {
					try {
						AudioUtilities.play(entry, systemTime, true);
					} catch (Throwable e) {
						// Errors are logged inside the thread, so one failing sound does not
						// affect the others.
						ErrorManager.println(e);
					}
				}
			};
			// Daemon threads keep sounds still playing from holding the JVM open.
			t.setDaemon(true);
			t.start();
		}
	}

	/** Stops every sound of the track. */
	public void stop() {
		for (AudioEntry entry : getAudioEntries())
			AudioUtilities.stop(entry);
	}
}
