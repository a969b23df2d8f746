/*
 * Maps the lead fillable's fill onto the controls and maps the controls back into a Paint.
 * updateComponents reads getPaint and isFillActive into a type combo box, two color wells, an
 * opacity slider and a texture preview. Every control listener calls applyControls, which builds a
 * Color, GradientPaint or CachingTexturePaint and hands it to setPaint. The adjusting counter is
 * raised while the controls are loaded from the fill, so the listeners ignore the events those
 * setters fire. The fill-type constants double as combo box indices, remapped when gradients are
 * left out.
 */
package com.t4l.editor.gui;

import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.Fillable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FillableEditor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.ColorWell;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * The fill of the selected objects: none, a color, a two-color gradient or a picture texture,
 * with an opacity slider. The controls show the lead fillable; rows not used by the fill type
 * are hidden.
 */
public class BasicGradientFillableEditor extends FillableEditor {
	/**
	 * These equal the combo box positions only when all four items are present.
	 */
	static final int NONE = 0, COLOR = 1, GRADIENT = 2, TEXTURE = 3;

	protected JPanel idPanel = createPanel(new LocalizedLabel("FillEditor.Fill"));
	protected LocalizedComboBox comboBox = new LocalizedComboBox();
	protected LocalizedLabel colorLabel = new LocalizedLabel("FillEditor.Color");
	/**
	 * getComponents lays out colorWellLabel while actionUpdate hides colorLabel; both are the same
	 * object unless a subclass reassigns this field.
	 */
	protected JComponent colorWellLabel = colorLabel;
	protected ColorWell colorWell = new ColorWell(Color.black);
	protected ColorWell colorWell2 = new ColorWell(Color.white);
	protected JSlider opacitySlider = new JSlider(0, 100, 100);
	protected JPanel colorWellPanel = createPanel(colorWell, colorWell2, opacitySlider);
	/**
	 * Labelled as a swap: the listener exchanges the two gradient colors.
	 */
	protected LocalizedButton editButton = new LocalizedButton("FillEditor.Swap");
	protected LocalizedLabel previewLabel = new LocalizedLabel("FillEditor.Texture");
	/**
	 * The picture last chosen, or read from a TexturePaint fill. It is kept when another type is
	 * picked, so returning to the picture type reuses it without a dialog.
	 */
	protected BufferedImage texture;
	protected JComponent previewPanel = new JComponent() {
		private static final long serialVersionUID = 1L;

		protected void paintComponent(Graphics g) {
			if (texture == null)
				return;
			// Fits inside the component keeping the aspect ratio. For example, a 200 by 100
			// picture in 40 by 40 gets k = 0.2 and is drawn 40 by 20 at the top left.
			double k = Math.min(getWidth() / (double) texture.getWidth(), getHeight() / (double) texture.getHeight());
			g.drawImage(texture, 0, 0, (int) (texture.getWidth() * k), (int) (texture.getHeight() * k), null);
		}
	};
	protected LocalizedButton changeFileButton = new LocalizedButton("FillEditor.ChooseFile");
	protected final boolean allowGradients, allowTextures;
	/**
	 * A count rather than a flag, so a nested update cannot clear it early; it is always lowered
	 * in a finally.
	 */
	private int adjusting = 0;

	public BasicGradientFillableEditor(ApplicationFrame appFrame, boolean allowGradients, boolean allowTextures) {
		super(appFrame);
		this.allowGradients = allowGradients;
		this.allowTextures = allowTextures;
		comboBox.addItem(new LocalizedString.Basic("FillEditor.None"));
		comboBox.addItem(new LocalizedString.Basic("FillEditor.SolidColor"));
		if (allowGradients)
			comboBox.addItem(new LocalizedString.Basic("FillEditor.Gradient"));
		if (allowTextures)
			comboBox.addItem(new LocalizedString.Basic("FillEditor.Picture"));
		previewPanel.setPreferredSize(new Dimension(40, 40));
		opacitySlider.setPreferredSize(new Dimension(60, opacitySlider.getPreferredSize().height));
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0)
					return;
				// Picking the picture type with no picture yet opens the file dialog at once. If
				// no picture results, updateComponents reloads from the current fill, which puts
				// the combo box back on the previous type.
				if (e.getSource() == changeFileButton || (e.getSource() == comboBox && getFillType() == TEXTURE && texture == null)) {
					if (!chooseTexturePaintFile())
						updateComponents();
				} else if (e.getSource() == editButton) {
					// Both wells are swapped before one applyControls, so only a single change is
					// made.
					Color c = colorWell.getColor();
					colorWell.setColor(colorWell2.getColor());
					colorWell2.setColor(c);
					applyControls();
				} else
					applyControls();
			}
		};
		comboBox.addActionListener(l);
		colorWell.addActionListener(l);
		colorWell2.addActionListener(l);
		editButton.addActionListener(l);
		changeFileButton.addActionListener(l);
		opacitySlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				// Nothing is applied while the slider is being dragged; only the released value
				// makes a change.
				if (adjusting == 0 && !opacitySlider.getValueIsAdjusting())
					applyControls();
			}
		});
	}

	/** Whether the opacity slider is offered. */
	protected boolean allowOpacityControl() {
		return true;
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { idPanel, comboBox }, { colorWellLabel, colorWellPanel, editButton },
				{ previewLabel, previewPanel, changeFileButton } };
	}

	int getFillType() {
		int i = comboBox.getSelectedIndex();
		// Without gradients, the picture item sits at index 2, so index 2 is read as TEXTURE.
		if (i == GRADIENT && !allowGradients)
			return TEXTURE;
		return i;
	}

	void setFillType(int type) {
		// The reverse remap: TEXTURE is shown at index 2 when gradients are absent.
		if (type == TEXTURE && !allowGradients)
			type = GRADIENT;
		// A type beyond the items present, such as TEXTURE with textures disabled, leaves the
		// combo box as it is.
		if (type < comboBox.getItemCount())
			comboBox.setSelectedIndex(type);
	}

	/** Shows the rows the fill type uses, and enables the controls if there is something to fill. */
	protected void actionUpdate() {
		int type = getFillType();
		boolean colorRow = type == COLOR || type == GRADIENT;
		colorLabel.setVisible(colorRow);
		colorWellPanel.setVisible(colorRow);
		colorWell2.setVisible(type == GRADIENT);
		editButton.setVisible(type == GRADIENT);
		// Opacity applies only to color and gradient fills.
		opacitySlider.setVisible(colorRow && allowOpacityControl());
		previewLabel.setVisible(type == TEXTURE);
		previewPanel.setVisible(type == TEXTURE);
		changeFileButton.setVisible(type == TEXTURE);
		previewPanel.repaint();
	}

	public void updateComponents() {
		adjusting++;
		try {
			Paint p = getPaint();
			int type;
			// An inactive fill shows as none whatever its paint, and the wells keep their last
			// colors.
			if (!isFillActive())
				type = NONE;
			else if (p instanceof GradientPaint) {
				type = GRADIENT;
				colorWell.setColor(opaque(((GradientPaint) p).getColor1()));
				colorWell2.setColor(opaque(((GradientPaint) p).getColor2()));
				// The slider shows only the first gradient color's alpha, by integer division:
				// alpha 128 shows as 50.
				opacitySlider.setValue(((GradientPaint) p).getColor1().getAlpha() * 100 / 255);
			} else if (p instanceof TexturePaint) {
				type = TEXTURE;
				texture = ((TexturePaint) p).getImage();
			} else {
				type = COLOR;
				// Other paint kinds still show as a solid color but leave the wells and slider
				// unchanged.
				if (p instanceof Color) {
					colorWell.setColor(opaque((Color) p));
					opacitySlider.setValue(((Color) p).getAlpha() * 100 / 255);
				}
			}
			setFillType(type);
			actionUpdate();
		} finally {
			adjusting--;
		}
	}

	private static Color opaque(Color c) {
		// Alpha is dropped because the wells show full-opacity colors and the slider holds the
		// opacity.
		return new Color(c.getRed(), c.getGreen(), c.getBlue());
	}

	private Color withOpacity(Color c) {
		// Percent becomes 0 to 255 by integer division: 50 gives 127, and 100 gives 255. Without
		// the slider the color is fully opaque.
		int a = allowOpacityControl() ? opacitySlider.getValue() * 255 / 100 : 255;
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
	}

	/** The area a gradient or texture is laid over: the lead fillable's bounds. */
	protected Rectangle2D getFillBounds() {
		Fillable f = getLeadFillable();
		// Objects that are not visual components, or that have no bounds, use a 100 by 100 box at
		// the origin.
		if (f instanceof VisualComponent && ((VisualComponent) f).getBounds() != null)
			return ((VisualComponent) f).getBounds();
		return new Rectangle2D.Double(0, 0, 100, 100);
	}

	/** Fills with what the controls describe. */
	protected void applyControls() {
		Rectangle2D b = getFillBounds();
		switch (getFillType()) {
		case NONE:
			// None keeps the current paint and only switches the fill off, so picking a fill type
			// again starts from that paint.
			setPaint(getPaint(), false);
			break;
		case COLOR:
			setPaint(withOpacity(colorWell.getColor()), true);
			break;
		case GRADIENT:
			// A vertical gradient: the first color sits on the top edge of the bounds and the
			// second on the bottom edge, both at the left x.
			setPaint(new GradientPaint((float) b.getX(), (float) b.getY(), withOpacity(colorWell.getColor()),
					(float) b.getX(), (float) b.getMaxY(), withOpacity(colorWell2.getColor())), true);
			break;
		default:
			// With no picture loaded nothing is filled. Otherwise the picture is anchored to the
			// whole bounds, not at its own size as chooseTexturePaintFile() does.
			if (texture != null)
				setPaint(new CachingTexturePaint(texture, b), true);
		}
		actionUpdate();
	}

	/** Asks for a picture and fills with it at its own size. */
	public boolean chooseTexturePaintFile() {
		return chooseTexturePaintFile(false);
	}

	/**
	 * Asks for a picture and fills with it.
	 * @param stretch whether the picture is stretched over the object (otherwise tiled at its size).
	 * @return whether a picture was chosen.
	 */
	public boolean chooseTexturePaintFile(boolean stretch) {
		File f = MiscFileDialog.openFileDialog(null, appFrame, ImageUtilities.getFilenameFilter(), Strings.Get("FillEditor.ChooseFileTitle"), null);
		if (f == null)
			return false;
		try {
			BufferedImage bi = ImageIO.read(f);
			// ImageIO.read returns null when no installed reader handles the file; that counts as
			// nothing chosen.
			if (bi == null)
				return false;
			texture = bi;
			Rectangle2D b = getFillBounds();
			// Tiled mode anchors one tile at the bounds' corner at the picture's pixel size, so a
			// 64 by 32 picture repeats every 64 by 32 units. Stretch mode anchors one copy to the
			// whole bounds.
			Rectangle2D anchor = stretch ? b : new Rectangle2D.Double(b.getX(), b.getY(), bi.getWidth(), bi.getHeight());
			setPaint(new CachingTexturePaint(bi, anchor), true);
			// Reloads the controls so the combo box and preview match the new picture fill.
			updateComponents();
			return true;
		} catch (Exception e) {
			ErrorManager.println(e);
			return false;
		}
	}
}
