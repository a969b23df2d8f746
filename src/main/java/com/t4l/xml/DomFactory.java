/*
 * Builds empty or parsed DOM documents with a fresh default DocumentBuilder for each call, so no
 * builder is shared between callers. A parser configuration failure becomes an unchecked
 * RuntimeException.
 */
package com.t4l.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Makes DOM documents.
 */
public class DomFactory {
	private static DocumentBuilder newBuilder() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	public static Document newDocument() {
		return newBuilder().newDocument();
	}

	public static Document parse(InputStream in) throws IOException, SAXException {
		return newBuilder().parse(in);
	}
}
