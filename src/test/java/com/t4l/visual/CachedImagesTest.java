/*
 * Checks cached images against fresh painting in three cases: a group's image saved to disk and
 * read back, a picture fill placed in canvas coordinates, and a frame thumbnail copied to another
 * canvas. Groups are painted through paintGroup, which shifts by 5 pixels and clips to one
 * 100-pixel half. Each call therefore paints one square of the red and blue pair.
 */
package com.t4l.visual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.awt.CachingTexturePaint;
import com.t4l.frames.FramesTestSupport;
import com.t4l.visual.renderer.OriginalVisualGroupRenderer;
import com.t4l.visual.renderer.OriginalVisualShapeRenderer;
import com.t4l.visual.renderer.VisualComponentRenderer.CachedState;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Images kept for frames, groups and fills show what painting them afresh shows. */
public class CachedImagesTest {
	static VisualShape square(int x, Color fill) {
		VisualShape s = new VisualShape(new Rectangle2D.Float(x, 0, 100, 100));
		s.setFill(fill);
		// With no stroke, only the fill colours the pixels checked.
		s.setStrokeActive(false);
		return s;
	}

	static BufferedImage paintGroup(OriginalVisualGroupRenderer r, VisualGroup group, int clipX) {
		BufferedImage bi = new BufferedImage(210, 110, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.translate(5, 5); // an image painted with no transform at all is never reused
		g.clipRect(clipX, 0, 100, 100);
		r.paintMemberChildren(g, group, null);
		g.dispose();
		return bi;
	}

	@Test
	public void aGroupImageWrittenToDiskComesBackAsLastPainted() {
		VisualCanvas canvas = new VisualCanvas(200, 100);
		VisualShape red = square(0, Color.red), blue = square(100, Color.blue);
		canvas.add(red);
		canvas.add(blue);
		VisualGroup group = VisualGroup.factory.create(new VisualMember[] { red, blue });
		canvas.add(group);
		group.setDirty(false); // as after saving
		OriginalVisualGroupRenderer r = new OriginalVisualGroupRenderer();
		// After the 5-pixel shift the red square covers 5 to 105, so (55, 55) lies inside it.
		assertEquals(Color.red.getRGB(), paintGroup(r, group, 0).getRGB(55, 55));
		// Caching and then uncaching leaves the state IN_MEMORY, which the message reads as the
		// image being loaded back from disk.
		r.cache(group);
		r.uncache(group);
		assertEquals(CachedState.IN_MEMORY, r.isCached(group), "the image is read back from disk");
		// Clip x 100 paints the blue half; (155, 55) lies in its shifted span of 105 to 205.
		assertEquals(Color.blue.getRGB(), paintGroup(r, group, 100).getRGB(155, 55)); // the other half: painted again
		// Caching again must store the newer image, with the blue half, not the one first written.
		r.cache(group);
		r.uncache(group);
		assertEquals(Color.blue.getRGB(), paintGroup(r, group, 100).getRGB(155, 55), "the image last painted is read back");
	}

	@Test
	public void aPictureFillLiesWhereItIsAnchoredInAShapeAwayFromTheCorner() {
		VisualShape shape = square(60, Color.white);
		// The 200-pixel texture is anchored at (0, 0) while the shape spans x 60 to 160. So x 80
		// falls in the texture's red half and x 140 in its blue half. Anchored at the shape's
		// corner instead, x 140 would be 80 pixels into the texture and red.
		shape.setFill(new CachingTexturePaint(VisualCanvasRoundTripTest.halves(200, Color.red, Color.blue), new Rectangle2D.Float(0, 0, 200, 200)));
		BufferedImage bi = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		new OriginalVisualShapeRenderer().paintFill(g, shape);
		g.dispose();
		assertEquals(Color.red.getRGB(), bi.getRGB(80, 50));
		assertEquals(Color.blue.getRGB(), bi.getRGB(140, 50));
	}

	@Test
	public void aThumbnailCopiedForAFrameForgetsItsImagesWhenThatFrameChanges(@TempDir File dir) {
		FramesTestSupport.settings(dir);
		VisualCanvas a = new VisualCanvas(200, 150), b = new VisualCanvas(200, 150);
		VisualCanvasThumbnail t = a.getThumbnail();
		t.getThumbnail(new BufferedImage(100, 75, BufferedImage.TYPE_INT_ARGB), 0);
		VisualCanvasThumbnail copy = t.cloneThumbnails(b);
		assertTrue(copy.hasThumbnail(0));
		// Set clean first, so the following call to dirty is a change.
		b.setDirty(false);
		b.setDirty(true);
		assertFalse(copy.hasThumbnail(0), "the changed frame is painted again");
	}
}
