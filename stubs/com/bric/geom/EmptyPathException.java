/* Small replacement for outside code (com.bric geometry): thrown when a path holds no segments. */
package com.bric.geom;

/** Thrown when a path with no segments is measured. */
public class EmptyPathException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EmptyPathException() {
		super("The path is empty.");
	}
}
