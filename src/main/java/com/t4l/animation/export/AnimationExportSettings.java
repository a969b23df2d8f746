/*
 * Holds the export type an exporter uses, which starts at DEFAULT and can be set by a name matched
 * against the ExportType constants without regard to case.
 */
package com.t4l.animation.export;

import com.t4l.animation.MovieToolkit;

/**
 * The settings option an AnimationExporter exports with.
 */
public class AnimationExportSettings {
	private MovieToolkit.ExportType option = MovieToolkit.ExportType.DEFAULT;

	public MovieToolkit.ExportType getOption() {
		return option;
	}

	/** Takes an ExportType by name (ignoring case); null or an unknown name gives DEFAULT. */
	public void setOption(String name) {
		// Reset first so that a null or unmatched name leaves DEFAULT rather than whatever was
		// chosen before.
		option = MovieToolkit.ExportType.DEFAULT;
		if (name != null)
			for (MovieToolkit.ExportType t : MovieToolkit.ExportType.values())
				if (t.name().equalsIgnoreCase(name))
					option = t;
	}
}
