/*
 * Builds a popup with three regions: a left column of menu items, a CardLayout area that shows an
 * item's panel while the mouse rests on that item, and a footer with a left row and a right row of
 * controls. Clicking the trigger resets the cards to the default panel and shows the popup just
 * below the trigger. It then registers the menu and its item column as the selected path, so menu
 * handling treats the items as part of the open menu. The default panel and the item panels all
 * get their card names from nameOf.
 */
package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingConstants;

/**
 * A large menu dropped from a trigger button: a column of items on the left; resting on an item
 * shows its panel on the right (the default panel otherwise); a footer row holds extra controls.
 */
public class PowerMenu extends JPopupMenu {
	private static final long serialVersionUID = 1L;

	protected final Frame owner;
	protected final AbstractButton trigger;
	private final Items items = new Items();
	private final CardLayout cards = new CardLayout();
	private final JPanel panels = new JPanel(cards);
	private final JPanel leftFooter = new JPanel(new FlowLayout(FlowLayout.LEFT));
	private final JPanel rightFooter = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	/**
	 * Keyed by identity, so two distinct panels that compare equal still get separate cards.
	 */
	private final Map<JComponent, String> panelNames = new IdentityHashMap<JComponent, String>();
	/**
	 * One set of constraints is reused for every row; GridBagLayout copies the constraints when a
	 * component is added, so advancing gridy afterwards only moves the next row down.
	 */
	private final GridBagConstraints c = new GridBagConstraints();
	private String defaultName;

	public PowerMenu(Frame owner, AbstractButton trigger) {
		this.owner = owner;
		this.trigger = trigger;
		// In a window of its own, which a panel may hide (see NewDocumentSubpanel); the menu then closes.
		setLightWeightPopupEnabled(false);
		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				// When the popup's own window is hidden, the popup stops showing but still reports
				// itself visible; hiding it here keeps the menu state in step.
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !isShowing() && isVisible()) setVisible(false);
			}
		});
		setLayout(new BorderLayout());
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.insets = new Insets(1, 2, 1, 2);
		JPanel left = new JPanel(new BorderLayout());
		left.add(items, BorderLayout.NORTH);
		left.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, java.awt.Color.lightGray));
		add(left, BorderLayout.WEST);
		add(panels, BorderLayout.CENTER);
		JPanel footer = new JPanel(new BorderLayout());
		footer.add(leftFooter, BorderLayout.WEST);
		footer.add(rightFooter, BorderLayout.EAST);
		add(footer, BorderLayout.SOUTH);
		trigger.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showDefaultPanel();
				// Placed at the trigger's left edge and at the trigger's full height, so the menu
				// opens directly underneath it.
				show(PowerMenu.this.trigger, 0, PowerMenu.this.trigger.getHeight());
				MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[] { PowerMenu.this, items });
			}
		});
	}

	/** The column of items, a menu element of its own so that an item under the mouse keeps the menu open. */
	static class Items extends JPanel implements MenuElement {
		private static final long serialVersionUID = 1L;

		Items() {
			super(new GridBagLayout());
		}

		/**
		 * Only visible MenuElement children count, so separators and hidden items stay out of the
		 * selection path.
		 */
		public MenuElement[] getSubElements() {
			List<MenuElement> list = new ArrayList<MenuElement>();
			for (Component c : getComponents())
				if (c instanceof MenuElement && c.isVisible()) list.add((MenuElement) c);
			return list.toArray(new MenuElement[list.size()]);
		}

		/**
		 * Left empty, so the column itself reacts to no mouse or key input.
		 */
		public void processMouseEvent(MouseEvent e, MenuElement[] path, MenuSelectionManager manager) {
		}

		public void processKeyEvent(KeyEvent e, MenuElement[] path, MenuSelectionManager manager) {
		}

		public void menuSelectionChanged(boolean isIncluded) {
		}

		public Component getComponent() {
			return this;
		}
	}

	private String nameOf(JComponent panel) {
		String name = panelNames.get(panel);
		if (name == null) {
			// Names are built from the map's size before insertion, giving panel0, panel1 and so
			// on; since entries are only ever added, names never repeat, and a panel seen before
			// reuses its card.
			name = "panel" + panelNames.size();
			panelNames.put(panel, name);
			panels.add(panel, name);
		}
		return name;
	}

	/** The panel shown when no item with a panel is under the mouse. */
	public void setDefaultPanel(JComponent panel) {
		defaultName = nameOf(panel);
		showDefaultPanel();
	}

	void showDefaultPanel() {
		if (defaultName != null)
			cards.show(panels, defaultName);
	}

	public void addMenuItem(JMenuItem item) {
		addMenuItem(item, null);
	}

	/** Adds an item; resting the mouse on it shows the panel (null keeps the default panel). */
	public void addMenuItem(JMenuItem item, JComponent panel) {
		// Resolved here, so the panel joins the card stack when the item is added rather than on
		// first hover.
		final String name = panel == null ? null : nameOf(panel);
		item.addMouseListener(new MouseAdapter() {
			// There is no matching exit handler, so the panel stays up until another item is
			// entered or the menu is opened again.
			public void mouseEntered(MouseEvent e) {
				if (name != null)
					cards.show(panels, name);
				else
					showDefaultPanel();
			}
		});
		items.add(item, c);
		c.gridy++;
	}

	public JSeparator addMenuSeparator() {
		JSeparator s = new JSeparator();
		items.add(s, c);
		c.gridy++;
		return s;
	}

	/** Adds controls to the footer, at SwingConstants.LEFT or RIGHT. */
	public void addFooterControls(JComponent[] controls, int alignment) {
		for (JComponent control : controls)
			addFooterControl(control, alignment);
	}

	public void addFooterControl(JComponent control, int alignment) {
		(alignment == SwingConstants.LEFT ? leftFooter : rightFooter).add(control);
	}
}
