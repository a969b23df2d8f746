package com.t4l.visual;

import com.bric.geom.AreaX;
import com.t4l.awt.CanTransform;
import com.t4l.geom.RectangularTransform;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.xbric.geom.TransformUtils;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.Map;

/**
 * A {@link VisualGroup} which can be transformed.
 */
public class VisualTransformableGroup extends VisualGroup implements
		CanTransform {

	private static final long serialVersionUID = 1L;
	/**
	 * The value key under which the applied transform is stored.
	 */
	private static final String APPLIED_TRANSFORM_KEY = "applied transform";

	protected VisualTransformableGroup() {
		super();
	}

	protected VisualTransformableGroup(Object[] parameters,
			StaxDocumentReader docReader,
			DocumentAttributes groupProperties,
			DocumentNodeParseContext context) {
		super(parameters, docReader, groupProperties, context);
	}

	protected VisualTransformableGroup(Object[] parameters,
			XMLTag documentData,
			Map<String, URL> resources) {
		super(parameters, documentData, resources);
	}

	protected VisualTransformableGroup(VisualGroup copy) {
		super(copy);
	}
	
	@Override
	public DocumentNode cloneNode() {
		return new VisualTransformableGroup(this);
	}

	/**
	 * Clip art that is not a button only changes its own matrix. Every other group bakes the
	 * transform into its children, its outline and its clip.
	 */
	public synchronized void transform(AffineTransform newTransform) {
		if ((!isButton()) && isClipArt()) {
			// clip art only changes its own transform
			if (isLocked()) {
				// don't bother making this transform
				return;
			}
			AffineTransform temp = getTransform();
			temp.preConcatenate(newTransform);
			if (temp.getDeterminant() == 0) {
				System.err.println(getTransform() + "\n" + newTransform
						+ "\n" + temp);
				throw new RuntimeException("Transforming the current matrix as "
						+ "requested makes a non-invertible transform.");
			}
			setTransform(temp);
			return;
		}

		// fold the current transform into the new one and reset the current transform
		AffineTransform current = getTransform();
		if (!current.isIdentity()) {
			current.preConcatenate(newTransform);
			newTransform = current;
			setTransform(new AffineTransform());
		}
		
		AffineTransform applied = getAppliedTransform();
		applied.preConcatenate(newTransform);
		// This check comes before any child, outline or clip is touched.
		if (applied.getDeterminant() == 0) {
			throw new RuntimeException("Illegal transform.");
		}
		
		setAppliedTransform(applied);
		// Every child must implement CanTransform, or the cast fails partway through the loop.
		for (int a = 0; a < getChildCount(); a++) {// transform each of the members
			VisualMember m = (VisualMember) getChildAt(a);
			((CanTransform) m).transform(newTransform);
		}

		Shape outline = (Shape) getValue("untransformed member outline");
		// AreaX and GeneralPath outlines are changed in place. Any other shape is replaced by a
		// transformed copy.
		if (outline instanceof AreaX) {
			((AreaX) outline).transform(newTransform);
		} else if (outline instanceof GeneralPath) {
			((GeneralPath) outline).transform(newTransform);
		} else {
			outline = newTransform.createTransformedShape(outline);
		}
		clearCachedShapes(true);
		getRenderer().invalidate(this, null);
		setValue("untransformed member outline", outline, true);

		// transform the clipping path, if it exists
		Shape clip = getClipping();
		if (clip != null) {
			GeneralPath p = null;
			if (clip instanceof GeneralPath) {
				p = (GeneralPath) clip;
			} else {
				p = new GeneralPath(clip);
			}
			p.transform(newTransform);
			setClipping(p);
		}
	}

	/**
	 * Sets the current transform and records it as the applied transform.
	 */
	public synchronized void setTransform(AffineTransform t) {
		// the 'untransformed member outline' and 'bounds' values are left unchanged
		setValue("transform", t);
		
		setAppliedTransform(t);

		clearCachedShapes(false);
		setDirty(true);
	}

	@Override
	public VisualMember[] ungroup() {
		VisualMember[] members = super.ungroup();
		for (int a = 0; a < getChildCount(); a++)
			((CanTransform) members[a]).transform(getTransform());
		return members;
	}

	/**
	 * Returns a copy, or identity when nothing is stored, so callers such as transform() can
	 * change it freely.
	 */
	public AffineTransform getAppliedTransform() {
		AffineTransform t = (AffineTransform) getValue(APPLIED_TRANSFORM_KEY);
		if (t == null)
			return new AffineTransform();
		return (AffineTransform) t.clone();
	}

	/**
	 * Sets the transform that is applied.
	 * @param t - the transform to declare as "applied"
	 */
	private void setAppliedTransform(AffineTransform t) {
		setValue(APPLIED_TRANSFORM_KEY, t);
	}

	@Override
	public void setUntransformedBounds(Rectangle2D r) {
		// A zero-width or zero-height target would give a mapping with determinant 0. For example,
		// a width ratio of 0/10 zeroes the matrix's x scale.
		if (Math.abs(r.getWidth()) < 1e-6 || Math.abs(r.getHeight()) < 1e-6)
			throw new IllegalArgumentException(r.toString());
		Rectangle2D src = getUntransformedBounds();
		RectangularTransform t = new RectangularTransform(src, r);
		try {
			setTransform(t.createAffineTransform());
		} catch (RuntimeException exc) {
			System.err.println("setUntransformedBounds src = " + src);
			System.err.println("setUntransformedBounds r = " + r);
			System.err.println("setUntransformedBounds t = " + t);
			throw exc;
		}
	}

	/**
	 * Works through transform(), so the clip-art and lock rules apply here as well.
	 */
	public void setBounds(Rectangle2D r, boolean withTransform) {
		// gets the bounds we wish to adjust, then repositions or resizes the member as needed to match the new bounds
		Rectangle2D origBounds;
		if (withTransform)
			origBounds = (Rectangle2D) getTransformedBounds().clone();
		else
			origBounds = (Rectangle2D) getUntransformedBounds().clone();

		AffineTransform t = TransformUtils.createAffineTransform(origBounds, r);
		transform(t);
	}
	
}
