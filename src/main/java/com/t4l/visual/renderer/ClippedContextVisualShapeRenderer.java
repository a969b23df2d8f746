package com.t4l.visual.renderer;

import com.bric.geom.AreaX;
import com.bric.geom.Clipper;
import com.bric.geom.RectangleReader;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualShape;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

/**
 * This VisualShapeRenderer is meant for non-solid fills. The fill is rendered
 * through a paint context into a device-space scratch image, which is then
 * either clipped to the shape or has everything outside the shape cleared with
 * antialiasing.
 */
public class ClippedContextVisualShapeRenderer extends BasicVisualShapeRenderer
{

	/**
	 * A null clip returns the shape unchanged. A rectangular clip goes through Clipper, and any
	 * other clip goes through an area intersection.
	 */
	private Shape intersect(Shape shape,Shape clipping) {
		if(clipping==null) {
			return shape;
		}
		Rectangle2D r = RectangleReader.convert(clipping);
		if(r!=null) {
			return Clipper.clipToRect(shape,r);
		} else {
			AreaX intersectionArea = new AreaX(shape);
			AreaX clippingArea = new AreaX(clipping);
			intersectionArea.intersect(clippingArea);
			return intersectionArea;
		}
	}

	@Override
	public void paintFill(Graphics2D g,VisualShape visualShape) {
		if(visualShape.getClipping()!=null) {
			/*
			 * Fall back to the more generic implementation when the shape
			 * has a clipping.
			 */
			super.paintFill(g,visualShape);
			return;
		}
		Shape oldClip = g.getClip();
		AffineTransform oldTransform = g.getTransform();
		Paint fill = visualShape.getFill();
		Shape shape = visualShape.getUntransformedOutline(false);
		BufferedImage scratch = null;
		PaintContext context = null;
		try {
			// The outline is intersected with the graphics clip in user space and then moved to
			// device space, so b is in device pixels.
			shape = intersect(shape,oldClip);
			shape = g.getTransform().createTransformedShape(shape);
			Rectangle b;
			try {
				b = MiscAWT.getBounds(shape,null,null).getBounds();
			} catch(EmptyShapeException e) {
				return;
			}
			if(b.width==0 || b.height==0) {
				return;
			}
			// The graphics transform is applied first and the shift comes after. If the device
			// bounds start at (100,50), a user point landing on device (100,50) becomes scratch
			// pixel (0,0).
			AffineTransform at = AffineTransform.getTranslateInstance(-b.x,-b.y);
			at.concatenate(oldTransform);
			scratch = ImageUtilities.checkoutImage(b.width,b.height,BufferedImage.TYPE_INT_ARGB);

			try {
				context = fill.createContext(scratch.getColorModel(),b,b,at,g.getRenderingHints());
			} catch(IllegalArgumentException iae) {
				/*
				 * This method throws an IllegalArgumentException if the result
				 * transform (the arg) cannot be inverted.
				 */
				return;
			}
			// The context may return a larger raster than requested, so when sizes differ only the
			// top-left b.width by b.height block is copied.
			Raster r = context.getRaster(0,0,scratch.getWidth(),scratch.getHeight());
			if(r.getWidth()==b.width && r.getHeight()==b.height) {
				scratch.getRaster().setDataElements(0,0,r);
			} else {
				int[] intArray = new int[b.width*b.height];
				r.getDataElements(0,0,b.width,b.height,intArray);
				scratch.getRaster().setDataElements(0,0,b.width,b.height,intArray);
			}
			/*
			 * If an opaque stroke covers the edges of the shape, a hard clip
			 * is enough. If not, everything outside the shape is cleared with
			 * antialiasing, which is more expensive.
			 */
			boolean isStrokeCoveringEdges = isStrokeCoveringEdges(visualShape);
			if(!isStrokeCoveringEdges) {
				{
					Graphics2D g2 = scratch.createGraphics();
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
					g2.setComposite(AlphaComposite.Clear);
					/*
					 * Clip the existing fill to our outline, and anti-alias the
					 * edge to prevent 'hard cuts'
					 */
					AreaX outside = new AreaX(new Rectangle(b.x,b.y,b.width,b.height));
					outside.subtract(shape);
					// The outside region is built in device space and then shifted into scratch
					// coordinates.
					outside.transform(AffineTransform.getTranslateInstance(-b.x,-b.y));
					g2.fill(outside);
					g2.dispose();
				}
			}
			// Both the scratch image and the shape are in device pixels, so they are drawn with
			// the identity transform. The finally block restores the transform and clip, including
			// on early returns.
			g.setTransform(new AffineTransform());
			if(isStrokeCoveringEdges) {
				g.clip(shape);
			}
			g.drawImage(scratch,b.x,b.y,null);
		} finally {
			ImageUtilities.checkinImage(scratch);
			if(context!=null) {
				context.dispose();
			}
			g.setTransform(oldTransform);
			g.setClip(oldClip);
		}
	}
	private boolean isStrokeCoveringEdges(VisualShape visualShape) {
		return visualShape.isStrokeActive() && visualShape.getStrokePaint().getTransparency()==Transparency.OPAQUE && visualShape.getClipping()==null;
	}
}
