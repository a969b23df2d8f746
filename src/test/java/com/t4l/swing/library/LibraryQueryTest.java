/*
 * Checks LibraryPanel.LibraryQuery run over a temporary folder tree, comparing the names found by
 * whole-word search and by substring search.
 */
package com.t4l.swing.library;

import static org.junit.jupiter.api.Assertions.*;

import com.bric.swing.BasicCancellable;

import java.io.File;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryQueryTest {
	@TempDir
	File dir;

	private TreeSet<String> search(String text, boolean exact) {
		LibraryPanel.LibraryQuery q = new LibraryPanel.LibraryQuery(text, null);
		q.setExactMatchesOnly(exact);
		// The search starts from one folder object for the temporary directory and reaches into
		// its subfolder.
		List<ResourceObject> found = q.run(new ResourceObject[] { new FileLibraryObject(null, dir, "root") }, null, new BasicCancellable());
		TreeSet<String> names = new TreeSet<String>();
		for (ResourceObject o : found)
			names.add(o.getName());
		return names;
	}

	@Test
	void exactSearchMatchesWholeWordsInSubfoldersOnly() throws Exception {
		File animals = new File(dir, "Animals");
		animals.mkdir();
		for (String n : new String[] { "cat.png", "catalog.png", "Black Cat.png", "cat-sleeping.jpg", "dog.png" })
			new File(animals, n).createNewFile();
		new File(dir, "Concatenate.png").createNewFile();

		// Whole-word search, ignoring case, takes cat standing alone, beside a space or beside a
		// hyphen, but not catalog. Substring search in capitals adds catalog, and Concatenate from
		// the top folder.
		assertEquals(new TreeSet<String>(List.of("Black Cat", "cat", "cat-sleeping")), search("cat", true));
		assertEquals(new TreeSet<String>(List.of("Black Cat", "cat", "cat-sleeping", "catalog", "Concatenate")), search("CAT", false));
		// ca is only part of the word cat, so whole-word search finds nothing.
		assertTrue(search("ca", true).isEmpty());
	}
}
