/*
 * Ties an editor to a file on disk and writes that file. save picks the destination, asking
 * through a dialog on the event thread when none is set, calls the static write, and afterwards
 * marks the action queue saved only if no action ran in the meantime. write holds the document
 * lock just long enough to render page previews and serialize the XML into memory. It then streams
 * the meta info and a zip of previews, XML and resources into a temporary file in the target's
 * folder and moves that file over the target.
 */
package com.t4l.doc;

import com.t4l.Application;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.xml.XMLZipReader;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A document editor whose document lives in a file. Saving writes the file DocumentParser reads:
 * a meta-info header, then a zip of the page previews, the XML document and its resources.
 * Without a file, saving first asks for one.
 */
public class FileDocumentEditor extends SimpleDocumentEditor {
	/** The size of the page previews in a saved file. */
	public static final Dimension PREVIEW_SIZE = new Dimension(160, 120);

	/**
	 * The file that saves go to, null until the first save picks one or after setSavedFile(null).
	 */
	private File savedFile;
	/**
	 * Only its parent folder is used, as the folder the save dialog starts in.
	 */
	private File lastSavedFile;

	/** The editor starts with a local collaboration group and keeps its selection after actions. */
	public FileDocumentEditor(Document document, DocumentManager manager, SelectionModel selectionModel,
			ActionManager actionManager, PreferenceManager preferences, Repaintable repaintable, File savedFile) {
		super(document, manager, selectionModel, actionManager, preferences, repaintable);
		this.savedFile = savedFile;
		// The selection model is wired into the action manager, and a local group is added only
		// when it has none, so a group that is already set is kept.
		actionManager.setSelectionModel(selectionModel);
		if (actionManager.getCollaborationGroup() == null)
			actionManager.setCollaborationGroup(new LocalCollaborationGroup());
	}

	public File getSavedFile() {
		return savedFile;
	}

	/** Null makes the next save ask for a file. */
	public void setSavedFile(File f) {
		savedFile = f;
	}

	/** Where the save dialog starts. */
	public void setLastSavedFile(File f) {
		lastSavedFile = f;
	}

	/** Unsaved changes, as the action manager counts them. */
	@Override
	public boolean isDirty() {
		ActionManager am = getActionManager();
		return am != null && am.isDirty();
	}

	/**
	 * Writes the document to its file, asking for one first if there is none (throwing
	 * UserCancelledException if the user declines). A copy leaves the document's saved state
	 * alone. Returns false if writing failed.
	 */
	@Override
	public boolean save(TaskDescription td, boolean asCopy) {
		if (savedFile == null) {
			final File start = lastSavedFile != null ? lastSavedFile.getParentFile() : null;
			final File[] chosen = new File[1];
			// The file chooser works on the event thread only; Save As calls this from its own thread.
			com.t4l.awt.MiscAWT.runInEventDispatchThread(true, new Runnable() {
				public void run() {
					chosen[0] = MiscFileDialog.saveFileDialog(start, getRootFrame(), MiscIO.getFileNameWithoutSuffix(getName()), Tech4Learning.F5D_FILE);
				}
			});
			File f = chosen[0];
			// Cancelling throws rather than returning false, so false always means a failed write,
			// and savedFile stays null for the next attempt.
			if (f == null)
				throw new UserCancelledException();
			// A name typed as .frv (a project that opens full screen) keeps that suffix.
			if (f.getName().toLowerCase().endsWith("." + Tech4Learning.FRV_FILE + "." + Tech4Learning.F5D_FILE))
				f = new File(f.getParentFile(), MiscIO.getFileNameWithoutSuffix(f));
			savedFile = f;
		}
		ActionManager am = getActionManager();
		// The queue state is taken before writing, so if an action runs during the save the IDs
		// differ afterwards and the document stays dirty, since the file holds the earlier state.
		String state = am.getQueueStateID();
		try {
			if (td != null)
				td.setIndeterminate(true);
			// The fullscreen flag in the meta info comes only from the file's suffix, compared
			// without regard to case.
			boolean fullscreen = MiscIO.getSuffix(savedFile).equalsIgnoreCase(Tech4Learning.FRV_FILE);
			write(getDocument(), savedFile, fullscreen, td);
		} catch (IOException e) {
			// An I/O failure cancels the task and returns false, while savedFile keeps the chosen
			// file, so the next save tries it again without asking; a UserCancelledException from
			// write is not caught here and reaches the caller.
			e.printStackTrace();
			if (td != null)
				td.cancel();
			return false;
		}
		if (!asCopy && state.equals(am.getQueueStateID()))
			am.setSaved();
		// Renaming is skipped for copies too, so saving a copy leaves the editor's name as it was.
		if (!asCopy)
			setName(MiscIO.getFileNameWithoutSuffix(savedFile));
		if (td != null)
			td.finish();
		return true;
	}

	/** The creator written into saved files, such as "Frames 5.03". */
	public static String getCreator() {
		return Application.getApplicationName() + " " + Application.getApplicationVersion();
	}

	/**
	 * Writes a document file: the meta info, then a zip holding the previews of the pages, the
	 * XML document and its resources. The file is written beside the destination and then moved
	 * over it.
	 */
	public static void write(Document document, File dest, boolean fullscreen, TaskDescription td) throws IOException {
		DocumentNode root = document.getRoot();
		String creator = getCreator();
		MetaInfo meta = new MetaInfo();
		meta.setValue("creator", creator);
		meta.setValue("fullscreen", fullscreen);
		ResourceManager rm = new ResourceManager();
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		BufferedImage documentPreview = null;
		// The lock covers only reading the tree: previews and XML go to memory first, so the
		// slower disk writing below runs without the lock.
		document.getDocumentLock().lock();
		try {
			// Both values are set on the root before serializing, save_path as a normal value and
			// creator as a transient one.
			root.setValue("save_path", dest.getAbsolutePath(), true);
			root.setTransientValue("creator", creator, true);
			for (DocumentNode n : root.getDescendants()) {
				// Cancellation is checked on every node, and the exception leaves through the
				// finally block, which releases the lock.
				if (td != null && td.isCancelled())
					throw new UserCancelledException();
				if (n instanceof VisualCanvas) {
					BufferedImage img = ((VisualCanvas) n).createPreviewImage(PREVIEW_SIZE);
					// The first canvas in descendant order also serves as the preview of the whole
					// document.
					if (documentPreview == null)
						documentPreview = img;
					meta.addPreview(new MetaInfo.Preview(n.getID(), n.getName(), n.getXMLObjectType(),
							"previews/" + n.getID() + ".png", img));
				}
			}
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(xml, "UTF-8");
			w.writeStartDocument("UTF-8", "1.0");
			root.outputXML(w, rm);
			w.writeEndDocument();
			w.close();
		} catch (XMLStreamException e) {
			// XML errors are turned into IOException so that save's single catch handles them.
			throw new IOException("The document could not be written.", e);
		} finally {
			document.getDocumentLock().unlock();
		}

		File dir = dest.getAbsoluteFile().getParentFile();
		// The temporary file is made in the destination's own folder, and any failure before the
		// move leaves the old file untouched.
		File tmp = File.createTempFile("saving", ".tmp", dir);
		try {
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
				meta.write(out);
				ZipOutputStream zip = new ZipOutputStream(out);
				// Entries go in a fixed order: page previews, the document preview, the XML, then
				// the resources.
				for (Iterator<MetaInfo.Preview> i = meta.getPreviews(); i.hasNext();) {
					MetaInfo.Preview p = i.next();
					zip.putNextEntry(new ZipEntry(p.getImageName()));
					ImageIO.write(p.getImage(), "png", zip);
					zip.closeEntry();
				}
				if (documentPreview != null) {
					zip.putNextEntry(new ZipEntry(MetaInfo.PREVIEW_ENTRY));
					ImageIO.write(documentPreview, "png", zip);
					zip.closeEntry();
				}
				zip.putNextEntry(new ZipEntry(XMLZipReader.DOCUMENT_ENTRY));
				xml.writeTo(zip);
				zip.closeEntry();
				// Each resource is copied byte for byte from its URL, and cancellation is checked
				// before each one.
				for (Map.Entry<String, URL> e : rm.getResources().entrySet()) {
					if (td != null && td.isCancelled())
						throw new UserCancelledException();
					zip.putNextEntry(new ZipEntry(e.getKey()));
					try (InputStream in = e.getValue().openStream()) {
						in.transferTo(zip);
					}
					zip.closeEntry();
				}
				// finish completes the zip without closing it, and the try-with-resources then
				// closes the file stream under it.
				zip.finish();
			}
			// Reached only after the output stream has closed, so the file that is moved is
			// complete.
			Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// After a successful move the temporary file no longer exists and this does nothing;
			// after a failure it removes the partial file.
			tmp.delete();
		}
	}
}
