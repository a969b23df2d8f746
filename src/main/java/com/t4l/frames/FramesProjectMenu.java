/*
 * Builds the frames project menu: each entry is made from an action on the window and paired with
 * a side panel, and the recent documents panel is shown by default. The print entry embeds the
 * body of a non-standalone FramesPrintDialog, and the make entry embeds the export options of an
 * AnimationExportHandler. The import and join panels start out empty and are filled later through
 * MiscAWT.invokeLater. updateMenuItems shows or hides the collaboration entries, and
 * updateControls points the export handler and print dialog at the window's current animation and
 * document editor.
 */
package com.t4l.frames;

import com.bric.print.PrintLayout;
import com.t4l.Application;
import com.t4l.Tech4Learning;
import com.t4l.animation.export.AnimationExportHandler;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.SuffixFileFilter;
import com.t4l.swing.PowerMenu;
import com.t4l.swing.library.CollaborationLibraryPanel;
import com.t4l.swing.library.CollaborationRefreshListener;
import com.t4l.swing.library.ImportPagesMinimalLibraryPanel;
import com.t4l.swing.library.RecentDocumentsLibraryObject;
import com.t4l.swing.library.RecentDocumentsMinimalLibraryPanel;
import com.t4l.swing.library.ResourceObject;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class FramesProjectMenu extends PowerMenu implements Localizable {
	/**
	 * Restricts the recent documents list to the two frames document suffixes.
	 */
	private static final SuffixFileFilter framesFilter = new SuffixFileFilter(new String[]{Tech4Learning.F5D_FILE, Tech4Learning.FRV_FILE });

	/**
	 * Shared by every side panel, so each library panel fills its panel with a 5-pixel margin.
	 */
	private final GridBagConstraints centerConstraints =
		new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);

	private FRWindow framesWindow;
	FramesNewDocumentSubpanel newDocSubPanel;
	JPanel recentItemsSubPanel;
	JPanel importSubPanel;
	JPanel joinSubPanel;
	AnimationExportHandler exportHandler;
	FramesPrintDialog printDialog;
	
	JMenuItem newMenuItem;
	JMenuItem openMenuItem;
	
	JSeparator collaborationSeparator;
	JMenuItem shareMenuItem;
	JMenuItem unshareMenuItem;
	JMenuItem joinMenuItem;
	JMenuItem leaveMenuItem;
	JMenuItem importMenuItem;
	
	JMenuItem makeMenuItem;
	JMenuItem printMenuItem;
	
	LocalizedButton exitButton;
	
	public FramesProjectMenu(FRWindow framesWindow, AbstractButton trigger) {

		super(framesWindow, trigger);
		this.framesWindow = framesWindow;

		newDocSubPanel = new FramesNewDocumentSubpanel(framesWindow);
		recentItemsSubPanel = makeRecentItemsSubPanel();
		makeCollaborationSubPanels();
		exportHandler = new AnimationExportHandler(framesWindow, null, null, 3);
		// The three-argument constructor gives a non-standalone dialog with no preview canvases,
		// so its body holds the button grid and the margin and padding controls.
		printDialog = new FramesPrintDialog(framesWindow, framesWindow.getDocumentEditor(), new PrintLayout());
		setDefaultPanel(recentItemsSubPanel);
		
		newMenuItem = framesWindow.actions.makeMenuItem(framesWindow.actions.newAnimation, false, -1, LocalizedMenuItem.class);
		openMenuItem = framesWindow.actions.makeMenuItem(framesWindow.actions.openAnimation, true, -1, LocalizedMenuItem.class);
		
		shareMenuItem = framesWindow.actions.makeMenuItem(framesWindow.actions.publishCollaborationGroup, true, -1, LocalizedMenuItem.class);
		unshareMenuItem = framesWindow.actions.makeMenuItem(framesWindow.actions.unpublishCollaborationGroup, false, -1, LocalizedMenuItem.class);
		joinMenuItem = framesWindow.actions.makeMenuItem(framesWindow.actions.chooseCollaborationGroup, true, -1, LocalizedMenuItem.class);
		leaveMenuItem = framesWindow.actions.makeMenuItem(framesWindow.actions.disconnectCollaborationGroup, false, -1, LocalizedMenuItem.class);
		importMenuItem = framesWindow.actions.makeMenuItem(framesWindow.actions.importFrames, true, -1, LocalizedMenuItem.class);
		
		makeMenuItem = framesWindow.actions.makeMenuItem(framesWindow.actions.makeAnimation, true, -1, LocalizedMenuItem.class);
		printMenuItem = framesWindow.actions.makeMenuItem(framesWindow.actions.printMenu, false, -1, LocalizedMenuItem.class);
		
		exitButton = new LocalizedButton("FramesProjectMenu.exit");
		exitButton.setOpaque(false); 
		// Runs the window's exit action first and then hides the menu.
		exitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FramesProjectMenu.this.framesWindow.getExitAction().actionPerformed(e);
				setVisible(false);
			}
		});

		addMenuItem(newMenuItem, newDocSubPanel);
		addMenuItem(openMenuItem, recentItemsSubPanel);
		addMenuSeparator();
		addMenuItem(makeMenuItem, exportHandler.getAnimationExportOptions().getBody());
		addMenuItem(printMenuItem, printDialog.getBody());
		// The separator is kept so updateMenuItems can hide it along with the collaboration items
		// that follow it.
		collaborationSeparator = addMenuSeparator();
		addMenuItem(shareMenuItem);
		addMenuItem(unshareMenuItem);
		addMenuItem(leaveMenuItem);
		addMenuItem(joinMenuItem, joinSubPanel);
		addMenuItem(importMenuItem, importSubPanel);
		// The export handler's footer controls go on the right and the exit button goes on the
		// left.
		addFooterControls(exportHandler.getAnimationExportOptions().getFooterControls(), SwingConstants.RIGHT);
		addFooterControl(exitButton, SwingConstants.LEFT);
		updateLocale(null);
		updateMenuItems();
	}

	/**
	 * The separator follows only the global collaboration flag. Each item also needs its action to
	 * be enabled, so the separator can stay visible even when all four items are hidden. Import is
	 * not toggled here.
	 */
	public void updateMenuItems() {
		boolean collaborationEnabled = ApplicationFrame.isCollaborationEnabled();
		collaborationSeparator.setVisible(collaborationEnabled);
		shareMenuItem.setVisible(collaborationEnabled && framesWindow.actions.publishCollaborationGroup.isEnabled());
		unshareMenuItem.setVisible(collaborationEnabled && framesWindow.actions.unpublishCollaborationGroup.isEnabled());
		joinMenuItem.setVisible(collaborationEnabled && framesWindow.actions.chooseCollaborationGroup.isEnabled());
		leaveMenuItem.setVisible(collaborationEnabled && framesWindow.actions.disconnectCollaborationGroup.isEnabled());
	}
	
	private JPanel makeRecentItemsSubPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		ResourceObject recentDocsLibraryObject = new RecentDocumentsLibraryObject();
		RecentDocumentsMinimalLibraryPanel recentLibraryPanel = new RecentDocumentsMinimalLibraryPanel(framesWindow, recentDocsLibraryObject, "recentDocList.name", framesFilter, false);
		// Keeps the library panel's preferred height but fixes its width at 310. Setting the
		// minimum size as well stops the layout from shrinking it below that.
		Dimension size = new Dimension(recentLibraryPanel.getPreferredSize());
		size.width = 310;
		recentLibraryPanel.setPreferredSize(size);
		recentLibraryPanel.setMinimumSize(size);
		panel.add(recentLibraryPanel, centerConstraints);
		return panel;
	}
	
	private void makeCollaborationSubPanels() {
		// The panels are created empty right away, so addMenuItem gets a non-null component even
		// though their library contents are only added in the deferred runnable.
		importSubPanel = new JPanel(new GridBagLayout());
		joinSubPanel = new JPanel(new GridBagLayout());
		
		MiscAWT.invokeLater(new Runnable() {
			public void run() {
				ImportPagesMinimalLibraryPanel importLibraryPanel = new ImportPagesMinimalLibraryPanel(framesWindow, Application.getCurrentVersionPredicate(), "FramesProjectMenu.importFile.header");
				importSubPanel.add(importLibraryPanel, centerConstraints);
				// Each refresh listener is tied to the panel and library it is given; the instance
				// is not stored here.
				new CollaborationRefreshListener(importSubPanel, importLibraryPanel);
				
				CollaborationLibraryPanel collaborationJoinLibraryPanel = new CollaborationLibraryPanel(framesWindow, Application.getCurrentVersionPredicate(), "FramesProjectMenu.joinCollaboration.header");
				joinSubPanel.add(collaborationJoinLibraryPanel, centerConstraints);
				new CollaborationRefreshListener(joinSubPanel, collaborationJoinLibraryPanel);
			}
		});
	}	
	
	public void updateLocale(Locale l) {
	}

	/**
	 * With no animation, the export handler's animation and lock are both reset to null. The print
	 * dialog keeps its previous editor whenever the window has none, but the print item is
	 * disabled in that case.
	 */
	protected void updateControls() {
		VisualTreeAnimation anim = framesWindow.getAnimation();
		if (anim != null) {
			exportHandler.setAnimation(anim.new ExportableAnimation());
			exportHandler.setExportLock(anim.getDocument().getDocumentLock());
		} else {
			exportHandler.setAnimation(null);
			exportHandler.setExportLock(null);
		}
		printMenuItem.setEnabled(framesWindow.getDocumentEditor()!=null);
		if (framesWindow.getDocumentEditor()!=null) {
			printDialog.setDocumentEditor(framesWindow.getDocumentEditor());
		}
	}
}
