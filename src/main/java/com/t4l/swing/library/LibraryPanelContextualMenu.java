/*
 * Builds and shows the popup for one library entry. show rebuilds the items each time from the
 * label's object. Add hands that object to the panel's fileSelected. When a text key was given and
 * the object resolves to a URL, set fill reads the picture and applies it to the Fillable nodes
 * among getFillables.
 */
package com.t4l.swing.library;

import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.ResourceLabel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.ChangeValuesAction;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The menu shown on a library item: "Add", and (given a key for its text) "set fill", which
 * stretches a picture over the fillables (by default the selected objects that can be filled).
 */
public class LibraryPanelContextualMenu extends JPopupMenu {
	private static final long serialVersionUID = 1L;

	protected final ApplicationFrame frame;
	protected final LibraryPanel panel;
	protected final String setFillKey;
	protected final boolean offerAdd;

	/**
	 * @param setFillKey the text key of the "set fill" item, or null for none.
	 * @param offerAdd whether the "Add" item is offered.
	 */
	public LibraryPanelContextualMenu(ApplicationFrame frame, LibraryPanel panel, String setFillKey, boolean offerAdd) {
		this.frame = frame;
		this.panel = panel;
		this.setFillKey = setFillKey;
		this.offerAdd = offerAdd;
	}

	/** The objects "set fill" fills. */
	protected DocumentNode[] getFillables() {
		return frame.getSelectionModel().getSelection();
	}

	/** Builds the menu for the label's item and shows it at loc in the library's list. */
	public void show(Object currentDirectory, final ResourceLabel label, Point loc) {
		// One instance may be shown many times, so the old items are removed first.
		removeAll();
		// A label may carry the library entry itself; its own object, such as a File or URL, is
		// what Add and set fill use.
		final Object obj = label.getObject() instanceof ResourceObject ? ((ResourceObject) label.getObject()).getObject() : label.getObject();
		final String name = label.getText();
		if (offerAdd) {
			JMenuItem add = new JMenuItem(Strings.Get("LibraryPanel.Add"));
			add.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					panel.fileSelected(name, obj, null);
				}
			});
			add(add);
		}
		final URL url = toURL(obj);
		if (setFillKey != null && url != null) {
			JMenuItem fill = new JMenuItem(Strings.Get(setFillKey));
			fill.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doSetFill(url, name);
				}
			});
			add(fill);
		}
		// Nothing is shown when neither item applies; loc is in the list's coordinates.
		if (getComponentCount() > 0)
			show(panel.list, loc.x, loc.y);
	}

	private static URL toURL(Object obj) {
		try {
			// Folders give no URL, so set fill is offered only for files, ExtendedURLs and URLs. A
			// conversion failure is logged and gives null.
			if (obj instanceof File && !((File) obj).isDirectory())
				return ((File) obj).toURI().toURL();
			if (obj instanceof ExtendedURL)
				return ((ExtendedURL) obj).getURL();
			if (obj instanceof URL)
				return (URL) obj;
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		return null;
	}

	/** Stretches the picture at url over each fillable; does nothing if it is not a picture. */
	public void doSetFill(URL url, String name) {
		try {
			final BufferedImage image = ImageIO.read(url);
			// ImageIO.read gives null for data it cannot decode as an image.
			if (image == null)
				return;
			final java.util.List<DocumentNode> nodes = new java.util.ArrayList<DocumentNode>();
			for (DocumentNode n : getFillables())
				if (n instanceof Fillable)
					nodes.add(n);
			// The fills are set inside the lambda passed to ChangeValuesAction.change, along with
			// the action manager, the nodes and the current selection.
			ChangeValuesAction.change(frame.getActionManager(), nodes.toArray(new DocumentNode[nodes.size()]), frame.getSelectionModel().getSelection(), () -> {
				for (DocumentNode n : nodes) {
					// A visual component's bounds make the picture stretch over the shape. Other
					// nodes get the picture's own size at the origin, so a 200 by 100 picture
					// gives 0, 0, 200, 100.
					Rectangle2D bounds = n instanceof VisualComponent ? ((VisualComponent) n).getBounds()
							: new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight());
					((Fillable) n).setFill(new CachingTexturePaint(image, bounds));
					// Nodes whose fill can be switched off have it switched on, so the new fill
					// shows.
					if (n instanceof HasOptionalFill)
						((HasOptionalFill) n).setFillActive(true);
				}
			});
			if (frame.getVisualCanvasPanel() != null)
				frame.getVisualCanvasPanel().repaint();
			// The inspector sheet update is queued through MiscAWT.invokeLater rather than run
			// here.
			if (frame.getInspector() != null)
				MiscAWT.invokeLater(() -> frame.getInspector().updateSheet());
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}
}
