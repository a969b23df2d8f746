/*
 * Maps file paths recorded in a document back onto the disk after the document has moved. The
 * constructor captures two folders: the one the document was saved in, and the one it sits in now.
 * resolve then rewrites a missing file that lay under the old folder to the same relative path
 * under the new one. It keeps the original path when the rewritten one does not exist either.
 */
package com.t4l.io;

import java.io.File;

/**
 * Finds the files a moved document refers to. Files that lay in or below the folder the document
 * was saved in are looked for at the same place relative to the document's folder now.
 */
public class FileResolver {
	/** Thrown when the saved location gives no folder to resolve against. */
	public static class UnrecognizedPathException extends Exception {
		private static final long serialVersionUID = 1L;

		public UnrecognizedPathException(String msg) {
			super(msg);
		}
	}

	private final File oldDir, newDir;

	/**
	 * @param currentFile where the document is now.
	 * @param savedFile where the document says it was saved.
	 */
	public FileResolver(File currentFile, File savedFile) throws UnrecognizedPathException {
		oldDir = savedFile.getAbsoluteFile().getParentFile();
		newDir = currentFile.getAbsoluteFile().getParentFile();
		// A relative saved path gives no fixed old folder, and a root path has no parent, so both
		// are refused here instead of producing wrong matches in resolve.
		if (oldDir == null || newDir == null || !savedFile.isAbsolute()) throw new UnrecognizedPathException("cannot resolve files saved at " + savedFile + " for " + currentFile);
	}

	/**
	 * The file where it is now: f itself when it exists or was not beside the document, otherwise
	 * the same relative path from the document's present folder, if that exists.
	 */
	public File resolve(File f) {
		if (f == null || f.exists() || oldDir.equals(newDir)) return f;
		// The separator is appended so that "/docs/a" does not claim "/docs/ab/x.png" as lying
		// inside it. For example, with old "/docs/a" and new "/home/b", the file
		// "/docs/a/img/x.png" becomes "/home/b/img/x.png".
		String oldPath = oldDir.getPath() + File.separator;
		String path = f.getAbsolutePath();
		if (!path.startsWith(oldPath)) return f;
		File moved = new File(newDir, path.substring(oldPath.length()));
		return moved.exists() ? moved : f;
	}
}
