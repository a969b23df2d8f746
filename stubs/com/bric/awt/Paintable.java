/* A small replacement for outside code (com.bric, no registry serves it), written from its callers:
 * something of a fixed size that paints itself, e.g. one tile of a printed page. */
package com.bric.awt;

import java.awt.Graphics2D;

/** Something of a fixed size that paints itself from (0,0) to (width,height). */
public interface Paintable {
	public int getWidth();

	public int getHeight();

	public void paint(Graphics2D g);
}
