/*
 * Writes a canvas or a single member to XML with a StAX writer, reads it back through
 * StaxDocumentReader and DocumentNodeFactory, and compares the painted pixels before and after.
 * makeCanvas, halves, pixels, write and read are shared with the other visual tests. Later indexes
 * rely on makeCanvas adding the shape, the text box and the image in that order.
 */
package com.t4l.visual;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A canvas written to its XML and read back paints the same pixels. */
public class VisualCanvasRoundTripTest {
	/** A square picture, its left half in one colour and its right half in another. */
	static BufferedImage halves(int size, Color left, Color right) {
		BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(left);
		g.fillRect(0, 0, size / 2, size);
		g.setColor(right);
		// The right half starts at size / 2 and is size - size / 2 wide, so odd sizes leave no
		// gap: size 31 gives 15 and 16 columns.
		g.fillRect(size / 2, 0, size - size / 2, size);
		g.dispose();
		return bi;
	}

	static VisualCanvas makeCanvas() {
		VisualCanvas canvas = new VisualCanvas(200, 150);
		canvas.setFill(new Color(230, 240, 255));
		VisualShape shape = new VisualShape(new Ellipse2D.Float(20, 20, 80, 60));
		shape.setFill(Color.red);
		shape.setStrokePaint(Color.blue);
		canvas.add(shape);
		VisualTextBox text = new VisualTextBox("Hello frames");
		text.setFontSize(20);
		text.setUntransformedBounds(new Rectangle2D.Float(10, 100, 180, 0));
		canvas.add(text);
		// A 30-pixel picture shown in 40 by 40 bounds, so it is drawn scaled.
		VisualImage image = new VisualImage(halves(30, Color.green, Color.magenta));
		image.setBounds(new Rectangle2D.Float(150, 20, 40, 40));
		canvas.add(image);
		return canvas;
	}

	static int[] pixels(VisualCanvas c) {
		BufferedImage bi = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		c.paint(g, true);
		g.dispose();
		// Pixels come back row by row, so the one at (x, y) sits at y times the width plus x.
		return bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth());
	}

	static String write(DocumentNode n) throws Exception {
		StringWriter sw = new StringWriter();
		XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
		w.writeStartDocument();
		n.outputXML(w, null);
		w.writeEndDocument();
		w.close();
		return sw.toString();
	}

	static DocumentNode read(String xml) throws Exception {
		byte[] b = xml.getBytes(StandardCharsets.UTF_8);
		// The reader is given the byte count along with the stream.
		StaxDocumentReader r = new StaxDocumentReader(new ByteArrayInputStream(b), b.length);
		// Parsed with an empty URL map in the context.
		return DocumentNodeFactory.createDocumentNode(r, new DocumentNodeParseContext(null, new HashMap<String, URL>()), null);
	}

	@Test
	public void canvasReadBackPaintsTheSame() throws Exception {
		VisualCanvas canvas = makeCanvas();
		int[] before = pixels(canvas);
		DocumentNode copy = read(write(canvas));
		assertTrue(copy instanceof VisualCanvas);
		assertEquals(3, copy.getChildCount());
		assertTrue(copy.getChildAt(1) instanceof VisualTextBox);
		assertEquals("Hello frames", ((VisualTextBox) copy.getChildAt(1)).getText());
		assertArrayEquals(before, pixels((VisualCanvas) copy));
	}

	@Test
	public void groupsReadBackAsTheirKind() throws Exception {
		VisualCanvas canvas = new VisualCanvas(200, 150);
		VisualTextBox a = new VisualTextBox("one"), b = new VisualTextBox("two");
		b.translate(0, 60);
		canvas.add(a);
		canvas.add(b);
		canvas.add(VisualGroup.factory.create(new VisualMember[] { a, b }));
		int[] before = pixels(canvas);
		VisualCanvas copy = (VisualCanvas) read(write(canvas));
		// Grouping moved both text boxes into the group, so the canvas holds only the group.
		assertEquals(1, copy.getChildCount());
		// A group of text boxes comes back as the text group kind.
		assertTrue(copy.getChildAt(0) instanceof VisualTextGroup);
		assertEquals(2, copy.getChildAt(0).getChildCount());
		assertArrayEquals(before, pixels(copy));
	}

	@Test
	public void aChangedValueChangesThePixels() throws Exception {
		VisualCanvas canvas = makeCanvas();
		int[] before = pixels(canvas);
		VisualCanvas copy = (VisualCanvas) read(write(canvas));
		((VisualShape) copy.getChildAt(0)).setFill(Color.yellow);
		// Index 60 x 200 + 60 is pixel (60, 60). It lies inside the ellipse centred at (60, 50)
		// with radii 40 and 30, so the new fill shows there.
		assertNotEquals(before[60 * 200 + 60], pixels(copy)[60 * 200 + 60]);
	}

	@Test
	public void aMemberSavedAsPlainXmlLoadsFromItsFile(@TempDir File dir) throws Exception {
		VisualCanvas canvas = makeCanvas();
		File file = new File(dir, "shape.xml");
		// Only the shape's own XML goes to the file, with no canvas around it.
		Files.write(file.toPath(), write(canvas.getChildAt(0)).getBytes(StandardCharsets.UTF_8));
		VisualMember m = new DocumentNodeFactory().getVisualMember(file);
		assertTrue(m instanceof VisualShape, "the shape is read back");
		assertEquals(Color.red, ((VisualShape) m).getFill());
	}
}
