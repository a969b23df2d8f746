/*
 * Drives the library panel by dispatching mouse events to its list and action events to its search
 * field. It points the media folder at the media directory under the working directory, then opens
 * Photos and adds Beach with double-clicks. It checks that a partial word finds nothing while the
 * whole word finds Tree. Finally, Tree's popup menu sets the frame fill, and one undo must take
 * back only the fill, leaving the added picture in place.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.awt.CachingTexturePaint;
import com.t4l.io.MiscIO;
import com.t4l.swing.library.ResourceObject;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The library panel shows the shipped media folders; a double-click opens a folder and
 * adds a picture to the frame, the search finds whole words only, and the item's menu sets the
 * frame's fill as one undoable step.
 */
public class LibraryJobTest {
	@TempDir
	File dir;

	@AfterEach
	void clear() {
		// The media folder is a system property, so it is cleared after each test to keep it from
		// reaching later tests in the same JVM.
		System.clearProperty(MiscIO.MEDIA_DIRECTORY_PROPERTY);
	}

	@Test
	void browseSearchAddAndFill() throws Exception {
		settings(dir);
		// A relative path resolves against the working directory, so the test must run where the
		// media folder sits.
		System.setProperty(MiscIO.MEDIA_DIRECTORY_PROPERTY, new File("media").getAbsolutePath());
		final FRWindow w = open(null);
		onEDT(() -> w.setVisible(true));
		@SuppressWarnings("unchecked")
		final JList<Object> list = find(w.libraryPanel, JList.class, l -> true);
		waitFor(() -> java.util.Arrays.asList(names(list).split(",")).containsAll(java.util.Arrays.asList("Clip Art", "Photos", "Sounds", "Transitions")),
				"the media folders show");

		click(list, "Photos", 2, false);
		waitFor(() -> names(list).equals("Beach,Tree"), "Photos opens");
		click(list, "Beach", 2, false);
		waitFor(() -> w.getCanvas().getChildCount() == 1, "the picture is added");
		assertTrue(w.getCanvas().getChildAt(0) instanceof VisualImage);

		final JTextField search = find(w.libraryPanel, JTextField.class, t -> true);
		final JLabel folder = find(w.libraryPanel, JLabel.class, l -> l.getText().equals("Photos"));
		onEDT(() -> { search.setText("tre"); search.postActionEvent(); });
		// An empty list joins to "", which is what names returns when the search finds nothing;
		// meanwhile the folder label switches to the search-results text for "tre".
		waitFor(() -> folder.getText().equals(Strings.Get("LibraryPanel.SearchResults", "tre")) && names(list).equals(""), "a part of a name finds nothing");
		onEDT(() -> { search.setText("tree"); search.postActionEvent(); });
		waitFor(() -> names(list).equals("Tree"), "the whole name is found");

		click(list, "Tree", 1, true);
		waitFor(() -> w.libraryPanel.contextualMenu != null && w.libraryPanel.contextualMenu.isShowing(), "the item's menu shows");
		final JMenuItem setFill = find(w.libraryPanel.contextualMenu, JMenuItem.class, m -> m.getText().equals(Strings.Get("LibraryPanel.SetFrameFill")));
		// The queue state ID is taken before the fill, so a change in it afterwards shows that the
		// fill was recorded as an undoable step.
		final String state = w.getActionManager().getQueueStateID();
		onEDT(() -> setFill.doClick());
		waitFor(() -> w.getCanvas().getFill() instanceof CachingTexturePaint && !state.equals(w.getActionManager().getQueueStateID()), "the tree fills the frame");
		act(w, w.actions.undo);
		waitFor(() -> Color.white.equals(w.getCanvas().getFill()), "undo takes the fill back");
		// The picture added by the double-click is still there, so the undo took back only the
		// fill.
		assertEquals(1, w.getCanvas().getChildCount());
		close(w);
	}

	static String names(JList<Object> list) {
		StringBuilder sb = new StringBuilder();
		// Names are joined with commas, for example "Beach,Tree", and callers split on the same
		// comma to find an item's index.
		for (int i = 0; i < list.getModel().getSize(); i++)
			sb.append(i > 0 ? "," : "").append(((ResourceObject) list.getModel().getElementAt(i)).getName());
		return sb.toString();
	}

	/** Presses on the named item as a mouse would: clicks times, or the menu button. */
	static void click(final JList<Object> list, final String name, final int clicks, final boolean popup) throws Exception {
		onEDT(() -> {
			// The index is found from the names string, so the item must be listed; the press
			// lands in the horizontal centre of the cell, 5 pixels above its bottom edge.
			int i = java.util.Arrays.asList(names(list).split(",")).indexOf(name);
			java.awt.Rectangle r = list.getCellBounds(i, i);
			// With popup true the press is a button-3 popup trigger; otherwise clicks sets the
			// click count, so 2 acts as a double-click.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, r.x + r.width / 2, r.y + r.height - 5,
					clicks, popup, popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
		});
	}
}
