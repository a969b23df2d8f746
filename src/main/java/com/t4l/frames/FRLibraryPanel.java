/*
 * FRLibraryPanel adapts the shared library panel to the frame window: it keeps the camera button
 * in step with the window's time-lapse state, limits which file types are shown and accepted, and
 * adds a transitions folder when the preference allows. Choosing a library item runs fileSelected
 * on a new thread, which sends the item by its type to the window as a transition, sound, project
 * file, canvas fill or new visual members. The contextual menu is created lazily and shared by
 * setBackgroundFill and showContextualMenu. Items whose parent chain reaches the background
 * category set the canvas fill instead of adding members.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.AddAction;
import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.GlowingIcon;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryPanelContextualMenu;
import com.t4l.swing.library.MediaServerLibraryObject;
import com.t4l.swing.library.ResourceObject;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionLibraryObject;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRLibraryPanel extends LibraryPanel {

	/**
	 * Kept alongside the base class's reference so FRWindow-specific methods such as
	 * isDoingTimeLapse and addTransition can be reached.
	 */
	FRWindow frame;
	/**
	 * Null until the first getSupportedFilenameFilter call, then reused.
	 */
	private FilenameFilter combinedFilter;
	/**
	 * Null until setBackgroundFill or showContextualMenu first needs it.
	 */
	LibraryPanelContextualMenu contextualMenu;

	public FRLibraryPanel(FRWindow frame) {
		super( frame );
		
		this.frame = frame;
		
		// Each time-lapse change restarts or stops the camera icon's pulsing and swaps its tooltip
		// to match.
		frame.addTimeLapseListener( new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				setCameraPulsing( frame.isDoingTimeLapse() );
			}
		} );
		
		
		cameraButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				// While a time lapse runs, okToShowCameraPanel blocks the camera panel, so a click
				// instead unselects the button, returns the inspector to its default mode and puts
				// the window in camera mode.
				if ( cameraButton.isSelected() && frame.isDoingTimeLapse() ) {
					cameraButton.setSelected( false );
					frame.inspector.setMode( FRInspector.Mode.DEFAULT );
					frame.setCameraMode();
				}
			}
		}
									);
		
	}
	
	ToolbarButton getCameraButton() { return cameraButton; }
	
	@Override
	protected boolean okToShowCameraPanel() {
		return ! frame.isDoingTimeLapse();
	}

	private void setCameraPulsing( boolean pulsing ) {
		// The cast assumes the camera button was given a GlowingIcon.
		GlowingIcon icon = (GlowingIcon) cameraButton.getIcon();
		icon.setPulsing( pulsing );
		LocalizedString toolTip = pulsing ? 
			new LocalizedString.Basic( "Frames.timeCaptureTip" ) :
			new LocalizedString.Basic( "LibraryPanel.CameraButtonTip" );
		cameraButton.setToolTipText( toolTip );
	}
	
	@Override
	protected Color getBorderColor() {
		return null;
	}
	
	@Override
	protected Border createBorder() {
		return null;
	}
	
	@Override
	public LibraryQuery makeLibraryQuery( String query, Object parent ) {
		LibraryQuery lq = super.makeLibraryQuery( query, parent );
		// The base class builds the query, and this panel then restricts it to exact matches.
		lq.setExactMatchesOnly( true );
		return lq;
	}
	
	@Override
	public boolean isFileSuffixSupported( String suffix ) {
		// Only these two suffixes are rejected, in any letter case, and every other suffix passes;
		// a null suffix would throw here.
		if ( suffix.equalsIgnoreCase( "m4p" ) ||
			 suffix.equalsIgnoreCase( "m4b" ) ) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public void buildSpecialFolders() throws Exception {
		super.buildSpecialFolders();

		// The transitions folder is added unless the roaming preference is set to false, since an
		// unset key counts as true.
		if ( PreferenceManager.roaming.getBoolean( "library.transitions", true ) ) {
			addSpecialFolder( new TransitionLibraryObject.Folder(), false );
		}
		
	}

    @Override
    protected String[] getSpecialKeys() {
        return new String[] {
            "library.mydocuments",
            "library.mypictures",
            "library.myvideos",
            "library.mymusic",
            "library.animations",
            "library.buttons",
            "library.clipart",
            "library.photo",
            "library.sounds",
            "library.tutorials"
        };
    }

	@Override
	public int getSpecialFolderWeight( String key ) {
		// Only the clipart key gets weight 1, and every other key keeps the base weight.
		if ( "library.clipart".equals( key ) )
			return 1;
		else 
			return super.getSpecialFolderWeight( key );
	}
	
	@Override
	public File getMediaFile( String key ) {
		// The more specific tutorials subfolder is tried first, then the general one, and if
		// neither is a directory the key falls through to the base lookup like every other key.
		if ( key.equals( "library.tutorials" ) ) {
			File f = null;
			f = MiscIO.getMediaDirectory( "Tutorials" + File.separator + "Frames 4" );
			if ( MiscIO.isDirectory( f, true ) )
				return f;
			f = MiscIO.getMediaDirectory( "Tutorials" + File.separator + "Frames" );
			if ( MiscIO.isDirectory( f, true ) )
				return f;
		}
		return super.getMediaFile( key );
	}

	@Override
	protected boolean addMediaServerToRoot() {
		return false;
	}

	/**
	 * The menu is created here if needed, so a fill can be applied before any right-click, and the
	 * URL supplies both the address and the display name.
	 */
	public void setBackgroundFill( ExtendedURL url ) {
		if ( contextualMenu == null )
			contextualMenu = createContextualMenu();
		contextualMenu.doSetFill( url.getURL(), url.getName() );
	}
	
	@Override
	public void fileSelected( final String name, final Object obj, final Point2D p2 ) {
		// A worker thread keeps imports and downloads off the caller's thread, and p2 is handed to
		// frame.add as the drop point.
		Thread t = new Thread() {
			public void run() {
				TaskDescription td = null;
				
				try {
					// On a transition canvas only transitions, sounds, project files and
					// background fills are handled, and the other visual files and downloads
					// return early.
					boolean isTransitionCanvas = false;
					if ( frame.getCanvas() instanceof TransitionCanvas ) {
						isTransitionCanvas = true;
					}
	
					VisualMember[] m = null;
					if ( obj instanceof Transition ) {
						Transition transition = (Transition)obj;
						// Transitions are added with their default option and return before any
						// member handling.
						frame.addTransition( transition, transition.getDefaultOption() );
						return;
					} else if (obj instanceof File) {
						File f = (File)obj;
						if ( AudioUtilities.getFilenameFilter().accept(f) ) {
							// The indeterminate task gives feedback while the sound imports, and
							// the finally block closes it after the return.
							td = frame.createTaskDescription( Strings.Get( "Frames.importingSoundFile", f.getName() ), Strings.Get( "Frames.importingSoundFileTitle" ) );
							td.setIndeterminate( true );

							frame.addAudioFile( f, name, 0, true );
							return;
						}
												
						else if ( Tech4Learning.getFRVBDFileFilter().accept(f)) {
							// Project files matched by this filter are handed to the window with
							// no progress task.
							frame.addFRFile(f);
							return;
						}
						
						else {
							if ( isTransitionCanvas ) {
								return;
							}
						
							td = frame.createTaskDescription( Strings.Get( "importingFilesMessage2", MiscIO.getFileNameWithoutSuffix(f) ), Strings.Get( "LoadingFileDialogTitle" ) );
							m = VisualMember.createVisualMember( f, td );
							td.setProgress( 0 );
						}
					} else if (obj instanceof ExtendedURL) {
						ExtendedURL url = (ExtendedURL) obj;
	
						// The parent entry links a download to its folder, so background-category
						// items become a canvas fill and audio URLs are added directly, and both
						// leave m null so nothing more is added.
						Object parent = url.get( "parent" );
						if ( parent != null && FRLibraryPanel.this.isBackgroundDirectory( parent ) ) {
							FRLibraryPanel.this.setBackgroundFill( url );
						} else if (AudioUtilities.getFilenameFilter().acceptsExtension( MiscIO.getSuffix(url.getFileName(), true) )) {
								
							frame.addAudioFile( url, name );
							
						} else {
							if ( isTransitionCanvas ) {
								return;
							}
							
							td = frame.createTaskDescription( name, Strings.Get( "LibraryDownloadingFileDialogTitle" ) );
							td.setIndeterminate( true );
							td.setProgress( 0 );
							m = VisualMember.createVisualMember( url, td );
							td.setProgress( 0 );
						}
					}
					
					// createVisualMember can return several members, and the checks below skip an
					// empty result.
					if ( m != null && m.length > 0 ) {
						
						if ( name != null ) {
							for( int i = 0; i < m.length; i++ ) {
								// Every member is remastered from obj's text form and renamed only
								// when a display name was given.
								m[i].remaster( obj.toString() );
								// The lock is lifted so setName and setValue take effect, then put
								// back so a locked member stays locked.
								boolean wasLocked = m[i].isLocked();
								m[i].setLocked( false );
								m[i].setName( name );
								m[i].setValue( "library member", "true", true ); // use safe setting here
								if ( wasLocked )
									m[i].setLocked( true );
							}
						}
						if (td != null) {
							// Gives a cancel made during loading one last chance to end the task
							// before members are added.
							td.checkCancellation();
							td.setIndeterminate( true );
						}
						 
						frame.add( m, p2, AddAction.AddType.NORMAL, false, true, false, td );
					}
				} catch(UserCancelledException e) {
					// A user cancel ends quietly, with no error report.
					return;
				} catch(Exception e) {
					// A file or download that cannot be added is reported to the user.
					ErrorManager.catchError(frame, e);
					return;
				} finally {
					// Runs on every exit, including the early returns, so any progress task that
					// was opened is always finished.
					if (td != null)
						td.finish();
				}
			}
		};
		
		t.start();
	}

	/**
	 * Restrict visible files to those supported by the application.
	 */
	@Override
	protected FilenameFilter getSupportedFilenameFilter() {
		if ( combinedFilter == null ) {
			// Built once, so the localized description is read on first use and not again.
			combinedFilter = new CombinedFilenameFilter( new FilenameFilter[] { ImageUtilities.getFilenameFilter(), Tech4Learning.getTwistFileFilter(), new SuffixFileFilter(new String[] { "snippet" }), Tech4Learning.getPixie2FileFilter(),  Tech4Learning.getIBFileFilter(),  Tech4Learning.getTextFileFilter(), new SuffixFileFilter("m4p"), AudioUtilities.getFilenameFilter(), Tech4Learning.getFRVBDFileFilter() }, Strings.Get( "LibraryPanel.SupportedTypesFilter" ) );
		}
		return combinedFilter;
	}
	
	protected LibraryPanelContextualMenu createContextualMenu() {
		// The menu's fill command applies to the nodes returned by getFillables.
		return new LibraryPanelContextualMenu( frame, this, "LibraryPanel.SetFrameFill", true ) {
			private static final long serialVersionUID = 1L;

			@Override
			protected DocumentNode[] getFillables() {
				DocumentNode[] sel = frame.getSelectionModel().getSelection();
				// Non-canvas nodes are dropped, so with canvases A and B selected and B in view
				// both are filled, but with C in view only C is filled.
				DocumentNode[] filteredSel = DocumentNodeUtils.isolateInstancesOf( sel, VisualCanvas.class );
				
				VisualCanvas curCanvas = frame.getCanvas();
				boolean curCanvasInSelection = false;
				/* fill the whole selected set of canvases only if it includes the canvas
				 * currently being viewed; otherwise fill just that canvas */
				for (int ctr = 0; ctr < filteredSel.length; ctr ++) {
					if (filteredSel[ctr] == curCanvas) curCanvasInSelection = true;
				}
				
				final DocumentNode[] fillables;
 
				if (curCanvasInSelection) {
					fillables = filteredSel;
				} else {
					fillables = new DocumentNode[] { curCanvas };
				}
				
				return fillables;
			}
		};
	}
	
	
	/**
	 * The walk follows parent links upward through server objects and URLs, and a URL's parent may
	 * be either kind, and it returns false for any other type or when the chain ends without a
	 * match.
	 */
	public boolean isBackgroundDirectory( Object potentialBackground ) {
		if ( potentialBackground instanceof MediaServerLibraryObject ) {
			MediaServerLibraryObject libObj = (MediaServerLibraryObject)potentialBackground;
			
			// see if it's in the background category
			if ( libObj.getURL().toString().contains("category=299") ) return true;
			
			// since it isn't, run the check recursively up the tree
			ResourceObject parent = libObj.getParentObject();
			if ( parent != null ) {
				if ( isBackgroundDirectory( parent ) ) return true;
			}
		} else if ( potentialBackground instanceof ExtendedURL ) {
			ExtendedURL url = (ExtendedURL)potentialBackground;
			// A URL is checked for the same category text before its parent entry is followed.
			if ( url.getURL().toString().contains("category=299") ) return true;
			Object parent = url.get( "parent" );
			if ( parent != null )
				return isBackgroundDirectory( parent );
		}
		return false;
	}
	
	@Override
	protected void showContextualMenu(Object currentDirectory, ResourceLabel selectedLabel,  Point loc) {
		if ( contextualMenu == null )
			contextualMenu = createContextualMenu();
		// The menu is created first even when it will not be shown, and it never appears inside a
		// background directory.
		if ( isBackgroundDirectory( currentDirectory ) ) return;
		
		contextualMenu.show( currentDirectory, selectedLabel, loc );
	}

	
}
