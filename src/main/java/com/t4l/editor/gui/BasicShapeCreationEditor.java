package com.t4l.editor.gui;

import com.t4l.awt.ArrowStroke;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.ShapeCreationEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FixedJList;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.PaintObservable;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * GUI component for a 'shapes' editor tool, that shows predefined shapes that
 * can be drawn on the canvas.
 */
public class BasicShapeCreationEditor extends ShapeCreationEditor {
	/**
	 * The key we use to look up the last item used.
	 */
	static String LAST_INDEX_KEY = "shapes.lastused.index";

	/**
	 * The number of pixels of each icon.
	 */
	int DEFAULT_ICON_SIZE = 41;

	/**
	 * Filled option.
	 */
	boolean filledSetting;
	boolean angledSetting;
	boolean dashedSetting;

	/**
	 * The stroke width.
	 */
	float stroke;

	/**
	 * The list of shapes of premade shapes.
	 */
	JList list;
	JScrollPane scrollingList;

	/**
	 * The model for this JList.
	 */
	DefaultListModel model;

	/**
	 * Lets the user choose the stroke width ratio.
	 */
	protected FloatSlider strokeWidth = new FloatSlider(
			0.0f, 1.0f);

	/**
	 * Labels the list of shapes.
	 */
	protected JLabel shapeLabel = new LocalizedLabel(Strings.getDefaultStrings(), 
	        "IBShapesEditor.Shape");
	
	
	/**
	 * The "filled" checkbox button.
	 */
	protected JToggleButton filledButton = createFilledButton();

	/**
	 * The "angled" checkbox button.
	 */
	protected JToggleButton angledButton = createAngledButton();

	/**
	 * The "dashed" checkbox button.
	 */
	protected JToggleButton dashedButton = createDashedButton();

	/**
	 * The "filled" checkbox button.
	 */
	protected JToggleButton createFilledButton() {
		return new LocalizedCheckBox("IBShapesEditor.Filled");
	}

	/**
	 * The "angled" checkbox button.
	 */
	protected JToggleButton createAngledButton() {
		return new LocalizedCheckBox("IBShapesEditor.Spin");
	}

	/**
	 * The "dashed" checkbox button.
	 */
	protected JToggleButton createDashedButton() {
		return new LocalizedCheckBox("IBShapesEditor.Dash");
	}

	/**
	 * What to describe the stroke width.
	 */
	protected JLabel strokeLabel = new LocalizedLabel(Strings.getDefaultStrings(), 
	        "IBShapesEditor.Width");
	
	/**
	 * A row of checkboxes.
	 */
	protected JPanel checkboxRow = createPanel(filledButton, angledButton,
			dashedButton);

	/**
	 * Nonzero if we are adjusting the button controls, and so we ignore any
	 * user-initiated changes.
	 */
	private int adjustingControls = 0;

	/**
	 * Listens for changes in the buttons.
	 */
	ActionListener actionListener = new ActionListener() {
		@Override
        public void actionPerformed(ActionEvent e) {
			// Changes are ignored while updateComponents is copying the settings into the buttons,
			// so the values being restored are not written back.
			if (adjustingControls > 0) {
				return;
			}
			adjustingControls++;
			try {
				// The buttons are stored into the settings first; updateSettings then reads them
				// back and applies the enable rules.
				filledSetting = filledButton.isSelected();
				angledSetting = angledButton.isSelected();
				dashedSetting = dashedButton.isSelected();
				setBoolean(SETTING_FILLED, filledSetting);
				setBoolean(SETTING_ANGLED, angledSetting);
				setBoolean(SETTING_DASHED, dashedSetting);
				updateSettings();
			} finally {
				adjustingControls--;
			}
		}
	};

	int mode;

	/**
	 * The item we draw to represent how we draw the stroke.
	 */
	protected final StrokePreview strokePreview = new StrokePreview();

	ResourceLabelListCellRenderer resourceLabelListCellRenderer; // Used to paint
																// the list

	protected SimplePanel simplePanel;

	/**
	 * Construct. Listen to changes in the document.
	 */
	public BasicShapeCreationEditor(ApplicationFrame appFrame,
			ScrollablePreview.WorkspaceMode[] modes) {
		super(appFrame, modes);
		appFrame.getDocumentManager().addChangeListener(
				new ChangeListener() {
					@Override
                    public void stateChanged(ChangeEvent e) {
						// The update is deferred to the event thread, after the document change
						// has finished.
						MiscAWT.invokeLater(new Runnable() {
							@Override
                            public void run() {
								updateComponents();
							}
						});
					}
				});
	}

	protected class SimplePanel extends JPanel implements Localizable {
        private static final long serialVersionUID = 1L;

        private JButton strokePreviewButton;

        public SimplePanel() {
			super(new GridBagLayout());

			// Construct the list of shapes.
			model = new DefaultListModel();
			list = new FixedJList(model);
			list.setBackground(Color.white);
			list.setOpaque(true);
			resourceLabelListCellRenderer = new ResourceLabelListCellRenderer.Columns(
					LibraryViewPreference.Mode.icon, 4, list);
			resourceLabelListCellRenderer.setPaintDecorations(false);
			resourceLabelListCellRenderer.setPaintUnselectedFrame(false);
			list.setCellRenderer(resourceLabelListCellRenderer);
			// With HORIZONTAL_WRAP and -1 rows, each row holds as many cells as fit the list
			// width.
			list.setVisibleRowCount(-1);
			list.setValueIsAdjusting(false);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			list.addListSelectionListener(new ListSelectionListener() {
				@Override
                public void valueChanged(ListSelectionEvent e) {
					// Only the final selection event is acted on, not intermediate ones such as
					// during a mouse drag.
					if (!e.getValueIsAdjusting()) {
						updateShapeSetting();
					}
				}
			});
			scrollingList = new JScrollPane(list,
					ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			Editor.scrollListSelectionToVisible(scrollingList);
			scrollingList.validate();
			updateScrollingListHeight();
			// The height depends on whether we are on a small screen.
			UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener(
					this, "updateScrollingListHeight"));

			filledButton.addActionListener(actionListener);
			angledButton.addActionListener(actionListener);
			dashedButton.addActionListener(actionListener);
			// A preferred width of 1 makes the slider's width come from its grid weight instead of
			// its own preferred size.
			strokeWidth.setPreferredSize(new Dimension(1, strokeWidth
					.getPreferredSize().height));
			strokeWidth.addChangeListener(new ChangeListener() {
				@Override
                public void stateChanged(ChangeEvent e) {
					if (strokePreview != null) {
						strokePreview.setSize(strokeWidth.getFloatValue());
						strokePreview.recalculate();
					}
					updateStroke();
				}
			});

			checkboxRow.setOpaque(false);
			setOpaque(false);
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
			c.insets = Editor.normalInsets;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 0;
			c.gridwidth = 3;
			c.anchor = GridBagConstraints.WEST;
			add(shapeLabel, c);

			c.fill = GridBagConstraints.BOTH;
			c.insets = Editor.normalInsets;
			c.gridy++;
			c.weighty = 1;
			c.anchor = GridBagConstraints.CENTER;
			add(scrollingList, c);

			c.weighty = 0;
			c.gridx = 0;
			c.weightx = 0;
			c.gridy++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = GridBagConstraints.REMAINDER;
			add(checkboxRow, c);

			c.gridwidth = 1;
			c.anchor = GridBagConstraints.EAST;
			c.gridx = 0;
			c.weightx = 0;
			c.gridy++;
			add(strokeLabel, c);

			c.gridx = 1;
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			add(strokeWidth, c);

			c.gridx++;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0;
			c.anchor = GridBagConstraints.WEST;
			strokePreview.setPreferredSize(new Dimension(30, 30));
			add(strokePreview, c);
			updateLocale(null);
		}

		/**
		 * The UI preference listener names this method as a string, so renaming it means updating
		 * that string as well.
		 */
		private void updateScrollingListHeight() {
			int preferredHeight = getPreferredScrollPaneHeight(scrollingList);
			Dimension d = scrollingList.getPreferredSize();
			// Minimum, preferred and maximum are given the same height, keeping the current width,
			// so the list height depends only on the screen-size preference.
			scrollingList.setMinimumSize(new Dimension(d.width, preferredHeight));
			scrollingList
					.setPreferredSize(new Dimension(d.width, preferredHeight));
			scrollingList.setMaximumSize(new Dimension(d.width, preferredHeight));
			scrollingList.validate();
		}

		private ImageIcon getStrokePreviewImageIcon(int width) {
			BufferedImage image = ImageUtilities.checkoutImage(30, 30);
			Graphics g = image.getGraphics();
			g.setColor(Color.green);
			// A horizontal bar centred vertically in the 30 pixel image; for example, width 4
			// spans y 13 to 17.
			g.fillRect(1, (30 - width) / 2, 28, width);
			g.dispose();
			return new ImageIcon(image);
		}

		@Override
        public void updateLocale(Locale l) {
			strokeWidth.setToolTipText(Strings.Get("IBShapesEditor.strokeWidthTip"));
		}
	}

	/**
	 * Nonzero if we are adjusting the list; and so changes don't count.
	 */
	private int adjustingList = 0;

	/**
	 * The user selected a particular shape. Update our selection settings.
	 */
	private void updateShapeSetting() {
		// This guard breaks a loop: this method calls updateComponents, which calls
		// updateSettings, which calls this method again. The early return at i < 0 is inside the
		// try, so the finally still decrements the counter.
		if (adjustingList > 0) {
			return;
		}
		adjustingList++;
		try {
			int i = list.getSelectedIndex();
			if (i < 0) {
				return;
			}
			Object obj = list.getSelectedValue();
			if (obj instanceof FileLabel) {
				FileLabel fl = (FileLabel) obj;
				String str = null;
				if (fl.getFile() != null) {
					str = fl.getFile().getAbsolutePath();
				} else if (fl.getURL() != null) {
					str = fl.getURL().toString();
				}
				setString(SETTING_SHAPE_FILE, str);
				setInt(LAST_INDEX_KEY, i);
				updateComponents();
			}
		} finally {
			adjustingList--;
		}
	}

	protected File getShapesDirectory() {
		return MiscIO.getMediaDirectory("Cool Shapes");
	}

	/**
	 * A file label that shows the cached preview image of its shape.
	 */
	class CustomFileLabel extends FileLabel {
        private static final long serialVersionUID = 1L;

        public CustomFileLabel(File file, Strings strings,
                boolean showText) {
			super(file, strings, showText);
		}

		public CustomFileLabel(URL url, Strings props,
                boolean showPath) {
			super(url, props, showPath);
		}

		@Override
        protected BufferedImage getDefaultImage() {
			// Uses the cached preview image; if none exists yet, a blank icon is shown.
			BufferedImage bi = getCachedPreviewImage(this);
			if (bi == null) {
				// Fall back to a blank icon.
				bi = clearIcon;
			}
			return bi;
		}
	}

	/**
	 * The way we estimate preferred height to fit a row in a list.
	 * 
	 * @return The height.
	 */
	protected int getPreferredScrollPaneHeight(JScrollPane scrollPane) {
		// The height is 200 pixels normally and 140 on a small screen.
		int preferredHeight = 200;
		if (UIPreference.isSmallScreen()) {
			preferredHeight = 140;
		}
		return preferredHeight;
	}

	/**
	 * Create the label
	 */
	private FileLabel createLabel(Object src) {
		// Sources other than a URL or a File give null.
		FileLabel ret = null;
		if (src instanceof URL) {
			ret = new CustomFileLabel((URL) src, null, false);
		} else if (src instanceof File) {
			ret = new CustomFileLabel((File) src, null, false);
		}
		return ret;
	}

	/**
	 * The files that we make sure are in the list.
	 */
	protected String[] getPremadeSnippets() {
		return new String[] { "plain_line.snippet", "plain_arrow.snippet",
				"plain_arrow_2tip.snippet", "plain_wavy_line.snippet",
				"circle.snippet", "square.snippet", "triangle.snippet", "roundedrect.snippet",
				 "star.snippet", "diamond.snippet", "cross.snippet" };
	}

	File currentDir = null;

	private String populateList(File dir) {
		// The same directory is not loaded twice. currentDir is set before the directory checks,
		// so a directory that is missing or unreadable is not retried on the next call with the
		// same path. The method always returns null.
		if (dir != null && dir.equals(currentDir)) {
			return null;
		}
		int p = 0;
		// Bundled shapes always come first, in getPremadeSnippets order, followed by the
		// directory's snippet files sorted naturally. Hidden files and the index icon are skipped.
		model.removeAllElements();

		// Always make sure our basic shapes are in the list.
		String base = "resources/shapes/";
		String[] premade = getPremadeSnippets();
		for (int i = 0; i < premade.length; i++) {
			String cur = premade[i];
			URL url = BasicShapeCreationEditor.class.getResource(base + cur);
			if (url != null) {
				FileLabel label = createLabel(url);
                model.add(p++, label);
			}
		}

		// And now the dir.
		if (dir != null && !dir.equals(currentDir)) {
			currentDir = dir;

			File[] dlist = null;

			if (!dir.exists()) {
				return null;
			}
			if (!dir.isDirectory()) {
				return null;
			}

			dlist = dir.listFiles();

			if (dlist == null) {
				return null;
			}

			Arrays.sort(dlist, new NaturalFileComparator(true));

			FilenameFilter f = new SuffixFileFilter(new String[] { "snippet" });
			for (int i = 0; i < dlist.length; i++) {
				File file = dlist[i];
				String name = file.getName();
				if ((!(file.isHidden()))
						&& (!(name.equals(FileLabel.INDEX_ICON)))) {
					if (f.accept(file.getParentFile(), file.getName())) {
						FileLabel label = createLabel(file);
						model.add(p++, label);
					}
				}
			}
			list.updateUI();
			// Scrolls to the top after the current events have been handled, once the list has
			// been laid out with its new contents.
			MiscAWT.invokeLater(new Runnable() {
				@Override
                public void run() {
					list.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
				}
			});
		}
		return null;
	}

	@Override
	public boolean acceptsSelection() {
		return acceptsLeadingSelection(); // In this case, just the leading
											// node.
	}

	@Override
	public boolean acceptsObject(DocumentNode obj) {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp == null) {
			return false;
		}
		return obj instanceof VisualImage;
	}

	/**
	 * Whether the list of shapes has been populated.
	 */
	boolean listPopulated = false;

	/**
	 * Change all of the component values to match the equivalent values in the
	 * settings.
	 */
	private void updateSettings() {
		// Without a canvas nothing is loaded, so the list stays empty until a canvas exists.
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp == null) {
			return;
		}
		try {

			// Populate the list if we need it.
			if (!listPopulated) {
				File dir = getShapesDirectory();
				populateList(dir);
				// Set even when the directory could not be read, so the list is built only once.
				listPopulated = true;
			}

			// Set all of the component values from the settings.
			angledSetting = getBoolean(SETTING_ANGLED, false);
			filledSetting = getBoolean(SETTING_FILLED, false);
			dashedSetting = getBoolean(SETTING_DASHED, false);
			filledButton.setSelected(filledSetting);
			angledButton.setSelected(angledSetting);
			dashedButton.setSelected(dashedSetting);
			float width = getFloat(SETTING_WIDTH_RATIO, 0.5f);
			strokeWidth.setFloatValue(width);
			// A stored index beyond the current list (for example, after shapes were removed from
			// the directory) is treated as no selection. An empty list makes getElementAt(0)
			// throw, and the catch below ends the update there.
			int sel = getInt(LAST_INDEX_KEY, -1);
			if (sel >= list.getModel().getSize()) {
				sel = -1;
			}
			if (sel == -1) {
				Object obj = list.getModel().getElementAt(0);
				if (obj instanceof FileLabel) {
					FileLabel fl = (FileLabel) obj;
					String str = null;
					if (fl.getFile() != null) {
						str = fl.getFile().getAbsolutePath();
					} else if (fl.getURL() != null) {
						str = fl.getURL().toString();
					}
					setString(SETTING_SHAPE_FILE, str);
					// The fallback to the first shape is written back, so the next update finds a
					// valid index.
					setInt(LAST_INDEX_KEY, 0);
					sel = 0;
				}
			}
			list.setSelectedIndex(sel);
			updateShapeSetting();

			/**
			 * Figure out what's enabled or not.
			 */
			FileLabel l = ((FileLabel) list.getModel().getElementAt(sel));
			boolean spinEnabled = true;
			boolean filledEnabled = true;
			// Bundled shapes whose resource URL contains "plain" are the line shapes, so spin and
			// fill do not apply to them. Shapes loaded from the directory have a file, not a URL,
			// so they never match.
			if (l.getFile() == null && l.getURL() != null) {
				String s2 = l.getURL().toString();
				if (s2.indexOf("plain") != -1) {
					spinEnabled = false;
					filledEnabled = false;
				}
			}

			updateStroke();

			// Enable the proper controls.
			angledButton.setEnabled(spinEnabled);
			// Only the button is cleared. The stored setting is kept, so it returns when a shape
			// that allows it is chosen.
			if (!spinEnabled) {
				angledButton.setSelected(false);
			}
			filledButton.setEnabled(filledEnabled);
			if (!filledEnabled) {
				filledButton.setSelected(false);
			}

			// Dash and width are disabled only when fill is both allowed and selected, because a
			// filled shape has no stroke to style.
			dashedButton.setEnabled(!filledButton.isSelected()
					|| !filledEnabled);
			strokeWidth.setEnabled(!filledButton.isSelected()
					|| !filledEnabled);
			if (!dashedButton.isEnabled()) {
				dashedButton.setSelected(false);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Create the stroke for the selected premade line shape, or null if the
	 * selection has no custom stroke.
	 */
	public Stroke createCustomStroke() {
		// The switch relies on list order: indexes 0 to 3 must be the first four entries of
		// getPremadeSnippets, and all four resources must exist, because populateList skips a
		// missing resource and every later shape then moves up one index. Any other index returns
		// null.
		int sel = list.getSelectedIndex();

		float width = getFloat(SETTING_WIDTH, 2.0f);
		// SETTING_WIDTH is in image units and can fall below 1 when zoomed in; for example 4
		// screen pixels at scale 8 give 0.5, raised here to 1.
		if (width < 1.0f) {
			width = 1.0f;
		}
		boolean dash = dashedButton.isSelected() && dashedButton.isEnabled();

		switch (sel) {
		case 0: // plain_line.snippet
			if (dash) {
				// The dash array is equal on and off lengths; width 3 gives 3 units drawn, then 3
				// skipped.
				return new BasicStroke(width, BasicStroke.CAP_BUTT,
						BasicStroke.JOIN_ROUND, 10, new float[] { width, width },
						0);
			} else {
				return new BasicStroke(width);
			}

		case 1: // plain_arrow.snippet
			if (dash) {
				return new ArrowStroke(width, ArrowStroke.ARROW_END,
						new float[] { width, width }, 0);
			} else {
				return new ArrowStroke(width, ArrowStroke.ARROW_END);
			}

		case 2: // plain_arrow_2tip.snippet
			if (dash) {
				return new ArrowStroke(width, ArrowStroke.ARROW_BOTH,
						new float[] { width, width }, 0);
			} else {
				return new ArrowStroke(width, ArrowStroke.ARROW_BOTH);
			}

		case 3: // plain_wavy_line.snippet
			if (dash) {
				return new WaveStroke(width, width * 6, width * 2,
						0, 1, new float[] { width,
								width }, 0);
			} else {
				return new WaveStroke(width, width * 6, width * 2);
			}
		}

		return null;
	}

	/**
	 * The stroke width changed, so update everything involved.
	 */
	private void updateStroke() {
		float width = getFloat(SETTING_WIDTH, 2.0f);
		if (simplePanel.strokePreviewButton != null)
			simplePanel.strokePreviewButton.setIcon(simplePanel
					.getStrokePreviewImageIcon((int) width));
	}

	/**
	 * Return all the components.
	 */
	@Override
	public JComponent[][] getComponents() {
		// The panel is created on first use, here or in updateComponents, whichever runs first.
		// addToInspector relies on it already existing.
		if (simplePanel == null) {
			simplePanel = new SimplePanel();
		}
		return new JComponent[][] { { simplePanel } };
	}

	/**
	 * Add our GUI to the inspector panel.
	 */
	@Override
	public boolean addToInspector(InspectorLayout layout) {
		layout.addRow(simplePanel, 2, true);
		return true;
	}

	@Override
	public void updateComponents() {
		if (simplePanel == null) {
			simplePanel = new SimplePanel();
		}
		// Holding this counter makes the action listener ignore events while the controls are set
		// from the settings.
		adjustingControls++;
		try {
			updateSettings();
			updateStroke();
		} finally {
			adjustingControls--;
		}
	}

	/**
	 * A visual display of the stroke.
	 */
	public class StrokePreview extends JPanel {
        private static final long serialVersionUID = 1L;

        float size = 1.0f; // The ratio of our height.
		int PADDING = 6;

		/* Listens for zoom changes on the canvas. */
		PropertyChangeListener propertyListener = new PropertyChangeListener() {
			@Override
            public void propertyChange(PropertyChangeEvent e) {
				String s = e.getPropertyName();
				// A zoom change alters the image-unit width even when the ratio stays the same.
				if (s.equals("zoom")) {
					recalculate();

					// The stroke width depends on the zoom ratio.
					updateSettings();
				}
			}
		};

		ChangeListener docListener = new ChangeListener() {
			@Override
            public void stateChanged(ChangeEvent e) {
				VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
				if (vcp == null) {
					return;
				}

				// The client property marks the canvas panel so that the zoom listener is added
				// only once, even though this runs on every document change.
				Boolean b = (Boolean) vcp
						.getClientProperty("handled_shape_preview");
				if (b == null) {
					vcp.addPropertyChangeListener(propertyListener);
					vcp.putClientProperty("handled_shape_preview",
							Boolean.TRUE);
				}
			}
		};

		MouseInputListener mouseListener = new MouseInputAdapter() {
			@Override
            public void mousePressed(MouseEvent e) {
				// The distance from the vertical centre, capped at the radius, becomes a ratio
				// from 0 to 1. With height 36 and diameter 29 the radius is 14 (integer division),
				// so a press at y = 25 gives 7 / 14 = 0.5.
				float dy = e.getY() - getHeight() / 2;
				if (dy < 0) {
					dy = -dy;
				}
				float r = getDiameter() / 2;
				if (dy > r) {
					dy = r;
				}
				setSize(dy / r);
				updateSettings();
			}

			@Override
            public void mouseDragged(MouseEvent e) {
				mousePressed(e);
			}
		};

		/** The border drawn around the preview. */
		Border border = new EtchedBorder();

		/* This observer observes the app's PaintObservable */
		Observer colorObserver = new Observer() {
			@Override
            public void update(Observable observable, Object updated) {
				if (observable instanceof PaintObservable) {
					repaint();
				}
			}
		};

		public StrokePreview() {
			PaintObservable.get(appFrame).addObserver(colorObserver);
			appFrame.getDocumentManager().addChangeListener(docListener);
			// Called once directly so a canvas that is already open gets the zoom listener. The
			// event argument is not used.
			docListener.stateChanged(null); // Attach to the current document.
			addMouseListener(mouseListener);
			addMouseMotionListener(mouseListener);
			addComponentListener(new ComponentAdapter() {
				@Override
                public void componentResized(ComponentEvent e) {
					recalculate();
				}
			});
			// Restores the saved ratio. setSize also stores it again and recalculates the
			// image-unit width.
			setSize(getFloat(BasicShapeCreationEditor.SETTING_WIDTH_RATIO, 0.5f));
		}

		/** The ratio of our size. */
		String abstract_size_pref = SETTING_WIDTH_RATIO;

		/** The size in image coordinates for the currently showing shape. */
		String size_pref = SETTING_WIDTH;

		public int getDiameter() {
			// One pixel and PADDING are taken off the smaller side; with the 30 by 30 preferred
			// size this gives 23.
			return Math.min(getWidth() - 1 - PADDING, getHeight() - 1
					- PADDING);
		}

		public void setSize(float f) {
			size = f;
			setFloat(abstract_size_pref, f);
			recalculate();
		}

		/**
		 * Change our preferences from abstract settings (size ratio) to real
		 * settings (size, in image units).
		 */
		private void recalculate() {
			// This converts the ratio into screen pixels, then into image units. For example, size
			// 0.5 with diameter 24 gives 13 pixels, and at a zoom scale of 2 that is 6.5 image
			// units.
			float v = (size * getDiameter()) + 1;

			VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
			// With no visible canvas the zoom is unknown, so SETTING_WIDTH keeps its previous
			// value.
			if (!appFrame.isVisible() || vcp == null || vcp.getCanvas() == null) {
				// Without a visible canvas the zoom ratio is unknown.
				return;
			}
			AffineTransform transform = vcp.calculateTransform();
			v = (float) (v / transform.getScaleX());
			setFloat(size_pref, v);
			updateStroke();
			repaint();
		}

		@Override
		public void paint(Graphics g) {
			super.paint(g);
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(Color.gray);
			int diameter = getDiameter();
			int backgroundDiameter = diameter + PADDING;

			// Background.
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(Color.white);
			g2.fillRect(0, 0, getWidth(), getHeight());

			// Border.
			g2.setColor(Color.lightGray);
			border.paintBorder(this, g2, getWidth() / 2 - backgroundDiameter / 2,
					getHeight() / 2 - backgroundDiameter / 2, backgroundDiameter,
					backgroundDiameter);

			// Draw a line in the current color.
			Paint p = PaintObservable.get(appFrame).getPaint();
			// A non-Color paint is replaced here by the recorded fill, or by black, and written
			// back to the shared PaintObservable. This means painting the preview can change the
			// application's current paint.
			if (!(p instanceof Color)) {
				Paint recorded = FillableEditor.getRecordedPaint(
						appFrame.getVisualCanvasPanel()).getFill();
				if (!(recorded instanceof Color)) {
					recorded = Color.black;
				}
				PaintObservable.get(appFrame).setPaint(recorded);
				p = recorded;
			}
			Color currentColor = (Color) p;
			g2.setColor(currentColor);
			// Preview thickness is 1 plus the diameter times the stored ratio; for example, 1 + 24
			// * 0.5 = 13 pixels.
			int width = 1 + (int) (getDiameter() * getFloat(abstract_size_pref,
					0.1f));
			Rectangle rect = new Rectangle(PADDING / 2, (getHeight() - width) / 2,
					getWidth() - PADDING, width);
			g2.fill(rect);

			// Outline the line if it would be nearly invisible.
			float[] rgb = currentColor.getRGBColorComponents(null);
			// RGB components run from 0 to 1, so a sum above 2.5 means nearly white. Alpha below
			// 100 out of 255 means mostly transparent. Either would be hard to see on the white
			// background.
			if (rgb[0] + rgb[1] + rgb[2] > 2.5 || currentColor.getAlpha() < 100) {
				g2.setColor(new Color(220, 220, 220));
				g2.draw(rect);
			}
		}
	}
}
