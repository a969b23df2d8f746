/*
 * Drives timeline playback for an FRWindow. start picks a mode and builds a linear map from
 * wall-clock milliseconds to timeline seconds. It then launches a "Controller" thread that
 * advances the timeline under the document lock until the duration is reached or the state stops
 * running. stop clears the state exactly once, snaps the timeline to the start of the current
 * canvas on the event thread, stops audio and notifies playback listeners. goToTime rebuilds the
 * map during playback so the loop and audio jump without restarting the thread.
 */
package com.t4l.frames;

import com.t4l.OSTricks;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.math.LinearFunction;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VCGList;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;
import java.util.concurrent.locks.Lock;

public class FRController  {
	
	/**
	 * RECORDING runs the same loop as NORMAL, but isPlaying is false for it, so playAudio plays no
	 * tracks and the panel is not switched into playback mode.
	 */
	static enum PlaybackState { 
		NOT_RUNNING,
		NORMAL,
		RECORDING;
		
		public boolean isRunning() {
			return(this!=PlaybackState.NOT_RUNNING);
		}
	}
	
	/**
	 * Volatile because the playback thread reads it on every loop pass while other threads change
	 * it.
	 */
	volatile PlaybackState playbackState = PlaybackState.NOT_RUNNING;
	
	public boolean isPlaying() {
		return (playbackState==PlaybackState.NORMAL); 
	}
	public boolean isRunning() {
		return(playbackState.isRunning());
	}
	
	FRWindow window;
	public void stop() {
		final PlaybackState oldState;
		// Checked and set as one step, so of two threads stopping at once only one goes on.
		synchronized(this) {
			if(playbackState==PlaybackState.NOT_RUNNING)
				return;
			oldState = playbackState;
			playbackState = PlaybackState.NOT_RUNNING;
		}

		// Snaps the selected time back to the start of the canvas that contains it; for example,
		// stopping at 3.7 inside a canvas that starts at 3.0 leaves the timeline at 3.0. Only a
		// NORMAL stop restores the default panel mode, since RECORDING never switched it.
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
			public void run() { 
			
				double time = window.timeline.getSelectedTime(); 
				VisualTreeAnimation anim = window.getAnimation();
				VisualCanvas canvas = (anim==null) ? null : anim.getVisualCanvasGroup().getCanvasAtTime(time);
				if(canvas!=null) {
					time = window.getAnimation().getVisualCanvasGroup().getStartTimeOfCanvas(canvas);
					window.timeline.setSelectedTime(time);
				}
				window.syncSelectionToTime(time);
				
				VisualCanvasPanel vcp = window.getVisualCanvasPanel();
				if(oldState==PlaybackState.NORMAL && vcp!=null)
					vcp.setMode(ScrollablePreview.DEFAULT_MODE);
				
				firePlaybackActionListeners(new ActionEvent(FRController.this,0,"stop"));
			}
		} );
		
		stopAudio();
		
		MiscAWT.invokeLater(updateControlsRunnable);
	}

	public void stopAudio() {
		try { Thread.sleep(2); } catch(Exception exc) {Thread.yield();}
		VisualTreeAnimation anim = window.getAnimation();
		for(int a=0;anim!=null&&a<anim.getAudioTrackCount();a++) {
			AudioTrack t = window.getAnimation().getAudioTrack(a);
			t.stop();
		}
	}
	
	public void playAudio(long systemTime,double time) {

		ResourceLabel.stopAllPlayback();
		VCGList.AudioButton.stopAllPlayback();
		
		if(playbackState==PlaybackState.NORMAL) {
			// Moves the instant back to when timeline time zero would have occurred; for example,
			// at 50,000 ms with time 2.5 the tracks receive 47,500, which lines them up with the
			// 2.5 second position.
			systemTime -= 1000.0*time;
			for(int a=0;a<window.getAnimation().getAudioTrackCount();a++) {
				AudioTrack t = window.getAnimation().getAudioTrack(a);
				t.play(systemTime);
			}
		}
	}
	
	Vector<ActionListener> playbackActionListeners = new Vector<ActionListener>();
	/**
	 * Adding the same listener twice has no effect.
	 */
	public void addPlaybackActionListener(ActionListener a) {
		if(!playbackActionListeners.contains(a))
			playbackActionListeners.add(a);
	}
	private void firePlaybackActionListeners(ActionEvent e) {
		for(int i=0;i<playbackActionListeners.size();i++) {
			playbackActionListeners.get(i).actionPerformed(e);
		}
	}
	
	Runnable updateControlsRunnable = new Runnable() { public void run() { window.updateControls(); } };
	
	LinearFunction function;
	public void start() {
		start(PlaybackState.NORMAL);
	}
	public void startSoundRecordingPreview() {
		start(PlaybackState.RECORDING);
	}
	
	private void start(PlaybackState playbackState) {
		this.playbackState = playbackState;

		if(playbackState==PlaybackState.NORMAL)
			window.getVisualCanvasPanel().setMode(VisualCanvasPanel.PLAYBACK_MODE);
		firePlaybackActionListeners(new ActionEvent(this,0,"play"));
		
		long st = System.currentTimeMillis();
		double time = window.timeline.getSelectedTime();
		// Starting within 0.01 seconds of the end restarts playback from 0.
		if(Math.abs(time-window.timeline.getDuration())<0.01)
			time=0;
		window.syncPlaybackToTime(time);
		
		// Maps st to time and st+1000 to time+1, which gives one timeline second per 1000 ms of
		// wall clock; for example, starting at 4.0, a call 2500 ms later evaluates to 6.5.
		function = new LinearFunction(st,time,st+1000, time+1.0);
		Thread play = new Thread(playingRunnable,"Controller");
		play.start();
		
		MiscAWT.invokeLater(updateControlsRunnable);
	}

	Runnable playingRunnable = new Runnable() {
		public void run() { 
			
			long systemTime = System.currentTimeMillis();
			playAudio(systemTime,function.evaluate( systemTime));
			
			((FRTimelineUI)window.timeline.getUI()).setPaintingThumbTime(false);
			
			double duration = window.timeline.getDuration();
			
			FRPreview vcp = (FRPreview)window.getVisualCanvasPanel();
			vcp.repaint();

			int idleCtr=0;

			DocumentNode node = window.getAnimation();
			Lock documentLock = node.getDocument().getDocumentLock();
			// The document lock is held for the whole loop and is released in the finally block
			// even if the loop throws.
			documentLock.lock();
			
			try { 
			while(playbackState.isRunning() && function!=null) {
				systemTime = System.currentTimeMillis();
				double time = function.evaluate( systemTime); 
				
				if(time<0)
					time = 0;
				// Pins the timeline to the exact end, then calls stop, which clears the state;
				// continue re-checks the loop condition, which is now false.
				if(time>=duration) {
					// adjustingTimeline is raised around every timeline change made by this loop,
					// so those changes can be told apart from user edits.
					adjustingTimeline++;
					window.timeline.setSelectedTime(duration);
					adjustingTimeline--;
					stop();
					continue;
				}
				
				adjustingTimeline++;
				window.timeline.setSelectedTime(time);
				adjustingTimeline--;
				
				if(OSTricks.usingLinux) {
					try { Thread.sleep(20); } catch(Exception exc) {Thread.yield();}
				}

				idleCtr = 0;
				// wait (briefly) for the preview to repaint this frame
				while(vcp.lastRepaint<systemTime && idleCtr<30) {
					try { Thread.sleep(10); } catch(Exception exc) {Thread.yield();}
					idleCtr++;
				}
				
				Thread.yield();
			}
			}
			finally { 
				documentLock.unlock(); 
				// stop returns early once the state is NOT_RUNNING, so calling it again here after
				// an end-of-timeline stop does nothing twice.
				stop();
				((FRTimelineUI)window.timeline.getUI()).setPaintingThumbTime(true);
				vcp.setCanvas(vcp.getCanvas());
			}
			
			
		}
	};
	
	public void goToEnd() {
		double time = window.timeline.getDuration();
		goToTime(time);
	}
	public void goToTime(double time) {
		// While running, rebasing the map makes the loop carry on from the new time, and the audio
		// is restarted at that offset.
		if(playbackState.isRunning()) {
			stopAudio();
			long st = System.currentTimeMillis();
			function = new LinearFunction(st,time,st+1000, time+1.0);
			playAudio(st,time);
		}
		else if(time==0) {
			// go to the first canvas, if not running
			FRPreview vcp = (FRPreview)window.getVisualCanvasPanel();
			VisualCanvasGroup visualRoot = window.getVisualRoot();
			window.getSelectionModel().setSelection(new DocumentNode[] { visualRoot.getChildAt(0) }); 
			vcp.setCanvas(visualRoot.getCanvas(0));
		}
		
		window.timeline.setSelectedTime(time);
		
		MiscAWT.invokeLater(updateControlsRunnable);
	}
	public void goToStart() {
		goToTime(0);
	}

	int adjustingTimeline = 0;
	public FRController(FRWindow w) {
		window = w;
		
		// Any panel property change other than a switch into playback mode or a zoom stops a
		// running playback.
		window.addVCPPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// tolerate zooming
				if(isRunning() && evt.getNewValue()!=VisualCanvasPanel.PLAYBACK_MODE 
						&& !evt.getPropertyName().equals("zoom")) {
					stop();
				}
			}
		});
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				stop();
			}
		});
	}
}
