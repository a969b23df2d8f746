/*
 * Exports the test animation through AnimationExportHandler to two remote locations and checks
 * that the uploaded file begins with a movie's first atom. One location is FTP, on a fake FTP
 * server in the same process; the other is a K12ShareProjectLocation on a local ShareServer. Each
 * test first calls sound(), which replaces the roaming preferences and writes a one-second tone.
 * It then starts its server on a free port and stops it in finally. After exportMovie, any dialog
 * left showing is hidden before the upload is checked.
 */
package com.t4l.animation.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.t4l.audio.AudioEntry;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.prefs.PreferenceManager;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import standin.share.ShareServer;

/** Make a movie to the FTP and MyK12 destinations (local stand-in servers). */
public class ExportDestinationsTest {

	/** The 4-byte type of the first atom of a movie: "ftyp". */
	static String firstAtomType(InputStream in) throws Exception {
		try (DataInputStream data = new DataInputStream(in)) {
			// Skips the atom's 4-byte size field; the type follows it.
			data.readInt();
			byte[] type = new byte[4];
			data.readFully(type);
			return new String(type, "US-ASCII");
		}
	}

	/** Clicks OK in the "finished" dialog the exporter shows (none appears without a display). */
	static void dismissFinishedDialog() throws InterruptedException {
		// Without a display there are no windows to look for, so the method returns at once.
		if (GraphicsEnvironment.isHeadless())
			return;
		// Polls up to 100 times, 100 ms apart (about 10 s), hides the first showing Dialog and
		// returns. If none appears, the method simply returns.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing()) {
					w.setVisible(false);
					return;
				}
			Thread.sleep(100);
		}
	}

	AudioEntry sound(File dir) throws Exception {
		// Must run before anything reads PreferenceManager.roaming in a test, because it replaces
		// the shared instance.
		PreferenceManager.roaming = new PreferenceManager(new File(dir, "prefs"), new Properties());
		return new AudioEntry(0, BricAnimationExporterTest.writeTone(new File(dir, "tone.wav"), 1, 11025), "tone");
	}

	@Test
	public void testFTPUpload(@TempDir File dir) throws Exception {
		AudioEntry sound = sound(dir);
		FakeFtpServer server = new FakeFtpServer();
		// Port 0 lets the server choose a free port, which is read back when the login is built.
		server.setServerControlPort(0);
		server.addUserAccount(new UserAccount("frames", "secret", "/movies"));
		UnixFakeFileSystem fs = new UnixFakeFileSystem();
		// The account's home folder must exist in the fake file system for the upload path
		// /movies/clip.mov.
		fs.add(new DirectoryEntry("/movies"));
		server.setFileSystem(fs);
		server.start();
		try {
			FTPLocation.Server login = new FTPLocation.Server("127.0.0.1", server.getServerControlPort(), "frames", "secret");
			ReentrantLock lock = new ReentrantLock();
			new AnimationExportHandler(null, null, null, 3).exportMovie(new BricAnimationExporterTest.TestAnimation(sound),
					new FTPLocation(login, "/movies/clip.mov"), lock);
			dismissFinishedDialog();
			// The lock handed to exportMovie must be free again once the export has finished.
			assertFalse(lock.isLocked());
			FileEntry uploaded = (FileEntry) fs.getEntry("/movies/clip.mov");
			assertNotNull(uploaded);
			assertEquals("ftyp", firstAtomType(uploaded.createInputStream()));
		} finally {
			server.stop();
		}
	}

	@Test
	public void testMyK12Upload(@TempDir File dir) throws Exception {
		AudioEntry sound = sound(dir);
		ShareServer server = new ShareServer(0, new File(dir, "share"));
		// Stores the local server's URL in the roaming preferences under SERVER_KEY. This comes
		// after sound(dir), which replaces roaming and would otherwise drop the setting.
		PreferenceManager.roaming.setString(K12ShareProjectLocation.SERVER_KEY, server.getURL());
		try {
			new AnimationExportHandler(null, null, null, 3).exportMovie(new BricAnimationExporterTest.TestAnimation(sound),
					new K12ShareProjectLocation("student", "pw", "My Movie", "mov"), null);
			dismissFinishedDialog();
			// The upload is expected under the share folder, in a subfolder for the user, named
			// after the project with .frames.mov appended.
			File uploaded = new File(dir, "share/student/My Movie.frames.mov");
			assertEquals("ftyp", firstAtomType(new FileInputStream(uploaded)));
		} finally {
			server.stop();
		}
	}
}
