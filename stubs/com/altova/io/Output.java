// Stand-in for com.altova.io.Output of the MapForce runtime, which no registry serves (see README).
package com.altova.io;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;

/**
 * Stand-in for the MapForce runtime class com.altova.io.Output, which no registry serves: the
 * target a mapping writes its result document to.
 */
public abstract class Output {

	public abstract void write(Document result) throws Exception;

	static void serialize(Document document, Result result) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(document), result);
	}
}
