/*
 * An unchecked exception that requires a message, since that message is what the user sees.
 */
package com.t4l;

/** An error whose message can be shown to the user as it is. */
public class UserFriendlyException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UserFriendlyException(String msg) {
		super(msg);
	}
}
