package com.t4l.doc.swing;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileResolver;
import com.t4l.io.MiscIO;
import com.t4l.io.UnsupportedFileException;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.util.Strings;
import com.t4l.visual.DocumentNodeFactory;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.Dimension;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * <p>When opening a document from a file, this class
 * performs the IO associated with parsing the file's
 * contents into the <code>DocumentNode</code>'s 
 * tree.</p> 
 * 
 * <p>Subclasses can override this class to
 * change specific parsing behaviors.</p>
 * 
 * @see DocumentNode
 */
public class DocumentParser 
{
	public static boolean isUsingSax() {
		return true;
	}

	
	/**
	 * Returns the <code>DocumentNode</code> for the parsed
	 * file, using the <code>host</code> frame as the parent
	 * for error messages.  If the given <code>task</code>
	 * is non-null, then it is finished when parsing completes.
	 */
	public final DocumentNode parse(ApplicationFrame host, File file,  
		TaskDescription td, boolean revert) throws Exception {
		
		return parse(host, file, td, revert, true);
	}
		
	/**
	 * Returns the <code>DocumentNode</code> for the parsed
	 * file, using the <code>host</code> frame as the parent
	 * for error messages.<br />
	 * <br />
	 * The <code>shouldFinishMonitor</code> param is used to 
	 * determine if the monitor should be finished.
	 */
	public DocumentNode parse(ApplicationFrame host, File file,  
		TaskDescription td, boolean revert, boolean shouldFinishMonitor) throws Exception {
		
		if (file == null)  {
			throw new NullPointerException(
					Strings.Get("ApplicationFrame.NoFileError"));
		}
		
		Exception failed = null;

		try {			
			// The file's URI string becomes the stream name, which is used for the parse context
			// and in error messages.
			return parseUsingSaxParser(host, file,  
				null, file.toURI().toString(), td, null, revert, shouldFinishMonitor); 
		} 
		catch (Exception e) {
			//if there was an exception while parsing, make sure we close the task description
			// this also allows the task load code to catch the exception & show an error message:
			if (td != null && shouldFinishMonitor) {
				td.finish();
			}
			failed = e;
		}
		throw failed;
	}
	
	/**
	 * Parses a document from a stream. The <code>streamName</code>
	 * is passed to the parse context along with the resource map. 
	 */
	public DocumentNode parse(InputStream in, String streamName, Cancellable cancellable) 
		throws Exception {

		if (in == null)  {
			throw new NullPointerException(
					Strings.Get("ApplicationFrame.NoFileError"));
		}

		// Stream parsing has no host, task description or revert title, and never finishes a
		// monitor.
		return parseUsingSaxParser(null, null,
			in, streamName, null, cancellable, false, false);
	}

	private DocumentNode parseUsingSaxParser(final ApplicationFrame host, 
		final File file, InputStream in, 
		String streamName, TaskDescription td, 
		Cancellable cancellable, boolean revert, boolean shouldFinishMonitor) throws Exception {

		StaxDocumentReader docReader = null;
		Exception latentException = null;
		Map<String, URL> resources = null;
		
		// -1 means no checksum was read: either the "xml" path was taken or read() threw before
		// assigning.
		long checksum = -1; 
		// A file with the "xml" suffix is read directly. For it, checksum stays -1 and resources
		// stays null. Stream input (file null) always takes the zip-reader branch.
		if (file != null && MiscIO.getSuffix(file).equals("xml")) {
			docReader = new StaxDocumentReader(file);
		} else {
			//use a different progress monitor setup for small files:
			XMLZipSaxReader reader;
			// Files shorter than 18432 bytes are read with no task description and no cancellable,
			// so no title or progress note is set for them. Read errors in this branch are not
			// caught here and reach the caller.
			if (file != null && file.length() < 18432L){
				reader = new XMLZipSaxReader(file, null, DocumentNodeFactory.ALL_PREVIEW_PNGS, isResolvingFiles(), null);
				checksum = reader.read();
			} else {
				if (td != null) {
					td.setNote(Strings.Get("ApplicationFrame.OpeningDocumentStep1"));
					if (revert) {
						td.setTitle(Strings.Get("ApplicationFrame.RevertingDocumentTitle"));
					} else {
						td.setTitle(Strings.Get("ApplicationFrame.OpeningDocumentTitle"));
					}
				}
				if (file != null) {
					reader = new XMLZipSaxReader(file, td, DocumentNodeFactory.ALL_PREVIEW_PNGS, 
						isResolvingFiles(), cancellable);
				} else {
					reader = new XMLZipSaxReader(in, -1, td, DocumentNodeFactory.ALL_PREVIEW_PNGS, cancellable);
				}
				try {
					checksum = reader.read();
				} catch (UserCancelledException e) {
					throw e;
				} catch (Exception e) {
					latentException = e;
					System.err.println("The following error occurred while parsing \""
						+ (file != null ? file.getName() : streamName)
						+ "\", but I continued as best I could.  Tree exists = "
						+ (reader.getDocumentReader() != null));
					ErrorManager.println(e);
				}
			}
			// This is null if the reader failed before producing a tree. That case becomes an
			// UnsupportedFileException below.
			docReader = reader.getDocumentReader();
			resources = reader.resourceMap;
		}
				
		//final step in the parsing - we convert the XML data into
		// the DocumentNode tree:
		if (docReader == null) {
			throw new UnsupportedFileException(Strings.Get("IO.UnsupportedFileError",
				file != null ? file.getName() : streamName),
				file != null ? file.getAbsolutePath() : streamName);
		}
		DocumentNodeParseContext loadContext = new DocumentNodeParseContext(streamName, resources);
		if (td != null) {
			td.setNote(Strings.Get("ApplicationFrame.OpeningDocumentStep2"));
			td.setIndeterminate(false);
			// The progress maximum is the reader's size cast to int.
			td.setProgress(0, (int) docReader.getSize());
		}
		if (td != null) {
			td.setAlwaysIncreasing(true);
		}
		DocumentNode documentRoot = DocumentNodeFactory.createDocumentNode(docReader, 
				loadContext, td, new Dimension(76,57), DocumentNode.class);
		
		//store the checksum:
		documentRoot.setTransientValue("checksum", new Long(checksum));


		// resolve file names relative to the path the document was saved at:
		String savedFileString = (String) documentRoot.getValue("save_path");
		// This runs only for file input. An unrecognized path is logged, and the document is still
		// returned.
		if (file != null && savedFileString != null) {
			File savedFile = new File(savedFileString);
			try {
				FileResolver resolver = new FileResolver(file, savedFile);
				documentRoot.resolveFiles(resolver);
			} catch (FileResolver.UnrecognizedPathException e){ 
				//no need to bail:
				ErrorManager.println(e);
			} // catch
		} // if
		
		// After a partial parse, the task is cancelled instead of finished, and the dialog appears
		// only when td is non-null and not yet finished. The partial tree is still returned either
		// way.
		if (latentException != null) { //document parsing stopped in the middle
			Runnable showError = new Runnable() {
				public void run() {
					MessageDialog.showErrorDialog(host, 
							Strings.Get("ApplicationFrame.DamagedFileMessage1")
							+ file.getName()
							+ Strings.Get("ApplicationFrame.DamagedFileMessage2"));
				}
			};
			if (td != null && !td.isFinished()) {
				td.cancel();
				showError.run();
			}
		} else {
			// With shouldFinishMonitor false, the caller is left to finish td.
			if (td != null && shouldFinishMonitor){
				td.finish();
			}
		}
		 

        return documentRoot;
	}

	/**
	 * By default, this returns true; however, classes can 
	 * overide this method to determine whether resolution
	 * occurs.
	 */
	public boolean isResolvingFiles() {
		return true;
	}
	
	
}
