/*
 * Renders an Animation into a QuickTime movie of JPEG-compressed frames with optional audio
 * tracks, always targeting a "mov" destination. exportAsTempFile writes to a fresh temp file
 * through the static export method and wraps IO failures in MovieExportException. export first
 * adds one audio track per audio entry, then paints and writes each frame in order, then closes
 * the writer. Broken sounds or frames add warnings instead of aborting, and the writer and all
 * audio streams are closed in every case.
 */
package com.t4l.animation.export;

import com.bric.qt.io.JPEGMovWriter;
import com.bric.swing.io.IOLocation;
import com.t4l.animation.AbstractAnimation;
import com.t4l.animation.Animation;
import com.t4l.animation.MovieExportException;
import com.t4l.animation.MovieToolkit;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

import javax.sound.sampled.AudioInputStream;
import javax.swing.JFrame;

public class BricAnimationExporter extends AnimationExporter {

	public BricAnimationExporter(ApplicationFrame appFrame, Hashtable<String,Object> properties) {
		super(appFrame, properties);
	}

	/**
	 * @see Exporter#install(InspectorGridBagLayout)
	 */
	@Override
	public void install(InspectorGridBagLayout layout) {
	}

	@Override
	public Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs) {
		// Two localized descriptions, video then audio, followed by a null third element.
		return new Object[] {
			Strings.Get("BricAnimationExporter.videoDescription"),
			Strings.Get("BricAnimationExporter.audioDescription"),
			null
		};
	}

	@Override
	public boolean isMovieTypeEditable(String type) {
		return false;
	}

	@Override
	public boolean editMovieType(String type, JFrame host, Animation data, PreferenceManager prefs) {
		return false;
	}



	@Override
	protected IOLocation getDestination() {
		return getDestination("mov");
	}

	

	@Override
	protected File exportAsTempFile(Animation data, TaskDescription taskDescription, String suffix, MovieToolkit.ExportType settings, PreferenceManager prefs, Component comp) throws MovieExportException {
		try {
			File file = FileManager.createTempFile(-1,null,"uncompressedMovie", "mov", true);
			export(file, data, taskDescription);
			return file;
		} catch (IOException e) {
			MovieExportException e2 = new MovieExportException();
			e2.initCause(e);
			throw e2;
		}
	}

	/**
	 * Throws NullPointerException for a null file or animation, and IOException when the movie
	 * cannot be written; a null taskDescription is replaced with a new one.
	 */
	public static void export(File file, Animation animation, TaskDescription taskDescription) throws IOException {
		if(file==null) throw new NullPointerException();
		if(animation==null) throw new NullPointerException();
		if(taskDescription==null)taskDescription = new TaskDescription();
		// The video subtask is created before the audio one, which exists only when the animation
		// has audio entries.
		TaskDescription.SubTaskDescription videoTask = taskDescription.createSubTask(0);

		// Every opened audio stream is collected here so the final block can close them after the
		// writer.
		Set<AudioInputStream> audioStreams = new HashSet<AudioInputStream>();

		JPEGMovWriter writer = null;
		try {
			writer = new JPEGMovWriter(file);

			int ctr = 0;
			// All audio tracks are added before any frame is written.
			SortedSet<AudioEntry> audioEntries = AbstractAnimation.getAudioEntries(animation,false);
			if(audioEntries.size()>0) {
				float maxEndTime = (float)animation.getLength();
				TaskDescription.SubTaskDescription audioTask = taskDescription.createSubTask(0);
				// Progress is shown as indeterminate for fewer than four entries.
				audioTask.setIndeterminate(audioEntries.size()<4);
				Iterator<AudioEntry> iter = audioEntries.iterator();
				while(iter.hasNext()) {
					taskDescription.checkCancellation();
					AudioEntry entry = iter.next();
					ctr++;
					String note = Strings.Get("AudioExport.PreparingAudio", ctr, audioEntries.size());
					audioTask.setNote(note);
					audioTask.setProgress(ctr,audioEntries.size());
					try {
						// With this preference set, entries 1, 6, 11 and so on fail on purpose,
						// because ctr starts at 1.
						if((ctr-1)%5==0 && PreferenceManager.roaming.getBoolean("VideoExport.simulateFailedSound", false)) throw new RuntimeException("simulated failure");
						File audioFile = AudioUtilities.getExportableAudioFile(entry, true, audioTask);
						AudioInputStream audioIn = AudioUtilities.getAudioInputStream(audioFile, true);
						if(audioIn!=null)
							audioStreams.add(audioIn);

						float startTime = (float)entry.getStartTime();
						float endTime = (float)(startTime+entry.getDuration());
						// Tracks are cut at the animation length, e.g. an entry starting at 8
						// lasting 5 in a length-10 animation ends at 10.
						endTime = Math.min(endTime, maxEndTime);
						writer.addAudioTrack(audioIn, startTime, endTime);
					} catch(Exception e) {
						ErrorManager.println(e);
						audioTask.addWarning(new TaskDescription.Warning(new LocalizedString.Basic("AudioExport.SingleSoundError", entry.getName()),
								new LocalizedString.Basic("AudioExport.MultipleSoundError"), true));
					}
				}
			}

			// Two buffers alternate: lastImage keeps the last frame written, which a failed frame
			// falls back to.
			BufferedImage currentImage = ImageUtilities.checkoutImage(animation.getWidth(), animation.getHeight(),BufferedImage.TYPE_INT_RGB,true);
			BufferedImage lastImage = ImageUtilities.checkoutImage(animation.getWidth(), animation.getHeight(),BufferedImage.TYPE_INT_RGB,true);
		    
		    try {
			    for(int frame = 0; frame<animation.getFrameCount(); frame++) {
			        videoTask.checkCancellation();
			        videoTask.setProgress(frame, animation.getFrameCount());
			        String note = Strings.Get("QTVideoExport.WritingFrame",(frame+1),animation.getFrameCount());
			        videoTask.setNote(note);

			        

			        try {
                        							// With this preference set, frames 0, 5, 10 and so
                        							// on fail on purpose.
                        							if(frame%5==0 && PreferenceManager.roaming.getBoolean("VideoExport.simulateFailedFrame", false)) throw new RuntimeException("simulated failure");

	                        Graphics2D g = currentImage.createGraphics();
	                        // Clear zeroes every pixel, which is black on this alpha-less image,
	                        // so no previous frame shows through.
	                        g.setComposite(AlphaComposite.Clear);
	                        g.fillRect(0, 0, currentImage.getWidth(), currentImage.getHeight());
	                        g.setComposite(AlphaComposite.SrcOver);
	            			animation.paint(g,frame);

	            			g.dispose();
        			} catch(Exception e) {
        				ErrorManager.println(e);
				        videoTask.addWarning( new TaskDescription.Warning(new LocalizedString.Basic("VideoExport.SingleFrameError","" + (frame + 1)),
							new LocalizedString.Basic("VideoExport.MultipleFrameError"), true));

        				//swap so the previous frame is written again
        				BufferedImage swap = lastImage;
        				lastImage = currentImage;
        				currentImage = swap;
        			}

			        // The length is asked for at timescale 1000 and turned into seconds, e.g. 40
			        // becomes 0.04f.
			        float frameDuration = animation.getFrameLength(frame, 1000)/1000f;
			        writer.addFrame(frameDuration, currentImage, 0.95f);

					// After each write the buffers trade places, so lastImage now holds the frame
					// just written.
					BufferedImage swap = lastImage;
					lastImage = currentImage;
					currentImage = swap;
			    	}
		        } finally {
		        	// Both buffers are returned to the image pool even when painting or writing
		        	// throws.
		        	ImageUtilities.checkinImage(currentImage);
		        	ImageUtilities.checkinImage(lastImage);
		        }
	    	String note = Strings.Get("VideoExport.Closing");
	    	videoTask.setNote(note);
	    	// Closing has no measurable progress, so the bar turns indeterminate.
	    	videoTask.setIndeterminate(true);
			writer.close(false);
		} catch (IOException e) {
			// Only IO failures are printed here; cancellation and other exceptions pass up
			// unprinted.
			e.printStackTrace();
			throw e;
		} finally {
		    // A writer left open by a failure or a cancellation is closed too; after a good close
		    // this does nothing.
		    if(writer!=null) {
		        try {
		            writer.close(false);
		        } catch(Exception e) {
		            e.printStackTrace();
		        }
		    }
		    Iterator<AudioInputStream> iter = audioStreams.iterator();
		    while(iter.hasNext()) {
		        AudioInputStream audioIn = iter.next();
		        try {
		            audioIn.close();
		        } catch(Exception e) {
		            e.printStackTrace();
		        }
		    }
		}

	}


	/**
	 * <p>Description: The name of the export type, to be presented to the
	 * end user, typically with an icon in a palette</p>
	 *
	 * @return the localized name of the movie export type
	 */
	@Override
	public String getType() {
		return Strings.Get("PixieExportDialog.type.movie");
	}

	/**
	 * <p>Description: Export into any number of formats</p>
	 *
	 * @return the export formats available
	 */
	@Override
	public String[] getExportFormats() {
		return new String[] {"mov"};
	}

	/**
	 * <p>Description: Update the user interface elements to match the properties values.</p>
	 *
	 */
	@Override
	public void updateControls() {
		//does nothing
	}
}
