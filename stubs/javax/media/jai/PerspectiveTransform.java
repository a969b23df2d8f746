/* Small replacement for outside code (Java Advanced Imaging): a projective transform of the plane. */
package javax.media.jai;

import java.awt.geom.Point2D;

/** A 3x3 projective transform. */
public class PerspectiveTransform {
	private final double[] m;

	private PerspectiveTransform(double[] m) {
		this.m = m;
	}

	/** The projective transform taking each point (xi,yi) to (xip,yip). Returns null for degenerate quads. */
	public static PerspectiveTransform getQuadToQuad(double x0, double y0, double x1, double y1, double x2, double y2,
			double x3, double y3, double x0p, double y0p, double x1p, double y1p, double x2p, double y2p, double x3p,
			double y3p) {
		double[] src = { x0, y0, x1, y1, x2, y2, x3, y3 };
		double[] dst = { x0p, y0p, x1p, y1p, x2p, y2p, x3p, y3p };
		double[][] a = new double[8][9];
		for (int i = 0; i < 4; i++) {
			double x = src[2 * i], y = src[2 * i + 1], u = dst[2 * i], v = dst[2 * i + 1];
			a[2 * i] = new double[] { x, y, 1, 0, 0, 0, -u * x, -u * y, u };
			a[2 * i + 1] = new double[] { 0, 0, 0, x, y, 1, -v * x, -v * y, v };
		}
		for (int c = 0; c < 8; c++) {
			int p = c;
			for (int r = c + 1; r < 8; r++)
				if (Math.abs(a[r][c]) > Math.abs(a[p][c]))
					p = r;
			if (Math.abs(a[p][c]) < 1e-12)
				return null;
			double[] t = a[c];
			a[c] = a[p];
			a[p] = t;
			for (int r = 0; r < 8; r++) {
				if (r == c)
					continue;
				double f = a[r][c] / a[c][c];
				for (int k = c; k < 9; k++)
					a[r][k] -= f * a[c][k];
			}
		}
		double[] m = new double[9];
		for (int i = 0; i < 8; i++)
			m[i] = a[i][8] / a[i][i];
		m[8] = 1;
		return new PerspectiveTransform(m);
	}

	/** Maps src; the result goes into dst when it is not null. */
	public Point2D transform(Point2D src, Point2D dst) {
		double x = src.getX(), y = src.getY();
		double w = m[6] * x + m[7] * y + m[8];
		double u = (m[0] * x + m[1] * y + m[2]) / w;
		double v = (m[3] * x + m[4] * y + m[5]) / w;
		// A null dst always gets a Point2D.Double, even for a Point2D.Float source, where JAI
		// makes the result the same type as the source.
		if (dst == null)
			dst = new Point2D.Double();
		dst.setLocation(u, v);
		return dst;
	}
}
