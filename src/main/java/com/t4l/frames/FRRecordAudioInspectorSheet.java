/*
 * FRRecordAudioInspectorSheet records sound from the microphone through a toggle button, with a
 * checkbox that sets whether the recording should match the duration of the selected frames. The
 * button's icon doubles as the recording state. Starting a recording saves the insertion time,
 * checkbox value and selection, and plays a preview unless durations are matched. Stopping
 * resamples the file to the preferred quality and inserts it at the saved time. Leaving
 * record-audio mode while recording stops it through the event queue.
 */
package com.t4l.frames;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioRecorder;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.JavaAudioRecorder;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.InspectorSheet;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class FRRecordAudioInspectorSheet extends JPanel implements InspectorSheet 
{
    private static final LocalizedString RECORD_TEXT_KEY = new LocalizedString.Basic("RecordAudioInspector.recordText");
	private static final LocalizedString STOP_TEXT_KEY = new LocalizedString.Basic("RecordAudioInspector.stopText");
	/**
	 * Both icons are loaded from resources next to this class.
	 */
	private static final ImageIcon RECORD_ICON = new ImageIcon(FRRecordAudioInspectorSheet.class.getResource("resources/record.png"));
	private static final ImageIcon STOP_ICON = new ImageIcon(FRRecordAudioInspectorSheet.class.getResource("resources/stopRecording.png"));
	
	/**
	 * Stays null if the recorder cannot be built, and the record button is then disabled.
	 */
	AudioRecorder audioRecorder;
    LocalizedButton recordButton = new LocalizedButton(RECORD_TEXT_KEY, RECORD_ICON);
    LocalizedCheckBox matchDurationCheckbox = new LocalizedCheckBox("FRRecordAudioInspectorSheet.MatchDuration");
    
    FRInspectorToolbar inspectorToolBar;
    private FRWindow appFrame;
    /**
     * These three fields are written when recording starts and read when it stops.
     */
    private double insertionTime;
    private boolean matchDuration;
    private DocumentNode[] selection;
    
    
    public FRRecordAudioInspectorSheet(FRWindow appFrame)
    {
        this.appFrame = appFrame;
        // The toolbar must exist before initGUI puts it in the header rows.
        this.inspectorToolBar = new FRInspectorToolbar(appFrame);
        this.initGUI();
        this.installListeners();
        try {
        	this.audioRecorder = new JavaAudioRecorder();
        } catch (Exception e) {
            ErrorManager.println(e);
        	recordButton.setEnabled(false);
        }
    }

    private void initGUI()
    {
        InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
        // Header mode is on only while the toolbar rows are added, so the options below are
        // ordinary rows.
        layout.setIsHeaderMode(true);
        inspectorToolBar.populate(layout);
        layout.setIsHeaderMode(false);
        
        layout.addLabel(new LocalizedString.Basic("RecordAudioInspector.recordOptions"));
        layout.addRow(matchDurationCheckbox, 2, false);
        layout.addRow(recordButton, 0, false );
        layout.addGap();
    }

    private void installListeners()
    {
        this.recordButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The current icon decides the direction: the record icon starts a recording and
                // the stop icon ends it.
                FRRecordAudioInspectorSheet.this.setRecording(recordButton.getIcon().equals(RECORD_ICON));
            }
        });
        
        this.appFrame.getRootPane().addPropertyChangeListener( "ApplicationFrame.workspaceMode", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt)
            {
                // The stop is queued on the event thread, and only when the sheet should no longer
                // show and a recording is running.
                if((!FRRecordAudioInspectorSheet.this.shouldShow()) && FRRecordAudioInspectorSheet.this.isRecording())
                {
                	MiscAWT.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            FRRecordAudioInspectorSheet.this.setRecording(false);
                        }
                    });
                    
                }
				
			}
		});
    }

    private void setRecording(boolean recording)
    {
        if(recording)
        {
            try {
            	// Captured at start so the stop branch uses the time, checkbox state and selection
            	// from when recording began.
            	insertionTime = this.appFrame.getAudioInsertionTime();
                matchDuration = this.matchDurationCheckbox.isSelected();
                selection = this.appFrame.getSelectionModel().getSelection();
                // Space checks and audio setup run before the recorder starts, so if one throws
                // the button keeps its record state and isRecording stays false.
                this.appFrame.checkSpaceForNewAudio(true);
                AudioUtilities.initialize();
                if(!matchDuration)
                	this.appFrame.controller.startSoundRecordingPreview();
                this.audioRecorder.startRecording();
                // The button flips to stop only after startRecording returns, so a failed start
                // never looks like a recording.
                this.recordButton.setText(STOP_TEXT_KEY, true);
                this.recordButton.setIcon(STOP_ICON);
                this.matchDurationCheckbox.setEnabled(false);
            } catch (Exception e) {
                System.err.println("The following error occurred while trying to record.");
                ErrorManager.println(e);
                // A preview started above stops with the failed recording.
                if(!matchDuration)
                	this.appFrame.controller.stop();
            }
        }
        else {
            // Read before the controls reset, then passed to addAudioEntry as its selection flag.
            final boolean selectAudio = appFrame.isRecordAudioMode();
            // The controls are reset before stopping, so the button returns to record even if
            // stopping throws.
            this.recordButton.setText(RECORD_TEXT_KEY, true);
            this.recordButton.setIcon(RECORD_ICON);
            this.matchDurationCheckbox.setEnabled(true);
            
            try
            {
                if(!matchDuration)
                	this.appFrame.controller.stop();
                this.audioRecorder.stopRecording();
                AudioEntry audioEntry = this.audioRecorder.getAudioEntry();
                File file = (audioEntry != null) ? audioEntry.getFile() : null;
                // A missing entry or file means nothing is inserted.
                if (file != null) {        
                	AudioEntry audioRecording = new AudioEntry(0.0, file, Strings.Get("QTAudioToolkit.DefaultRecordedAudioName"));
                	// The roaming preference picks the quality, with low quality when it is unset.
                	String quality = PreferenceManager.roaming.getString("sound.recording", AudioUtilities.VALUE_QUALITY_LOW );
                	AudioUtilities.resampleAudioEntry( audioRecording, quality );
                	// rebuild the entry from the recording as it stands after resampling
                	audioEntry = new AudioEntry(audioRecording.getStartTime(), audioRecording.getFile(), audioRecording.getName(), audioRecording.getDuration());
                	
                	this.appFrame.controller.goToTime(insertionTime);
                	// goToTime(0) selects frame 1; the frames to match are those selected at start
                	if(matchDuration)
                		this.appFrame.getSelectionModel().setSelection(selection);
                	// The entry is placed at the time saved when recording began.
                	appFrame.addAudioEntry( insertionTime, audioEntry, null, matchDuration, selectAudio, 0, true );
                }
            }
            catch (Exception e)
            {
                System.err.println("The following error occurred while trying to stop recording.");
                ErrorManager.println(e);
            }
        }
    }

    private boolean isRecording()
    {
        // This is an identity comparison with the shared stop icon set in setRecording.
        return (this.recordButton.getIcon() == STOP_ICON);
    }

    public String getName()
    {
        // The class name serves as the sheet's name.
        return this.getClass().getName();
    }

    public void updateLocale(Locale l)
    {
        Localization.update(this, l, true, "");
    }

    public JPanel getContents()
    {
        return this;
    }

    /**
     * The sheet adds no menu items.
     */
    public void populateMenu(JMenu menu) 
    {
    }

    public boolean shouldShow()
    {
        // The sheet shows only in record-audio mode, and the workspace-mode listener uses this
        // check to end a running recording.
        return this.appFrame.isRecordAudioMode();
    }
}
