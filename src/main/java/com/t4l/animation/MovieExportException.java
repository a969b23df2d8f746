/*
 * Checked, so callers must handle or declare a failed movie write.
 */
package com.t4l.animation;

/**
 * A movie could not be written; the cause says why.
 */
public class MovieExportException extends Exception {
	private static final long serialVersionUID = 1L;

	public MovieExportException() {
	}

	public MovieExportException(String message) {
		super(message);
	}
}
