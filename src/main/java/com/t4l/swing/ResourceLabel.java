/*
 * Pairs a library object with a display name and builds its picture on first use, from the
 * object's thumbnail or from a look-and-feel file or folder icon. It can also preview the
 * underlying file as sound; every clip started goes into one static list shared by all labels,
 * which stopAllPlayback empties.
 */
package com.t4l.swing;

import com.t4l.swing.library.ResourceObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * Shows one library object: a picture and a name. The object is a ResourceObject, or a File or
 * URL for a {@link FileLabel}. Sound files can be previewed with {@link #play()}.
 */
public class ResourceLabel extends JLabel {
	private static final long serialVersionUID = 1L;
	/**
	 * Every clip started by any label, held until stopAllPlayback stops and closes it.
	 */
	private static final Vector<Clip> playing = new Vector<Clip>();

	protected final Object object;
	private BufferedImage image;

	public ResourceLabel(Object object, String name) {
		super(name);
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	/** The picture of the object, made on first use. */
	public BufferedImage getImage() {
		// Computed once and cached; later calls return the same image even if the object changes.
		if (image == null)
			image = getDefaultImage();
		return image;
	}

	/** The picture used when none was set: the object's thumbnail, or a generic file or folder icon. */
	protected BufferedImage getDefaultImage() {
		if (object instanceof ResourceObject) {
			BufferedImage bi = ((ResourceObject) object).getThumbnail(64);
			if (bi != null)
				return bi;
			return iconImage(((ResourceObject) object).isFolder());
		}
		// Objects that are neither ResourceObjects nor directories, such as a URL, get the file
		// icon.
		return iconImage(object instanceof File && ((File) object).isDirectory());
	}

	/** The look and feel's folder or file icon, drawn at 32 pixels. */
	protected static BufferedImage iconImage(boolean folder) {
		Icon icon = UIManager.getIcon(folder ? "FileView.directoryIcon" : "FileView.fileIcon");
		BufferedImage bi = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		if (icon != null && icon.getIconWidth() > 0) {
			// Scales the larger side to 32: a 16 by 12 icon gets k = 2 and is drawn 32 by 24 from
			// the top-left corner.
			double k = 32.0 / Math.max(icon.getIconWidth(), icon.getIconHeight());
			g.scale(k, k);
			icon.paintIcon(null, g, 0, 0);
		} else {
			// Without a usable icon, a plain rectangle is drawn instead, tinted for folders and
			// grey for files.
			g.setColor(folder ? new Color(0xE0C060) : Color.lightGray);
			g.fillRect(4, 6, 24, 20);
		}
		g.dispose();
		return bi;
	}

	/** The file this label shows, if it is one. */
	protected File getPlayableFile() {
		if (object instanceof File)
			return (File) object;
		if (object instanceof ResourceObject && ((ResourceObject) object).getObject() instanceof File)
			return (File) ((ResourceObject) object).getObject();
		return null;
	}

	/** Plays the object if it is a sound file Java can read; returns whether it started. */
	public boolean play() {
		File f = getPlayableFile();
		if (f == null || f.isDirectory())
			return false;
		try {
			Clip clip = AudioSystem.getClip();
			clip.open(AudioSystem.getAudioInputStream(f));
			// Recorded only after open succeeds, so a file that fails to load leaves nothing to
			// stop.
			playing.add(clip);
			clip.start();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Stops every sound preview. */
	public static void stopAllPlayback() {
		Clip[] clips = playing.toArray(new Clip[0]);
		// The list is copied and cleared before any clip is stopped.
		playing.clear();
		for (Clip c : clips) {
			c.stop();
			c.close();
		}
	}
}
