/*
 * Receives the pages chosen for import; ImportFilesThread calls it only with a non-empty list.
 */
package com.t4l.importFiles;

import java.util.List;

public interface PageImporter {
	public void importPages(List<DocumentPage> pages);
}
