/*
 * Lets the user choose orientation, which page, a layout format, margins and padding for a shared
 * PrintLayout, and shows a preview of the result. Every control reports to one action listener or
 * one change listener. These write the choice into printLayout or the dialog state and then call
 * updateControls, which reads everything back into the controls and the preview. The
 * adjustingControls counter makes both listeners ignore the events that this write-back fires. The
 * Print and More Options buttons hide the dialog and run doPrint on a new thread. A standalone
 * dialog shows the body with a footer and no header; an embedded one shows a header and no footer.
 */
package com.t4l.swing;

import com.bric.awt.Paintable;
import com.bric.math.Length;
import com.bric.plaf.BevelButtonUI;
import com.bric.plaf.ButtonCluster;
import com.bric.print.PrintLayout;
import com.bric.print.swing.PrintLayoutPreviewPanel;
import com.bric.swing.DialogFooter;
import com.bric.swing.LengthSpinner;
import com.t4l.Tech4Learning;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.Print;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.print.PageFormat;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PrintDialog extends AbstractPrintDialog {

	private static final long serialVersionUID = 1L;

	JPanel controls = new JPanel(new GridBagLayout());
	LocalizedButton cancelButton = new LocalizedButton("WBPrintDialog.CancelButton");
	protected LocalizedButton printButton = new LocalizedButton("WBPrintDialog.PrintButton");
	protected LocalizedButton moreOptionsButton = new LocalizedButton("WBPrintDialog.MoreOptionsButton");
	protected static final Icon fullPageIcon = new ImageIcon(Tech4Learning.class.getResource("print/resources/small/dialogPrintPage1.png"));
	protected static final Icon comicBookIcon = new ImageIcon(Tech4Learning.class.getResource("print/resources/small/dialogPrintComic6.png"));
	protected static final Icon tentIcon = new ImageIcon(Tech4Learning.class.getResource("print/resources/small/dialogPrintTent2.png"));
	protected static final Icon bookletIcon = new ImageIcon(Tech4Learning.class.getResource("print/resources/small/dialogPrintCard2.png"));
	protected static final Icon postcardIcon = new ImageIcon(Tech4Learning.class.getResource("print/resources/small/dialogPrintComic4.png"));
	protected static final Icon tradingCardIcon = new ImageIcon(Tech4Learning.class.getResource("print/resources/small/dialogPrintCards9.png"));
	protected LocalizedToggleButton fullPage = new LocalizedToggleButton(fullPageIcon);
	protected LocalizedToggleButton comic = new LocalizedToggleButton(comicBookIcon);
	protected LocalizedToggleButton tent = new LocalizedToggleButton(tentIcon);
	protected LocalizedToggleButton booklet = new LocalizedToggleButton(bookletIcon);
	protected LocalizedToggleButton postcard = new LocalizedToggleButton(postcardIcon);
	protected LocalizedToggleButton tradingCard = new LocalizedToggleButton(tradingCardIcon);
	protected DialogFooter footer = new DialogFooter(new JComponent[] { moreOptionsButton }, new JComponent[] { printButton, cancelButton }, true, printButton);
	protected LocalizedLabel orientationLabel = new LocalizedLabel("WBPrintDialog.OrientationLabel");
	protected LocalizedLabel layoutLabel = new LocalizedLabel("WBPrintDialog.LayoutLabel");
	protected LocalizedLabel marginsLabel = new LocalizedLabel("WBPrintDialog.MarginsLabel");
	protected LocalizedLabel paddingLabel = new LocalizedLabel("WBPrintDialog.PaddingLabel");
	protected LocalizedRadioButton landscape = new LocalizedRadioButton("WBPrintDialog.LandscapeButton");
	protected LocalizedRadioButton portrait = new LocalizedRadioButton("WBPrintDialog.PortraitButton");
	/**
	 * Both spinners start at 0.5 inch and range from 0 to 2 inches or 0 to 5 cm, stepping by 0.25
	 * inch or 0.5 cm.
	 */
	protected LengthSpinner margins = createLengthSpinner(.5, 2, 5, Length.INCH, null);
	protected LengthSpinner padding = createLengthSpinner(.5, 2, 5, Length.INCH, null);
	protected JToolBar layoutToolbar = new JToolBar();
	protected LocalizedLabel pagesLabel = new LocalizedLabel("WBPrintDialog.PagesLabel");
	protected LocalizedComboBox pagesComboBox = new LocalizedComboBox();

	/**
	 * Bounds and steps are kept per unit, so each unit the spinner switches to has its own limits.
	 * The minimum is zero in both units.
	 */
	private static LengthSpinner createLengthSpinner(double value, double inchMax, double cmMax, Length.Unit defaultUnit, String preferenceKey) {
		Hashtable<Length.Unit, Length> minTable = new Hashtable<Length.Unit, Length>();
		minTable.put(Length.INCH, new Length(0, Length.INCH));
		minTable.put(Length.CENTIMETER, new Length(0, Length.CENTIMETER));
		Hashtable<Length.Unit, Length> maxTable = new Hashtable<Length.Unit, Length>();
		maxTable.put(Length.INCH, new Length(inchMax, Length.INCH));
		maxTable.put(Length.CENTIMETER, new Length(cmMax, Length.CENTIMETER));
		Hashtable<Length.Unit, Length> stepTable = new Hashtable<Length.Unit, Length>();
		stepTable.put(Length.INCH, new Length(.25, Length.INCH));
		stepTable.put(Length.CENTIMETER, new Length(.5, Length.CENTIMETER));

		return new LengthSpinner(value, minTable, maxTable, stepTable, defaultUnit, null, preferenceKey);
	}

	protected LocalizedLabel headerLabel;
	protected JSeparator headerLabelSeparator;
	protected PrintLayoutPreviewPanel preview;

	private JPanel body;

	/**
	 * Builds a standalone dialog.
	 */
	public PrintDialog(ApplicationFrame parent, VisualDocumentEditor docEditor, PrintLayout printLayout) {
		this(parent, docEditor, printLayout, true);
	}

	public PrintDialog(ApplicationFrame parent, VisualDocumentEditor docEditor, PrintLayout printLayout, boolean isStandalone) {
		super(parent, docEditor, printLayout);
		// isStandalone must be set before getBody runs, because getBody uses it to decide which of
		// the header and footer to show.
		this.isStandalone = isStandalone;
		initGUI();

		if (isStandalone) {
			getContentPane().add(getBody());

			// init defaults:
			portrait.doClick();
			// doClick fires actionListener just like a user click, so printLayout gets portrait
			// orientation and the NORMAL format, and updateControls then syncs the controls and
			// preview.
			fullPage.doClick();
		}

		pack();
		setLocationRelativeTo(null);// center
	}

	protected void initGUI() {
		Length.Unit unit = Length.INCH;
		// Only the preference value "cm" switches to centimeters, and those values need one extra
		// column. The unit is stored as a client property, which updateControls later reads to
		// convert points.
		String prefUnits = PreferenceManager.roaming.getString("prefPrintUnit", "inch");
		if (prefUnits.equals("cm")) {
			unit = Length.CENTIMETER;
			margins.setColumns(margins.getColumns() + 1);
			padding.setColumns(padding.getColumns() + 1);
		}
		margins.putClientProperty("unit", unit);
		padding.putClientProperty("unit", unit);

		preview = new PrintLayoutPreviewPanel(printLayout);
		controls.setOpaque(false);

		headerLabel = new LocalizedLabel(getHeader());
		headerLabelSeparator = new JSeparator();
		headerLabelSeparator.setOpaque(false);

		InspectorGridBagLayout layout = new InspectorGridBagLayout(controls);
		installControls(layout);

		layoutToolbar.add(fullPage);
		layoutToolbar.add(tent);
		layoutToolbar.add(booklet);
		layoutToolbar.add(postcard);
		layoutToolbar.add(comic);
		layoutToolbar.add(tradingCard);

		fullPage.setToolTipText(new LocalizedString.Basic("WBPrintDialog.fullPageTip"));
		comic.setToolTipText(new LocalizedString.Basic("WBPrintDialog.comicTip"));
		tent.setToolTipText(new LocalizedString.Basic("WBPrintDialog.tentTip"));
		postcard.setToolTipText(new LocalizedString.Basic("WBPrintDialog.postcardTip"));
		tradingCard.setToolTipText(new LocalizedString.Basic("WBPrintDialog.tradingCardTip"));
		booklet.setToolTipText(new LocalizedString.Basic("WBPrintDialog.bookletTip"));
		pagesComboBox.setToolTipText(new LocalizedString.Basic("WBPrintDialog.pagesComboBox"));
		// Installed after the toolbar is filled, so that all six layout buttons are clustered.
		ButtonCluster.install(layoutToolbar, new BevelButtonUI(), true);

		// A ButtonGroup keeps only one layout format and one orientation selected at a time.
		ButtonGroup group1 = new ButtonGroup();
		group1.add(fullPage);
		group1.add(comic);
		group1.add(tent);
		group1.add(postcard);
		group1.add(tradingCard);
		group1.add(booklet);

		ButtonGroup group2 = new ButtonGroup();
		group2.add(portrait);
		group2.add(landscape);

		portrait.addActionListener(actionListener);
		landscape.addActionListener(actionListener);
		fullPage.addActionListener(actionListener);
		comic.addActionListener(actionListener);
		tent.addActionListener(actionListener);
		postcard.addActionListener(actionListener);
		tradingCard.addActionListener(actionListener);
		booklet.addActionListener(actionListener);
		padding.addChangeListener(changeListener);
		margins.addChangeListener(changeListener);
		printButton.addActionListener(actionListener);
		moreOptionsButton.addActionListener(actionListener);
		pagesComboBox.addActionListener(actionListener);

		layoutToolbar.setFloatable(false);

		// Item 0 stands for all pages, so a page's combo index is its page index plus one. For
		// example, page 2 sits at index 3; updateControls and actionListener both rely on this
		// offset.
		pagesComboBox.addItem(new LocalizedString.Basic("WBPrintDialog.allPagesItem"));
		for (int a = 0; a < docEditor.getPageCount(); a++) {
			pagesComboBox.addItem(docEditor.getPageName(a));
		}

		margins.setToolTipText(Strings.getDefaultStrings().get("WBPrintDialog.marginsTip"));
		padding.setToolTipText(Strings.getDefaultStrings().get("WBPrintDialog.paddingTip"));

		preview.setNavigationControlsVisible(false);
	}

	@Override
	public void setDocumentEditor(VisualDocumentEditor docEditor) {
		super.setDocumentEditor(docEditor);

		// Rebuilding the list fires combo events. The counter makes actionListener ignore them, so
		// the stored page selection is not overwritten.
		adjustingControls++;
		pagesComboBox.removeAllItems();
		pagesComboBox.addItem(new LocalizedString.Basic("WBPrintDialog.allPagesItem"));
		for (int a = 0; a < docEditor.getPageCount(); a++) {
			pagesComboBox.addItem(docEditor.getPageName(a));
		}
		adjustingControls--;
	}

	/**
	 * Built only once and reused; the header, separator, preview, controls and footer are stacked
	 * as full-width rows. The visibility flags below are applied again on every call.
	 */
	public JPanel getBody() {
		if (body == null) {

			body = new JPanel(new GridBagLayout());
			body.setOpaque(false);

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 0;
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.insets = new Insets(10, 10, 10, 10);
			body.add(headerLabel, c);

			c.gridy++;
			c.insets = new Insets(0, 0, 0, 0);
			body.add(headerLabelSeparator, c);

			c.gridy++;
			c.insets = new Insets(8, 8, 8, 8);
			body.add(preview, c);

			c.gridy++;
			body.add(controls, c);

			// footer:
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.HORIZONTAL;
			body.add(footer, c);
		}

		// Embedded bodies show a header and separator; standalone ones show the footer with its
		// buttons.
		headerLabel.setVisible(isStandalone == false);
		headerLabelSeparator.setVisible(isStandalone == false);
		footer.setVisible(isStandalone);

		return body;
	}

	/**
	 * Must be called after getBody, because it reads body. Each call adds one more listener, which
	 * shows the button only while body is on screen.
	 */
	public JComponent getMoreOptionsControl() {
		body.addHierarchyListener(new HierarchyListener() {

			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				moreOptionsButton.setVisible(body.isShowing());
			}
		});
		return moreOptionsButton;
	}

	/**
	 * Defaults to an empty header; subclasses return their own text.
	 */
	protected LocalizedString getHeader() {
		return new LocalizedString.Basic("");
	}

	/**
	 * Clears any earlier rows so this method can rebuild the grid. Orientation takes one row
	 * holding both radio buttons.
	 */
	protected void installControls(InspectorGridBagLayout layout) {
		layout.clear();

		layout.addRow(orientationLabel, new JComponent[] { landscape, portrait });
		layout.addRow(pagesLabel, pagesComboBox, false);
		layout.addRow(layoutLabel, layoutToolbar, false);
		layout.addRow(marginsLabel, margins, false);
		layout.addRow(paddingLabel, padding, false);
	}

	/**
	 * Copies printLayout and the dialog state into every control while the counter suppresses the
	 * listener feedback.
	 */
	protected void updateControls() {
		adjustingControls++;
		try {
			portrait.setSelected(printLayout.getOrientation() == PageFormat.PORTRAIT);
			landscape.setSelected(printLayout.getOrientation() == PageFormat.LANDSCAPE);

			// A page index of -1 means all pages and maps to item 0; any other index n maps to
			// item n + 1.
			if (this.getPrintPageIndex() == -1) {
				pagesComboBox.setSelectedIndex(0);
			} else {
				pagesComboBox.setSelectedIndex(this.getPrintPageIndex() + 1);
			}

			comic.setSelected(this.getPrintFormat().equals(Print.Format.COMICBOOK6));
			tent.setSelected(this.getPrintFormat().equals(Print.Format.TABLETENT));
			postcard.setSelected(this.getPrintFormat().equals(Print.Format.COMICBOOK4));
			tradingCard.setSelected(this.getPrintFormat().equals(Print.Format.TRADINGCARDS));
			booklet.setSelected(this.getPrintFormat().equals(Print.Format.BOOKLET));
			fullPage.setSelected(this.getPrintFormat().equals(Print.Format.NORMAL));
			// Padding applies only between cells. For example, a 2x3 layout with six cells enables
			// it, while a 1x1 layout disables it.
			if (printLayout.getColumns() * printLayout.getRows() > 1) {
				padding.setEnabled(true);
			} else {
				padding.setEnabled(false);
			}
			preview.setPaintables(getPreviewPaintables());

			// Layout values are in points: 72 per inch or about 28.34 per cm. For example, a top
			// inset of 36 shows as 0.5 inch or about 1.27 cm.
			Length.Unit unit = (Length.Unit) margins.getClientProperty("unit");
			double divisor = 72;
			if (unit.equals(Length.CENTIMETER))
				divisor = 28.34;

			// Only the top inset is read, because the change listener always writes the same value
			// to all four sides.
			Insets insets = printLayout.getInsets();
			Length oldMargins = (Length) margins.getValue();
			Length newMargins = new Length(((double) insets.top) / divisor, unit);
			// The new value is set to the unit the spinner already holds, so the refresh does not
			// change the unit on screen.
			newMargins.setUnit(oldMargins.getUnit());

			margins.setValue(newMargins);
			int innerPadding = printLayout.getInnerPadding();
			Length oldPadding = (Length) padding.getValue();
			Length newPadding = new Length(((double) innerPadding) / divisor, unit);
			newPadding.setUnit(oldPadding.getUnit());
			padding.setValue(newPadding);
		} finally {
			// The finally block lowers the counter even if an update throws; otherwise the
			// listeners would stay muted.
			adjustingControls--;
		}
	}

	/**
	 * If no paintables were supplied, the preview gets demo tiles, one for each cell of the
	 * rows-by-columns grid.
	 */
	private Paintable[] getPreviewPaintables() {
		if (previewPaintables == null)
			return createDemoTiles(printLayout.getRows() * printLayout.getColumns());
		return previewPaintables;
	}

	/**
	 * An integer counter rather than a flag lets suppressing calls nest; events are handled only
	 * when it is back to zero.
	 */
	private int adjustingControls = 0;

	protected boolean isStandalone = true;

	/**
	 * When null, the preview shows demo tiles instead.
	 */
	protected Paintable[] previewPaintables = null;

	/**
	 * Finds the control that fired the event by comparing its source, applies the choice, and
	 * always finishes by refreshing the controls.
	 */
	protected ActionListener actionListener = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			if (adjustingControls > 0)
				return;

			if (e.getSource() == printButton) {
				// The dialog is hidden first, and printing then runs on a thread named after the
				// document so it does not block the event dispatch thread.
				PrintDialog.this.setVisible(false);
				// print off the event dispatch thread
				Thread printThread = new Thread("print \"" + docEditor.getName() + "\"") {

					@Override
					public void run() {
						doPrint(false);
					}
				};
				printThread.start();
			} else if (e.getSource() == moreOptionsButton) {
				// Same as Print, except that doPrint gets true.
				PrintDialog.this.setVisible(false);
				// print off the event dispatch thread
				Thread printThread = new Thread("print \"" + docEditor.getName() + "\"") {

					@Override
					public void run() {
						doPrint(true);
					}
				};
				printThread.start();
			} else if (e.getSource() == portrait) {
				printLayout.setOrientation(PageFormat.PORTRAIT);
			} else if (e.getSource() == landscape) {
				printLayout.setOrientation(PageFormat.LANDSCAPE);
			} else if (e.getSource() == pagesComboBox) {
				// Turns the combo index back into a page index: 0 becomes -1 for all pages, and
				// for example index 3 becomes page 2.
				int i = pagesComboBox.getSelectedIndex();
				if (i == 0) {
					PrintDialog.this.setPrintPageIndex(-1);
				} else {
					PrintDialog.this.setPrintPageIndex(i - 1);
				}
			} else if (e.getSource() == comic) {
				PrintDialog.this.setPrintFormat(Print.Format.COMICBOOK6);
			} else if (e.getSource() == tent) {
				PrintDialog.this.setPrintFormat(Print.Format.TABLETENT);
			} else if (e.getSource() == postcard) {
				PrintDialog.this.setPrintFormat(Print.Format.COMICBOOK4);
			} else if (e.getSource() == tradingCard) {
				PrintDialog.this.setPrintFormat(Print.Format.TRADINGCARDS);
			} else if (e.getSource() == booklet) {
				PrintDialog.this.setPrintFormat(Print.Format.BOOKLET);
			} else if (e.getSource() == fullPage) {
				PrintDialog.this.setPrintFormat(Print.Format.NORMAL);
			}
			// Reading the stored values back keeps the toggles, the padding state and the preview
			// consistent with printLayout.
			updateControls();
		}
	};

	/**
	 * Converts the spinner length to whole points: inches times 72, plus 0.5, then truncated. For
	 * example, 0.5 inch gives 36.5, stored as 36, and 1 cm is about 0.3937 inch, giving 28.85,
	 * stored as 28.
	 */
	ChangeListener changeListener = new ChangeListener() {

		@Override
		public void stateChanged(ChangeEvent e) {
			if (adjustingControls > 0)
				return;

			if (e.getSource() == margins) {
				Length length = (Length) margins.getValue();

				// all margins use the same value
				int points = (int) ((length.getValue(Length.INCH))
						* 72.0 + 0.5);

				// The margin spinner sets one value for all four sides, and updateControls relies
				// on this by reading only the top inset.
				Insets marginInsets = new Insets(points, points, points,
						points);
				printLayout.setInsets(marginInsets);
			} else if (e.getSource() == padding) {
				Length length = (Length) padding.getValue();

				int points = (int) ((length.getValue(Length.INCH))
						* 72.0 + 0.5);

				printLayout.setInnerPadding(points);
			}
			// The refresh shows the rounded point value converted back, so the spinner may snap
			// slightly. For example, 1 cm comes back as 28 points, about 0.99 cm.
			updateControls();
		}

	};

}
