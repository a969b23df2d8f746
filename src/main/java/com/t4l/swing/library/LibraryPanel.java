/*
 * Builds a browsable media library over ResourceObject entries. The root is a RootFolder of
 * special folders. showFolder lists any folder's children through a SwingWorker into the shared
 * list model and records the previous folder on a back stack. search walks folders breadth first
 * with a LibraryQuery and shows the matches as a SearchResults pseudo-folder, which then works
 * with back and home like any folder. Subclasses decide what picking does and may narrow the files
 * shown, the special folders and the menu.
 */
package com.t4l.swing.library;

import com.bric.swing.BasicCancellable;
import com.t4l.Cancellable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.GlowingIcon;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.SwingWorker;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * The media library: the special folders (pictures, clip art, sounds...) at its root, browsed
 * by double-clicking folders; a search field that looks through the searchable folders; and
 * picking an item (double-click or its "+" hotspot) hands it to {@link #fileSelected}. A camera
 * button reports its state as the "cameraPanelShowing" property.
 */
public abstract class LibraryPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** The setting naming the online media server, a loopback address by default. */
	public static final String MEDIA_SERVER_URL_KEY = "library.mediaServerURL";

	protected final ApplicationFrame frame;
	/**
	 * Enabled only while the back stack is non-empty; showFolder keeps this in step.
	 */
	protected final ToolbarButton backButton = new ToolbarButton(UIManager.getIcon("FileChooser.upFolderIcon"), null);
	protected final ToolbarButton homeButton = new ToolbarButton(UIManager.getIcon("FileChooser.homeFolderIcon"), null);
	protected final ToolbarButton cameraButton = new ToolbarButton(new GlowingIcon(new ImageIcon(createCameraIcon())), null);
	protected final JTextField searchField = new JTextField(10);
	protected final JLabel folderLabel = new JLabel(" ");
	/**
	 * Holds only ResourceObject entries; the mouse handlers cast each element back.
	 */
	protected final DefaultListModel<Object> model = new DefaultListModel<Object>();
	protected final JList<Object> list = new JList<Object>(model);
	protected final ResourceLabelListCellRenderer renderer;

	protected final RootFolder root = new RootFolder();
	/**
	 * The folder whose children are in the model; it may be a SearchResults.
	 */
	protected ResourceObject currentFolder;
	/**
	 * Folders to return to with the back button, pushed by showFolder when asked to remember.
	 */
	private final Stack<ResourceObject> history = new Stack<ResourceObject>();
	/**
	 * The search still running, cancelled when a new one starts.
	 */
	private BasicCancellable currentSearch;

	public LibraryPanel(ApplicationFrame frame) {
		super(new BorderLayout());
		this.frame = frame;
		// The renderer is given the list itself. With HORIZONTAL_WRAP and a visible row count of
		// -1, the list lays its cells out in rows as wide as the list.
		renderer = new ResourceLabelListCellRenderer.Columns(LibraryViewPreference.Mode.icon, 3, list);
		renderer.setShowAddHotspot(ResourceLabelListCellRenderer.HotspotOption.on);
		list.setCellRenderer(renderer);
		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		list.setVisibleRowCount(-1);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// A toggle model makes the button keep its selected state between clicks.
		cameraButton.setModel(new JToggleButton.ToggleButtonModel());
		cameraButton.setToolTipText(new com.t4l.i18n.LocalizedString.Basic("LibraryPanel.CameraButtonTip"));
		cameraButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean show = cameraButton.isSelected();
				// When okToShowCameraPanel refuses, the button is unselected again and listeners
				// hear false. The old value sent is always the opposite of the new one.
				if (show && !okToShowCameraPanel()) {
					cameraButton.setSelected(false);
					show = false;
				}
				firePropertyChange("cameraPanelShowing", !show, show);
			}
		});
		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Going back never pushes, so repeated backs walk down the stack.
				if (!history.isEmpty())
					showFolder(history.pop(), false);
			}
		});
		homeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Home clears the search text and remembers the current folder, so back returns
				// from the root.
				searchField.setText("");
				showFolder(root, true);
			}
		});
		searchField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Surrounding spaces are dropped; an empty query re-lists the current folder.
				search(searchField.getText().trim());
			}
		});
		list.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				int i = list.locationToIndex(e.getPoint());
				// locationToIndex returns the nearest cell even for a point past the last one, so
				// presses outside every cell are ignored.
				if (i < 0 || !list.getCellBounds(i, i).contains(e.getPoint()))
					return;
				list.setSelectedIndex(i);
				ResourceObject obj = (ResourceObject) model.get(i);
				// The popup trigger is checked on both press and release, because platforms differ
				// on which event carries it.
				if (e.isPopupTrigger()) {
					showContextualMenu(currentFolder, obj.getResourceLabel(), e.getPoint());
					return;
				}
				Rectangle hotspot = renderer.getAddHotspot(list.getCellBounds(i, i));
				// A press on the add hotspot of a non-folder picks it at once, with no double
				// click; for folders the hotspot has no effect.
				if (!obj.isFolder() && hotspot != null && hotspot.contains(e.getPoint())) {
					pick(obj);
				} else if (e.getClickCount() == 2) {
					if (obj.isFolder())
						showFolder(obj, true);
					else
						pick(obj);
				} else if (e.getClickCount() == 1) {
					// A single click stops all playback before calling play on this entry's label.
					ResourceLabel.stopAllPlayback();
					obj.getResourceLabel().play();
				}
			}

			public void mouseReleased(MouseEvent e) {
				int i = list.locationToIndex(e.getPoint());
				if (e.isPopupTrigger() && i >= 0)
					showContextualMenu(currentFolder, ((ResourceObject) model.get(i)).getResourceLabel(), e.getPoint());
			}
		});

		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		toolbar.setOpaque(false);
		toolbar.add(backButton);
		toolbar.add(homeButton);
		toolbar.add(searchField);
		toolbar.add(cameraButton);
		JPanel north = new JPanel(new BorderLayout());
		north.setOpaque(false);
		north.add(toolbar, BorderLayout.NORTH);
		north.add(folderLabel, BorderLayout.SOUTH);
		folderLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		add(north, BorderLayout.NORTH);
		// The vertical bar is always shown and the horizontal never, so the wrapped cells keep to
		// the width.
		JScrollPane scrollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		add(scrollPane, BorderLayout.CENTER);
		setBorder(createBorder());
		// Overrides of getSpecialKeys, getMediaFile, getSpecialFolderWeight and
		// addMediaServerToRoot run here, inside this constructor, before a subclass's own fields
		// are set. A failure is only logged, so the panel still opens with whatever folders were
		// added.
		try {
			buildSpecialFolders();
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		// Not remembered, so the back stack starts empty.
		showFolder(root, false);
	}

	/** Hands a picked item to the window: obj is a File, an ExtendedURL or another object (such as a Transition); p2 is where it was dropped, or null. */
	public abstract void fileSelected(String name, Object obj, Point2D p2);

	/** Adds the special folders of {@link #getSpecialKeys()} that exist, and the media server. */
	public void buildSpecialFolders() throws Exception {
		for (String key : getSpecialKeys()) {
			// Unknown keys give null and missing folders are skipped, so the root holds only
			// folders that exist.
			File f = getMediaFile(key);
			if (f != null && f.isDirectory())
				root.add(new FileLibraryObject(root, f, Strings.Get(key)), getSpecialFolderWeight(key), true);
		}
		if (addMediaServerToRoot()) {
			String s = "http://127.0.0.1:8765/media";
			// The roaming preference, when present, replaces the default. A malformed value throws
			// from new URL, which ends buildSpecialFolders after the file folders are in.
			if (PreferenceManager.roaming != null)
				s = PreferenceManager.roaming.getString(MEDIA_SERVER_URL_KEY, s);
			// The media server is added as not searchable, so searches at the root never walk it.
			addSpecialFolder(new MediaServerLibraryObject(root, new URL(s), Strings.Get("library.mediaserver"), true), false);
		}
	}

	/**
	 * Adds a folder to the root.
	 * @param searchable whether searches look inside it.
	 */
	public void addSpecialFolder(ResourceObject folder, boolean searchable) {
		// Weight 0 places it after every folder of weight 0 or more already there. The root is
		// listed again if it is on screen.
		root.add(folder, 0, searchable);
		if (currentFolder == root)
			showFolder(root, false);
	}

	/** The keys of the special folders, in order; each is also the key of its name. */
	protected String[] getSpecialKeys() {
		return new String[] { "library.mydocuments", "library.mypictures", "library.clipart", "library.photo", "library.sounds" };
	}

	/** Folders of greater weight come first at the root. */
	public int getSpecialFolderWeight(String key) {
		return 0;
	}

	/** The folder of a special key: the user's own folders, or a folder of the media directory. */
	public File getMediaFile(String key) {
		String home = System.getProperty("user.home");
		if (key.equals("library.mydocuments")) return new File(home, "Documents");
		if (key.equals("library.mypictures")) return new File(home, "Pictures");
		if (key.equals("library.myvideos")) return new File(home, "Videos");
		if (key.equals("library.mymusic")) return new File(home, "Music");
		if (key.equals("library.animations")) return MiscIO.getMediaDirectory("Animations");
		if (key.equals("library.buttons")) return MiscIO.getMediaDirectory("Buttons");
		if (key.equals("library.clipart")) return MiscIO.getMediaDirectory("Clip Art");
		if (key.equals("library.photo")) return MiscIO.getMediaDirectory("Photos");
		if (key.equals("library.sounds")) return MiscIO.getMediaDirectory("Sounds");
		if (key.equals("library.tutorials")) return MiscIO.getMediaDirectory("Tutorials");
		return null;
	}

	protected boolean addMediaServerToRoot() {
		return true;
	}

	/** Whether files with this suffix are listed. */
	public boolean isFileSuffixSupported(String suffix) {
		// A dummy name carries the suffix: suffix png asks the filter about a.png.
		return getSupportedFilenameFilter().accept(null, "a." + suffix);
	}

	/** The files listed; by default every file. */
	protected FilenameFilter getSupportedFilenameFilter() {
		return new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return true;
			}
		};
	}

	/** The filter used when listing folders: supported files of supported suffixes. */
	protected FilenameFilter getListingFilter() {
		final FilenameFilter supported = getSupportedFilenameFilter();
		return new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Both checks must pass, so a subclass can narrow the listing by overriding either
				// the filter or isFileSuffixSupported.
				return supported.accept(dir, name) && isFileSuffixSupported(MiscIO.getSuffix(name, true));
			}
		};
	}

	public LibraryQuery makeLibraryQuery(String query, Object parent) {
		return new LibraryQuery(query, parent);
	}

	protected boolean okToShowCameraPanel() {
		return true;
	}

	protected Color getBorderColor() {
		return Color.gray;
	}

	protected Border createBorder() {
		Color c = getBorderColor();
		// A null colour gives no border.
		return c == null ? null : new LineBorder(c);
	}

	/** Offers "Add" for the label's item; subclasses may offer more. */
	protected void showContextualMenu(Object currentDirectory, ResourceLabel selectedLabel, Point loc) {
		new LibraryPanelContextualMenu(frame, this, null, true).show(currentDirectory, selectedLabel, loc);
	}

	/** Picks an item: hands its object to fileSelected. */
	protected void pick(ResourceObject obj) {
		// Previews stop before the item is handed on; picks from the list pass no drop point.
		ResourceLabel.stopAllPlayback();
		fileSelected(obj.getName(), obj.getObject(), null);
	}

	/** Shows a folder's children. */
	public void showFolder(final ResourceObject folder, boolean remember) {
		// Showing the folder that is already current never pushes it, so refreshing does not grow
		// the stack.
		if (remember && currentFolder != null && currentFolder != folder)
			history.push(currentFolder);
		currentFolder = folder;
		folderLabel.setText(folder == root ? Strings.Get("LibraryPanel.RootName") : folder.getName());
		backButton.setEnabled(!history.isEmpty());
		// The list empties at once and fills again when the listing finishes.
		model.clear();
		new SwingWorker() {
			public Object construct() {
				// The listing runs in construct. finished applies it only if this folder is still
				// current, so a slow listing never replaces a newer folder's.
				return folder.listChildren(getListingFilter(), null);
			}

			public void finished() {
				if (currentFolder != folder)
					return;
				model.clear();
				for (ResourceObject o : (ResourceObject[]) get())
					model.addElement(o);
			}
		}.start();
	}

	/** Searches the current folder (or, at the root, every searchable folder) and shows the matches. */
	public void search(String text) {
		// Only the newest search may show results: the older one is cancelled, and its finished
		// step returns early.
		if (currentSearch != null)
			currentSearch.cancel();
		if (text.length() == 0) {
			showFolder(currentFolder, false);
			return;
		}
		final BasicCancellable cancellable = new BasicCancellable();
		currentSearch = cancellable;
		// Searching while results are shown searches the folder they came from, so searches never
		// nest inside results.
		final ResourceObject parent = currentFolder instanceof SearchResults ? ((SearchResults) currentFolder).parentFolder : currentFolder;
		final LibraryQuery query = makeLibraryQuery(text, parent);
		// At the root only the searchable folders are walked; elsewhere the single folder is.
		final ResourceObject[] starts = parent == root ? root.getSearchableFolders() : new ResourceObject[] { parent };
		final FilenameFilter filter = getListingFilter();
		new SwingWorker() {
			public Object construct() {
				return query.run(starts, filter, cancellable);
			}

			@SuppressWarnings("unchecked")
			public void finished() {
				if (cancellable.isCancelled())
					return;
				// Remembered, so back returns to the folder that was searched.
				showFolder(new SearchResults(parent, query.getText(), (List<ResourceObject>) get()), true);
			}
		}.start();
	}

	public void updateLocale(Locale l) {
		// Special folder names are read once through Strings.Get, so a new locale needs them
		// rebuilt and the list shown again.
		root.updateNames();
		showFolder(currentFolder, false);
	}

	private static BufferedImage createCameraIcon() {
		// Draws a 24 by 24 camera: a rounded body, a block on top and a white ring for the lens.
		BufferedImage bi = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.darkGray);
		g.fillRoundRect(2, 7, 20, 13, 4, 4);
		g.fillRect(8, 4, 8, 4);
		g.setColor(Color.white);
		g.setStroke(new BasicStroke(2));
		g.drawOval(8, 10, 8, 8);
		g.dispose();
		return bi;
	}

	/** A search: which names match, and the walk through folders that finds them. */
	public static class LibraryQuery {
		final String text;
		final Object parent;
		/**
		 * While false, any substring of the name matches.
		 */
		boolean exactMatchesOnly = false;
		/**
		 * run stops adding results once it has this many.
		 */
		int maxResults = 500;

		public LibraryQuery(String text, Object parent) {
			this.text = text;
			this.parent = parent;
		}

		public String getText() {
			return text;
		}

		public Object getParent() {
			return parent;
		}

		/** With exact matches only, the query must equal the whole name or one of its words; otherwise any part of the name. */
		public void setExactMatchesOnly(boolean b) {
			exactMatchesOnly = b;
		}

		public boolean matches(String name) {
			// Both sides are lowercased with the root locale and the name loses its suffix.
			// Without exact matching, the query cat matches Bobcat.png, because bobcat contains
			// cat.
			String n = MiscIO.getFileNameWithoutSuffix(name).toLowerCase(Locale.ROOT);
			String q = text.toLowerCase(Locale.ROOT);
			if (!exactMatchesOnly)
				return n.contains(q);
			if (n.equals(q))
				return true;
			// Words are runs of letters and digits: Black-cat.png splits into black and cat, so an
			// exact query of cat matches it.
			for (String word : n.split("[^\\p{L}\\p{N}]+"))
				if (word.equals(q))
					return true;
			return Pattern.compile("(^|[^\\p{L}\\p{N}])" + Pattern.quote(q) + "($|[^\\p{L}\\p{N}])").matcher(n).find();
		}

		/** The items under the folders whose names match, breadth first. */
		public List<ResourceObject> run(ResourceObject[] folders, FilenameFilter filter, Cancellable cancellable) {
			List<ResourceObject> results = new ArrayList<ResourceObject>();
			List<ResourceObject> queue = new ArrayList<ResourceObject>();
			for (ResourceObject f : folders)
				queue.add(f);
			// Checked before each folder: an empty queue, the result cap or a cancel ends the
			// walk. The cancellable must not be null here.
			while (!queue.isEmpty() && results.size() < maxResults && !cancellable.isCancelled()) {
				// Taking from the front makes the walk breadth first: a folder's files are matched
				// before its subfolders are opened.
				ResourceObject folder = queue.remove(0);
				for (ResourceObject child : folder.listChildren(filter, cancellable)) {
					// Folders are only descended into, never matched by name.
					if (child.isFolder())
						queue.add(child);
					else if (matches(child.getName()) && results.size() < maxResults)
						results.add(child);
				}
			}
			return results;
		}
	}

	/** The root: the special folders, heaviest first. */
	protected class RootFolder extends ResourceObject {
		/**
		 * Kept parallel to weights and ordered from heaviest down.
		 */
		final List<ResourceObject> folders = new ArrayList<ResourceObject>();
		final List<Integer> weights = new ArrayList<Integer>();
		/**
		 * A subset of folders, in the order they were added.
		 */
		final List<ResourceObject> searchable = new ArrayList<ResourceObject>();

		RootFolder() {
			super(null);
		}

		void add(ResourceObject folder, int weight, boolean isSearchable) {
			int i = 0;
			// Skips every entry of equal or greater weight. With weights 5, 0, 0, a new 0 goes
			// last and a new 3 goes at index 1, so ties keep the order they were added in.
			while (i < weights.size() && weights.get(i) >= weight)
				i++;
			folders.add(i, folder);
			weights.add(i, weight);
			if (isSearchable)
				searchable.add(folder);
		}

		ResourceObject[] getSearchableFolders() {
			return searchable.toArray(new ResourceObject[searchable.size()]);
		}

		void updateNames() {
			for (int i = 0; i < folders.size(); i++) {
				ResourceObject f = folders.get(i);
				// A FileLibraryObject whose file is a special key's folder is replaced by one
				// named for the current locale. It keeps its place, its weight and whether it is
				// searchable.
				if (f instanceof FileLibraryObject)
					for (String key : getSpecialKeys())
						if (((FileLibraryObject) f).file.equals(getMediaFile(key))) {
							ResourceObject renamed = new FileLibraryObject(this, ((FileLibraryObject) f).file, Strings.Get(key));
							folders.set(i, renamed);
							if (searchable.remove(f))
								searchable.add(renamed);
						}
			}
		}

		public String getName() {
			return Strings.Get("LibraryPanel.RootName");
		}

		public boolean isFolder() {
			return true;
		}

		public ResourceObject[] listChildren(FilenameFilter filter, Cancellable cancellable) {
			// The filter is ignored, so special folders are always shown.
			return folders.toArray(new ResourceObject[folders.size()]);
		}
	}

	/** The matches of a search, shown like a folder. */
	static class SearchResults extends ResourceObject {
		/**
		 * The folder that was searched; a new search started from these results searches it again.
		 */
		final ResourceObject parentFolder;
		final String text;
		final List<ResourceObject> results;

		SearchResults(ResourceObject parentFolder, String text, List<ResourceObject> results) {
			super(parentFolder);
			this.parentFolder = parentFolder;
			this.text = text;
			this.results = results;
		}

		public String getName() {
			return Strings.Get("LibraryPanel.SearchResults", text);
		}

		public boolean isFolder() {
			return true;
		}

		public ResourceObject[] listChildren(FilenameFilter filter, Cancellable cancellable) {
			// The matches are fixed when the search finishes, and the filter is not applied again.
			return results.toArray(new ResourceObject[results.size()]);
		}
	}
}
