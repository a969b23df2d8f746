/*
 * Stores a DocumentNode's named values in insertion order behind the object's lock, and converts
 * each supported value type to a type name plus text or a package resource, and back. write and
 * encode produce the XML value element, and decode rebuilds the value from its class attribute,
 * text and resource. Java serialization reuses the same encoding for values it cannot write
 * directly. The type names encode writes must match the ones decode tests.
 */
package com.t4l.tree;

import com.t4l.io.ResourceManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The saved values of a DocumentNode, and how each kind of value is written to and read from a
 * <code>value</code> element. Files and images go into the package as resources; other
 * Serializable values are written as serialized data.
 */
public class DocumentAttributes implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient because writeObject writes the entries itself; after deserialization the field is
	 * null, so readObject must create a new map.
	 */
	private transient LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

	public DocumentAttributes() {
	}

	/** A copy; with <code>cloneValues</code>, Cloneable values are cloned. */
	public DocumentAttributes(DocumentAttributes other, boolean cloneValues) {
		// Only other is locked while reading, since this object is still being constructed.
		synchronized (other) {
			for (Map.Entry<String, Object> e : other.map.entrySet())
				map.put(e.getKey(), cloneValues ? cloneValue(e.getValue()) : e.getValue());
		}
	}

	public synchronized Object get(String key) {
		return map.get(key);
	}

	/** Stores a value (null removes it) and returns the old one. */
	public synchronized Object put(String key, Object value) {
		// Null is never stored, so get returning null always means the key is absent.
		return value == null ? map.remove(key) : map.put(key, value);
	}

	public synchronized boolean containsKey(String key) {
		return map.containsKey(key);
	}

	public synchronized String[] getKeys() {
		return map.keySet().toArray(new String[map.size()]);
	}

	public synchronized int size() {
		return map.size();
	}

	/** Copies every value of <code>other</code> into this set, replacing values of the same key. */
	public void mergeAttributes(DocumentAttributes other) {
		if (other == null || other == this)
			return;
		// The copy is taken under other's lock alone and then added under this lock, so the two
		// locks are never held at once.
		DocumentAttributes copy = new DocumentAttributes(other, false);
		synchronized (this) {
			map.putAll(copy.map);
		}
	}

	/**
	 * Values are written one by one; those that cannot be serialized as they are (images,
	 * gradients, fonts...) are written in their XML form, with images as PNG data.
	 */
	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			Object v = e.getValue();
			// Values sent to encode become Encoded objects, which are Serializable; with no
			// ResourceManager, images are written as Base64 PNG text, so readObject can rebuild
			// them without a package.
			if (v instanceof BufferedImage || v instanceof GradientPaint || !(v instanceof Serializable)) {
				try {
					v = encode(e.getKey(), v, null);
				} catch (XMLStreamException x) {
					throw new IOException(x);
				}
				// encode returns null for a value it cannot save; that entry is left out rather
				// than failing the whole object.
				if (v == null)
					continue;
			}
			out.writeObject(e.getKey());
			out.writeObject(v);
		}
		// A null key marks the end of the entries for readObject.
		out.writeObject(null);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		map = new LinkedHashMap<String, Object>();
		String key;
		while ((key = (String) in.readObject()) != null) {
			Object v = in.readObject();
			// Encoded values go back through decode; with no context, a file entry becomes a File
			// from its stored path.
			if (v instanceof Encoded)
				v = decode(((Encoded) v).type, ((Encoded) v).text, null, null);
			map.put(key, v);
		}
	}

	/** A value in its written form: the class attribute, text and resource name. */
	static class Encoded implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * resource is null unless a ResourceManager stored the file or image in the package.
		 */
		final String type, text, resource;

		Encoded(String type, String text, String resource) {
			this.type = type;
			this.text = text;
			this.resource = resource;
		}
	}

	static Object cloneValue(Object v) {
		// getMethod finds only a public clone method; any failure leaves the value shared between
		// the two attribute sets.
		if (v instanceof Cloneable && !(v instanceof String)) {
			try {
				Method m = v.getClass().getMethod("clone");
				return m.invoke(v);
			} catch (Exception e) {
				// not publicly cloneable: shared
			}
		}
		return v;
	}

	// ---- writing ----

	/** Writes one value element. */
	static void write(XMLStreamWriter w, String key, Object v, ResourceManager rm) throws XMLStreamException {
		// A value that encode cannot save writes no element at all.
		Encoded e = encode(key, v, rm);
		if (e == null)
			return;
		w.writeStartElement(DocumentNode.VALUE_ELEMENT);
		w.writeAttribute("key", key);
		w.writeAttribute("class", e.type);
		if (e.resource != null)
			w.writeAttribute("resource", e.resource);
		if (e.text != null)
			w.writeCharacters(e.text);
		w.writeEndElement();
	}

	/** The written form of a value, or null (with a warning) if it cannot be written. */
	static Encoded encode(String key, Object v, ResourceManager rm) throws XMLStreamException {
		String type;
		String text = null;
		String resource = null;
		// Order matters: Rectangle is also a Rectangle2D and a Shape, Rectangle2D is a Shape, and
		// Color and many others are Serializable, so each specific type must be tested before the
		// broader ones below it.
		if (v instanceof String) {
			type = "string";
			text = (String) v;
		} else if (v instanceof Boolean || v instanceof Integer || v instanceof Long || v instanceof Float
				|| v instanceof Double || v instanceof Short || v instanceof Byte) {
			// The lowercased simple name is the type: Integer gives "integer" and Boolean gives
			// "boolean", the names decode checks.
			type = v.getClass().getSimpleName().toLowerCase();
			text = v.toString();
		} else if (v instanceof Enum) {
			// getDeclaringClass gives the enum type even for a constant with its own body, whose
			// class is an anonymous subclass; decode loads this class by name.
			type = "enum:" + ((Enum<?>) v).getDeclaringClass().getName();
			text = ((Enum<?>) v).name();
		} else if (v instanceof Color) {
			Color c = (Color) v;
			type = "color";
			// Components run 0 to 255 with alpha last, so opaque red is written as "255,0,0,255".
			text = c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha();
		} else if (v instanceof GradientPaint) {
			GradientPaint g = (GradientPaint) v;
			type = "gradient";
			// Colours are written as getRGB ints including alpha, and the cyclic flag comes last;
			// decode splits that flag off at the last comma.
			text = g.getPoint1().getX() + "," + g.getPoint1().getY() + "," + g.getPoint2().getX() + ","
					+ g.getPoint2().getY() + "," + g.getColor1().getRGB() + "," + g.getColor2().getRGB() + ","
					+ g.isCyclic();
		} else if (v instanceof AffineTransform) {
			// getMatrix fills the six values in the order that the AffineTransform(double[])
			// constructor reads back.
			double[] m = new double[6];
			((AffineTransform) v).getMatrix(m);
			type = "transform";
			text = join(m);
		} else if (v instanceof Rectangle) {
			Rectangle r = (Rectangle) v;
			type = "rectangle";
			text = r.x + "," + r.y + "," + r.width + "," + r.height;
		} else if (v instanceof Rectangle2D) {
			Rectangle2D r = (Rectangle2D) v;
			type = "rectangle2d";
			text = join(new double[] { r.getX(), r.getY(), r.getWidth(), r.getHeight() });
		} else if (v instanceof Point2D) {
			type = "point";
			text = ((Point2D) v).getX() + "," + ((Point2D) v).getY();
		} else if (v instanceof Dimension) {
			type = "dimension";
			text = ((Dimension) v).width + "," + ((Dimension) v).height;
		} else if (v instanceof Font) {
			Font f = (Font) v;
			type = "font";
			// Style, then size, then name last, so decode can split into three pieces and keep any
			// commas in the name.
			text = f.getStyle() + "," + f.getSize2D() + "," + f.getName();
		} else if (v instanceof Shape) {
			type = "shape";
			// Written by writePath, for every Shape the rectangle tests above did not catch.
			text = writePath((Shape) v);
		} else if (v instanceof URL) {
			type = "url";
			text = v.toString();
		} else if (v instanceof File) {
			type = "file";
			// The absolute path is kept even when the file is also stored as a resource, so decode
			// can fall back to it.
			text = ((File) v).getAbsolutePath();
			// Only existing regular files are added to the package; folders and missing files keep
			// just their path.
			if (rm != null && ((File) v).isFile())
				resource = rm.addResource(toURL((File) v));
		} else if (v instanceof BufferedImage) {
			type = "image";
			if (rm != null) {
				try {
					// The image goes to a temporary PNG file so the ResourceManager can take it by
					// URL; the file is deleted when the JVM exits.
					File f = File.createTempFile("image", ".png");
					f.deleteOnExit();
					ImageIO.write((BufferedImage) v, "png", f);
					resource = rm.addResource(toURL(f));
				} catch (IOException e) {
					throw new XMLStreamException(e);
				}
			} else {
				// Without a ResourceManager the PNG bytes go into the element text as Base64.
				text = Base64.getEncoder().encodeToString(toPNG((BufferedImage) v));
			}
		} else if (v instanceof float[]) {
			type = "float[]";
			float[] f = (float[]) v;
			double[] d = new double[f.length];
			// Each float widens to a double exactly, and decode narrows it back to the same float.
			for (int a = 0; a < f.length; a++)
				d[a] = f[a];
			text = join(d);
		} else if (v instanceof Serializable) {
			type = "serial";
			// Any other Serializable value is stored as Base64 of its Java serialization; an
			// IOException while writing, for example from a field that cannot be serialized, is
			// reported and the value is left out.
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(v);
				out.close();
				text = Base64.getEncoder().encodeToString(bytes.toByteArray());
			} catch (IOException e) {
				System.err.println("The value \"" + key + "\" (" + v.getClass().getName() + ") could not be saved.");
				e.printStackTrace();
				return null;
			}
		} else {
			// Values of any other type are reported and left out.
			System.err.println("The value \"" + key + "\" (" + v.getClass().getName() + ") cannot be saved.");
			return null;
		}
		return new Encoded(type, text, resource);
	}

	private static URL toURL(File f) throws XMLStreamException {
		try {
			return f.toURI().toURL();
		} catch (IOException e) {
			// The URL error is rethrown as XMLStreamException so callers of encode handle a single
			// checked type.
			throw new XMLStreamException(e);
		}
	}

	private static byte[] toPNG(BufferedImage bi) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(bi, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static String join(double[] d) {
		StringBuilder sb = new StringBuilder();
		for (int a = 0; a < d.length; a++) {
			if (a > 0)
				sb.append(',');
			sb.append(d[a]);
		}
		return sb.toString();
	}

	private static double[] split(String s) {
		// Blank text gives an empty array rather than a parse error.
		if (s.trim().length() == 0)
			return new double[0];
		String[] t = s.split(",");
		double[] d = new double[t.length];
		for (int a = 0; a < t.length; a++)
			d[a] = Double.parseDouble(t[a].trim());
		return d;
	}

	/** A path as "w" (winding rule) then segments: m x y, l x y, q x y x y, c x y x y x y, z. */
	private static String writePath(Shape s) {
		StringBuilder sb = new StringBuilder();
		PathIterator i = s.getPathIterator(null);
		// The first token is the winding rule, "e" for even-odd and "n" for non-zero.
		sb.append(i.getWindingRule() == PathIterator.WIND_EVEN_ODD ? "e" : "n");
		double[] c = new double[6];
		while (!i.isDone()) {
			int k = i.currentSegment(c);
			// Each segment type takes a fixed number of coordinates: two for a move or line, four
			// for a quadratic, six for a cubic and none for a close.
			int n = k == PathIterator.SEG_QUADTO ? 4 : k == PathIterator.SEG_CUBICTO ? 6 : k == PathIterator.SEG_CLOSE ? 0 : 2;
			// The segment constants run from SEG_MOVETO = 0 to SEG_CLOSE = 4, so they index this
			// string: a triangle built by moveTo, two lineTo calls and closePath reads "n m 0.0
			// 0.0 l 1.0 0.0 l 0.0 1.0 z".
			sb.append(' ').append("mlqcz".charAt(k));
			for (int a = 0; a < n; a++)
				sb.append(' ').append(c[a]);
			i.next();
		}
		return sb.toString();
	}

	private static GeneralPath readPath(String s) {
		String[] t = s.trim().split("\\s+");
		// Anything but "e" reads as non-zero.
		GeneralPath p = new GeneralPath(t[0].equals("e") ? PathIterator.WIND_EVEN_ODD : PathIterator.WIND_NON_ZERO);
		int a = 1;
		while (a < t.length) {
			char k = t[a++].charAt(0);
			int n = k == 'q' ? 4 : k == 'c' ? 6 : k == 'z' ? 0 : 2;
			// Coordinates come back as floats, so doubles written by writePath lose precision.
			float[] c = new float[n];
			for (int b = 0; b < n; b++)
				c[b] = Float.parseFloat(t[a++]);
			switch (k) {
			case 'm': p.moveTo(c[0], c[1]); break;
			case 'l': p.lineTo(c[0], c[1]); break;
			case 'q': p.quadTo(c[0], c[1], c[2], c[3]); break;
			case 'c': p.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]); break;
			// z, and any other letter not matched above, closes the path.
			default: p.closePath();
			}
		}
		return p;
	}

	// ---- reading ----

	/**
	 * Turns a value element back into its value. <code>resource</code> names a package entry
	 * found through the context.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object decode(String type, String text, String resource, DocumentNodeParseContext context) {
		// A value element with no class attribute is read as a string.
		if (type == null || type.equals("string"))
			return text;
		try {
			if (type.equals("boolean"))
				return Boolean.valueOf(text.trim());
			if (type.equals("integer"))
				return Integer.valueOf(text.trim());
			if (type.equals("long"))
				return Long.valueOf(text.trim());
			if (type.equals("float"))
				return Float.valueOf(text.trim());
			if (type.equals("double"))
				return Double.valueOf(text.trim());
			if (type.equals("short"))
				return Short.valueOf(text.trim());
			if (type.equals("byte"))
				return Byte.valueOf(text.trim());
			if (type.startsWith("enum:"))
				return Enum.valueOf((Class<Enum>) Class.forName(type.substring(5)), text.trim());
			if (type.equals("url"))
				return new URL(text.trim());
			if (type.equals("shape"))
				return readPath(text);
			if (type.equals("font")) {
				String[] t = text.split(",", 3);
				// The font is made at size 1 and then derived to the stored float size, since the
				// constructor takes only whole-number sizes.
				return new Font(t[2], Integer.parseInt(t[0]), 1).deriveFont(Float.parseFloat(t[1]));
			}
			if (type.equals("file")) {
				URL url = resource == null || context == null ? null : context.getResource(resource);
				// A resource that resolves to a local file wins over the stored path; a resource
				// with any other protocol falls back to the path.
				if (url != null && "file".equals(url.getProtocol()))
					return new File(url.toURI());
				return new File(text);
			}
			if (type.equals("image")) {
				URL url = resource == null || context == null ? null : context.getResource(resource);
				// A stored resource is read from the package; otherwise the text must hold Base64
				// PNG data.
				if (url != null)
					return ImageIO.read(url);
				return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(text.trim())));
			}
			if (type.equals("serial")) {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text.trim())));
				return in.readObject();
			}
			if (type.equals("gradient")) {
				// The cyclic flag follows the last comma; the six numbers before it are the two
				// points, then the two colours, and new Color(rgb, true) keeps the alpha from
				// getRGB.
				int k = text.lastIndexOf(',');
				double[] d = split(text.substring(0, k));
				return new GradientPaint((float) d[0], (float) d[1], new Color((int) d[4], true), (float) d[2],
						(float) d[3], new Color((int) d[5], true), Boolean.parseBoolean(text.substring(k + 1).trim()));
			}
			// Every remaining type is a comma-separated list of numbers; whole numbers parse as
			// doubles and are cast back to int.
			double[] d = split(text);
			if (type.equals("color"))
				return new Color((int) d[0], (int) d[1], (int) d[2], (int) d[3]);
			if (type.equals("transform"))
				return new AffineTransform(d);
			if (type.equals("rectangle"))
				return new Rectangle((int) d[0], (int) d[1], (int) d[2], (int) d[3]);
			if (type.equals("rectangle2d"))
				return new Rectangle2D.Double(d[0], d[1], d[2], d[3]);
			if (type.equals("point"))
				return new Point2D.Double(d[0], d[1]);
			if (type.equals("dimension"))
				return new Dimension((int) d[0], (int) d[1]);
			if (type.equals("float[]")) {
				float[] f = new float[d.length];
				for (int a = 0; a < d.length; a++)
					f[a] = (float) d[a];
				return f;
			}
		} catch (Exception e) {
			// Any parse or lookup failure, including a missing or short number list, becomes one
			// IllegalArgumentException naming the type.
			throw new IllegalArgumentException("The value of type \"" + type + "\" could not be read.", e);
		}
		// Reached when the type matches none of the names above and its text parsed as numbers;
		// otherwise the catch above has already reported it.
		throw new IllegalArgumentException("Unknown value type \"" + type + "\".");
	}
}
