/*
 * Keeps a text box's text, font, colour, alignment and bounds as stored values and derives its
 * size and drawing from them on every call. layout wraps the text to the stored width with a
 * shared font render context; getUntransformedOutline sums the line heights so the box is never
 * shorter than its text, and paintTypedText draws the same lines, optionally cut off after a
 * character count. Editing, focus and misspelt-word spans are transient values: checkSpelling must
 * run before painting can underline, and underlines show only while editing.
 */
package com.t4l.visual;

import com.t4l.awt.CanTransform;
import com.t4l.awt.Fillable;
import com.t4l.awt.FontUtilities;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.TaskDescription;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A box of text wrapped to its width, in one font, colour and alignment. The box grows
 * downwards to hold its text.
 */
public class VisualTextBox extends VisualMember implements HasText, Fillable, CanTransform {
	private static final long serialVersionUID = 1L;

	private static final String TEXT_KEY = "text", FONT_NAME_KEY = "font name", FONT_SIZE_KEY = "font size",
			ALIGNMENT_KEY = "alignment", FILL_KEY = "fill", BOUNDS_KEY = "bounds", NAME_BOX_KEY = "name box",
			DELETE_TEXT_KEY = "delete text when editing begins";
	/**
	 * Antialiased with fractional metrics, matching the hints paintTypedText sets, so lines are
	 * wrapped at the same widths they are drawn with.
	 */
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	protected VisualTextBox() {
	}

	/** A box holding text, 300 pixels wide, in the default font. */
	public VisualTextBox(String text) {
		setValue(TEXT_KEY, text);
		// A height of 0 lets the outline take its height entirely from the laid-out text.
		setValue(BOUNDS_KEY, new Rectangle2D.Float(0, 0, 300, 0));
		setDirty(false);
	}

	public VisualTextBox(StaxDocumentReader reader, DocumentNodeParseContext context, TaskDescription td) {
		readNode(reader, context, td);
	}

	public VisualTextBox(XMLTag tag, Map<String, URL> resources, TaskDescription td) {
		readNode(tag, resources, td);
	}

	@Override
	public String getXMLObjectType() {
		return "text";
	}

	@Override
	public boolean getAllowsChildren() {
		return false;
	}

	public String getText() {
		String s = (String) getValue(TEXT_KEY);
		return s == null ? "" : s;
	}

	public void setText(String s) {
		setValue(TEXT_KEY, s);
		// Any explicit text ends placeholder status, so a later edit no longer wipes it.
		setDeleteTextWhenEditingBegins(false);
		invalidate();
	}

	// ---- editing ----

	public boolean isEditing() {
		return Boolean.TRUE.equals(getTransientValue("editing"));
	}

	/** Starts or ends editing; a placeholder text is cleared when editing begins. */
	public void setEditing(boolean editing, boolean focused) {
		// The placeholder is cleared only on the switch into editing; calling this again while
		// already editing keeps the typed text.
		if (editing && !isEditing() && isDeleteTextWhenEditingBegins()) {
			setValue(TEXT_KEY, "");
			setDeleteTextWhenEditingBegins(false);
		}
		setTransientValue("editing", editing ? Boolean.TRUE : null);
		// Focus is recorded only while editing; ending editing drops both values.
		setTransientValue("focused", editing && focused ? Boolean.TRUE : null);
		invalidate();
	}

	/** Whether the text is a placeholder the first edit replaces. */
	public boolean isDeleteTextWhenEditingBegins() {
		return Boolean.TRUE.equals(getValue(DELETE_TEXT_KEY));
	}

	public void setDeleteTextWhenEditingBegins(boolean b) {
		setValue(DELETE_TEXT_KEY, b ? Boolean.TRUE : null);
	}

	/** A box the user never typed in: empty, or still holding its placeholder. */
	public boolean isUnused() {
		// Whitespace-only text counts as unused, as does text still marked as a placeholder.
		return getText().trim().length() == 0 || isDeleteTextWhenEditingBegins();
	}

	/** Marks the words the spelling checker does not know; painting underlines them. */
	public void checkSpelling() {
		List<int[]> wrong = new ArrayList<int[]>();
		String s = getText();
		// Words are runs of letters and apostrophes; each unknown word is kept as a
		// start-inclusive, end-exclusive span into the whole text, e.g. "teh cat" gives 0 to 3 if
		// only "teh" is unknown.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[\\p{L}']+").matcher(s);
		while (m.find()) {
			if (!SpellCheck.isCorrect(m.group()))
				wrong.add(new int[] { m.start(), m.end() });
		}
		// Stored as null when nothing is wrong, which underlineMisspelled takes as nothing to
		// draw.
		setTransientValue("misspelled", wrong.isEmpty() ? null : wrong);
	}

	/** The box showing the canvas's name, made (at the top, centred) when create is set. */
	public static VisualTextBox getNameTextBox(VisualCanvas canvas, boolean create) {
		if (canvas == null)
			return null;
		// The name box is the first child carrying the name-box flag.
		for (DocumentNode n : canvas.getChildArray()) {
			if (n instanceof VisualTextBox && Boolean.TRUE.equals(n.getValue(NAME_BOX_KEY)))
				return (VisualTextBox) n;
		}
		if (!create)
			return null;
		VisualTextBox box = new VisualTextBox(canvas.getName() == null ? "" : canvas.getName());
		box.setValue(NAME_BOX_KEY, Boolean.TRUE);
		box.setAlignment(StyleConstants.ALIGN_CENTER);
		// Inset 10 pixels on each side, e.g. a canvas 640 wide gives a box from x 10 to 630, 620
		// wide, with height 0 so it grows with the name.
		box.setUntransformedBounds(new Rectangle2D.Float(10, 10, canvas.getWidth() - 20, 0));
		canvas.add(box);
		return box;
	}

	// ---- style ----

	public Font getFont() {
		Map<TextAttribute, Object> map = new HashMap<TextAttribute, Object>();
		String name = (String) getValue(FONT_NAME_KEY);
		Number size = (Number) getValue(FONT_SIZE_KEY);
		// Missing values fall back to the default font's family and size 24.
		map.put(TextAttribute.FAMILY, name == null ? FontUtilities.defaultFont().getFamily() : name);
		map.put(TextAttribute.SIZE, size == null ? 24f : size.floatValue());
		if (flag("bold"))
			map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
		if (flag("italic"))
			map.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
		if (flag("underline"))
			map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		if (flag("strikethrough"))
			map.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
		if (flag("subscript"))
			map.put(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB);
		// Both flags share the SUPERSCRIPT attribute; if both were stored, superscript, written
		// last, wins, though the setters below keep them exclusive.
		if (flag("superscript"))
			map.put(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER);
		return new Font(map);
	}

	public void setFont(Font f) {
		// Only family, size, bold and italic are taken from f; underline, strikethrough and the
		// script flags keep their stored values.
		setValue(FONT_NAME_KEY, f.getFamily());
		setValue(FONT_SIZE_KEY, Float.valueOf(f.getSize2D()));
		setFlag("bold", f.isBold());
		setFlag("italic", f.isItalic());
	}

	private boolean flag(String key) {
		return Boolean.TRUE.equals(getValue(key));
	}

	private void setFlag(String key, boolean b) {
		setValue(key, b ? Boolean.TRUE : null);
		invalidate();
	}

	public void setFontName(String name) {
		setValue(FONT_NAME_KEY, name);
		invalidate();
	}

	public void setFontSize(float size) {
		setValue(FONT_SIZE_KEY, Float.valueOf(size));
		invalidate();
	}

	public void setFontBold(boolean b) {
		setFlag("bold", b);
	}

	public void setFontItalic(boolean b) {
		setFlag("italic", b);
	}

	public void setFontUnderline(boolean b) {
		setFlag("underline", b);
	}

	public boolean isFontUnderline() {
		return flag("underline");
	}

	public void setFontStrikeThrough(boolean b) {
		setFlag("strikethrough", b);
	}

	public boolean isFontStrikeThrough() {
		return flag("strikethrough");
	}

	public void setFontSubscript(boolean b) {
		setFlag("subscript", b);
		// Turning one script flag on turns the other off, since the font can carry only one of
		// them.
		if (b)
			setFlag("superscript", false);
	}

	public boolean isFontSubscript() {
		return flag("subscript");
	}

	public void setFontSuperscript(boolean b) {
		setFlag("superscript", b);
		if (b)
			setFlag("subscript", false);
	}

	public boolean isFontSuperscript() {
		return flag("superscript");
	}

	/** StyleConstants.ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT. */
	public void setAlignment(int alignment) {
		setValue(ALIGNMENT_KEY, Integer.valueOf(alignment));
		invalidate();
	}

	public int getAlignment() {
		Number n = (Number) getValue(ALIGNMENT_KEY);
		return n == null ? StyleConstants.ALIGN_LEFT : n.intValue();
	}

	/** The text colour. */
	public Paint getFill() {
		Paint p = SavedStyle.getPaint(this, FILL_KEY);
		return p == null ? Color.black : p;
	}

	public void setFill(Paint p) {
		SavedStyle.setPaint(this, FILL_KEY, p);
		invalidate();
	}

	/** The style as Swing text attributes. */
	public AttributeSet getAttributes() {
		SimpleAttributeSet a = new SimpleAttributeSet();
		Font f = getFont();
		StyleConstants.setFontFamily(a, f.getFamily());
		// Swing attribute sizes are whole numbers, so a size of 10.5 becomes 11 here.
		StyleConstants.setFontSize(a, Math.round(f.getSize2D()));
		StyleConstants.setBold(a, flag("bold"));
		StyleConstants.setItalic(a, flag("italic"));
		StyleConstants.setUnderline(a, isFontUnderline());
		StyleConstants.setStrikeThrough(a, isFontStrikeThrough());
		StyleConstants.setSubscript(a, isFontSubscript());
		StyleConstants.setSuperscript(a, isFontSuperscript());
		StyleConstants.setAlignment(a, getAlignment());
		// Only a plain colour becomes a Swing foreground; any other paint leaves it unset.
		if (getFill() instanceof Color)
			StyleConstants.setForeground(a, (Color) getFill());
		return a;
	}

	/** Takes the style attributes that are set in a. */
	public void setAttributes(AttributeSet a) {
		// isDefined checks this set alone without resolving through parent sets, so attributes a
		// leaves unset keep the current style.
		if (a.isDefined(StyleConstants.FontFamily))
			setFontName(StyleConstants.getFontFamily(a));
		if (a.isDefined(StyleConstants.FontSize))
			setFontSize(StyleConstants.getFontSize(a));
		if (a.isDefined(StyleConstants.Bold))
			setFontBold(StyleConstants.isBold(a));
		if (a.isDefined(StyleConstants.Italic))
			setFontItalic(StyleConstants.isItalic(a));
		if (a.isDefined(StyleConstants.Underline))
			setFontUnderline(StyleConstants.isUnderline(a));
		if (a.isDefined(StyleConstants.StrikeThrough))
			setFontStrikeThrough(StyleConstants.isStrikeThrough(a));
		// Subscript is applied before superscript, so if a sets both true, superscript ends up on
		// and subscript off.
		if (a.isDefined(StyleConstants.Subscript))
			setFontSubscript(StyleConstants.isSubscript(a));
		if (a.isDefined(StyleConstants.Superscript))
			setFontSuperscript(StyleConstants.isSuperscript(a));
		if (a.isDefined(StyleConstants.Alignment))
			setAlignment(StyleConstants.getAlignment(a));
		if (a.isDefined(StyleConstants.Foreground))
			setFill(StyleConstants.getForeground(a));
	}

	// ---- layout and painting ----

	private Rectangle2D storedBounds() {
		Rectangle2D r = (Rectangle2D) getValue(BOUNDS_KEY);
		// No stored bounds means the default 300-wide, zero-height box at the origin.
		return r == null ? new Rectangle2D.Float(0, 0, 300, 0) : r;
	}

	/** The lines of the text wrapped to the box's width; each paragraph starts a line. */
	private List<TextLayout> layout(String text) {
		List<TextLayout> lines = new ArrayList<TextLayout>();
		Font font = getFont();
		// At least 1 keeps the wrapping width positive for a zero-width box.
		float width = (float) Math.max(1, storedBounds().getWidth());
		// The -1 limit keeps trailing empty strings, so text ending in a newline gets a final
		// blank line.
		for (String para : text.split("\n", -1)) {
			if (para.length() == 0) {
				// TextLayout rejects empty text, so a blank paragraph is laid out as one space,
				// which still gives the line its height.
				lines.add(new TextLayout(" ", font, FRC));
				continue;
			}
			AttributedString as = new AttributedString(para, font.getAttributes());
			LineBreakMeasurer m = new LineBreakMeasurer(as.getIterator(), FRC);
			// Each nextLayout takes as much as fits the width and advances the position, so the
			// loop ends once the paragraph is used up.
			while (m.getPosition() < para.length())
				lines.add(m.nextLayout(width));
		}
		return lines;
	}

	private static float height(List<TextLayout> lines) {
		float h = 0;
		for (TextLayout l : lines)
			h += l.getAscent() + l.getDescent() + l.getLeading();
		return h;
	}

	@Override
	public Shape getUntransformedOutline(boolean includeStroke) {
		Rectangle2D r = storedBounds();
		// The stored height is a minimum: e.g. stored 0 with two lines of pitch 28 gives 56, while
		// stored 100 with the same lines stays 100.
		double h = Math.max(r.getHeight(), height(layout(getText())));
		return new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), h);
	}

	@Override
	public void paintMember(float tick, Graphics2D g) {
		paintTypedText(g, getText().length());
	}

	/** Paints the first count characters of the text (all of them for a still). */
	public void paintTypedText(Graphics2D g, int count) {
		String text = getText();
		Rectangle2D r = storedBounds();
		// Drawing on a copy keeps hints, paint and stroke from reaching the caller's graphics.
		g = (Graphics2D) g.create();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		if (isEditing()) {
			g.setColor(Color.gray);
			// While editing, a grey dashed frame, 3 on and 3 off, marks the box's full outline.
			g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { 3, 3 }, 0));
			g.draw(getUntransformedOutline(false));
		}
		g.setPaint(getFill());
		float y = (float) r.getY();
		int done = 0;
		for (TextLayout l : layout(text)) {
			// y starts at the box top; adding the ascent moves it to this line's baseline.
			y += l.getAscent();
			int n = l.getCharacterCount();
			if (done < count) {
				// A line wholly inside count is drawn as laid out; the line holding the cut-off is
				// laid out again from the typed part, e.g. count 7 on a line starting at character
				// 5 draws characters 5 and 6.
				TextLayout shown = done + n <= count ? l : new TextLayout(text.substring(done, count), getFont(), FRC);
				// Visible advance ignores trailing spaces, and alignment uses the full line even
				// when only part is shown, so typed text sits where the finished line will be;
				// e.g. width 300, advance 200, centred gives x = left + 50.
				float free = (float) r.getWidth() - l.getVisibleAdvance();
				int align = getAlignment();
				float x = (float) r.getX() + (align == StyleConstants.ALIGN_CENTER ? free / 2
						: align == StyleConstants.ALIGN_RIGHT ? free : 0);
				shown.draw(g, x, y);
				underlineMisspelled(g, shown, done, x, y);
			}
			// done is the text index where the next line starts; the newline ending a paragraph is
			// in no layout, so it is stepped over here.
			done += n;
			if (done < text.length() && text.charAt(done) == '\n')
				done++;
			y += l.getDescent() + l.getLeading();
		}
		g.dispose();
	}

	private void underlineMisspelled(Graphics2D g, TextLayout l, int start, float x, float y) {
		@SuppressWarnings("unchecked")
		List<int[]> wrong = (List<int[]>) getTransientValue("misspelled");
		// Nothing is drawn unless checkSpelling has stored spans and the box is being edited.
		if (wrong == null || !isEditing())
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(Color.red);
		for (int[] w : wrong) {
			// Spans are shifted into this line's indices and clipped to it; e.g. a word at 12 to
			// 17 on a line starting at 10 with 20 characters gives 2 to 7, and words off the line
			// give a >= b and are skipped.
			int a = Math.max(w[0] - start, 0), b = Math.min(w[1] - start, l.getCharacterCount());
			if (a < b) {
				Rectangle2D r = l.getLogicalHighlightShape(a, b).getBounds2D();
				// The red line runs 2 pixels below the baseline across the word's highlighted
				// width.
				g2.draw(new java.awt.geom.Line2D.Double(x + r.getMinX(), y + 2, x + r.getMaxX(), y + 2));
			}
		}
		g2.dispose();
	}

	// ---- geometry ----

	@Override
	public void setUntransformedBounds(Rectangle2D r) {
		if (isLocked())
			return;
		// Stored as single-precision floats whatever rectangle type is passed; a locked box
		// ignores the change.
		setValue(BOUNDS_KEY, new Rectangle2D.Float((float) r.getX(), (float) r.getY(), (float) r.getWidth(), (float) r.getHeight()));
		invalidate();
	}

	@Override
	public void translateMember(double dx, double dy) {
		Rectangle2D r = storedBounds();
		// Moving goes through setUntransformedBounds, so a locked box isn't moved.
		setUntransformedBounds(new Rectangle2D.Double(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight()));
	}
}
