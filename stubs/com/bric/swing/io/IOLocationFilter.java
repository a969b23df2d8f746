/*
 * A small replacement for outside code (com.bric.swing.io.IOLocationFilter), written from its
 * callers.
 */
package com.bric.swing.io;

/** Accepts or rejects locations. */
public interface IOLocationFilter {
	/** Returns the location to show for <code>loc</code>, or null to leave it out. */
	IOLocation filter(IOLocation loc);
}
