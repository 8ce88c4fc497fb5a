/*
 * Checks ConnectMessage as ConnectMessageUtils builds it: part numbering, replacing a part by id,
 * cloning, XML output, Java serialisation of a DOM part, and rebuilding a whole message from bytes
 * through the part id ALL.
 */
package com.torvolia.myesb.eaf.pojo.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessageHeaders;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePartContentType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.junit.Test;
import org.w3c.dom.Document;

public class ConnectMessageModelTest {

	/**
	 * Trace: first becomes part 0 and second part 1; adding first again replaces its content with
	 * uno but keeps index 0, so there are still 2 parts.
	 */
	@Test
	public void partsKeepDenseNumbersAndAReplacedKeyKeepsItsNumber() throws Exception {
		ConnectMessage cm = ConnectMessageUtils.addStringToConnectMessage("first", "one");
		ConnectMessageUtils.addBinaryToConnectMessage(cm, "second", new byte[] { 1, 2 });
		ConnectMessageUtils.addStringToConnectMessage(cm, "first", "uno");

		// A message id header is set when the message is created.
		assertNotNull(cm.getStringPropertyValue(ConnectMessageHeaders.CONNECTMESSAGE_ID));
		assertEquals(2, cm.getNumberOfParts());
		assertEquals("uno", cm.getPartByPartNumber(0).getContent());
		assertEquals("first", cm.getFirstPart().getId());
		assertEquals(ConnectMessagePartContentType.BYTE_ARRAY, cm.getLastPart().getType());
		// An unknown id gives null rather than an exception.
		assertNull(cm.getPartById("missing"));

		// The clone carries both parts, the string and the byte array.
		ConnectMessage copy = ConnectMessageUtils.cloneConnectMessage(cm);
		assertEquals("uno", ConnectMessageUtils.getStringFromConnectMessage(copy, "first"));
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) copy.getPartById("second").getContent());
		String xml = cm.toXML();
		// Each part's XML element carries its id, its index and its content type; second has index
		// 1.
		assertTrue(xml, xml.contains("<part id=\"second\" index=\"1\" type=\"BYTE_ARRAY\">"));
	}

	@Test
	public void documentPartSurvivesTextAndSerialisation() throws Exception {
		// The namespace URI asserted later shows that the string is parsed namespace-aware into a
		// DOM part.
		ConnectMessage cm = ConnectMessageUtils.addDocumentToConnectMessage("doc", "<a:x xmlns:a=\"urn:a\"><a:y>1</a:y></a:x>");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Round trip through Java serialisation; the Document part must come back intact.
		new ObjectOutputStream(bytes).writeObject(cm);
		ConnectMessage back = (ConnectMessage) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		// After the round trip the content is still a Document with its namespace and its text 1.
		Document doc = (Document) back.getPartById("doc").getContent();
		assertEquals("urn:a", doc.getDocumentElement().getNamespaceURI());
		assertEquals("1", doc.getDocumentElement().getTextContent());

		// part "ALL" takes the bytes as a whole serialized message, and fails on others
		assertEquals("urn:a", ((Document) ConnectMessageUtils.addObjectToConnectMessage(null, "ALL", (Serializable) bytes.toByteArray())
				.getPartById("doc").getContent()).getDocumentElement().getNamespaceURI());
		// Two bytes are not a serialised message, so the call throws IllegalArgumentException
		// whose cause is the IOException from reading.
		try {
			ConnectMessageUtils.addObjectToConnectMessage(null, "ALL", (Serializable) new byte[] { 1, 2 });
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
	}
}
