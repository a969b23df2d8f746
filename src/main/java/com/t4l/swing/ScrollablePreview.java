/*
 * Declares the mode contract for document previews: WorkspaceMode is an empty marker interface so
 * subclasses can add their own enums of modes, and DEFAULT_MODE is the one constant every preview
 * shares.
 */
package com.t4l.swing;

import javax.swing.JPanel;

/**
 * A panel previewing a document in a scroll pane, working in one of several modes (the default
 * mode, plus the modes subclasses add). Modes are constants compared with ==.
 */
public abstract class ScrollablePreview extends JPanel {
	private static final long serialVersionUID = 1L;

	/** A mode of a ScrollablePreview. */
	public interface WorkspaceMode {
	}

	/** The modes every ScrollablePreview has. */
	public enum ScrollablePreviewWorkspaceMode implements WorkspaceMode {
		DEFAULT_MODE
	}

	public static final WorkspaceMode DEFAULT_MODE = ScrollablePreviewWorkspaceMode.DEFAULT_MODE;

	public abstract WorkspaceMode getMode();

	/** Changes the mode; listeners hear a "mode" property change. */
	public abstract void setMode(WorkspaceMode mode);
}
