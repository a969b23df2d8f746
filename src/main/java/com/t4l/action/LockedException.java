/*
 * Unchecked, so callers need not catch it, though constructors still list it in their throws
 * clauses.
 */
package com.t4l.action;

/**
 * Thrown when an action touches a node another collaborator holds a lock on.
 */
public class LockedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LockedException(String message) {
		super(message);
	}
}
