// Stand-in for com.altova.io.StreamInput of the MapForce runtime, which no registry serves (see README).
package com.altova.io;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** Stand-in for the MapForce runtime class com.altova.io.StreamInput: an XML byte stream as a mapping source. */
public class StreamInput extends Input {

	private final InputStream stream;

	public StreamInput(InputStream stream) {
		this.stream = stream;
	}

	@Override
	public Document getDocument() throws Exception {
		return parse(new InputSource(stream));
	}
}
