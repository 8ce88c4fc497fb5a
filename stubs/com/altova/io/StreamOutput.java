// Stand-in for com.altova.io.StreamOutput of the MapForce runtime, which no registry serves (see README).
package com.altova.io;

import java.io.OutputStream;

import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/** Stand-in for the MapForce runtime class com.altova.io.StreamOutput: the result as UTF-8 bytes on a stream. */
public class StreamOutput extends Output {

	private final OutputStream stream;

	public StreamOutput(OutputStream stream) {
		this.stream = stream;
	}

	public OutputStream getStream() {
		return stream;
	}

	@Override
	public void write(Document result) throws Exception {
		serialize(result, new StreamResult(stream));
		stream.flush();
	}
}
