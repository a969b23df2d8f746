/*
 * Shows the children of one ResourceObject folder in a single-selection JList, filled through a
 * SwingWorker each time showFolder runs. The constructor builds the optional bold header and the
 * list, then lists the root. A double-click on a cell goes through itemSelected, which subclasses
 * override, and refresh lists currentFolder again. currentFolder ties each listing to the folder
 * it was started for, so only the newest listing reaches the model.
 */
package com.t4l.swing.library;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.SwingWorker;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.FilenameFilter;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A small library: a header over the list of one folder's children. Double-clicking an item
 * calls {@link #itemSelected}, which by default opens folders (when navigable).
 */
public class MinimalLibraryPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	protected final ApplicationFrame frame;
	protected final ResourceObject root;
	protected final FilenameFilter filter;
	protected final boolean navigable;
	protected final DefaultListModel<Object> model = new DefaultListModel<Object>();
	protected final JList<Object> list = new JList<Object>(model);
	/**
	 * Set at once by showFolder, before its listing finishes, so a finished listing can tell
	 * whether it is still the current one.
	 */
	protected ResourceObject currentFolder;

	/**
	 * @param headerKey the key of the header's text, or null for none.
	 * @param filter the files listed (null for all).
	 * @param navigable whether folders can be opened.
	 */
	public MinimalLibraryPanel(ApplicationFrame frame, ResourceObject root, String headerKey, FilenameFilter filter, boolean navigable) {
		super(new BorderLayout());
		this.frame = frame;
		this.root = root;
		this.filter = filter;
		this.navigable = navigable;
		if (headerKey != null) {
			LocalizedLabel header = new LocalizedLabel(headerKey);
			header.setFont(header.getFont().deriveFont(Font.BOLD));
			header.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			add(header, BorderLayout.NORTH);
		}
		list.setCellRenderer(new ResourceLabelListCellRenderer(LibraryViewPreference.Mode.list));
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// locationToIndex returns the nearest cell even for a click in the empty area
				// below the last item, so the cell-bounds test makes only clicks on an item count;
				// -1 means the list is empty.
				int i = list.locationToIndex(e.getPoint());
				if (e.getClickCount() == 2 && i >= 0 && list.getCellBounds(i, i).contains(e.getPoint()))
					itemSelected(e.getPoint());
			}
		});
		add(new JScrollPane(list), BorderLayout.CENTER);
		showFolder(root);
	}

	public JList<Object> getList() {
		return list;
	}

	/** The selected item was chosen (p2 is where, in the list); opens it if it is a folder. */
	protected void itemSelected(Point2D p2) {
		// The selected value is used rather than the clicked point; the first click of the
		// double-click has already selected that cell.
		Object v = list.getSelectedValue();
		if (navigable && v instanceof ResourceObject && ((ResourceObject) v).isFolder())
			showFolder((ResourceObject) v);
	}

	/** Lists the current folder again. */
	public void refresh() {
		showFolder(currentFolder);
	}

	protected void showFolder(final ResourceObject folder) {
		currentFolder = folder;
		new SwingWorker() {
			public Object construct() {
				return folder.listChildren(filter, null);
			}

			public void finished() {
				// If showFolder was called again while this listing ran, the result belongs to an
				// older folder and is dropped, so a slow folder cannot overwrite a newer one.
				if (currentFolder != folder)
					return;
				// The model is cleared even for a null result, so the list then shows nothing
				// rather than the previous folder.
				model.clear();
				Object r = get();
				if (r != null)
					for (ResourceObject o : (ResourceObject[]) r)
						model.addElement(o);
			}
		}.start();
	}
}
