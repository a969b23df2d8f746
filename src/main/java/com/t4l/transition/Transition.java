/*
 * Describes one transition as a name, a kind string and its options, and paints any moment of it
 * from two frame images. paint clamps the fraction and turns the option name into a direction,
 * then draws by kind: fade and crossfade change alpha, push and slide move images, and every other
 * kind draws b through a clip that reveal builds. Equality and hashing use the name alone, so two
 * transitions with the same name are interchangeable in sets and maps.
 */
package com.t4l.transition;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * A way of changing from one frame to the next. Each transition has a kind (how it draws) and
 * its options; transitions are equal when their names are.
 */
public class Transition implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name, kind;
	private final TransitionOption[] options;

	public Transition(String name, String kind, TransitionOption[] options) {
		this.name = name;
		this.kind = kind;
		this.options = options;
	}

	public String getName() {
		return name;
	}

	public String getKind() {
		return kind;
	}

	/** The options (empty when the transition has none). */
	public TransitionOption[] getOptions() {
		// Returns a copy so callers cannot change the array this transition keeps.
		return options.clone();
	}

	/** The first option, or null when there are none. */
	public TransitionOption getDefaultOption() {
		return options.length == 0 ? null : options[0];
	}

	/** Whether the result covers the whole frame at every moment (no background shows). */
	public boolean isOpaque(TransitionOption option) {
		// Only "fade" lets the background through: it fades a out and then b in, and at f = 0.5
		// neither is drawn.
		return !kind.equals("fade");
	}

	/**
	 * Paints the change from image a to image b, at fraction f (0 shows a, 1 shows b), over a
	 * w by h area that the caller has filled with the background.
	 */
	public void paint(Graphics2D g, BufferedImage a, BufferedImage b, float f, TransitionOption option, int w, int h) {
		// The clamp keeps the alpha values below within 0 to 1 and the offsets within one frame.
		f = Math.max(0, Math.min(1, f));
		// A null option is treated like an option that names no direction.
		String o = option == null ? "" : option.getName().toLowerCase();
		int dx = o.equals("left") ? -1 : o.equals("right") ? 1 : 0;
		int dy = o.equals("up") ? -1 : o.equals("down") ? 1 : 0;
		// Options that are not directions, such as "out" or "vertical", fall back to leftwards
		// movement for push, slide and the plain wipe.
		if (dx == 0 && dy == 0)
			dx = -1;
		g = (Graphics2D) g.create();
		if (kind.equals("fade")) {
			// For f = 0.25, a is drawn at alpha 1 - 0.5 = 0.5; for f = 0.75, b at 2 * 0.75 - 1 =
			// 0.5.
			draw(g, f < 0.5f ? a : b, f < 0.5f ? 1 - 2 * f : 2 * f - 1, 0, 0);
		} else if (kind.equals("crossfade")) {
			draw(g, a, 1, 0, 0);
			// b goes over a fully drawn a, so the background never shows.
			draw(g, b, f, 0, 0);
		} else if (kind.equals("push")) {
			// Both images move together: leftwards (dx = -1) with w = 200 and f = 0.5, a sits at x
			// = -100 and b at x = round(-1 * -0.5 * 200) = 100, so b's left edge meets a's right
			// edge.
			draw(g, a, 1, Math.round(dx * f * w), Math.round(dy * f * h));
			draw(g, b, 1, Math.round(dx * (f - 1) * w), Math.round(dy * (f - 1) * h));
		} else if (kind.equals("slide")) {
			draw(g, a, 1, 0, 0);
			// a stays still while b moves in over it from the side opposite the direction.
			draw(g, b, 1, Math.round(dx * (f - 1) * w), Math.round(dy * (f - 1) * h));
		} else {
			draw(g, a, 1, 0, 0);
			// Clipping after a is drawn limits only b to the revealed shape.
			g.clip(reveal(o, f, w, h, dx, dy));
			draw(g, b, 1, 0, 0);
		}
		g.dispose();
	}

	/** The part of the frame where b already shows, for the wipe-like kinds. */
	private Shape reveal(String o, float f, int w, int h, int dx, int dy) {
		if (kind.equals("iris")) {
			// Half the diagonal is the smallest radius whose circle covers the corners: for a 300
			// by 400 frame it is 250, so f = 0.5 gives r = 125. With "out" the radius shrinks
			// instead.
			double r = Math.hypot(w, h) / 2 * (o.equals("out") ? 1 - f : f);
			Shape circle = new Ellipse2D.Double(w / 2.0 - r, h / 2.0 - r, 2 * r, 2 * r);
			if (!o.equals("out"))
				return circle;
			Area area = new Area(new Rectangle2D.Double(0, 0, w, h));
			// With "out", b shows outside the circle, so the revealed part is the frame minus the
			// circle and closes in toward the centre.
			area.subtract(new Area(circle));
			return area;
		}
		if (kind.equals("blinds")) {
			Area area = new Area();
			boolean vertical = o.equals("vertical");
			int n = 10;
			// Ten strips across the frame, each growing from its own leading edge to size * f, so
			// together they fill the frame at f = 1.
			double size = (vertical ? w : h) / (double) n;
			for (int i = 0; i < n; i++) {
				area.add(new Area(vertical ? new Rectangle2D.Double(i * size, 0, size * f, h)
						: new Rectangle2D.Double(0, i * size, w, size * f)));
			}
			return area;
		}
		// Leftwards (dx = -1) the reveal starts at the right edge: with w = 200 and f = 0.25 it is
		// x = 150, width 50. Rightwards it grows from x = 0, and a zero component keeps the full
		// width or height.
		double x = dx < 0 ? w * (1 - f) : 0, y = dy < 0 ? h * (1 - f) : 0;
		return new Rectangle2D.Double(x, y, dx != 0 ? w * f : w, dy != 0 ? h * f : h);
	}

	private static void draw(Graphics2D g, BufferedImage bi, float alpha, int x, int y) {
		// A null image is skipped, and so is a zero alpha, which the fade gives at its midpoint.
		if (bi == null || alpha <= 0)
			return;
		// Each image gets its own Graphics copy so its composite does not carry over to the next
		// draw.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1, alpha)));
		g2.drawImage(bi, x, y, null);
		g2.dispose();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Transition && ((Transition) obj).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
