// Stand-in for com.altova.io.Input of the MapForce runtime, which no registry serves (see README).
package com.altova.io;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Stand-in for the MapForce runtime class com.altova.io.Input, which no registry serves: the
 * source a mapping reads, given to the mapping as a DOM document.
 */
public abstract class Input {

	public abstract Document getDocument() throws Exception;

	static Document parse(InputSource source) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(source);
	}
}
