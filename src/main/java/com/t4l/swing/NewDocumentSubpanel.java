/*
 * Abstract panel where the user sets a new document's width, height and page count and then picks
 * landscape or portrait. Subclasses supply the starting values, the localization keys, which rows
 * are shown and what fireNewDocument does. A spinner change copies its value into the matching
 * field, then updateControls writes every field back into the spinners while the adjustingControls
 * counter makes both listeners ignore those events. Either orientation button hides the enclosing
 * window and then calls fireNewDocument.
 */
package com.t4l.swing;

import com.t4l.Tech4Learning;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.i18n.LocalizedString;

import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Subpanel that allows users to specify the size of a new document
 *
 */
public abstract class NewDocumentSubpanel extends JPanel {
	private static final long serialVersionUID = 1L;
	public static final BufferedImage LANDSCAPE_IMAGE =
		Tech4Learning.getImage("resources/projectsNewLandscape.png");
	public static final BufferedImage PORTRAIT_IMAGE =
		Tech4Learning.getImage("resources/projectsNewPortrait.png");
	public static final BufferedImage WIDESCREEN_IMAGE =
		Tech4Learning.getImage("resources/projectsNewWidescreen.png");
	public static final ImageIcon LANDSCAPE_ICON = new ImageIcon(LANDSCAPE_IMAGE);
	public static final ImageIcon PORTRAIT_ICON = new ImageIcon(PORTRAIT_IMAGE);
	public static final ImageIcon WIDESCREEN_ICON = new ImageIcon(WIDESCREEN_IMAGE);

	/**
	 * These abstract getters run during this class's field initialization, before any subclass
	 * field initializer or constructor body, so implementations see subclass fields still at their
	 * default values.
	 */
	protected int documentWidth = getDefaultDocumentWidth();
	protected int documentHeight = getDefaultDocumentHeight();
	protected int pageCount = getDefaultPageCount();

	protected abstract int getDefaultDocumentWidth();
	protected abstract int getDefaultDocumentHeight();
	protected abstract int getDefaultPageCount();

	public int getDocumentWidth() {
		return documentWidth;
	}

	public int getDocumentHeight() {
		return documentHeight;
	}

	public int getPageCount() {
		return pageCount;
	}

	protected LocalizedButton landscapeButton =
		new ToolbarButton(LANDSCAPE_ICON, getLandscapeButtonKey());
	protected LocalizedButton portraitButton =
		new ToolbarButton(PORTRAIT_ICON, getPortraitButtonKey());
	protected LocalizedLabel pagesLabel = new LocalizedLabel(
			new LocalizedString.Basic(getPagesLabelKey()));
	protected abstract String getLandscapeButtonKey();
	protected abstract String getPortraitButtonKey();
	protected abstract String getPagesLabelKey();
	protected abstract String getPagesTipKey();
	protected abstract String getWidthTipKey();
	protected abstract String getHeightTipKey();
	protected abstract String getSizeLabelKey();
	protected abstract String getHeaderKey();
	protected abstract boolean getShowSize();
	protected abstract boolean getShowPages();
	protected abstract void fireNewDocument(boolean portrait);

	/**
	 * Pages run from 1 to 50; the width and height spinners below run from 1 to 2048 in steps of
	 * 10, starting at 1024 x 768 until updateControls loads the subclass defaults.
	 */
	LocalizedSpinner pagesSpinner = new LocalizedSpinner(
			new SpinnerNumberModel(1, 1, 50, 1), getPagesTipKey());

	LocalizedLabel sizeLabel = new LocalizedLabel(
			new LocalizedString.Basic(getSizeLabelKey()));
	LocalizedSpinner widthSpinner = new LocalizedSpinner(
			new SpinnerNumberModel(1024, 1, 2048, 10), getWidthTipKey());
	LocalizedSpinner heightSpinner = new LocalizedSpinner(
			new SpinnerNumberModel(768, 1, 2048, 10), getHeightTipKey());

	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			// A positive count means updateControls is writing values into the spinners, so the
			// resulting change events are dropped instead of re-entering updateControls.
			if (adjustingControls > 0) return;

			if (e.getSource() == widthSpinner) {
				documentWidth = ((Number) widthSpinner.getValue()).intValue();
			}	else if (e.getSource() == heightSpinner) {
				documentHeight = ((Number) heightSpinner.getValue()).intValue();
			}	else if (e.getSource() == pagesSpinner) {
				pageCount = ((Number) pagesSpinner.getValue()).intValue();
			}

			// Writes all three fields back and also reapplies the visibility of the size and pages
			// rows.
			updateControls();
		}
	};

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (adjustingControls > 0) return;
			
			// The window is hidden before fireNewDocument runs, so the chooser is gone by the time
			// the subclass acts on the choice.
			Window w = SwingUtilities.getWindowAncestor(NewDocumentSubpanel.this);
			w.setVisible(false);

			// Passes true only for the portrait button, so the landscape button yields false.
			fireNewDocument(e.getSource() == portraitButton);
		}
	};

	JComponent widthAndHeightControls = null;

	protected NewDocumentSubpanel() {
		super(new GridBagLayout());

		// The width spinner, an "x" label and the height spinner are bundled into one component so
		// that a single setVisible call shows or hides the whole size row.
		widthAndHeightControls = InspectorGridBagLayout.bundle(widthSpinner, new JLabel("x"), heightSpinner);

		InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
		LocalizedLabel header = new LocalizedLabel(getHeaderKey());
		header.setBorder(new EmptyBorder(0, 0, 8, 0));
		layout.addRow(header, 2, true);
		layout.addSeparator();
		layout.addRow(null, new JComponent[] { landscapeButton, portraitButton });
		layout.addRow(null, new JComponent[] { sizeLabel, widthAndHeightControls });
		layout.addRow(null, new JComponent[] { pagesLabel, pagesSpinner });
		layout.addGap();

		landscapeButton.addActionListener(actionListener);
		portraitButton.addActionListener(actionListener);

		widthSpinner.addChangeListener(changeListener);
		heightSpinner.addChangeListener(changeListener);
		pagesSpinner.addChangeListener(changeListener);
		updateControls();
	}

	public void updateControls() {
		// Raised for the whole body and lowered in finally, so the listeners resume even if a
		// setValue call throws.
		adjustingControls++;
		try {
			widthSpinner.setValue(new Integer(documentWidth));
			heightSpinner.setValue(new Integer(documentHeight));
			pagesSpinner.setValue(new Integer(pageCount));
	
			// The visibility flags are read on each call, so a subclass can change what
			// getShowPages or getShowSize returns and have it applied on the next update.
			boolean showPages = getShowPages();
			pagesSpinner.setVisible(showPages);
			pagesLabel.setVisible(showPages);
	
			boolean showSize = getShowSize();
			widthAndHeightControls.setVisible(showSize);
			sizeLabel.setVisible(showSize);
		} finally {
			adjustingControls--;
		}
	}

	/**
	 * Instance initializers run before the constructor body, so this is already 0 when the
	 * constructor's updateControls call increments it.
	 */
	private int adjustingControls = 0;
}
