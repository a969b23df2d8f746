/*
 * Tests that four kinds of web object on a frame save with the project and come back with their
 * previews after reopening. A local server answers the external content address, so previews and
 * embed code come from it. The project is saved and its window closed, then the file is parsed
 * into a new animation and opened in a second window. The test checks the class of each member,
 * its kept preview, and the painted frame.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.doc.swing.DocumentParser;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.VisualWebBrowserMember.ExternalWebContentMember;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.webcontent.ExternalContentServer;

/**
 * Web content objects (YouTube, TeacherTube, Wixie, Connect) in a frame take their preview
 * and embed code from the external content service (its loopback stand-in), are saved with the
 * project, and show their preview in the frame when it is opened again.
 */
public class WebContentJobTest {
	@TempDir
	File dir;
	ExternalContentServer server;

	/**
	 * The server is stopped after the test even when an assertion fails, so its port is freed.
	 */
	@AfterEach
	void stop() {
		if (server != null) server.stop();
	}

	@Test
	void webObjectsSaveReopenAndShowTheirPreviews() throws Exception {
		// Port 0 lets the system pick a free port.
		server = new ExternalContentServer(0);
		System.setProperty("t4l.externalContent.url", server.getInterfaceURL());
		if (!ExternalWebContentMember.EXTERNAL_RESOURCE_INTERFACE.equals(server.getInterfaceURL())) {
			// the address was read earlier in this JVM: serve there instead
			server.stop();
			// The server is restarted on the port taken from the address the constant already
			// holds, so requests reach it.
			server = new ExternalContentServer(new URL(ExternalWebContentMember.EXTERNAL_RESOURCE_INTERFACE).getPort());
		}
		settings(dir);
		final FRWindow w = open(null);
		final VisualWebBrowserMember[] members = { new VisualWebBrowserMember.YouTube("http://www.youtube.com/watch?v=abc", "abc"),
				new VisualWebBrowserMember.TeacherTube("http://www.teachertube.com/view.php?id=7", "7"),
				new VisualWebBrowserMember.Wixie("http://wixie.example/users/ann/42/wixie.html", null),
				new VisualWebBrowserMember.T4LConnect("http://connect.example/item/9", "9") };
		onEDT(() -> {
			for (VisualWebBrowserMember m : members) w.getCanvas().add(m);
		});
		// The embed code for members[2] takes the number from its page path, 42 here, into
		// /page/Wixie/42.
		assertTrue(((ExternalWebContentMember) members[2]).generateObjectEmbed("300", "200", false).contains("/page/Wixie/42"));
		File file = new File(dir, "web.f5d");
		w.getDocumentEditor().setSavedFile(file);
		// save returns true on success. The window is closed afterwards, so the second window can
		// only get the members from the file.
		assertTrue(w.getDocumentEditor().save(null, false));
		close(w);

		VisualTreeAnimation read = (VisualTreeAnimation) new DocumentParser().parse(null, file, null, false);
		final FRWindow w2 = open(read);
		onEDT(() -> w2.setVisible(true));
		assertEquals(4, w2.getCanvas().getChildCount());
		for (int i = 0; i < 4; i++) {
			VisualWebBrowserMember m = (VisualWebBrowserMember) w2.getCanvas().getChildAt(i);
			assertEquals(members[i].getClass(), m.getClass());
			assertNotNull(m.getPreview(), "the preview came from the service");
			// The same image object from two calls shows the preview is kept by the member.
			assertSame(m.getPreview(), m.getPreview(), "the preview is kept, not read from disk at each paint");
		}
		// the last object lies on top at the frame's corner: the frame shows its preview there
		BufferedImage preview = ((VisualWebBrowserMember) w2.getCanvas().getChildAt(3)).getPreview();
		final BufferedImage bi = new BufferedImage(w2.getCanvas().getWidth(), w2.getCanvas().getHeight(), BufferedImage.TYPE_INT_RGB);
		onEDT(() -> w2.preview.paintCanvas(bi.createGraphics()));
		assertEquals(preview.getRGB(100, 100), bi.getRGB(100, 100));
		close(w2);
	}
}
