/*
 * A small replacement for outside code (com.bric.swing.QDialog), written from its callers:
 * a modal dialog of an icon, a content component and a DialogFooter.
 */
package com.bric.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.text.DefaultCaret;

/** A modal dialog laid out as: icon, content, then a footer of buttons. */
public class QDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/** Message types for {@link #getIcon(int)}, as in JOptionPane. */
	public static final int ERROR_MESSAGE = 0, INFORMATION_MESSAGE = 1, WARNING_MESSAGE = 2,
			QUESTION_MESSAGE = 3, PLAIN_MESSAGE = -1;

	Icon icon;
	JComponent content;
	DialogFooter footer;

	public QDialog(Frame owner, String title) {
		this(owner, title, null, null, null, true);
	}

	/**
	 * @param closeable whether the window's close box hides the dialog.
	 */
	public QDialog(Frame owner, String title, Icon icon, JComponent content, DialogFooter footer, boolean closeable) {
		super(owner, title, true);
		this.icon = icon;
		this.content = content;
		this.footer = footer;
		setDefaultCloseOperation(closeable ? WindowConstants.HIDE_ON_CLOSE : WindowConstants.DO_NOTHING_ON_CLOSE);
		refresh();
	}

	/** The standard icon for a message type, or null for PLAIN_MESSAGE. */
	public static Icon getIcon(int type) {
		switch (type) {
		case ERROR_MESSAGE: return UIManager.getIcon("OptionPane.errorIcon");
		case INFORMATION_MESSAGE: return UIManager.getIcon("OptionPane.informationIcon");
		case WARNING_MESSAGE: return UIManager.getIcon("OptionPane.warningIcon");
		case QUESTION_MESSAGE: return UIManager.getIcon("OptionPane.questionIcon");
		default: return null;
		}
	}

	/**
	 * A panel of a bold first message (may be null) over a plain message (may be null), then
	 * an optional component.
	 * @param selectable whether the text can be selected and copied.
	 */
	public static JComponent createContentPanel(String boldText, String plainText, JComponent inner, boolean selectable) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 0, 5, 0);
		if (boldText != null) {
			JTextArea t = createText(boldText, selectable);
			t.setFont(t.getFont().deriveFont(Font.BOLD));
			panel.add(t, c);
			c.gridy++;
		}
		if (plainText != null) {
			panel.add(createText(plainText.trim(), selectable), c);
			c.gridy++;
		}
		if (inner != null) {
			c.fill = GridBagConstraints.BOTH;
			c.weighty = 1;
			panel.add(inner, c);
		}
		return panel;
	}

	private static JTextArea createText(String s, boolean selectable) {
		JTextArea t = new JTextArea(s);
		t.setFont(UIManager.getFont("Label.font"));
		t.setLineWrap(true);
		t.setWrapStyleWord(true);
		t.setEditable(false);
		t.setFocusable(selectable);
		t.setCaret(new DefaultCaret() {
			private static final long serialVersionUID = 1L;

			public void setVisible(boolean v) {
				super.setVisible(false);
			}
		});
		t.setOpaque(false);
		t.setBackground(new Color(0, 0, 0, 0));
		t.setColumns(Math.min(40, Math.max(10, s.length())));
		// Laid out once at its width, so its preferred height counts the wrapped lines.
		t.setSize(t.getPreferredSize().width, Short.MAX_VALUE);
		t.setPreferredSize(new Dimension(t.getPreferredSize().width, t.getPreferredSize().height));
		return t;
	}

	public void setContent(JComponent content) {
		this.content = content;
		refresh();
	}

	public void setFooter(DialogFooter footer) {
		this.footer = footer;
		refresh();
	}

	/** The footer button that closed the dialog, or null. */
	public JComponent getSelectedButton() {
		return footer == null ? null : footer.getLastSelectedComponent();
	}

	private void refresh() {
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(10, 10, 5, 10);
		c.anchor = GridBagConstraints.NORTH;
		if (icon != null)
			p.add(new JLabel(icon), c);
		c.gridx = 1;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		if (content != null)
			p.add(content, c);
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 5, 5);
		if (footer != null)
			p.add(footer, c);
		setContentPane(p);
	}
}
