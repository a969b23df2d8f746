/*
 * Starts a ShareServer over the local media folder and checks MediaServerLibraryObject against it.
 * The object must list the server's folders by name, filter items by a name filter, and give each
 * item a URL whose download matches the local file.
 */
package com.t4l.swing.library;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.share.ShareServer;

/** The online media library: folders and items listed from the server, filtered by name. */
class MediaServerLibraryObjectTest {
	@TempDir
	File dir;

	@Test
	void listsFoldersAndFilteredItemsOfTheServer() throws Exception {
		ShareServer server = new ShareServer(0, dir, new File("media"));
		try {
			MediaServerLibraryObject root = new MediaServerLibraryObject(null, new URL(server.getURL() + "/media"), "Online", true);
			ResourceObject[] folders = root.listChildren(null, null);
			// Folders come back in this order, which the index 2 used for Sounds below relies on.
			assertArrayEquals(new String[] { "Clip Art", "Photos", "Sounds" },
					Arrays.stream(folders).map(o -> ((MediaServerLibraryObject)o).getName()).toArray());
			ResourceObject[] sounds = folders[2].listChildren((d, n) -> n.endsWith(".wav"), null);
			assertEquals(1, sounds.length);
			MediaServerLibraryObject beep = (MediaServerLibraryObject)sounds[0];
			// The bytes read from the item's URL equal the length of the file on disk.
			assertEquals(new File("media/Sounds/Beep.wav").length(), beep.getURL().openStream().readAllBytes().length);
			// Photos holds no .wav file, so the filter leaves nothing, and an item lists no
			// children.
			assertEquals(0, folders[1].listChildren((d, n) -> n.endsWith(".wav"), null).length);
			assertEquals(0, beep.listChildren(null, null).length);
		} finally {
			// Stopped in finally, so a failed check does not leave the server running.
			server.stop();
		}
	}
}
