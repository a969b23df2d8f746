/*
 * Reads a table from either XML form as a group whose children are its cells, calling
 * finishReading after readNode in both constructors, and saves it as object type "table".
 */
package com.t4l.visual;

import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.net.URL;
import java.util.Map;

/** A table: its members are the cells (groups). */
public class VisualTable extends VisualGroup {
	private static final long serialVersionUID = 1L;

	public VisualTable(StaxDocumentReader reader, DocumentNodeParseContext context, TaskDescription td) {
		readNode(reader, context, td);
		finishReading();
	}

	public VisualTable(XMLTag tag, Map<String, URL> resources, TaskDescription td) {
		readNode(tag, resources, td);
		finishReading();
	}

	@Override
	public String getXMLObjectType() {
		return "table";
	}
}
