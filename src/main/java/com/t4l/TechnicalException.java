/*
 * An unchecked exception for internal failures, with or without a message.
 */
package com.t4l;

/** An internal error whose message is meant for developers, not users. */
public class TechnicalException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TechnicalException() {
	}

	public TechnicalException(String msg) {
		super(msg);
	}
}
