/*
 * Inspector editor with an onion-skin checkbox and a depth spinner, offered for visual canvases
 * and canvas groups. The checkbox is driven by a synchronized selection action that other buttons
 * can share; triggering it repaints the canvas panel and refreshes which controls are enabled.
 * Spinner changes go through onionDepthListener into setOnionSkinDepth, which caches the depth and
 * repaints unless updates are suppressed. getSkinDepth returns that cached value, not the
 * spinner's value.
 */
package com.t4l.frames.editor;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditorInspectorSheet;
import com.t4l.doc.swing.Inspector;
import com.t4l.doc.swing.InspectorSheet;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.swing.SynchronizedSelectionAction;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FROnionSkinEditor extends Editor
	{
		protected LocalizedCheckBox onionSkinCB = new LocalizedCheckBox("OnionSkin");
		/**
		 * The spinner starts at 1 and allows 1 to 10 in steps of 1; the starting value matches the
		 * default of onionSkinDepthValue.
		 */
		protected LocalizedSpinner onionSkinDepth = new LocalizedSpinner(new SpinnerNumberModel(1, 1, 10, 1), "OnionSkinDepthSpinner");
		/**
		 * Set by the action's pre step and cleared by its post step; shouldPerform refuses to run
		 * while it is true, so an action event raised during the action's own run is ignored.
		 */
		private boolean adjusting = false;
		private int onionSkinDepthValue = 1;
		/**
		 * While true, setOnionSkinDepth only records the new depth and skips the repaint.
		 */
		private boolean updatesSuppressed = false;

		
		public FROnionSkinEditor(ApplicationFrame appFrame, Inspector inspector)
		{
			super(appFrame);
			
			// The action and depth listener are declared at the bottom of the class, but field
			// initializers run before this constructor body, so initGUI sees both as non-null.
			initGUI();
			
			final FRWindow frWindow = (FRWindow)appFrame;
			
			// On any inspector change, the cached depth is re-read from the spinner, but only if
			// the window's current sheet lists this instance among its onion-skin editors; nothing
			// is repainted here.
			inspector.addChangeListener(new javax.swing.event.ChangeListener()
				{
					public void stateChanged(ChangeEvent e)
					{
						InspectorSheet currentSheet = frWindow.getInspector().getSheet();
						if(currentSheet instanceof EditorInspectorSheet)
						{
							Editor[] editors = ((EditorInspectorSheet)currentSheet).getEditors(FROnionSkinEditor.class);
							for(Editor editor : editors)
								if(editor == FROnionSkinEditor.this)
								{
									onionSkinDepthValue = ((Number)onionSkinDepth.getValue()).intValue();
									return;
								}
						}								
					}
				});			
		}

		protected void initGUI()
		{
			Font f = onionSkinCB.getFont();
			// The checkbox text is shrunk to 11 points unless the current font is larger than 14,
			// in which case it becomes 14; for example 12 gives 11 and 16 gives 14.
			float prefSize = 11;
			
			if(f.getSize2D() > 14)
				prefSize = 14;
			onionSkinCB.setFont(f.deriveFont(prefSize));
			
			onionSkinCB.setAction(onionSkinAction);
			onionSkinDepth.addChangeListener(onionDepthListener);
		}

		/**
		 * Setting the spinner fires onionDepthListener, so this updates the cached depth too and
		 * repaints unless updates are suppressed.
		 */
		public void setOnionSkinDepthSpinnerValue(Number value)
		{
			onionSkinDepth.setValue(value);
		}

		public void addDepthChangeListener(ChangeListener l)
		{
			onionSkinDepth.addChangeListener(l);
		}
		
		/**
		 * Each call registers one more button with the shared action, which keeps it in step with
		 * the checkbox.
		 */
		public Action getOnionSkinAction(AbstractButton buttonForAction)
		{
			onionSkinAction.addSynchronizedComponent(buttonForAction);
			return onionSkinAction;		
		}
		
		public boolean isOnionSkinActive()
		{
			return onionSkinCB.isSelected();
		}
		
		public void setOnionSkinDepth(int value)
		{
			onionSkinDepthValue = value;
			
			if(!updatesSuppressed)
				updateAll();
		}
		
		public void setUpdatesSuppressed(boolean suppressed)
		{
			updatesSuppressed = suppressed;
		}
		
		public int getSkinDepth()
		{
			return onionSkinDepthValue;
		}
		
		public boolean acceptsObject(DocumentNode obj)
		{
			// Transition canvases are rejected before the canvas test, so they stay excluded even
			// where they would also pass it.
			if(obj instanceof TransitionCanvas)
				return false;
			return obj instanceof VisualCanvas ||
					   obj instanceof VisualCanvasGroup;
		}
		
		public boolean acceptsSelection()
		{
			return acceptsAllInSelection(false);
		}
		
		public void updateComponents()
		{
			// The action needs at least two canvases under the visual root, or one in capture
			// mode; with a single canvas outside capture mode it is disabled.
			int minCanvasCountForOnionSkin = 2;
			if(appFrame.isCaptureMode())
				minCanvasCountForOnionSkin = 1;
			
			FRWindow frWindow = (FRWindow)appFrame;
			
			boolean onionSkinPossible =
				frWindow.getVisualRoot() != null &&
				frWindow.getVisualRoot().getCanvasCount() >= minCanvasCountForOnionSkin;
				
			onionSkinAction.setEnabled(onionSkinPossible);
			// The spinner is usable only while the checkbox is both enabled and ticked.
			onionSkinDepth.setEnabled(onionSkinCB.isEnabled() && onionSkinCB.isSelected());
		}
		
		public int getEditingPanelAlignment()
		{
			return SwingConstants.BOTTOM;
		}
		
		 public JComponent[][] getComponents()
		 {
			// One row holding the checkbox, an empty middle cell and the spinner.
			return new JComponent[][] { {onionSkinCB, null, onionSkinDepth} };
		}
	   
	   public boolean addToInspector(InspectorLayout glayout)
		{
			// The row is built in its own zero-inset panel, which is then added as a single row of
			// the outer inspector layout.
			JPanel panel = new JPanel (new GridBagLayout());
			panel.setOpaque(false);
			InspectorGridBagLayout layout = new InspectorGridBagLayout(panel);
			layout.setBorderInsets(0, 0, 0, 0);
			
			layout.addRow (onionSkinCB, null, true, onionSkinDepth);
			
			glayout.addRow(panel, 0, true);

			return true;
		}
	   
	   protected void updateAll()
	   {
			// Repaints the canvas panel first, then refreshes enablement.
			getVisualCanvasPanel().repaint();
			updateComponents();
		}

		protected SynchronizedSelectionAction onionSkinAction =
			 new SynchronizedSelectionAction(Strings.Get("OnionSkin"), onionSkinCB)
		 {
			 protected boolean shouldPerform(ActionEvent e)
			 {
				 return !adjusting;
			 }
			 
			protected void doActionPerformed(ActionEvent e)
			{
				updateAll();
			}
			
			protected void doPreActionPerformed(ActionEvent e)
			{
				adjusting = true;
			}
			
			protected void doPostActionPerformed(ActionEvent e)
			{
				adjusting = false;
			}
		};
		
		//listen for depth changes
	   ChangeListener onionDepthListener = new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				setOnionSkinDepth(((Number)onionSkinDepth.getValue()).intValue());
			}
		};
	}
