/*
 * Shows the open editors of a SimpleDocumentManager as tabs. It rebuilds the row on every list
 * change and on every change of selection. The tabs are cached per editor, so each keeps its tab
 * across rebuilds. A tab is also stored on its editor under TAB_KEY, where setTabName can reach
 * it. The selected editor's tab is drawn opaque.
 */
package com.t4l.doc;

import com.t4l.swing.tabs.JTab;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A row of tabs, one per open document; clicking a tab selects its document. Each editor keeps
 * its tab under "tabbedPanel.tabKey". With no document open the empty panel shows below.
 */
public class TabbedDocumentPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	public static final String TAB_KEY = "tabbedPanel.tabKey";

	private final SimpleDocumentManager manager;
	private final JComponent emptyPanel;
	private final JPanel tabRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
	/**
	 * Cache of tabs, so rebuilding keeps each editor's tab and its mouse listener.
	 */
	private final Map<DocumentEditor, JTab> tabs = new HashMap<DocumentEditor, JTab>();

	public TabbedDocumentPanel(SimpleDocumentManager manager, JComponent emptyPanel) {
		super(new BorderLayout());
		this.manager = manager;
		this.emptyPanel = emptyPanel;
		add(tabRow, BorderLayout.NORTH);
		manager.getList().addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				refresh();
			}

			public void intervalRemoved(ListDataEvent e) {
				refresh();
			}

			public void contentsChanged(ListDataEvent e) {
				refresh();
			}
		});
		manager.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				refresh();
			}
		});
		refresh();
	}

	public void setTabName(JTab tab, String name) {
		tab.setText(name == null ? "" : name);
		tabRow.revalidate();
	}

	private void refresh() {
		tabRow.removeAll();
		// Drops tabs of editors no longer open, so closed editors are not kept alive by the cache.
		tabs.keySet().retainAll(java.util.Collections.list(manager.getList().elements()));
		for (int a = 0; a < manager.getDocumentEditorCount(); a++) {
			final DocumentEditor editor = manager.getDocumentEditor(a);
			JTab tab = tabs.get(editor);
			if (tab == null) {
				// The name is taken only when the tab is first made; later names go through
				// setTabName.
				tab = new JTab(editor.getName());
				tab.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent e) {
						manager.setSelectedDocumentEditor(editor);
					}
				});
				tabs.put(editor, tab);
				editor.set(TAB_KEY, tab);
			}
			// Opacity is what marks the selected tab.
			tab.setOpaque(editor == manager.getSelectedDocumentEditor());
			tabRow.add(tab);
		}
		if (manager.getDocumentEditorCount() == 0) {
			// Adding an already-present component is harmless, so repeated refreshes with no
			// documents keep one empty panel.
			add(emptyPanel, BorderLayout.CENTER);
		} else {
			remove(emptyPanel);
		}
		// Needed because children were removed and added outside the layout's notice.
		revalidate();
		repaint();
	}
}
