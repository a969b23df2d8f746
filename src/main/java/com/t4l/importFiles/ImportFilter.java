/*
 * A location filter that also reports which file suffixes it accepts.
 */
package com.t4l.importFiles;

import com.bric.swing.io.IOLocationFilter;

public interface ImportFilter extends IOLocationFilter {
	public String[] getSuffixes();
}
