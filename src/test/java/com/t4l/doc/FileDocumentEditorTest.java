/*
 * Builds a two-frame movie tree, saves it through FileDocumentEditor, and parses it back with
 * DocumentParser. The reloaded tree is compared with the original by shape, node IDs and the XML
 * each one writes. MetaInfo then reads metadata from the saved file: the creator built from
 * Application.setApplication, the fullscreen flag, and one preview per canvas in frame order. The
 * second test writes through the static write method, with true as its third argument, to a .frv
 * file and expects fullscreen to read back as true.
 */
package com.t4l.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.Application;
import com.t4l.action.ActionManager;
import com.t4l.doc.swing.DocumentParser;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringWriter;
import java.util.Iterator;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A project saved through its editor and opened again holds the same tree and values. */
public class FileDocumentEditorTest {
	@TempDir
	File dir;

	static VisualTreeAnimation makeMovie() {
		// A canvas group built with a size already holds a first canvas at index 0, which is cast
		// and named here.
		VisualCanvasGroup frames = new VisualCanvasGroup(320, 240);
		VisualCanvas first = (VisualCanvas) frames.getChildAt(0);
		first.setName("First");
		first.add(new VisualShape(new Ellipse2D.Float(10, 10, 100, 50)));
		VisualTextBox text = new VisualTextBox("Hello");
		first.add(text);
		VisualCanvas second = new VisualCanvas(320, 240);
		second.setName("Second");
		// The second canvas gets a fill colour and an 8 by 8 image with one set pixel, so colour
		// and image data must also survive the round trip.
		second.setFill(Color.orange);
		BufferedImage bi = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(2, 3, 0xff00ff00);
		VisualImage image = new VisualImage(bi);
		image.setBounds(new Rectangle2D.Float(50, 50, 40, 40));
		second.add(image);
		frames.add(second);
		return new VisualTreeAnimation(frames);
	}

	/**
	 * Serialises a node through the StAX writer to a string, so two trees can be compared on every
	 * value they write, not only on the spot checks.
	 */
	static String xml(DocumentNode n) throws Exception {
		StringWriter sw = new StringWriter();
		XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
		n.outputXML(w, null);
		w.close();
		return sw.toString();
	}

	@Test
	public void savedDocumentReadsBackTheSame() throws Exception {
		// Sets the application name and version, which reappear in the saved file's creator value
		// "Frames 5.03".
		Application.setApplication("Frames", "FR", 5.03f);
		VisualTreeAnimation movie = makeMovie();
		Document doc = new Document(movie);
		ActionManager am = new ActionManager(doc);
		File file = new File(dir, "movie.f5d");
		FileDocumentEditor editor = new FileDocumentEditor(doc, null, new SelectionModel(), am, null, null, file);
		// A successful save returns true and clears the dirty state.
		assertTrue(editor.save());
		assertFalse(editor.isDirty());

		DocumentNode read = new DocumentParser().parse(null, file, null, false);
		assertTrue(read instanceof VisualTreeAnimation);
		// Child 0 of the read animation is the canvas group, holding both canvases.
		assertEquals(2, read.getChildAt(0).getChildCount());
		assertEquals("Second", read.getChildAt(0).getChildAt(1).getName());
		// The image node on the second canvas keeps its ID across saving and loading.
		assertEquals(movie.getChildAt(0).getChildAt(1).getChildAt(0).getID(), read.getChildAt(0).getChildAt(1).getChildAt(0).getID());
		assertNotNull(read.getTransientValue("checksum"));
		assertEquals(xml(movie), xml(read));

		MetaInfo meta = new MetaInfo(file);
		assertEquals("Frames 5.03", meta.getValue("creator"));
		// A file saved through the editor is expected to read back as not full screen.
		assertEquals(Boolean.FALSE, meta.getValue("fullscreen"));
		Iterator<MetaInfo.Preview> previews = meta.getPreviews();
		// Previews come in canvas order: a canvas-type preview for First, with an image, then one
		// for Second.
		MetaInfo.Preview p = previews.next();
		assertEquals("canvas", p.getType());
		assertEquals("First", p.getName());
		assertNotNull(p.getImage());
		assertEquals("Second", previews.next().getName());
	}

	@Test
	public void frvFilesOpenFullScreen() throws Exception {
		Application.setApplication("Frames", "FR", 5.03f);
		File file = new File(dir, "show.frv");
		FileDocumentEditor.write(new Document(makeMovie()), file, true, null);
		assertEquals(Boolean.TRUE, new MetaInfo(file).getValue("fullscreen"));
	}
}
