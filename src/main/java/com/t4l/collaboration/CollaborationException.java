/*
 * The checked exception of the collaboration package, with an optional underlying cause.
 */
package com.t4l.collaboration;

/** A collaboration network or group operation failed. */
public class CollaborationException extends Exception {
	private static final long serialVersionUID = 1L;

	public CollaborationException(String message) {
		super(message);
	}

	public CollaborationException(String message, Throwable cause) {
		super(message, cause);
	}
}
