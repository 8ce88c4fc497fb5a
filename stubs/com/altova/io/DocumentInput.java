// Stand-in for com.altova.io.DocumentInput of the MapForce runtime, which no registry serves (see README).
package com.altova.io;

import org.w3c.dom.Document;

/** Stand-in for the MapForce runtime class com.altova.io.DocumentInput: a DOM document as a mapping source. */
public class DocumentInput extends Input {

	private final Document document;

	public DocumentInput(Document document) {
		this.document = document;
	}

	@Override
	public Document getDocument() {
		return document;
	}
}
