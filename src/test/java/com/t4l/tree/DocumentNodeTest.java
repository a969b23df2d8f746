/*
 * Checks that a canvas copied by Java serialization keeps its ID, its child's parent link, its
 * image pixels and a stored paint. Also checks that a cloned node added to the same document gets
 * a new ID while both stay findable by ID.
 */
package com.t4l.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualShape;

import java.awt.GradientPaint;
import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

/** Nodes copied by serialization (clipboard, collaboration) and IDs kept unique in a document. */
public class DocumentNodeTest {
	@Test
	public void serializedSubtreeKeepsImagesAndParents() throws Exception {
		VisualCanvas canvas = new VisualCanvas(100, 100);
		BufferedImage bi = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		// One known pixel shows whether the image data survives the copy.
		bi.setRGB(1, 2, 0xff123456);
		canvas.add(new VisualImage(bi));
		// GradientPaint, like BufferedImage, is not Serializable, so this checks how the canvas
		// writes values of that kind.
		canvas.setValue("gradient", new GradientPaint(0, 0, Color.red, 10, 10, Color.blue));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(canvas);
		out.close();
		VisualCanvas copy = (VisualCanvas) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals(canvas.getID(), copy.getID());
		VisualImage image = (VisualImage) copy.getChildAt(0);
		assertSame(copy, image.getParent());
		assertEquals(0xff123456, image.getBufferedImage().getRGB(1, 2));
		assertEquals(Color.blue, ((GradientPaint) copy.getValue("gradient")).getColor2());
	}

	@Test
	public void aCloneAddedToTheDocumentGetsItsOwnID() {
		VisualCanvas canvas = new VisualCanvas(100, 100);
		VisualShape shape = new VisualShape(new Rectangle2D.Float(0, 0, 5, 5));
		canvas.add(shape);
		Document doc = canvas.getDocument();
		DocumentNode clone = shape.cloneNode();
		// Until it is added, the clone carries the original's ID.
		assertEquals(shape.getID(), clone.getID());
		canvas.add(clone);
		// Adding it to the canvas that already holds that ID gives it a new one.
		assertNotEquals(shape.getID(), clone.getID());
		// The document then maps each ID to its own node.
		assertSame(shape, doc.getObjectByID(shape.getID()));
		assertSame(clone, doc.getObjectByID(clone.getID()));
	}
}
