// Stand-in for com.altova.io.StringOutput of the MapForce runtime, which no registry serves (see README).
package com.altova.io;

import java.io.StringWriter;

import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/** Stand-in for the MapForce runtime class com.altova.io.StringOutput: the result as XML text. */
public class StringOutput extends Output {

	private final StringBuffer buffer = new StringBuffer();

	public StringBuffer getString() {
		return buffer;
	}

	@Override
	public void write(Document result) throws Exception {
		StringWriter writer = new StringWriter();
		serialize(result, new StreamResult(writer));
		buffer.append(writer.toString());
	}
}
