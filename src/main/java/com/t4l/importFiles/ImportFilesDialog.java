/*
 * Builds a four-column grid of cells, each a page thumbnail above a check box, from a shared
 * WatchableVector of pages. The grid keeps growing: a list listener copies the vector under its
 * lock on the event thread and adds cells only for pages that have no box yet. boxes maps each
 * page to its check box in insertion order. It is the single source for the count label, the OK
 * button's enabled state and getSelectedPages.
 */
package com.t4l.importFiles;

import com.bric.swing.DialogFooter;
import com.bric.swing.QDialog;
import com.bric.swing.io.IOLocation;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import java.awt.Frame;

/**
 * Asks which of the pages found in the chosen files to import: a thumbnail with a check box per
 * page, grouped by file, all checked at first. Pages that arrive while the dialog is open are
 * added to it. OK in the footer accepts; getSelectedPages() then gives the checked pages in order.
 */
public class ImportFilesDialog extends QDialog {
	private static final long serialVersionUID = 1L;
	static final int THUMBNAIL_WIDTH = 120;

	public final DialogFooter footer = DialogFooter.createDialogFooter(DialogFooter.OK_CANCEL_OPTION, DialogFooter.ESCAPE_KEY_TRIGGERS_CANCEL);
	/**
	 * Shared with whatever fills it; this class reads it only while holding its lock.
	 */
	final WatchableVector<DocumentPage> pages;
	/**
	 * Maps each page's source to a file name for the check box label; may be null.
	 */
	final Map<IOLocation, String> fileNames;
	final Map<DocumentPage, JCheckBox> boxes = new LinkedHashMap<DocumentPage, JCheckBox>();
	/**
	 * Zero rows means as many rows as needed, with four columns and 6 px gaps.
	 */
	final JPanel grid = new JPanel(new GridLayout(0, 4, 6, 6));
	final JLabel countLabel = new JLabel();

	public ImportFilesDialog(Frame owner, WatchableVector<DocumentPage> pages, TaskDescription td, Map<IOLocation, String> fileNames) {
		super(owner, Strings.Get("PixieImportDialog.title"));
		this.pages = pages;
		this.fileNames = fileNames;
		grid.setBackground(Color.white);
		grid.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		JButton all = new JButton(Strings.Get("PixieImportDialog.selectAll"));
		JButton none = new JButton(Strings.Get("PixieImportDialog.selectNone"));
		all.addActionListener(selectListener(true));
		none.addActionListener(selectListener(false));
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(all);
		top.add(none);
		top.add(countLabel);
		JPanel wrap = new JPanel(new BorderLayout());
		// Placed in NORTH, the grid keeps its preferred height instead of stretching its rows over
		// the viewport.
		wrap.add(grid, BorderLayout.NORTH);
		wrap.setBackground(Color.white);
		JScrollPane scroll = new JScrollPane(wrap);
		// Gives 4 * (120 + 12) + 30 = 558 px of width, room for four columns of thumbnails with
		// their gaps.
		scroll.setPreferredSize(new Dimension(4 * (THUMBNAIL_WIDTH + 12) + 30, 420));
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		JPanel content = new JPanel(new BorderLayout());
		content.add(top, BorderLayout.NORTH);
		content.add(scroll, BorderLayout.CENTER);
		setContent(content);
		setFooter(footer);
		// The vector's lock keeps it from changing while the existing pages are added.
		synchronized (pages) {
			for (DocumentPage p : pages) addPage(p);
		}
		updateCount();
		// Additions and content changes both lead to a rescan. Removals are ignored, so a removed
		// page keeps its cell.
		pages.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				contentsChanged(e);
			}

			public void intervalRemoved(ListDataEvent e) {
			}

			public void contentsChanged(ListDataEvent e) {
				// Events may arrive on other threads, so the Swing work is moved to the event
				// thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						List<DocumentPage> copy;
						synchronized (ImportFilesDialog.this.pages) {
							copy = new ArrayList<DocumentPage>(ImportFilesDialog.this.pages);
						}
						for (DocumentPage p : copy)
							if (!boxes.containsKey(p)) addPage(p);
						updateCount();
						grid.revalidate();
						grid.repaint();
					}
				});
			}
		});
	}

	ActionListener selectListener(final boolean b) {
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// setSelected fires no action event, so the count is refreshed here explicitly.
				for (JCheckBox box : boxes.values()) box.setSelected(b);
				updateCount();
			}
		};
	}

	void addPage(DocumentPage page) {
		// New boxes start checked, so every page is selected unless the user unchecks it.
		final JCheckBox box = new JCheckBox(label(page), true);
		box.setOpaque(false);
		box.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateCount();
			}
		});
		JComponent thumb = page.createThumbnail(THUMBNAIL_WIDTH);
		thumb.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// doClick toggles the box and fires its action listener, so clicking a thumbnail
				// also updates the count.
				box.doClick();
			}
		});
		JPanel cell = new JPanel(new BorderLayout());
		cell.setOpaque(false);
		cell.add(thumb, BorderLayout.CENTER);
		cell.add(box, BorderLayout.SOUTH);
		// The map entry is what getSelectedPages and the select buttons read; a cell in the grid
		// alone would not be counted.
		boxes.put(page, box);
		grid.add(cell);
	}

	String label(DocumentPage page) {
		// With no map, or no name for the page's source, the label is empty.
		String file = fileNames == null ? null : fileNames.get(page.source);
		// the thumbnail already shows the page's name
		return file == null || file.equals(page.pageName) ? "" : file;
	}

	void updateCount() {
		int n = getSelectedPages().length;
		countLabel.setText(Strings.Get("PixieImportDialog.selectedCount", n, boxes.size()));
		// OK stays disabled while no page is checked.
		footer.getButton(DialogFooter.OK_OPTION).setEnabled(n > 0);
	}

	/** The checked pages, in document order. */
	public DocumentPage[] getSelectedPages() {
		List<DocumentPage> list = new ArrayList<DocumentPage>();
		for (Map.Entry<DocumentPage, JCheckBox> e : boxes.entrySet())
			if (e.getValue().isSelected()) list.add(e.getKey());
		// Sorting relies on DocumentPage's natural order, so the result does not depend on the
		// order in which the boxes were created.
		Collections.sort(list);
		return list.toArray(new DocumentPage[list.size()]);
	}
}
