/*
 * Builds a grid with one row per member of the frame's collaboration group, labelling the owner
 * and the local user through localized strings. When the local user owns the group, every other
 * member's row gets a block button. That button sends the member a BLOCK_USER user message and
 * then rebuilds the panel. The constructor calls refresh once, and refresh always clears and
 * rebuilds the whole grid, so it can run any number of times.
 */
package com.t4l.doc.swing;

import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.Collaborator;
import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The members of a window's collaboration group, the owner first. The owner can block a member:
 * that member's window is told to leave the group.
 */
public class CollaborationShowTeamPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final ApplicationFrame frame;

	public CollaborationShowTeamPanel(ApplicationFrame frame) {
		super(new GridBagLayout());
		this.frame = frame;
		setOpaque(false);
		refresh();
	}

	private void refresh() {
		// Clearing first keeps a rebuild from stacking duplicate rows on top of the old ones.
		removeAll();
		final CollaborationGroup group = frame.getCollaborationGroup();
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		c.insets = new Insets(3, 5, 3, 5);
		c.anchor = GridBagConstraints.WEST;
		// With no group the panel stays empty.
		if (group != null) {
			for (final Collaborator member : group.getMembers()) {
				c.gridx = 0;
				c.weightx = 1;
				String text = member.getUserName();
				// The owner test comes first, so a member who is both owner and self gets the
				// owner label.
				if (member.equals(group.getOwner())) text = Strings.Get("Pixie.showTeam.owner", text);
				else if (member.equals(group.getSelf())) text = Strings.Get("Pixie.showTeam.self", text);
				add(new JLabel(text), c);
				// Only the owner sees block buttons, and never on their own row.
				if (group.isSelfOwned() && !member.equals(group.getSelf())) {
					JButton block = new JButton(Strings.Get("Pixie.showTeam.block"));
					block.addActionListener(e -> {
						try {
							group.sendMessage(member, new CollaborationMessage.CollaborationUserMessage(group.getSelf(), "BLOCK_USER", null));
						} catch (CollaborationException ex) {
							// A failed send is only logged; the panel is rebuilt either way.
							ErrorManager.println(ex);
						}
						refresh();
					});
					c.gridx = 1;
					c.weightx = 0;
					add(block, c);
				}
				c.gridy++;
			}
		}
		// Components changed after layout, so revalidate and repaint are needed for the new rows
		// to appear.
		revalidate();
		repaint();
	}
}
