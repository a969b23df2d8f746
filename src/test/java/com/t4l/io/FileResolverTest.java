/*
 * Checks FileResolver, built from a document's new and old locations. A path under the old
 * document's folder maps to the same relative path under the new folder when a file exists there.
 */
package com.t4l.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A moved document finds the files that lay beside it at the same place beside its new location. */
class FileResolverTest {
	@Test
	void filesBesideAMovedDocumentAreFoundBesideItsNewPlace(@TempDir Path dir) throws Exception {
		File oldDoc = new File(dir.toFile(), "old/story.f5d");
		File moved = new File(dir.toFile(), "new/media/cat.png");
		moved.getParentFile().mkdirs();
		moved.createNewFile();
		FileResolver r = new FileResolver(new File(dir.toFile(), "new/story.f5d"), oldDoc);

		assertEquals(moved, r.resolve(new File(dir.toFile(), "old/media/cat.png")));
		File elsewhere = new File(dir.toFile(), "other/dog.png");
		// A path outside the old folder comes back unchanged, and so does one whose counterpart in
		// the new folder does not exist.
		assertEquals(elsewhere, r.resolve(elsewhere));
		File gone = new File(dir.toFile(), "old/media/gone.png");
		assertEquals(gone, r.resolve(gone));
		// An old location given as a bare relative name is refused at construction.
		assertThrows(FileResolver.UnrecognizedPathException.class, () -> new FileResolver(oldDoc, new File("story.f5d")));
	}
}
