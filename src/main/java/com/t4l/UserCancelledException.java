/*
 * An unchecked exception with a fixed message, so a cancellation can unwind any call chain.
 */
package com.t4l;

/** Thrown to stop an operation the user cancelled. */
public class UserCancelledException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UserCancelledException() {
		super("The user cancelled this operation.");
	}
}
