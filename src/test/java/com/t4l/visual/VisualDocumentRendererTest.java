/*
 * Checks VisualDocumentRenderer on document files built in memory. Each file is a zip whose
 * document.xml holds the written tree and whose optional preview.png holds a stored image. The
 * renderer's image and component are compared with painting the canvas directly, and its thumbnail
 * with the stored preview. Bytes that are not such a file must raise an IOException.
 */
package com.t4l.visual;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.t4l.tree.DocumentNode;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

/** The document viewer shows a saved file and makes its image and thumbnail. */
public class VisualDocumentRendererTest {
	static byte[] save(DocumentNode root, BufferedImage preview) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the zip at the end of the block finishes it before its bytes are taken.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("document.xml"));
			zip.write(VisualCanvasRoundTripTest.write(root).getBytes(StandardCharsets.UTF_8));
			if (preview != null) {
				zip.putNextEntry(new ZipEntry("preview.png"));
				ImageIO.write(preview, "png", zip);
			}
		}
		return bytes.toByteArray();
	}

	@Test
	public void showsTheFirstFrameOfASavedMovie() throws Exception {
		VisualCanvasGroup frames = new VisualCanvasGroup();
		frames.add(VisualCanvasRoundTripTest.makeCanvas());
		frames.add(new VisualCanvas(200, 150));
		// An animation of two frames: the first is the sample canvas and the second is blank.
		byte[] file = save(new VisualTreeAnimation(frames), new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB));
		VisualDocumentRenderer r = new VisualDocumentRenderer(new ByteArrayInputStream(file), null);
		// The image made from the file matches a freshly built sample canvas, so the first frame
		// is what is shown.
		assertArrayEquals(VisualCanvasRoundTripTest.pixels(VisualCanvasRoundTripTest.makeCanvas()),
				r.createImage(200, 150).getRGB(0, 0, 200, 150, null, 0, 200));
	}

	@Test
	public void showsASavedCanvas() throws Exception {
		VisualCanvas canvas = VisualCanvasRoundTripTest.makeCanvas();
		// The preview is made from the canvas and stored as preview.png.
		BufferedImage preview = canvas.createPreviewImage(new Dimension(100, 100));
		VisualDocumentRenderer r = new VisualDocumentRenderer(new ByteArrayInputStream(save(canvas, preview)), null);
		// The preferred size is the canvas size, 200 by 150.
		assertEquals(new Dimension(200, 150), r.getPreferredSize());

		BufferedImage expected = new BufferedImage(200, 150, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = expected.createGraphics();
		canvas.paint(g, true);
		g.dispose();
		BufferedImage image = r.createImage(200, 150);
		assertArrayEquals(expected.getRGB(0, 0, 200, 150, null, 0, 200), image.getRGB(0, 0, 200, 150, null, 0, 200));

		BufferedImage thumbnail = r.createThumbnail();
		assertNotNull(thumbnail);
		assertEquals(preview.getWidth(), thumbnail.getWidth());
		// The thumbnail matches the stored preview in width and at (30, 25).
		assertEquals(preview.getRGB(30, 25), thumbnail.getRGB(30, 25));

		JComponent c = r.createJComponent(false);
		assertEquals(new Dimension(200, 150), c.getPreferredSize());
	}

	@Test
	public void showsAFileWithoutAPreviewWithTheThumbnailAsked() throws Exception {
		VisualCanvas canvas = VisualCanvasRoundTripTest.makeCanvas();
		// Saved without preview.png.
		VisualDocumentRenderer r = new VisualDocumentRenderer(new ByteArrayInputStream(save(canvas, null)), null);
		JComponent c = r.createJComponent(true); // as the viewer's main makes it
		// Sized by hand, as no layout manager sizes it outside a window.
		c.setSize(200, 150);
		BufferedImage shown = new BufferedImage(200, 150, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = shown.createGraphics();
		c.paint(g);
		g.dispose();
		assertArrayEquals(VisualCanvasRoundTripTest.pixels(canvas), shown.getRGB(0, 0, 200, 150, null, 0, 200));
	}

	@Test
	public void refusesAFileThatIsNotADocument() {
		byte[] text = "not a document".getBytes(StandardCharsets.UTF_8);
		// Plain text has neither zip structure nor a document entry, so the renderer is refused at
		// construction.
		assertThrows(IOException.class, () -> new VisualDocumentRenderer(new ByteArrayInputStream(text), null));
	}
}
