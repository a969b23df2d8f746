/*
 * A group node built from either a streaming reader with a parse context or an already parsed tag
 * with its resources; both constructors read the node's data and then call finishReading, and the
 * node reports netcast_channel as its type.
 */
package com.t4l.visual.netcast;

import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.VisualGroup;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.net.URL;
import java.util.Map;

/** A netcast (podcast) channel: a titled group whose episodes are among its members. */
public class VisualNetcastChannel extends VisualGroup {
	private static final long serialVersionUID = 1L;

	public VisualNetcastChannel(StaxDocumentReader reader, DocumentNodeParseContext context, TaskDescription td) {
		readNode(reader, context, td);
		finishReading();
	}

	public VisualNetcastChannel(XMLTag tag, Map<String, URL> resources, TaskDescription td) {
		readNode(tag, resources, td);
		finishReading();
	}

	@Override
	public String getXMLObjectType() {
		return "netcast_channel";
	}
}
