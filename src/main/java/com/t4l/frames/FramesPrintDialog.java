/*
 * Builds the print options dialog for a frames animation and turns the animation's canvases into
 * tiles for printing. There are two layouts: embedded, with a two-button grid for full page or
 * storyboard above the margins and padding controls, and standalone, with a preview, orientation
 * choices and those same controls. The full page and storyboard choices set the inherited print
 * format, page index and layout orientation. createPaintables then reads the page index back to
 * decide whether to print one canvas or all of them.
 */
package com.t4l.frames;

import com.bric.awt.Paintable;
import com.bric.print.PrintLayout;
import com.bric.swing.DecoratedPanel;
import com.t4l.Tech4Learning;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.i18n.LocalizedString;
import com.t4l.print.Print;
import com.t4l.swing.AbstractPrintDialog;
import com.t4l.swing.PrintDialog;
import com.t4l.swing.ToolbarButton;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class FramesPrintDialog extends PrintDialog {

	//icons
	private static final Icon bigFullPageIcon = Tech4Learning.getIcon("print/resources/dialogPrintPage1.png");
	private static final Icon bigStoryBoardIcon = Tech4Learning.getIcon("print/resources/dialogPrintCards9.png");
		
	//buttons
	private AbstractButton fullPagePrint;
	private AbstractButton storyboardPrint;
	
	//composite components
	private JComponent buttonGrid;
	private DecoratedPanel controls;

	/**
	 * Supplies the visual root whose canvases are looked up by setForFullPage and
	 * createPaintables.
	 */
	FRWindow frWindow;	

	/**
	 * Attached to both grid buttons in getButtonGrid, so it only fires once the embedded grid has
	 * been built; it switches the format and then refreshes the controls.
	 */
	ActionListener buttonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource()==storyboardPrint) {
				setPrintFormat(Print.Format.TRADINGCARDS);
			} else if (e.getSource()==fullPagePrint) {
				setPrintFormat(Print.Format.NORMAL);
			}
			updateControls();
		}
	};

	public FramesPrintDialog(FRWindow parent, VisualDocumentEditor docEditor, PrintLayout printLayout) {
		this(parent, docEditor, printLayout, false, null);
	}

	/**
	 * When canvasesToPreview is null, previewPaintables is left as the superclass set it;
	 * otherwise every canvas is wrapped so the preview can paint it. The preview is shown only in
	 * standalone mode.
	 */
	public FramesPrintDialog(FRWindow parent, VisualDocumentEditor docEditor, PrintLayout printLayout, boolean isStandalone, VisualCanvas[] canvasesToPreview) {
		super(parent, docEditor, printLayout, isStandalone);
		super.setModal(true);
		frWindow=parent;
		this.preview.setVisible(isStandalone);
		if (canvasesToPreview!=null) {
			previewPaintables = new Paintable[canvasesToPreview.length];
			for (int i=0; i<canvasesToPreview.length; i++) {
				previewPaintables[i] = new CanvasBricPaintableWrapper(canvasesToPreview[i]); 
			}
		}
		updateControls();
	}

    protected LocalizedString getHeader() {
    	return new LocalizedString.Basic("FramesProjectMenu.print.header");
    }	
	
	/**
	 * Both grid buttons are cleared after every refresh, so neither one stays shown as selected.
	 * The null check covers refreshes that happen before getButtonGrid has created the buttons,
	 * and the storyboard button is assumed to exist whenever the full page button does.
	 */
	protected void updateControls() {
		super.updateControls();
		if (fullPagePrint!=null) {
			fullPagePrint.setSelected(false);
			storyboardPrint.setSelected(false);	
		}
		// Padding is re-enabled after every refresh, whichever format the superclass refresh left
		// in place.
		padding.setEnabled(true);
	}
		
	protected void initGUI() {
		super.initGUI();
		// The second listener is attached only if the grid buttons already exist at this point, so
		// it depends on getButtonGrid running before initGUI.
		installListeners();
	}
	
	/**
	 * Both modes clear the layout before adding rows, so calling this again rebuilds the rows
	 * rather than adding to them.
	 */
	protected void installControls(InspectorGridBagLayout layout) {
		if (!isStandalone) {
			layout.clear();
			layout.addRow(getButtonGrid(), 0, true);
			layout.addRow(getControls(), 0, true);
		} else {
			layout.clear();
			layout.addRow(orientationLabel, new JComponent[]{landscape, portrait});
			layout.addRow(getControls(), 0, true);
		}
		
        landscape.setOpaque(false);
        portrait.setOpaque(false);
	}
	
	/**
	 * Built lazily and cached, so the buttons and the first listener are created and wired exactly
	 * once.
	 */
	private JComponent getButtonGrid() {
		if (buttonGrid==null) {
			fullPagePrint = new ToolbarButton(bigFullPageIcon, "FramesProjectMenu.print.fullPage");
			storyboardPrint = new ToolbarButton(bigStoryBoardIcon, "FramesProjectMenu.print.storyboard");

			
	        final AbstractButton[][] buttons = new AbstractButton[][] { { fullPagePrint, storyboardPrint } };
			buttonGrid = new JPanel(new GridBagLayout());
			buttonGrid.setOpaque(false);
			GridBagConstraints c = new GridBagConstraints();
			c.weightx = 1;
			c.weighty = 1;
			c.insets = new Insets(2,2,2,2);
			for (int y = 0; y < buttons.length; y++) {
				for (int x = 0; x < buttons[y].length; x++) {
					c.gridx = x;
					c.gridy = y;
					buttonGrid.add(buttons[y][x], c);
					buttons[y][x].addActionListener(buttonListener);
				}
			}
		}
		return buttonGrid;		
	}
	
	private JComponent getControls() {
		if (controls==null) {
			controls = new DecoratedPanel(new GridBagLayout());
			controls.setShadowAngle((float) Math.PI / 2);
			controls.setShadowMaxBlend(.08f);
			controls.setHighlightMaxBlend(.08f);
			controls.setShadowStrokeCount(2);
			controls.setHighlightStrokeCount(2);
			controls.setCornerSize(4);
			// Sets the alpha byte to 51 with black RGB, which gives a black border at 51/255, or
			// 20%, opacity.
			controls.setBorderPaint(new Color(51 << 24, true));
			controls.setBackground(DecoratedPanel.blendColors(UIManager.getColor("Panel.background"), Color.BLACK, .05f));

			
			JPanel leftColumn = new JPanel(new GridBagLayout());
			leftColumn.setOpaque(false);
			JPanel rightColumn = new JPanel(new GridBagLayout());
			rightColumn.setOpaque(false);
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 0;
			// In standalone mode only the left column stretches and fills vertically; the right
			// column keeps weighty 0 and gets no children in that mode.
			if(isStandalone) {
				c.weighty = 1;
				c.fill = GridBagConstraints.VERTICAL;
			}
			c.anchor = GridBagConstraints.NORTH;
			controls.add(leftColumn, c);
			c.gridx++;
			if(isStandalone) {
				c.weighty = 0;
			}
			controls.add(rightColumn, c);
			
			if(isStandalone) {
				// The two empty labels fill row 0 of columns 1 and 2, so the margin and padding
				// rows line up with the portrait and landscape rows in column 0.
				JLabel fluff = new JLabel();
				fluff.setOpaque(false);
				JLabel fluff2 = new JLabel();
				fluff2.setOpaque(false);
				
				//Setup layout for left column
				leftColumn.add(orientationLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0, 
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
				leftColumn.add(portrait, new GridBagConstraints(0, 1, 1, 1, 1, 0, 
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
				leftColumn.add(landscape, new GridBagConstraints(0, 2, 1, 1, 1, 0, 
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
				leftColumn.add(fluff, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, 
						GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
				leftColumn.add(marginsLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.EAST, 
						GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
				leftColumn.add(paddingLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.EAST, 
						GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
				leftColumn.add(fluff2, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.EAST, 
						GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
				leftColumn.add(margins, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.EAST, 
						GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
				leftColumn.add(padding, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.EAST, 
						GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
				
			//Not being used as standalone
			} else {
				// In embedded mode margins go in the left column and padding in the right, each as
				// one bundled label and field row.
				InspectorGridBagLayout leftLayout = new InspectorGridBagLayout(leftColumn);
				leftLayout.addRow(InspectorGridBagLayout.bundle(marginsLabel, margins), 2, false);
				InspectorGridBagLayout rightLayout = new InspectorGridBagLayout(rightColumn);
				rightLayout.addRow(InspectorGridBagLayout.bundle(paddingLabel, padding), 2, false);
			}
		}
		return controls;
	}	
	
	private void installListeners() {	
		ActionListener buttonListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The event source is replaced with moreOptionsButton before it is forwarded, so
				// the inherited actionListener handles the click as if that button had been
				// pressed.
				if (e.getSource()==fullPagePrint) {
					setForFullPage();
					e.setSource(moreOptionsButton);
					actionListener.actionPerformed(e);
				} else if (e.getSource()==storyboardPrint) {
					setForStoryboard();
					e.setSource(moreOptionsButton);
					actionListener.actionPerformed(e);
				}
			}
		};		
		if (this.fullPagePrint!=null) {	//only if the buttons have been intialized
			this.fullPagePrint.addActionListener(buttonListener);
			this.storyboardPrint.addActionListener(buttonListener);	
		}
	}
	
	public void setForFullPage() {
		// If the current canvas is not in the list, indexOf returns -1, and createPaintables then
		// treats this like storyboard mode and prints every canvas.
		List<VisualCanvas> canvii = Arrays.asList(frWindow.getVisualRoot().getAllCanvases());
		int pageIndex = canvii.indexOf(frWindow.getCanvas());
		setPrintFormat(Print.Format.NORMAL);
		setPrintPageIndex(pageIndex);
		printLayout.setOrientation(PageFormat.LANDSCAPE);
		updateControls();
	}
	
	public void setForStoryboard() {
		setPrintFormat(Print.Format.TRADINGCARDS);
		// A page index of -1 is the value createPaintables reads as "print all canvases".
		setPrintPageIndex(-1);
		printLayout.setOrientation(PageFormat.LANDSCAPE);
		updateControls();
	}	
	
	public JPanel getBody() {
		JPanel body = super.getBody();
		JPanel fluff = new JPanel();
		fluff.setOpaque(false);
		((GridBagLayout)body.getLayout()).layoutContainer(body);	
		int[][] dim = ((GridBagLayout)body.getLayout()).getLayoutDimensions();
		// dim[0] holds the column widths and dim[1] the row heights. With 3 columns and 4 rows,
		// for example, the filler goes at gridy 5 and spans 3 columns, and its weights of 1 make
		// it take up the spare space below the real rows.
		body.add(fluff, new GridBagConstraints(0, dim[1].length + 1, dim[0].length, 1, 1, 1, 
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		return body;
	}
	
	protected Paintable[] createPaintables(int tilesPerPage) {
		Paintable[] paintables = null;
		if (getPrintPageIndex()==-1) {

			VisualCanvas[] canvii = frWindow.getVisualRoot().getAllCanvases();
			int numberOfFrames = canvii.length;
			// Adding 0.5 before the int cast guards the rounding of the ceiling. With 10 frames
			// and 9 tiles per page, 10/9 is about 1.11, the ceiling is 2, and 2.5 truncates to 2,
			// giving 18 slots. With no frames the array is empty.
			int pageCount = (int)(Math.ceil((float)numberOfFrames / tilesPerPage) + .5);
			paintables = new Paintable[pageCount * tilesPerPage];
			for (int i=0; i<numberOfFrames; i++) {
				paintables[i] = new CanvasBricPaintableWrapper(canvii[i]);
			}
			// The trailing slots are filled with blank tiles of the document page size, so the
			// last page keeps a full grid.
			for (int i=numberOfFrames; i<pageCount * tilesPerPage; i++) {
				paintables[i] = new AbstractPrintDialog.EmptyTile(docEditor.getPageWidth(), docEditor.getPageHeight());
			}
		} else {
			// Single-canvas mode always makes one page, with the chosen canvas in the first tile
			// and blank tiles in every other slot.
			int pageCount = 1;
			paintables = new Paintable[pageCount * tilesPerPage];
			VisualCanvas canvas = frWindow.getVisualRoot().getCanvas(getPrintPageIndex());
			paintables[0] = new CanvasBricPaintableWrapper(canvas);
			for (int i=1; i<pageCount * tilesPerPage; i++) {
				paintables[i] = new AbstractPrintDialog.EmptyTile(docEditor.getPageWidth(), docEditor.getPageHeight());
			}			
		}

		return paintables;
	}
	
    /**
     * Adapts a VisualCanvas to Paintable by reporting the canvas size and delegating painting to
     * the canvas with its second argument set to true.
     */
    private class CanvasBricPaintableWrapper implements Paintable {
    	VisualCanvas canvas;
    	CanvasBricPaintableWrapper(VisualCanvas canvas) {
    		this.canvas = canvas;
    	}
		public int getWidth() { 
			return canvas.getWidth(); 
		}
		public int getHeight() {
			return canvas.getHeight();
		}
		public void paint(Graphics2D g) {
			canvas.paint(g, true);
		}    	
    }	
}
