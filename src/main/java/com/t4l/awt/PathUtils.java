/*
 * Turns a shape's outline into a byte array and back. cachePath writes the winding rule and then,
 * per segment, a type byte and that segment's coordinates, counted by count; uncachePath reads the
 * same layout into a GeneralPath.
 */
package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Stores paths in a compact byte form while they are not needed. */
public class PathUtils {
	/**
	 * Returns the compact form of shape. The previous compact form (or null) may be passed as
	 * oldValue; it is reused when it already holds the same bytes.
	 */
	public static Object cachePath(Object oldValue, Shape shape) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		PathIterator i = shape.getPathIterator(null);
		out.writeByte(i.getWindingRule());
		float[] c = new float[6];
		for (; !i.isDone(); i.next()) {
			int type = i.currentSegment(c);
			out.writeByte(type);
			// A moveTo, a lineTo and a closePath make 1 + 9 + 9 + 1 = 20 bytes.
			for (int a = 0; a < count(type); a++)
				out.writeFloat(c[a]);
		}
		out.close();
		byte[] b = bytes.toByteArray();
		// Equal bytes return the old array itself, so an unchanged path keeps the same object.
		if (oldValue instanceof byte[] && java.util.Arrays.equals((byte[]) oldValue, b))
			return oldValue;
		return b;
	}

	/** Rebuilds a path from the form cachePath made. */
	public static GeneralPath uncachePath(Object value) throws IOException {
		if (value == null)
			return null;
		if (!(value instanceof byte[]))
			throw new IOException("Not a cached path: " + value.getClass().getName());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) value));
		GeneralPath p = new GeneralPath(in.readByte());
		float[] c = new float[6];
		// A ByteArrayInputStream reports exactly the bytes left, so the loop ends after the last
		// segment.
		while (in.available() > 0) {
			int type = in.readByte();
			for (int a = 0; a < count(type); a++)
				c[a] = in.readFloat();
			switch (type) {
			case PathIterator.SEG_MOVETO: p.moveTo(c[0], c[1]); break;
			case PathIterator.SEG_LINETO: p.lineTo(c[0], c[1]); break;
			case PathIterator.SEG_QUADTO: p.quadTo(c[0], c[1], c[2], c[3]); break;
			case PathIterator.SEG_CUBICTO: p.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]); break;
			// Any other type, SEG_CLOSE included, closes the current subpath.
			default: p.closePath();
			}
		}
		return p;
	}

	private static int count(int type) {
		switch (type) {
		case PathIterator.SEG_MOVETO:
		case PathIterator.SEG_LINETO: return 2;
		case PathIterator.SEG_QUADTO: return 4;
		case PathIterator.SEG_CUBICTO: return 6;
		// SEG_CLOSE and unknown types carry no coordinates.
		default: return 0;
		}
	}
}
