/*
 * An unchecked exception for shapes that have no area or bounds, with a default message.
 */
package com.t4l.awt;

/** Thrown when a shape that must have an area or bounds has none. */
public class EmptyShapeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EmptyShapeException() {
		super("The shape is empty.");
	}

	public EmptyShapeException(String msg) {
		super(msg);
	}
}
