/*
 * Displays one VisualCanvas centred with a margin at a chosen zoom and turns mouse and key input
 * into selection, moves, resizes, handle edits, new shapes and text typing. Everything on screen
 * goes through calculateTransform, which maps canvas coordinates to content-panel pixels; toCanvas
 * inverts it for mouse points. Live drags change members directly and, on release, are put back
 * and replayed as one undoable action through the frame's ActionManager. Drawing state lives in
 * modeShape, modePath, shapeRect and polygonPoints until commitShape adds the result, and typed
 * text is held in typedBox until commitTyping records it.
 */
package com.t4l.visual.swing;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.awt.Repaintable;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.awt.HasOptionalFill;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditorInspectorSheet;
import com.t4l.editor.Editor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.gui.BasicShapeCreationEditor;
import com.t4l.editor.ShapeCreationEditor;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.PaintObservable;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.ShapeAddingMode;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Shows one VisualCanvas, zoomed, with selection handles. In the default mode a click selects,
 * shift-click adds and a drag moves the selection; the drawing modes turn mouse strokes into new
 * shapes. Edit commands reach this panel first and it answers true only when it handled them
 * itself (a shape being drawn).
 */
public class VisualCanvasPanel extends ScrollablePreview {
	private static final long serialVersionUID = 1L;

	/** Whether a drag over empty space selects by marquee. */
	public static boolean ADD_MARQUEE_LISTENER = true;

	/** The drawing and playback modes this panel adds to ScrollablePreview's default mode. */
	public enum VCPWorkspaceMode implements ScrollablePreview.WorkspaceMode {
		/**
		 * Compared by identity with the constants below and with DEFAULT_MODE.
		 */
		FREEHAND_MODE, POLYGON_MODE, SHAPE_MODE, PLAYBACK_MODE
	}

	public static final ScrollablePreview.WorkspaceMode FREEHAND_MODE = VCPWorkspaceMode.FREEHAND_MODE;
	public static final ScrollablePreview.WorkspaceMode POLYGON_MODE = VCPWorkspaceMode.POLYGON_MODE;
	public static final ScrollablePreview.WorkspaceMode SHAPE_MODE = VCPWorkspaceMode.SHAPE_MODE;
	public static final ScrollablePreview.WorkspaceMode PLAYBACK_MODE = VCPWorkspaceMode.PLAYBACK_MODE;

	public static final String ZOOM_TO_FIT = "ZOOM TO FIT";
	public static final String ZOOM_TO_100 = "ZOOM TO 100";
	public static final String ZOOM_TO_EVERYTHING = "ZOOM TO EVERYTHING";
	/**
	 * Every zoom setter clamps to this range; 1 is actual size.
	 */
	static final double MIN_ZOOM = .1, MAX_ZOOM = 10;
	/**
	 * Blank border, in pixels, kept around the canvas both when fitting and when centring.
	 */
	static final int MARGIN = 20;
	static final Color SELECTION_COLOR = new Color(0x3875d7);

	protected final ApplicationFrame appFrame;
	protected VisualCanvas canvas;
	private ScrollablePreview.WorkspaceMode mode = DEFAULT_MODE;
	private double zoom = 1;
	/**
	 * The fit key to reapply on resize or canvas change; null means a fixed numeric zoom that
	 * stays put.
	 */
	private String zoomKey = ZOOM_TO_FIT;
	private boolean rulersVisible = false;
	/** The shape a drawing mode is building, or null. */
	protected VisualShape modeShape;
	/**
	 * Freehand stroke in canvas coordinates while the mouse is down.
	 */
	protected GeneralPath modePath;
	/**
	 * Clicked polygon vertices in canvas coordinates, in click order; the last one is what delete
	 * removes.
	 */
	protected List<Point2D> polygonPoints = new ArrayList<Point2D>();
	/**
	 * Shape-mode rectangle from the press point to the current point; a shape is built from it
	 * only when painted or committed.
	 */
	protected Rectangle2D shapeRect;
	/**
	 * Holds controls in registration order without duplicates; getControls returns a new array of
	 * them.
	 */
	private final List<Object> controls = new ArrayList<Object>();

	protected final ContentPanel contentPanel = new ContentPanel();
	protected final JScrollPane scrollPane = new JScrollPane(contentPanel);

	/**
	 * Given to the canvas as a transient value so changes in it repaint this panel; every call
	 * redraws the whole content panel except the rectangle form, which repaints just that area.
	 */
	final Repaintable repaintable = new Repaintable() {
		public Rectangle getBounds(Object[] array) {
			Rectangle2D r = null;
			for (Object obj : array) {
				// The canvas itself is excluded; only member bounds are unioned, the first one
				// cloned so add never writes into a rectangle a member returned.
				if (obj instanceof VisualComponent && !(obj instanceof VisualCanvas)) {
					Rectangle2D b = ((VisualComponent) obj).getBounds();
					if (r == null) r = (Rectangle2D) b.clone(); else r.add(b);
				}
			}
			if (r == null) return new Rectangle(0, 0, 0, 0);
			// The union is mapped to panel pixels: at zoom 2 with the page at offset (20,20),
			// canvas rectangle (10,10,5,5) becomes (40,40,10,10).
			return calculateTransform().createTransformedShape(r).getBounds();
		}

		public void repaintAll() {
			contentPanel.repaint();
		}

		public void repaint(Object obj) {
			contentPanel.repaint();
		}

		public void repaint(Rectangle r) {
			contentPanel.repaint(r);
		}

		public void repaint(Object[] array) {
			contentPanel.repaint();
		}
	};

	public VisualCanvasPanel(ApplicationFrame appFrame) {
		this.appFrame = appFrame;
		setLayout(new BorderLayout());
		scrollPane.setBorder(null);
		// The viewport takes the content panel's background so the area around the panel matches
		// it.
		scrollPane.getViewport().setBackground(contentPanel.getBackground());
		add(scrollPane, BorderLayout.CENTER);
		scrollPane.addComponentListener(new java.awt.event.ComponentAdapter() {
			public void componentResized(java.awt.event.ComponentEvent e) {
				// A fit-type zoom is recomputed for the new viewport size before layout is redone.
				if (zoomKey != null) setZoom(zoomKey);
				contentPanel.revalidate();
			}
		});
		MouseHandler mouse = new MouseHandler();
		contentPanel.addMouseListener(mouse);
		contentPanel.addMouseMotionListener(mouse);
		contentPanel.addKeyListener(new KeyHandler());
		contentPanel.setFocusable(true);
		// Both controls register themselves on this panel in their constructors, so they are
		// reachable through VisualComponentControls.get without being stored here.
		new ShapeAddingMode(this);
		new VisualTransformControls(this);
		if (appFrame != null) {
			// Before the selection changes, any pending typing becomes an undoable action,
			// recorded against the box being left.
			appFrame.getSelectionModelDelegate().addPreChangeListener(new SelectionListener() {
				public void selectionChanged(SelectionModel sm, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
					commitTyping();
				}
			});
			appFrame.getSelectionModelDelegate().addChangeListener(new SelectionListener() {
				public void selectionChanged(SelectionModel sm, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
					contentPanel.repaint();
				}
			});
		}
	}

	/** Repaints what changes in the canvas shown; kept on the canvas as its "Repaintable". */
	public Repaintable getRepaintable() {
		return repaintable;
	}

	/** The component the canvas is drawn on; it takes the focus and the keys. */
	public JComponent getContentPanel() {
		return contentPanel;
	}

	public VisualCanvas getCanvas() {
		return canvas;
	}

	/** Shows another canvas. Setting the same canvas again just repaints. */
	public void setCanvas(VisualCanvas c) {
		VisualCanvas old = canvas;
		// On a real change, an unfinished drawn shape and then any typing are committed while
		// canvas still refers to the old page.
		if (old != c && modeShape != null) commitShape(false);
		if (old != c) commitTyping();
		canvas = c;
		// The canvas keeps this panel's repaintable under the "Repaintable" key; it is set again
		// even when the canvas is the same.
		if (c != null) c.setTransientValue("Repaintable", repaintable);
		// A fit-type zoom is reapplied so it matches the new page's size.
		if (zoomKey != null) setZoom(zoomKey);
		contentPanel.revalidate();
		contentPanel.repaint();
		if (old != c) firePropertyChange("canvas", old, c);
	}

	public ScrollablePreview.WorkspaceMode getMode() {
		return mode;
	}

	/** Changes the mode and fires "mode"; leaving a drawing mode commits the shape being drawn. */
	public void setMode(ScrollablePreview.WorkspaceMode newMode) {
		// A null mode means the default mode.
		if (newMode == null) newMode = DEFAULT_MODE;
		if (newMode == mode) return;
		// Any half-drawn shape, freehand path or drag rectangle is committed before the switch; a
		// polygon with points counts through modeShape, which rebuildPolygon keeps set while
		// points exist.
		if (modeShape != null || modePath != null || shapeRect != null) commitShape(true);
		ScrollablePreview.WorkspaceMode old = mode;
		mode = newMode;
		// Drawing modes get a crosshair cursor; the default and playback modes the normal one.
		contentPanel.setCursor(Cursor.getPredefinedCursor(
				newMode == DEFAULT_MODE || newMode == PLAYBACK_MODE ? Cursor.DEFAULT_CURSOR : Cursor.CROSSHAIR_CURSOR));
		firePropertyChange("mode", old, newMode);
		contentPanel.repaint();
	}

	public boolean isDrawingMode() {
		return mode == FREEHAND_MODE || mode == POLYGON_MODE || mode == SHAPE_MODE;
	}

	/** The shape being drawn in a drawing mode, or null. */
	public VisualMember getModeShape() {
		return modeShape;
	}

	/** Controls (handles, adding modes) attached to this panel. */
	public Object[] getControls() {
		return controls.toArray();
	}

	public void addControls(Object c) {
		if (!controls.contains(c)) controls.add(c);
	}

	public void removeControls(Object c) {
		controls.remove(c);
	}

	public boolean areRulersVisible() {
		return rulersVisible;
	}

	public void setRulersVisible(boolean b) {
		if (b == rulersVisible) return;
		rulersVisible = b;
		// The old value fired is simply the opposite of b, since the early return guarantees a
		// change.
		firePropertyChange("rulers", !b, b);
		contentPanel.repaint();
	}

	public double getZoom() {
		return zoom;
	}

	/** The smallest and largest zoom allowed. */
	public double[] getZoomRange() {
		return new double[] { MIN_ZOOM, MAX_ZOOM };
	}

	/** The zoom one of the ZOOM_ keys would give now. */
	public double getZoom(String key) {
		// 100% ignores the viewport; with no canvas every key gives 1.
		if (ZOOM_TO_100.equals(key)) return 1;
		if (canvas == null) return 1;
		Dimension d = scrollPane.getViewport().getExtentSize();
		// Before the viewport is laid out its extent can be zero, so the scroll pane's own size is
		// used.
		if (d.width <= 0 || d.height <= 0) d = scrollPane.getSize();
		double w = d.width - 2 * MARGIN, h = d.height - 2 * MARGIN;
		Rectangle2D r = ZOOM_TO_EVERYTHING.equals(key) ? getEverythingBounds() : new Rectangle2D.Double(0, 0, canvas.getWidth(), canvas.getHeight());
		// With no room or nothing to fit, the current zoom is kept; otherwise the smaller ratio
		// fits both ways: an 800x600 viewport gives 760x560 of room, and a 380x260 page gets
		// min(2, 2.15) = 2.
		if (w <= 0 || h <= 0 || r.getWidth() <= 0 || r.getHeight() <= 0) return zoom;
		return clamp(Math.min(w / r.getWidth(), h / r.getHeight()));
	}

	private Rectangle2D getEverythingBounds() {
		// Starts from the page rectangle and adds each direct member's bounds, so members off the
		// page widen it; deeper descendants aren't visited.
		Rectangle2D r = new Rectangle2D.Double(0, 0, canvas.getWidth(), canvas.getHeight());
		for (int i = 0; i < canvas.getChildCount(); i++) {
			DocumentNode n = canvas.getChildAt(i);
			if (n instanceof VisualMember) r.add(((VisualMember) n).getBounds());
		}
		return r;
	}

	static double clamp(double z) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
	}

	/** Applies one of the ZOOM_ keys; fit-type keys are reapplied when the panel resizes. */
	public void setZoom(String key) {
		double z = getZoom(key);
		// Only fit keys are remembered; 100% behaves like a fixed zoom and survives resizes
		// unchanged.
		zoomKey = ZOOM_TO_100.equals(key) ? null : key;
		applyZoom(z);
	}

	public void setZoom(float z) {
		setZoom((double) z);
	}

	public void setZoom(double z) {
		// A numeric zoom drops any fit key, so resizing no longer changes it.
		zoomKey = null;
		applyZoom(z);
	}

	private void applyZoom(double z) {
		// Clamped here, so every path stays within 0.1 to 10; "zoom" fires only when the value
		// really changes.
		z = clamp(z);
		double old = zoom;
		zoom = z;
		contentPanel.revalidate();
		contentPanel.repaint();
		if (old != z) firePropertyChange("zoom", old, z);
	}

	public void zoomIn() {
		// Each step multiplies or divides by 1.25, for example 1 to 1.25 to 1.5625, and clears any
		// fit key.
		setZoom(zoom * 1.25);
	}

	public void zoomOut() {
		setZoom(zoom / 1.25);
	}

	/** Maps canvas coordinates to the content panel's coordinates. */
	public AffineTransform calculateTransform() {
		AffineTransform t = new AffineTransform();
		if (canvas == null) return t;
		double cw = canvas.getWidth() * zoom, ch = canvas.getHeight() * zoom;
		// Centred when the panel is larger than the zoomed page, otherwise pinned at MARGIN: a
		// 400-wide page at zoom 1.5 is 600 wide, so a 1000-wide panel gives x = 200 and a 500-wide
		// one gives x = 20.
		double x = Math.max(MARGIN, (contentPanel.getWidth() - cw) / 2);
		double y = Math.max(MARGIN, (contentPanel.getHeight() - ch) / 2);
		// The offset is rounded to whole pixels so the page edges fall on pixel boundaries.
		t.translate(Math.round(x), Math.round(y));
		t.scale(zoom, zoom);
		return t;
	}

	/** Maps a rectangle in canvas coordinates to screen coordinates. */
	public Rectangle2D transformToScreen(Rectangle2D r) {
		Rectangle2D b = calculateTransform().createTransformedShape(r).getBounds2D();
		// When the panel isn't showing, the panel-relative bounds are returned, since
		// getLocationOnScreen needs a showing component.
		if (!contentPanel.isShowing()) return b;
		Point p = contentPanel.getLocationOnScreen();
		return new Rectangle2D.Double(b.getX() + p.x, b.getY() + p.y, b.getWidth(), b.getHeight());
	}

	protected Point2D toCanvas(Point p) {
		try {
			// The transform is a translate and a clamped nonzero scale; the catch only returns the
			// point unmapped.
			return calculateTransform().inverseTransform(p, null);
		} catch (NoninvertibleTransformException e) {
			return new Point2D.Double(p.x, p.y);
		}
	}

	/** Drops the rendered images kept for this panel. */
	public void clearCache() {
		// Uncaching goes through the canvas; the repaint then redraws it afresh.
		if (canvas != null) canvas.uncache();
		contentPanel.repaint();
	}

	public void repaint() {
		super.repaint();
		// The null check covers calls made before the field initializers run, such as from the
		// superclass constructor.
		if (contentPanel != null) contentPanel.repaint();
	}

	// ---- edit commands: handled here only while a shape is drawn or text is typed ----

	public boolean unselect() {
		// True means the command was used up cancelling a drawing in progress.
		if (modeShape != null || modePath != null || shapeRect != null || polygonPoints.size() > 0) {
			cancelShape();
			return true;
		}
		return false;
	}

	public boolean deleteSelection() {
		// In polygon mode delete removes the last vertex; removing the only one clears the
		// preview.
		if (mode == POLYGON_MODE && polygonPoints.size() > 0) {
			polygonPoints.remove(polygonPoints.size() - 1);
			rebuildPolygon(null);
			return true;
		}
		// While typing, delete returns true without doing anything here; otherwise it cancels a
		// drawing in progress.
		return getEditingTextBox() != null || unselect();
	}

	/** While typing, cut takes the whole text of the box. */
	public boolean cutSelection() {
		// copySelection is true only while typing, so cut then empties the box as a typing step;
		// otherwise it cancels a drawing in progress.
		if (copySelection() && getEditingTextBox() != null) {
			type(getEditingTextBox(), "");
			return true;
		}
		return unselect();
	}

	/** While typing, copy takes the whole text of the box. */
	public boolean copySelection() {
		VisualTextBox box = getEditingTextBox();
		if (box == null) return false;
		// Copies the whole box text; the null owner means no notice when the clipboard is
		// replaced.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(box.getText()), null);
		return true;
	}

	/** While typing, the clipboard's text is typed into the box. */
	public boolean pasteFromClipboard() {
		VisualTextBox box = getEditingTextBox();
		if (box != null) {
			try {
				Object text = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
				// A box still set to clear on edit is replaced by the pasted text, otherwise the
				// text is appended; any clipboard failure, such as no text on it, just beeps.
				type(box, (box.isDeleteTextWhenEditingBegins() ? "" : box.getText()) + text);
			} catch (Exception e) {
				Toolkit.getDefaultToolkit().beep();
			}
			return true;
		}
		// Outside typing, a paste leaves any drawing mode and returns false for the caller to
		// handle.
		if (isDrawingMode()) setMode(DEFAULT_MODE);
		return false;
	}

	public boolean duplicateSelection() {
		// Returns true only while typing, taking the command without doing anything.
		return getEditingTextBox() != null;
	}

	public boolean selectAll() {
		// While typing the command is taken and does nothing; otherwise any drawing mode is left
		// and false returned.
		if (getEditingTextBox() != null) return true;
		if (isDrawingMode()) setMode(DEFAULT_MODE);
		return false;
	}

	// ---- drawing ----

	void cancelShape() {
		// Clears all drawing state together, including polygon vertices.
		modeShape = null;
		modePath = null;
		shapeRect = null;
		polygonPoints.clear();
		contentPanel.repaint();
	}

	/** Adds the shape being drawn to the canvas (if it is big enough) and starts afresh. */
	public void commitShape(boolean keepMode) {
		VisualShape s = modeShape;
		// In shape mode the drag rectangle is turned into a shape here, before cancelShape clears
		// it.
		if (s == null && mode == SHAPE_MODE && shapeRect != null) s = createModeShape(shapeRect);
		cancelShape();
		// Drawing state is already cleared, so returning here drops the shape; nothing is added
		// without a page or a frame.
		if (s == null || canvas == null || appFrame == null) return;
		Rectangle2D b = s.getBounds();
		// A shape under 2 units in both width and height is dropped, so a click without a drag
		// adds nothing; 10x0 passes, 1x1 doesn't.
		if (b.getWidth() < 2 && b.getHeight() < 2) return;
		s.setFinished(true);
		appFrame.add(new VisualMember[] { s }, null, AddAction.AddType.PASTED, false, false, false);
	}

	/** The shape drawn by dragging r in the shape mode: the chosen shape setting, or a rectangle. */
	protected VisualShape createModeShape(Rectangle2D r) {
		Object setting = appFrame == null ? null : getSetting(ShapeCreationEditor.SETTING_SHAPE);
		Shape shape = r;
		// A setting shape thinner than 1 in either direction counts as a line, which runs from the
		// press point to the current point and so keeps the drag's direction that the normalized
		// rectangle loses.
		if (setting instanceof Shape && shapeLine != null && (((Shape) setting).getBounds2D().getWidth() < 1 || ((Shape) setting).getBounds2D().getHeight() < 1)) {
			shape = new java.awt.geom.Line2D.Double(shapeLine.getP1(), shapeLine.getP2()); // a line goes from where the drag began to where it is
		} else if (setting instanceof Shape) {
			// Otherwise the setting shape is mapped onto r: moved to the origin, scaled per axis
			// and moved to r's corner, so a 10x10 setting dragged to (50,50,40,20) scales by 4 and
			// 2; Math.max keeps a degenerate setting from dividing by zero.
			Rectangle2D sb = ((Shape) setting).getBounds2D();
			AffineTransform t = new AffineTransform();
			t.translate(r.getX(), r.getY());
			t.scale(r.getWidth() / Math.max(1, sb.getWidth()), r.getHeight() / Math.max(1, sb.getHeight()));
			t.translate(-sb.getX(), -sb.getY());
			shape = t.createTransformedShape((Shape) setting);
		}
		// With no shape setting, the rectangle itself is used.
		return newShape(shape);
	}

	/**
	 * A shape being drawn, styled from the shape tool's settings: its width, the current paint
	 * for the line and, for filled shapes (not pencil lines), the recorded fill.
	 */
	protected VisualShape newShape(Shape shape) {
		VisualShape s = new VisualShape(shape);
		// Unfinished until commitShape marks it.
		s.setFinished(false);
		if (appFrame == null) return s;
		Object width = getSetting(ShapeCreationEditor.SETTING_WIDTH);
		// Width from the setting, at least 1; without a numeric setting it is 2.
		float w = width instanceof Number ? Math.max(1, ((Number) width).floatValue()) : 2;
		s.setStroke(new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		java.awt.Paint p = PaintObservable.get(appFrame).getPaint();
		// A paint that isn't a Color falls back to black for the line.
		s.setStrokePaint(p instanceof Color ? p : Color.black);
		s.setStrokeActive(true);
		// In shape mode a custom stroke from any shape-creation editor in the inspector replaces
		// the round one; with several, the last non-null one wins.
		if (mode == SHAPE_MODE && appFrame.getInspector() != null && appFrame.getInspector().getSheet() instanceof EditorInspectorSheet) {
			for (Editor e : ((EditorInspectorSheet) appFrame.getInspector().getSheet()).getEditors(BasicShapeCreationEditor.class)) {
				java.awt.Stroke custom = ((BasicShapeCreationEditor) e).createCustomStroke();
				if (custom != null) s.setStroke(custom);
			}
		}
		HasOptionalFill fill = FillableEditor.getRecordedPaint(this);
		// Freehand never fills; other modes fill unless the filled setting is exactly FALSE, and
		// then only when the recorded fill is active, though the recorded fill is copied even when
		// inactive.
		boolean filled = mode != FREEHAND_MODE && !Boolean.FALSE.equals(getSetting(ShapeCreationEditor.SETTING_FILLED));
		s.setFillActive(filled && fill.isFillActive());
		if (filled) s.setFill(fill.getFill());
		return s;
	}

	private Object getSetting(String key) {
		// Null when the frame has no document editor or no value for the key.
		return appFrame.getDocumentEditor() == null ? null : appFrame.getDocumentEditor().get(key, null);
	}

	void rebuildPolygon(Point2D floating) {
		// With no vertices left the preview shape goes away.
		if (polygonPoints.isEmpty()) {
			modeShape = null;
			contentPanel.repaint();
			return;
		}
		GeneralPath p = new GeneralPath();
		Point2D first = polygonPoints.get(0);
		p.moveTo((float) first.getX(), (float) first.getY());
		for (int i = 1; i < polygonPoints.size(); i++)
			p.lineTo((float) polygonPoints.get(i).getX(), (float) polygonPoints.get(i).getY());
		// floating is the mouse position, drawn as a rubber-band edge from the last vertex and
		// never stored in polygonPoints; the path is left open.
		if (floating != null) p.lineTo((float) floating.getX(), (float) floating.getY());
		modeShape = newShape(p);
		contentPanel.repaint();
	}

	// ---- selection ----

	protected SelectionModel getSelectionModel() {
		return appFrame == null ? null : appFrame.getSelectionModel();
	}

	/** The topmost member of the canvas under p (canvas coordinates), or null. */
	public VisualMember getMemberAt(Point2D p) {
		if (canvas == null) return null;
		// Walks children from last to first so the member painted on top is found first.
		for (int i = canvas.getChildCount() - 1; i >= 0; i--) {
			DocumentNode n = canvas.getChildAt(i);
			if (n instanceof VisualMember) {
				VisualMember m = (VisualMember) n;
				Rectangle2D b = m.getBounds();
				// Bounds grow by 3 screen pixels on each side, turned into canvas units by
				// dividing by zoom: at zoom 2 that is 1.5 units.
				Rectangle2D hit = new Rectangle2D.Double(b.getX() - 3 / zoom, b.getY() - 3 / zoom, b.getWidth() + 6 / zoom, b.getHeight() + 6 / zoom);
				if (hit.contains(p)) return m;
			}
		}
		return null;
	}

	protected List<VisualMember> getSelectedMembers() {
		List<VisualMember> list = new ArrayList<VisualMember>();
		SelectionModel sm = getSelectionModel();
		if (sm == null || canvas == null) return list;
		for (DocumentNode n : sm.getSelection()) {
			// Only direct children of the shown canvas count; selected nodes elsewhere, or the
			// canvas itself, are left out.
			if (n instanceof VisualMember && n.getParent() == canvas) list.add((VisualMember) n);
		}
		return list;
	}

	/** Moves members by (dx,dy) at once, to show a drag as it happens. */
	protected void moveSelection(List<VisualMember> members, double dx, double dy) {
		for (VisualMember m : members) {
			// Locked members are left in place during a live drag.
			if (!m.isLocked()) m.translate(dx, dy);
		}
	}

	/** Moves members by (dx,dy) as one undoable action. */
	protected void performMove(List<VisualMember> members, double dx, double dy) {
		ActionManager am = appFrame == null ? null : appFrame.getActionManager();
		// An empty list or a zero move does nothing, so no empty undo step is recorded.
		if (members.isEmpty() || (dx == 0 && dy == 0)) return;
		if (am == null) {
			// Without an action manager the move is applied directly and can't be undone.
			moveSelection(members, dx, dy);
			return;
		}
		VisualMember[] array = members.toArray(new VisualMember[members.size()]);
		try {
			// A LockedException refuses the move with a beep.
			am.perform(new TranslateAction(am.newActionContext(), array, dx, dy));
		} catch (LockedException e) {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	/** Gives a member new bounds; undoing restores the old ones. */
	static class BoundsAction extends Action {
		private static final long serialVersionUID = 1L;
		final VisualMember member;
		final Rectangle2D oldBounds, newBounds;

		BoundsAction(ActionContext context, VisualMember member, Rectangle2D oldBounds, Rectangle2D newBounds) {
			super(context);
			// The lock check runs when the action is built, before any bounds change.
			context.checkUnlocked(member);
			this.member = member;
			this.oldBounds = oldBounds;
			this.newBounds = newBounds;
			setSelectionAfterAction(new DocumentNode[] { member });
		}

		protected void perform(ActionContext context, TaskDescription td) {
			// The member is resolved through the context on each perform and revert rather than
			// used directly.
			context.resolve(member).setBounds(newBounds);
		}

		protected void revert(ActionContext context) {
			context.resolve(member).setBounds(oldBounds);
		}

		public DocumentNode[] getChangedObjects(ActionContext context) {
			return new DocumentNode[] { context.resolve(member) };
		}
	}

	/** Whether the points of a selected shape's outline are shown. */
	protected boolean isShowingNodes() {
		// False here, so node handles are neither drawn nor pressable unless a subclass overrides
		// this.
		return false;
	}

	/** Whether the end points of a selected shape's gradient fill are shown. */
	protected boolean isShowingFillHandles() {
		// False here, so gradient handles are neither drawn nor pressable unless a subclass
		// overrides this.
		return false;
	}

	void paintFillHandles(Graphics2D g, AffineTransform t, VisualMember m, Point2D p1, Point2D p2) {
		// Gradient points are in the shape's own space, so the member transform is joined to the
		// panel transform before mapping them.
		AffineTransform tm = new AffineTransform(t);
		tm.concatenate(m.getTransform());
		Point2D a = tm.transform(p1, null), b = tm.transform(p2, null);
		g.setColor(SELECTION_COLOR);
		g.drawLine((int) a.getX(), (int) a.getY(), (int) b.getX(), (int) b.getY());
		for (Point2D p : new Point2D[] { a, b }) {
			g.setColor(Color.white);
			g.fillOval((int) p.getX() - 4, (int) p.getY() - 4, 8, 8);
			g.setColor(SELECTION_COLOR);
			g.drawOval((int) p.getX() - 4, (int) p.getY() - 4, 8, 8);
		}
	}

	/** The corner handle of a lone selected member under p (panel coordinates): 0-3, or -1. */
	int getHandleAt(Point p, VisualMember m) {
		// Handles are 0 top-left, 1 top-right, 2 bottom-left and 3 bottom-right, matched within 4
		// pixels on each axis; the first match wins.
		Rectangle r = calculateTransform().createTransformedShape(m.getBounds()).getBounds();
		int[][] pts = { { r.x, r.y }, { r.x + r.width, r.y }, { r.x, r.y + r.height }, { r.x + r.width, r.y + r.height } };
		for (int i = 0; i < 4; i++)
			if (Math.abs(p.x - pts[i][0]) <= 4 && Math.abs(p.y - pts[i][1]) <= 4) return i;
		return -1;
	}

	/** Moves members; undoing moves them back. */
	static class TranslateAction extends Action {
		private static final long serialVersionUID = 1L;
		final VisualMember[] members;
		final double dx, dy;

		TranslateAction(ActionContext context, VisualMember[] members, double dx, double dy) {
			super(context);
			// Every member is checked for locks when the action is built.
			context.checkUnlocked(members);
			this.members = members;
			this.dx = dx;
			this.dy = dy;
			setSelectionAfterAction(members);
		}

		protected void perform(ActionContext context, TaskDescription td) {
			// Applying dx,dy and then -dx,-dy returns members to where they were, so perform and
			// revert pair up.
			for (VisualMember m : members)
				context.resolve(m).translate(dx, dy);
		}

		protected void revert(ActionContext context) {
			for (VisualMember m : members)
				context.resolve(m).translate(-dx, -dy);
		}

		public DocumentNode[] getChangedObjects(ActionContext context) {
			return resolveAll(context, members);
		}
	}

	/** Whether the mouse selects and draws; subclasses turn it off while showing something else. */
	protected boolean isInteractive() {
		return true;
	}

	/** Paints the canvas; subclasses draw other things (onion skin, playback, a camera) here. */
	protected void paintCanvas(Graphics2D g) {
		// Painted with the canvas transform and page clip already set up by ContentPanel.
		if (canvas != null) canvas.paint(g, false);
	}

	protected void paintSelection(Graphics2D g, AffineTransform t) {
		g.setStroke(new BasicStroke(1));
		for (VisualMember m : getSelectedMembers()) {
			// Each selected member gets its bounds outline and four 6-pixel corner squares in
			// panel pixels, inside the 4-pixel reach getHandleAt tests.
			Rectangle r = t.createTransformedShape(m.getBounds()).getBounds();
			g.setColor(SELECTION_COLOR);
			g.draw(r);
			int[][] pts = { { r.x, r.y }, { r.x + r.width, r.y }, { r.x, r.y + r.height }, { r.x + r.width, r.y + r.height } };
			for (int[] p : pts) {
				g.setColor(Color.white);
				g.fillRect(p[0] - 3, p[1] - 3, 6, 6);
				g.setColor(SELECTION_COLOR);
				g.drawRect(p[0] - 3, p[1] - 3, 6, 6);
			}
			java.awt.Paint fill = m instanceof VisualShape && isShowingFillHandles() ? ((VisualShape) m).getFill() : null;
			if (fill instanceof java.awt.LinearGradientPaint)
				paintFillHandles(g, t, m, ((java.awt.LinearGradientPaint) fill).getStartPoint(), ((java.awt.LinearGradientPaint) fill).getEndPoint());
			else if (fill instanceof java.awt.GradientPaint)
				paintFillHandles(g, t, m, ((java.awt.GradientPaint) fill).getPoint1(), ((java.awt.GradientPaint) fill).getPoint2());
			if (m instanceof VisualShape && isShowingNodes()) {
				double[] c = new double[6];
				// The outline is iterated with t, so coordinates come out in panel pixels; the
				// last point of each segment is the node drawn (index 4 for cubic, 2 for quad, 0
				// otherwise).
				for (java.awt.geom.PathIterator i = m.getOutline(false).getPathIterator(t); !i.isDone(); i.next()) {
					int type = i.currentSegment(c);
					if (type == java.awt.geom.PathIterator.SEG_CLOSE) continue;
					int k = type == java.awt.geom.PathIterator.SEG_CUBICTO ? 4 : type == java.awt.geom.PathIterator.SEG_QUADTO ? 2 : 0;
					g.setColor(SELECTION_COLOR);
					g.fillRect((int) c[k] - 2, (int) c[k + 1] - 2, 4, 4);
				}
			}
		}
		// The marquee is kept in canvas coordinates and mapped here.
		if (marquee != null) {
			g.setColor(SELECTION_COLOR);
			g.draw(t.createTransformedShape(marquee));
		}
	}

	protected void paintModeShape(Graphics2D g, AffineTransform t) {
		g.setColor(Color.black);
		g.setStroke(new BasicStroke(1.5f));
		// Previews are drawn as 1.5-pixel black outlines, not with the shape's own style.
		if (modePath != null) g.draw(t.createTransformedShape(modePath));
		if (modeShape != null) g.draw(t.createTransformedShape(modeShape.getOutline(false)));
		// The drag rectangle becomes a fresh shape on every paint, so the preview follows the
		// current shape setting.
		if (shapeRect != null) g.draw(t.createTransformedShape(createModeShape(shapeRect).getOutline(false)));
	}

	private void paintRulers(Graphics2D g, AffineTransform t) {
		g.setColor(new Color(240, 240, 240));
		g.fillRect(0, 0, contentPanel.getWidth(), 14);
		g.fillRect(0, 0, 14, contentPanel.getHeight());
		g.setColor(Color.gray);
		// Tick spacing in canvas units shrinks as zoom grows: every 100 below 0.5, every 50 below
		// 2, else every 10; every second tick is long.
		int step = zoom < .5 ? 100 : zoom < 2 ? 50 : 10;
		for (int v = 0; v <= canvas.getWidth(); v += step) {
			int x = (int) t.transform(new Point2D.Double(v, 0), null).getX();
			g.drawLine(x, v % (step * 2) == 0 ? 2 : 8, x, 14);
		}
		for (int v = 0; v <= canvas.getHeight(); v += step) {
			int y = (int) t.transform(new Point2D.Double(0, v), null).getY();
			g.drawLine(v % (step * 2) == 0 ? 2 : 8, y, 14, y);
		}
	}

	/** Shows the canvas alone, fitted to the whole screen, until a click or a key. */
	public void showFullScreen(VisualCanvas c, ScrollablePreview.WorkspaceMode m) {
		// A null canvas shows nothing.
		if (c == null) return;
		final VisualCanvas shown = c;
		JPanel p = new JPanel() {
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics g0) {
				Graphics2D g = (Graphics2D) g0;
				g.setColor(Color.black);
				g.fillRect(0, 0, getWidth(), getHeight());
				// The scale fits the whole page with black bars: a 400x300 page on 1920x1080 gets
				// z = 3.6 and 240 pixels of black on each side.
				double z = Math.min(getWidth() / (double) shown.getWidth(), getHeight() / (double) shown.getHeight());
				g.translate((getWidth() - shown.getWidth() * z) / 2, (getHeight() - shown.getHeight() * z) / 2);
				g.scale(z, z);
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				paintFullScreen(g, shown, this);
			}
		};
		// The window is owned by the window holding this panel.
		final FullScreenWindow w = new FullScreenWindow(SwingUtilities.getWindowAncestor(this), p);
		MouseAdapter close = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				w.dispose();
			}
		};
		// Any mouse press or key press closes the window.
		p.addMouseListener(close);
		p.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				w.dispose();
			}
		});
		// Focusable so key presses reach the panel.
		p.setFocusable(true);
		w.activate(p);
	}

	/** Paints one full-screen picture; subclasses may animate by repainting comp. */
	protected void paintFullScreen(Graphics2D g, VisualCanvas c, JComponent comp) {
		c.paint(g, false);
	}

	/** The component the canvas is painted on. */
	protected class ContentPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		ContentPanel() {
			// The application's workspace background is used when set; otherwise a fixed colour.
			setBackground(com.t4l.Application.workspaceBackground == null ? new Color(0x9ab8de) : com.t4l.Application.workspaceBackground);
		}

		public Dimension getPreferredSize() {
			if (canvas == null) return new Dimension(100, 100);
			// The zoomed page plus MARGIN on each side, so the scroll pane scrolls exactly when
			// page and margin don't fit.
			return new Dimension((int) (canvas.getWidth() * zoom) + 2 * MARGIN, (int) (canvas.getHeight() * zoom) + 2 * MARGIN);
		}

		protected void paintComponent(Graphics g0) {
			super.paintComponent(g0);
			if (canvas == null) return;
			Graphics2D g = (Graphics2D) g0.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			AffineTransform t = calculateTransform();
			// The page rectangle in panel pixels gets a faint offset shadow and a white fill
			// behind the content.
			Rectangle cr = t.createTransformedShape(new Rectangle2D.Double(0, 0, canvas.getWidth(), canvas.getHeight())).getBounds();
			g.setColor(new Color(0, 0, 0, 40));
			g.fillRect(cr.x + 3, cr.y + 3, cr.width, cr.height);
			g.setColor(Color.white);
			g.fill(cr);
			Graphics2D g2 = (Graphics2D) g.create();
			// Content is clipped to the page and painted on a copy with the canvas transform, so
			// the selection and previews drawn afterwards work in plain panel pixels.
			g2.clip(cr);
			g2.transform(t);
			paintCanvas(g2);
			g2.dispose();
			// Playback shows only the page, without selection or drawing previews.
			if (mode != PLAYBACK_MODE) {
				paintSelection(g, t);
				paintModeShape(g, t);
			}
			if (rulersVisible) paintRulers(g, t);
			g.dispose();
		}
	}

	/**
	 * Marquee rectangle in canvas coordinates while a drag over empty space lasts; null otherwise.
	 */
	Rectangle2D marquee;
	/**
	 * Line from the shape-mode press point to the current point, replaced on every drag; used when
	 * the shape setting is a line.
	 */
	java.awt.geom.Line2D shapeLine;

	class MouseHandler extends MouseAdapter {
		/**
		 * The canvas point of the press; non-null marks a gesture in progress, and drags and
		 * releases do nothing while it is null.
		 */
		Point2D pressed;
		Point2D last;
		/**
		 * Total offset applied live during a drag, taken back on release before the move is redone
		 * as an action.
		 */
		double movedX, movedY;
		VisualMember resizing;
		Rectangle2D resizeStart;
		int handle;

		Rectangle2D resizedBounds(Point2D p) {
			Rectangle2D r = resizeStart;
			// The corner opposite the pressed handle stays fixed: handle 0 keeps the bottom-right
			// corner and handle 3 the top-left; the result is at least 1 unit each way.
			double fx = handle % 2 == 0 ? r.getMaxX() : r.getX(), fy = handle < 2 ? r.getMaxY() : r.getY();
			Rectangle2D n = new Rectangle2D.Double();
			n.setFrameFromDiagonal(fx, fy, p.getX(), p.getY());
			if (n.getWidth() < 1) n.setRect(n.getX(), n.getY(), 1, n.getHeight());
			if (n.getHeight() < 1) n.setRect(n.getX(), n.getY(), n.getWidth(), 1);
			return n;
		}
		List<VisualMember> dragging;
		VisualShape reshaping;
		Object reshapeStart;
		/**
		 * node counts non-close segments of the outline, fillHandle is 0 for the gradient start
		 * and 1 for its end, and -1 means none.
		 */
		int node = -1, fillHandle = -1;

		/** The fill handle (with fill) or else node of a lone selected shape under p (panel coordinates), as shown. */
		boolean pressHandle(Point p, VisualShape m, boolean fill) {
			AffineTransform tm = calculateTransform();
			tm.concatenate(m.getTransform());
			// With fill true only gradient ends are tested, with fill false only nodes, so each
			// call tests one kind.
			java.awt.Paint f = fill && isShowingFillHandles() ? m.getFill() : null;
			Point2D[] ends = f instanceof java.awt.LinearGradientPaint ? new Point2D[] { ((java.awt.LinearGradientPaint) f).getStartPoint(), ((java.awt.LinearGradientPaint) f).getEndPoint() }
					: f instanceof java.awt.GradientPaint ? new Point2D[] { ((java.awt.GradientPaint) f).getPoint1(), ((java.awt.GradientPaint) f).getPoint2() } : new Point2D[0];
			node = fillHandle = -1;
			for (int i = 0; i < ends.length; i++)
				if (tm.transform(ends[i], null).distance(p) <= 5) fillHandle = i;
			double[] c = new double[6];
			int n = 0;
			// The first node within 4 pixels is taken; close segments aren't counted, so the index
			// matches the counting in dragHandle.
			for (java.awt.geom.PathIterator i = m.getUntransformedOutline(false).getPathIterator(tm); !fill && isShowingNodes() && !i.isDone(); i.next()) {
				int type = i.currentSegment(c), k = type == java.awt.geom.PathIterator.SEG_CUBICTO ? 4 : type == java.awt.geom.PathIterator.SEG_QUADTO ? 2 : 0;
				if (type != java.awt.geom.PathIterator.SEG_CLOSE && p.distance(c[k], c[k + 1]) <= 4 && node < 0) node = n;
				if (type != java.awt.geom.PathIterator.SEG_CLOSE) n++;
			}
			if (node < 0 && fillHandle < 0) return false;
			reshaping = m;
			// The starting fill or outline is kept so each drag step is recomputed from it and it
			// can be restored on release.
			reshapeStart = fillHandle >= 0 ? f : m.getUntransformedOutline(false);
			return true;
		}

		/** Moves the pressed node or fill handle to p (panel coordinates). */
		void dragHandle(Point p) {
			Point2D q;
			try {
				AffineTransform tm = calculateTransform();
				tm.concatenate(reshaping.getTransform());
				// The mouse is mapped into the shape's own space, where gradient points and
				// outline coordinates live.
				q = tm.inverseTransform(p, null);
			} catch (NoninvertibleTransformException x) {
				return;
			}
			if (fillHandle >= 0 && reshapeStart instanceof java.awt.GradientPaint) {
				java.awt.GradientPaint g = (java.awt.GradientPaint) reshapeStart;
				// Only the pressed end moves; colours and cycling are kept.
				reshaping.setFill(new java.awt.GradientPaint(fillHandle == 0 ? q : g.getPoint1(), g.getColor1(), fillHandle == 1 ? q : g.getPoint2(), g.getColor2(), g.isCyclic()));
			} else if (fillHandle >= 0) {
				java.awt.LinearGradientPaint g = (java.awt.LinearGradientPaint) reshapeStart;
				reshaping.setFill(new java.awt.LinearGradientPaint(fillHandle == 0 ? q : g.getStartPoint(), fillHandle == 1 ? q : g.getEndPoint(), g.getFractions(), g.getColors(), g.getCycleMethod()));
			} else {
				GeneralPath r = new GeneralPath();
				double[] c = new double[6];
				Point2D at = null; // the pressed node, and every node on it (such as a closing point), moves
				// Two passes: the first finds the pressed node's point, the second rebuilds the
				// path moving every node within 1e-3 of it, so a closing point on top of the start
				// moves with it.
				for (int pass = 0, n = 0; pass < 2; pass++, n = 0)
				for (java.awt.geom.PathIterator i = ((Shape) reshapeStart).getPathIterator(null); !i.isDone(); i.next()) {
					int type = i.currentSegment(c), k = type == java.awt.geom.PathIterator.SEG_CUBICTO ? 4 : type == java.awt.geom.PathIterator.SEG_QUADTO ? 2 : 0;
					if (type != java.awt.geom.PathIterator.SEG_CLOSE && pass == 0 && n++ == node) at = new Point2D.Double(c[k], c[k + 1]);
					if (pass == 0) continue;
					// Only each segment's end point is moved; control points stay.
					if (type != java.awt.geom.PathIterator.SEG_CLOSE && at != null && at.distance(c[k], c[k + 1]) < 1e-3) {
						c[k] = q.getX();
						c[k + 1] = q.getY();
					}
					if (type == java.awt.geom.PathIterator.SEG_MOVETO) r.moveTo(c[0], c[1]);
					else if (type == java.awt.geom.PathIterator.SEG_LINETO) r.lineTo(c[0], c[1]);
					else if (type == java.awt.geom.PathIterator.SEG_QUADTO) r.quadTo(c[0], c[1], c[2], c[3]);
					else if (type == java.awt.geom.PathIterator.SEG_CUBICTO) r.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
					else r.closePath();
				}
				reshaping.setShape(r);
			}
		}

		/** Makes the handle's move one undoable step. */
		void releaseHandle() {
			final VisualShape m = reshaping;
			// The edited value is read and the original put back, so the change is made once more
			// through ChangeValuesAction starting from the original state.
			final Object moved = fillHandle >= 0 ? m.getFill() : m.getUntransformedOutline(false);
			final boolean fill = fillHandle >= 0;
			if (fill) m.setFill((java.awt.Paint) reshapeStart); else m.setShape((Shape) reshapeStart);
			reshaping = null;
			com.t4l.visual.action.ChangeValuesAction.change(appFrame == null ? null : appFrame.getActionManager(), new DocumentNode[] { m }, new DocumentNode[] { m }, () -> {
				if (fill) m.setFill((java.awt.Paint) moved); else m.setShape((Shape) moved);
			});
		}

		public void mousePressed(MouseEvent e) {
			// Focus goes to the content panel so its key handler gets keys.
			contentPanel.requestFocus();
			// Pressing anywhere ends a typing session as one undoable action.
			commitTyping();
			if (canvas == null || mode == PLAYBACK_MODE || !isInteractive()) return;
			Point2D p = toCanvas(e.getPoint());
			pressed = p;
			last = p;
			movedX = movedY = 0;
			if (mode == FREEHAND_MODE) {
				modePath = new GeneralPath();
				modePath.moveTo((float) p.getX(), (float) p.getY());
			} else if (mode == SHAPE_MODE) {
				shapeRect = new Rectangle2D.Double(p.getX(), p.getY(), 0, 0);
				shapeLine = null;
			} else if (mode == POLYGON_MODE) {
				// A double click ends the polygon; its first click has already added a vertex at
				// that point.
				if (e.getClickCount() > 1) {
					commitShape(true);
				} else {
					polygonPoints.add(p);
					rebuildPolygon(null);
				}
			} else if (mode == DEFAULT_MODE && (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e))) {
				showContextualMenu(e, p);
				// pressed is cleared so the following drag and release do nothing.
				pressed = null;
			} else if (mode == DEFAULT_MODE) {
				pressDefault(e, p);
			}
		}

		/** Selects the object under the mouse and shows the menu the inspector's editors make for it. */
		void showContextualMenu(MouseEvent e, Point2D p) {
			VisualMember m = getMemberAt(p);
			// A right click on an unselected member selects it alone first; on empty space the
			// selection stays and the menu is built for the canvas.
			if (m != null && !getSelectedMembers().contains(m) && getSelectionModel() != null)
				getSelectionModel().setSelection(new DocumentNode[] { m });
			javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
			if (appFrame != null && appFrame.getInspector() != null && appFrame.getInspector().getSheet() instanceof EditorInspectorSheet)
				for (Editor ed : ((EditorInspectorSheet) appFrame.getInspector().getSheet()).getEditors(Editor.class))
					ed.updateContextualMenu(menu, m == null ? canvas : m, p);
			// An empty menu isn't shown.
			if (menu.getComponentCount() > 0)
				menu.show(contentPanel, e.getX(), e.getY());
		}

		void pressDefault(MouseEvent e, Point2D p) {
			SelectionModel sm = getSelectionModel();
			if (sm == null) return;
			List<VisualMember> selected = getSelectedMembers();
			resizing = null;
			reshaping = null;
			// For a lone unlocked selection the press is tested in order: gradient handles, then
			// corner handles, then shape nodes, then members.
			boolean shape = selected.size() == 1 && !selected.get(0).isLocked() && selected.get(0) instanceof VisualShape;
			if (shape && pressHandle(e.getPoint(), (VisualShape) selected.get(0), true)) {
				dragging = null;
				return;
			}
			if (selected.size() == 1 && !selected.get(0).isLocked()) {
				handle = getHandleAt(e.getPoint(), selected.get(0));
				if (handle >= 0) {
					resizing = selected.get(0);
					resizeStart = resizing.getBounds();
					dragging = null;
					return;
				}
			}
			if (shape && pressHandle(e.getPoint(), (VisualShape) selected.get(0), false)) {
				dragging = null;
				return;
			}
			VisualMember m = getMemberAt(p);
			if (m == null) {
				// A press on empty space selects the canvas unless shift is held, and starts a
				// marquee when enabled.
				if (!e.isShiftDown()) sm.setSelection(new DocumentNode[] { canvas });
				if (ADD_MARQUEE_LISTENER) marquee = new Rectangle2D.Double(p.getX(), p.getY(), 0, 0);
				dragging = null;
				return;
			}
			List<VisualMember> sel = getSelectedMembers();
			if (e.isShiftDown()) {
				// Shift toggles the member in the selection; a plain press on an unselected member
				// selects it alone, while one on a selected member keeps the whole selection for
				// dragging.
				if (sel.contains(m)) sel.remove(m); else sel.add(m);
				sm.setSelection(sel.toArray(new DocumentNode[sel.size()]));
			} else if (!sel.contains(m)) {
				sel = new ArrayList<VisualMember>(Arrays.asList(m));
				sm.setSelection(new DocumentNode[] { m });
			}
			// Double clicking a text box starts typing into it, remembering its text for the undo
			// step, instead of dragging.
			if (e.getClickCount() == 2 && m instanceof VisualTextBox) {
				commitTyping();
				typedBox = (VisualTextBox) m;
				textBeforeTyping = typedBox.getText();
				appFrame.setTextBoxEditing((VisualTextBox) m, true);
				dragging = null;
				return;
			}
			dragging = sel;
			contentPanel.repaint();
		}

		public void mouseDragged(MouseEvent e) {
			if (pressed == null) return;
			Point2D p = toCanvas(e.getPoint());
			if (mode == FREEHAND_MODE && modePath != null) {
				modePath.lineTo((float) p.getX(), (float) p.getY());
			} else if (mode == SHAPE_MODE && shapeRect != null) {
				// setFrameFromDiagonal normalizes, so dragging up or left still gives a positive
				// size.
				shapeRect.setFrameFromDiagonal(pressed, p);
				shapeLine = new java.awt.geom.Line2D.Double(pressed, p);
			} else if (mode == DEFAULT_MODE && reshaping != null) {
				dragHandle(e.getPoint());
			} else if (mode == DEFAULT_MODE && resizing != null) {
				// Resizing is shown live; release puts the old bounds back and redoes the change
				// as an action.
				resizing.setBounds(resizedBounds(p));
			} else if (mode == DEFAULT_MODE && dragging != null && !dragging.isEmpty()) {
				// Moves by the step since the last event and adds it to the running total.
				moveSelection(dragging, p.getX() - last.getX(), p.getY() - last.getY());
				movedX += p.getX() - last.getX();
				movedY += p.getY() - last.getY();
			} else if (mode == DEFAULT_MODE && marquee != null) {
				marquee.setFrameFromDiagonal(pressed, p);
			}
			last = p;
			contentPanel.repaint();
		}

		public void mouseMoved(MouseEvent e) {
			// With at least one vertex, the preview follows the mouse with a rubber-band edge.
			if (mode == POLYGON_MODE && !polygonPoints.isEmpty()) rebuildPolygon(toCanvas(e.getPoint()));
		}

		public void mouseReleased(MouseEvent e) {
			if (pressed == null) return;
			if (mode == FREEHAND_MODE && modePath != null) {
				// The path becomes a styled shape and is committed at once; commitShape drops
				// strokes that are too small.
				GeneralPath path = modePath;
				modePath = null;
				modeShape = newShape(path);
				commitShape(true);
			} else if (mode == SHAPE_MODE && shapeRect != null) {
				commitShape(true);
			} else if (mode == DEFAULT_MODE && marquee != null) {
				List<DocumentNode> hits = new ArrayList<DocumentNode>();
				for (int i = 0; i < canvas.getChildCount(); i++) {
					DocumentNode n = canvas.getChildAt(i);
					// Only members lying wholly inside the marquee are selected; if none are, the
					// selection made at the press stays.
					if (n instanceof VisualMember && marquee.contains(((VisualMember) n).getBounds())) hits.add(n);
				}
				if (!hits.isEmpty() && getSelectionModel() != null) getSelectionModel().setSelection(hits.toArray(new DocumentNode[hits.size()]));
				marquee = null;
			} else if (mode == DEFAULT_MODE && reshaping != null) {
				releaseHandle();
			} else if (mode == DEFAULT_MODE && resizing != null) {
				Rectangle2D n = resizedBounds(toCanvas(e.getPoint()));
				// The old bounds go back first so the action's perform applies the change; an
				// unchanged rectangle records nothing.
				resizing.setBounds(resizeStart);
				ActionManager am = appFrame == null ? null : appFrame.getActionManager();
				if (am != null && !n.equals(resizeStart)) am.perform(new BoundsAction(am.newActionContext(), resizing, resizeStart, n));
				resizing = null;
			} else if (mode == DEFAULT_MODE && dragging != null && (movedX != 0 || movedY != 0)) {
				// The live offset is taken back, then the whole move is done once through
				// performMove so it becomes a single undo step.
				moveSelection(dragging, -movedX, -movedY);
				performMove(dragging, movedX, movedY);
			}
			pressed = null;
			dragging = null;
			contentPanel.repaint();
		}
	}

	/** The text box of this canvas being typed into, or null. */
	protected VisualTextBox getEditingTextBox() {
		VisualTextBox b = appFrame == null ? null : appFrame.getTextBoxInEditingMode();
		// A box being edited on another canvas is ignored here.
		return b != null && b.getCanvas() == canvas ? b : null;
	}

	/**
	 * The box whose typing hasn't been recorded yet, and its text when typing began.
	 */
	private VisualTextBox typedBox;
	private String textBeforeTyping;

	/** Makes the typing into a text box since it began one undoable action. */
	public void commitTyping() {
		VisualTextBox box = typedBox;
		typedBox = null;
		if (box == null || appFrame == null || appFrame.getActionManager() == null) return;
		String typed = box.getText();
		// Unchanged text records no action.
		if (typed.equals(textBeforeTyping)) return;
		// The old text goes back so the action's perform sets the typed text again; if the action
		// is refused as locked, the typed text is restored.
		box.setText(textBeforeTyping);
		try {
			ActionManager am = appFrame.getActionManager();
			am.perform(new SetTextAction(am.newActionContext(), box, textBeforeTyping, typed));
		} catch (LockedException e) {
			box.setText(typed);
		}
	}

	/** Types a key into the editing text box; returns false if there is none. */
	boolean type(KeyEvent e) {
		VisualTextBox box = getEditingTextBox();
		if (box == null) return false;
		String text = box.getText() == null ? "" : box.getText();
		// A box set to clear on edit starts empty with the first key, and the flag is then
		// cleared.
		if (box.isDeleteTextWhenEditingBegins()) {
			text = "";
			box.setDeleteTextWhenEditingBegins(false);
		}
		char c = e.getKeyChar();
		// Backspace drops one character, Enter or Return adds a newline and printable characters
		// append; other control characters and 127 are taken without change.
		if (c == '\b') {
			if (text.length() > 0) text = text.substring(0, text.length() - 1);
		} else if (c == '\n' || c == '\r') {
			text += "\n";
		} else if (c >= ' ' && c != 127) {
			text += c;
		} else {
			return true;
		}
		type(box, text);
		return true;
	}

	/** Replaces the text of the box being typed into, as one more step of the typing. */
	void type(VisualTextBox box, String text) {
		// Switching to another box first records the earlier box's typing, then starts a new
		// session from this box's current text.
		if (typedBox != box) {
			commitTyping();
			typedBox = box;
			textBeforeTyping = box.getText();
		}
		box.setDeleteTextWhenEditingBegins(false);
		box.setText(text);
		contentPanel.repaint();
	}

	/** Changes the text of a text box; undoing restores the old text. */
	static class SetTextAction extends Action {
		private static final long serialVersionUID = 1L;
		final VisualTextBox box;
		final String oldText, newText;

		SetTextAction(ActionContext context, VisualTextBox box, String oldText, String newText) {
			super(context);
			context.checkUnlocked(box);
			this.box = box;
			this.oldText = oldText;
			this.newText = newText;
			setSelectionAfterAction(new DocumentNode[] { box });
		}

		protected void perform(ActionContext context, TaskDescription td) {
			context.resolve(box).setText(newText);
		}

		protected void revert(ActionContext context) {
			context.resolve(box).setText(oldText);
		}

		public DocumentNode[] getChangedObjects(ActionContext context) {
			return new DocumentNode[] { context.resolve(box) };
		}
	}

	class KeyHandler extends KeyAdapter {
		public void keyTyped(KeyEvent e) {
			// Keys with Ctrl or Meta held are ignored here.
			if ((e.getModifiersEx() & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.META_DOWN_MASK)) != 0) return;
			List<VisualMember> sel = getSelectedMembers();
			// typing a character with a lone text box selected begins editing it
			if (getEditingTextBox() == null && e.getKeyChar() >= ' ' && e.getKeyChar() != 127 && sel.size() == 1 && sel.get(0) instanceof VisualTextBox && appFrame != null)
				appFrame.setTextBoxEditing((VisualTextBox) sel.get(0), true);
			// Does nothing when no box is being edited.
			type(e);
		}

		public void keyPressed(KeyEvent e) {
			VisualTextBox box = getEditingTextBox();
			if (box != null) {
				// Escape while typing records the typing and leaves editing; other keys pressed
				// while typing are left to keyTyped.
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					commitTyping();
					appFrame.setTextBoxEditing(box, false);
					contentPanel.repaint();
				}
				return;
			}
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				// Escape cancels a drawing first; if there was none, it selects the canvas.
				if (!unselect() && getSelectionModel() != null && canvas != null)
					getSelectionModel().setSelection(new DocumentNode[] { canvas });
			} else if (e.getKeyCode() == KeyEvent.VK_ENTER && mode == POLYGON_MODE) {
				commitShape(true);
			} else if ((e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) && appFrame != null) {
				// Delete or Backspace asks the frame to delete; while typing this branch isn't
				// reached.
				appFrame.delete(true);
			} else if (mode == DEFAULT_MODE && e.getModifiersEx() == 0) {
				int dx = 0, dy = 0;
				if (e.getKeyCode() == KeyEvent.VK_LEFT) dx = -1;
				if (e.getKeyCode() == KeyEvent.VK_RIGHT) dx = 1;
				if (e.getKeyCode() == KeyEvent.VK_UP) dy = -1;
				if (e.getKeyCode() == KeyEvent.VK_DOWN) dy = 1;
				if (dx != 0 || dy != 0) performMove(getSelectedMembers(), dx, dy);
			}
		}
	}
}
