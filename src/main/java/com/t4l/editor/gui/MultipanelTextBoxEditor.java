/*
 * Edits font, size, style, alignment and color of selected HasText nodes. updateComponents fills
 * the controls from the first text box in the selection. Each control passes itself to apply,
 * which writes only that one property to every box, so the boxes' other properties are left as
 * they were. Boxes in a tree change through ChangeValuesAction; boxes with no parent are set
 * directly. The adjusting counter blocks apply while updateComponents sets the controls.
 */
package com.t4l.editor.gui;

import com.t4l.awt.Fillable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.swing.ColorWell;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.ChangeValuesAction;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyleConstants;

/**
 * The text of the selected text boxes, in several small panels: font and size; bold, italic
 * and underline; alignment; and color. The controls show the first text box selected.
 */
public class MultipanelTextBoxEditor extends Editor {
	protected LocalizedLabel fontLabel = new LocalizedLabel("TextBoxEditor.Font");
	protected LocalizedComboBox fontComboBox = new LocalizedComboBox();
	protected LocalizedLabel sizeLabel = new LocalizedLabel("TextBoxEditor.Size");
	protected LocalizedSpinner sizeSpinner = new LocalizedSpinner(new SpinnerNumberModel(24, 6, 400, 1), "TextBoxEditor.SizeTip");
	protected JToggleButton boldButton = new JToggleButton("B");
	protected JToggleButton italicButton = new JToggleButton("I");
	protected JToggleButton underlineButton = new JToggleButton("U");
	protected JToggleButton leftButton = new JToggleButton("\u2261");
	protected JToggleButton centerButton = new JToggleButton("\u2263");
	protected JToggleButton rightButton = new JToggleButton("\u2262");
	protected LocalizedLabel colorLabel = new LocalizedLabel("TextBoxEditor.Color");
	protected ColorWell colorWell = new ColorWell(Color.black);
	/**
	 * Field initializers run in order, so the toggle buttons exist before these panels are built
	 * from them.
	 */
	protected JPanel stylePanel = createPanel(boldButton, italicButton, underlineButton);
	protected JPanel alignmentPanel = createPanel(leftButton, centerButton, rightButton);
	private int adjusting = 0;

	public MultipanelTextBoxEditor(ApplicationFrame appFrame) {
		super(appFrame);
		// The combo box lists the font families installed on this machine.
		for (String f : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
			fontComboBox.addItem(f);
		boldButton.setFont(boldButton.getFont().deriveFont(Font.BOLD));
		italicButton.setFont(italicButton.getFont().deriveFont(Font.ITALIC));
		// Only the alignment buttons are grouped, so one alignment is lit at a time; bold, italic
		// and underline toggle independently.
		ButtonGroup g = new ButtonGroup();
		g.add(leftButton);
		g.add(centerButton);
		g.add(rightButton);
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The event source is passed on so that apply changes only the property of this
				// control.
				apply(e.getSource());
			}
		};
		for (JToggleButton b : new JToggleButton[] { boldButton, italicButton, underlineButton, leftButton, centerButton, rightButton })
			b.addActionListener(l);
		fontComboBox.addActionListener(l);
		colorWell.addActionListener(l);
		sizeSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				apply(sizeSpinner);
			}
		});
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof HasText;
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { fontLabel, fontComboBox }, { sizeLabel, sizeSpinner }, { stylePanel }, { alignmentPanel },
				{ colorLabel, colorWell } };
	}

	/**
	 * Keeps selection order with no leading-selection step, so the first HasText in the selection
	 * drives the controls.
	 */
	protected List<HasText> getTextBoxes() {
		List<HasText> list = new ArrayList<HasText>();
		for (DocumentNode n : getSelection())
			if (n instanceof HasText)
				list.add((HasText) n);
		return list;
	}

	public void updateComponents() {
		List<HasText> boxes = getTextBoxes();
		// With no text box selected, the controls keep whatever they last showed.
		if (boxes.isEmpty())
			return;
		adjusting++;
		try {
			HasText t = boxes.get(0);
			Font f = t.getFont();
			if (f != null) {
				fontComboBox.setSelectedItem(f.getFamily());
				// Rounded for the integer spinner: 12.5 shows as 13, 24.4 as 24.
				sizeSpinner.setValue(Integer.valueOf(Math.round(f.getSize2D())));
				boldButton.setSelected(f.isBold());
				italicButton.setSelected(f.isItalic());
			}
			underlineButton.setSelected(t.isFontUnderline());
			// Each button is set from its own test, so setting the matching button true moves the
			// group's selection to it.
			int a = t.getAlignment();
			leftButton.setSelected(a == StyleConstants.ALIGN_LEFT);
			centerButton.setSelected(a == StyleConstants.ALIGN_CENTER);
			rightButton.setSelected(a == StyleConstants.ALIGN_RIGHT);
			// Color is read and written as the fill of Fillable boxes; for other boxes the color
			// well stays as it was, and color changes skip them.
			if (t instanceof Fillable) {
				Paint p = ((Fillable) t).getFill();
				if (p instanceof Color)
					colorWell.setColor((Color) p);
			}
		} finally {
			adjusting--;
		}
	}

	/** Applies the control that changed to every selected text box. */
	protected void apply(final Object source) {
		if (adjusting > 0)
			return;
		// The same split as in the stroke editor: boxes in a tree go to the change action, loose
		// ones change here.
		final List<DocumentNode> nodes = new ArrayList<DocumentNode>();
		for (HasText t : getTextBoxes())
			if (t instanceof DocumentNode && ((DocumentNode) t).getParent() != null)
				nodes.add((DocumentNode) t);
			else
				apply(source, t);
		ChangeValuesAction.change(appFrame.getActionManager(), nodes.toArray(new DocumentNode[nodes.size()]), getSelection(), () -> {
			for (DocumentNode n : nodes)
				apply(source, (HasText) n);
		});
		// The controls are not refreshed afterwards, since they already show the value just
		// applied.
		if (getVisualCanvasPanel() != null)
			getVisualCanvasPanel().repaint();
	}

	/**
	 * At most one branch runs, picked by the identity of source; an unknown source, a null font
	 * choice or a non-Fillable box for color changes nothing.
	 */
	private void apply(Object source, HasText t) {
		if (source == fontComboBox && fontComboBox.getSelectedItem() != null)
			t.setFontName(fontComboBox.getSelectedItem().toString());
		else if (source == sizeSpinner)
			t.setFontSize(((Number) sizeSpinner.getValue()).floatValue());
		else if (source == boldButton)
			t.setFontBold(boldButton.isSelected());
		else if (source == italicButton)
			t.setFontItalic(italicButton.isSelected());
		else if (source == underlineButton)
			t.setFontUnderline(underlineButton.isSelected());
		else if (source == leftButton)
			t.setAlignment(StyleConstants.ALIGN_LEFT);
		else if (source == centerButton)
			t.setAlignment(StyleConstants.ALIGN_CENTER);
		else if (source == rightButton)
			t.setAlignment(StyleConstants.ALIGN_RIGHT);
		else if (source == colorWell && t instanceof Fillable)
			((Fillable) t).setFill(colorWell.getColor());
	}
}
