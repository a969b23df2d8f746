/*
 * Unchecked exception for file content this program cannot read, carrying an optional path string.
 */
package com.t4l.io;

/**
 * Thrown when a file cannot be read because of what it holds (not a document of this program, or
 * of a newer version).
 */
public class UnsupportedFileException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final String path;

	public UnsupportedFileException(String msg) {
		// The path is null when not given.
		this(msg, null);
	}

	/** @param path the file or stream that could not be read. */
	public UnsupportedFileException(String msg, String path) {
		super(msg);
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
