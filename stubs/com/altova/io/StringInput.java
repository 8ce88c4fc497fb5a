// Stand-in for com.altova.io.StringInput of the MapForce runtime, which no registry serves (see README).
package com.altova.io;

import java.io.StringReader;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** Stand-in for the MapForce runtime class com.altova.io.StringInput: XML text as a mapping source. */
public class StringInput extends Input {

	private final String content;

	public StringInput(String content) {
		this.content = content;
	}

	@Override
	public Document getDocument() throws Exception {
		return parse(new InputSource(new StringReader(content)));
	}
}
