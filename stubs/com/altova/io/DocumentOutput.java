// Stand-in for com.altova.io.DocumentOutput of the MapForce runtime, which no registry serves (see README).
package com.altova.io;

import org.w3c.dom.Document;

/** Stand-in for the MapForce runtime class com.altova.io.DocumentOutput: the result built into a given DOM document. */
public class DocumentOutput extends Output {

	private final Document document;

	public DocumentOutput(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}

	@Override
	public void write(Document result) {
		document.appendChild(document.importNode(result.getDocumentElement(), true));
	}
}
