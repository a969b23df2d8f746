/*
 * A visual group that has no text, fill or stroke of its own and hands those properties to its
 * children instead. Each setter walks the children from first to last, passes the value to every
 * child that implements the matching interface (HasText, Fillable or HasStroke) and skips the
 * rest, then invalidates the group's rendering once. Each getter walks from last to first and
 * answers with the first match, which is the last matching child, or null, false or 0 when no
 * child matches. Transforms are not forwarded to the children; they only change the group's own
 * "transform" value.
 */
package com.t4l.visual;

import com.t4l.awt.CanTransform;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasStroke;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.net.URL;
import java.util.Map;

import javax.swing.text.AttributeSet;

public class VisualTextGroup extends VisualGroup implements Fillable, HasText, HasStroke, CanTransform {

	public static final long serialVersionUID = -345124L;

	protected VisualTextGroup(Object[] parameters, StaxDocumentReader docReader,
			DocumentAttributes groupProperties,
			DocumentNodeParseContext context) {
		super(parameters, docReader, groupProperties, context);
	}

	protected VisualTextGroup(Object[] parameters, XMLTag documentData,
			Map<String, URL> resources) {
		super(parameters, documentData, resources);
	}

	/**
	 * Copies from any VisualGroup; a VisualTextGroup argument binds to the more specific
	 * constructor below under Java overload resolution.
	 */
	protected VisualTextGroup(VisualGroup copy) {
		super(copy);
	}

	protected VisualTextGroup() {
		super();
	}

	protected VisualTextGroup(VisualTextGroup copy) {
		super(copy);
	}
	
	@Override
	public DocumentNode cloneNode() {
		// Goes through the VisualTextGroup copy constructor so that the clone keeps this subclass
		// and its delegating behaviour.
		return new VisualTextGroup(this);
	}

	public void setFont(Font font) {
		for (int a = 0; a < getChildCount(); a++) {
			// The cast assumes every child is a VisualMember; any other child makes this throw
			// ClassCastException before any later child is updated.
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasText)
				((HasText) m).setFont(font);
		}
		// Invalidated once, after the loop, so the redraw sees every child's new font; this runs
		// even when no child has text.
		getRenderer().invalidate(this, null);
	}
	
	/**
	 * With children [text A, shape B, text C], the loop starts at C and returns C's font; a group
	 * with no text child returns null.
	 */
	public Font getFont() {
		for(int a=getChildCount()-1; a>=0; a--) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof HasText) {
				return ((HasText)m).getFont();
			}
		}
		return null;
	}

	/**
	 * Only Fillable children are painted; children that are only HasText are left unchanged unless
	 * they also implement Fillable.
	 */
	public void setFill(Paint p) {
		for (int a = 0; a < getChildCount(); a++) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof Fillable)
				((Fillable) m).setFill(p);
		}
		getRenderer().invalidate(this, null);
	}
	
	public Paint getFill() {
		for(int a=getChildCount()-1; a>=0; a--) {
			VisualMember m = (VisualMember)getChildAt(a);
			if(m instanceof Fillable) {
				return ((Fillable)m).getFill();
			}
		}
		return null;
	}

	/**
	 * Same pattern as setFont, but only the font name changes, so each child keeps its own size
	 * and style.
	 */
	public void setFontName(String fontName) {
		for (int a = 0; a < getChildCount(); a++) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasText)
				((HasText) m).setFontName(fontName);
		}
		getRenderer().invalidate(this, null);
	}

	public void setFontSize(float size) {
		for (int a = 0; a < getChildCount(); a++) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasText)
				((HasText) m).setFontSize(size);
		}
		getRenderer().invalidate(this, null);
	}

	public void setFontBold(boolean bold) {
		for (int a = 0; a < getChildCount(); a++) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasText)
				((HasText) m).setFontBold(bold);
		}
		getRenderer().invalidate(this, null);
	}

	public void setFontStrikeThrough(boolean strikeThrough) {
		for (int a = 0; a < getChildCount(); a++) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasText)
				((HasText) m).setFontStrikeThrough(strikeThrough);
		}
		getRenderer().invalidate(this, null);
	}

	public void setFontSubscript(boolean subscript) {
		for (int a = 0; a < getChildCount(); a++) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasText)
				((HasText) m).setFontSubscript(subscript);
		}
		getRenderer().invalidate(this, null);
	}

	public void setFontSuperscript(boolean superscript) {
		for (int a = 0; a < getChildCount(); a++) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasText)
				((HasText) m).setFontSuperscript(superscript);
		}
		getRenderer().invalidate(this, null);
	}

	/**
	 * Every text child gets the same alignment value; the group stores none itself.
	 */
	public void setAlignment(int alignment) {
		for (int a = 0; a < getChildCount(); a++) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasText)
				((HasText) m).setAlignment(alignment);
		}
		getRenderer().invalidate(this, null);
	}

	public void setFontItalic(boolean italic) {
		for (int a = 0; a < getChildCount(); a++) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasText)
				((HasText) m).setFontItalic(italic);
		}
		getRenderer().invalidate(this, null);
	}

	public void setFontUnderline(boolean u) {
		for (int a = 0; a < getChildCount(); a++) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasText)
				((HasText) m).setFontUnderline(u);
		}
		getRenderer().invalidate(this, null);
	}

	/**
	 * False means either that the last text child is not underlined or that there is no text child
	 * at all; callers cannot tell these two cases apart.
	 */
	public boolean isFontUnderline() {
		for (int a = getChildCount() - 1; a >= 0; a--) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasText)
				return ((HasText) m).isFontUnderline();
		}
		return false;
	}

	public boolean isFontStrikeThrough() {
		for (int a = getChildCount() - 1; a >= 0; a--) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasText)
				return ((HasText) m).isFontStrikeThrough();
		}
		return false;
	}

	public boolean isFontSubscript() {
		for (int a = getChildCount() - 1; a >= 0; a--) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasText)
				return ((HasText) m).isFontSubscript();
		}
		return false;
	}

	public boolean isFontSuperscript() {
		for (int a = getChildCount() - 1; a >= 0; a--) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasText)
				return ((HasText) m).isFontSuperscript();
		}
		return false;
	}

	/**
	 * 0 is returned when no child has text, so an empty group reports the same value as a child
	 * whose alignment is 0.
	 */
	public int getAlignment() {
		for (int a = getChildCount() - 1; a >= 0; a--) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasText)
				return ((HasText) m).getAlignment();
		}
		return 0;
	}

	/**
	 * Only the last text child's attributes are returned, even if earlier text children hold
	 * different ones.
	 */
	public AttributeSet getAttributes() {
		for (int a = getChildCount() - 1; a >= 0; a--) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasText)
				return ((HasText) m).getAttributes();
		}
		return null;
	}

	/**
	 * The same AttributeSet reference is passed to each text child in turn.
	 */
	public void setAttributes(AttributeSet attributes) {
		for (int a = 0; a < getChildCount(); a++) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasText)
				((HasText) m).setAttributes(attributes);
		}
		getRenderer().invalidate(this, null);
	}

	public Stroke getStroke() {
		for (int a = getChildCount() - 1; a >= 0; a--) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasStroke)
				return ((HasStroke) m).getStroke();
		}
		return null;
	}

	public Paint getStrokePaint() {
		for (int a = getChildCount() - 1; a >= 0; a--) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasStroke)
				return ((HasStroke) m).getStrokePaint();
		}
		return null;
	}

	/**
	 * Returns one child's stroked shape, the last stroking child's, and not a union of all the
	 * children's outlines.
	 */
	public Shape getStrokedShape() {
		for (int a = getChildCount() - 1; a >= 0; a--) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasStroke)
				return ((HasStroke) m).getStrokedShape();
		}
		return null;
	}

	public boolean isStrokeActive() {
		for (int a = getChildCount() - 1; a >= 0; a--) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasStroke)
				return ((HasStroke) m).isStrokeActive();
		}
		return false;
	}

	/**
	 * Stroke and paint are set separately, so changing the stroke keeps each child's stroke paint
	 * and active flag.
	 */
	public void setStroke(Stroke s) {
		for (int a = 0; a < getChildCount(); a++) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasStroke)
				((HasStroke) m).setStroke(s);
		}
		getRenderer().invalidate(this, null);
	}

	public void setStrokeActive(boolean active) {
		for (int a = 0; a < getChildCount(); a++) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasStroke)
				((HasStroke) m).setStrokeActive(active);
		}
		getRenderer().invalidate(this, null);
	}

	public void setStrokePaint(Paint p) {
		for (int a = 0; a < getChildCount(); a++) {
			VisualMember m = (VisualMember) getChildAt(a);
			if (m instanceof HasStroke)
				((HasStroke) m).setStrokePaint(p);
		}
		getRenderer().invalidate(this, null);
	}

	/**
	 * Unlike the property setters above, this only stores the value and does not call the
	 * renderer's invalidate.
	 */
	public void setTransform(AffineTransform transform) {
		setValue("transform", transform);
	}

	/**
	 * A locked group ignores the request without any error.
	 */
	public void transform(AffineTransform newTransform) {
		if (isLocked())
			return;
		AffineTransform temp = getTransform();
		// preConcatenate applies newTransform after the current one: with current translate(10,0)
		// and new scale(2), point (1,0) goes to (11,0) and then to (22,0).
		temp.preConcatenate(newTransform);
		// A zero determinant, for example from a scale of 0 on one axis, would collapse the group
		// to a line or point that cannot be inverted; setTransform is never reached in that case.
		if (temp.getDeterminant() == 0) {
			// Prints the current transform, the requested one and their product to standard error
			// before throwing.
			System.err.println(getTransform() + "\n" + newTransform + "\n"
					+ temp);
			throw new RuntimeException("Transforming the current matrix as "
					+ "requested makes a non-invertible transform.");
		}
		setTransform(temp);
	}
}
