package com.torvolia.myesb.connect.service;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Converts JSON object text to XML; outputType selects a String, a DOM Document or bytes.
 */
public class JsonToXMLService extends AbstractMyESBService {
	
	private enum OUTPUTTYPE  {DOCUMENT, TEXT, BYTE_ARRAY};
	private OUTPUTTYPE outputType = OUTPUTTYPE.TEXT;

	@Override
	public Object invoke(Object content) throws Exception {
		
		
		String xmlString = null;
		String jsonString = null;

		if (content instanceof String) {
			jsonString = content.toString();
		} else if (content instanceof Document) {
			throw new Exception("Source should be String, not Document");
		} else if (content instanceof byte[]) {
			// Bytes are decoded with the platform default charset.
			jsonString = new String((byte[]) content);
		}
		
		try {
			log.info("Converting JSON to XML");
			// The input must be a JSON object; any JSONException is logged and rethrown wrapped.
			JSONObject jsonObject = new JSONObject(jsonString);
			// No root tag name is given, so an object with several keys gives several top-level
			// elements. A DOCUMENT needs one root, so there such an object is wrapped in <root>.
			xmlString = XML.toString(jsonObject, outputType == OUTPUTTYPE.DOCUMENT && jsonObject.length() > 1 ? "root" : null);
		} catch (JSONException je) {
			log.error(je.toString());
			throw new Exception(je);
		}

		switch (outputType) {
			case TEXT:
				return xmlString;
			case DOCUMENT:
				return stringToDocument(xmlString);
			case BYTE_ARRAY:
				// Encoded with the platform default charset.
				return xmlString.getBytes();
			default:
				return xmlString;
		}
	}

	/**
	 * Run this main to test the service standalone
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		
		String content = FileUtils.readFileToString(new File("src/test/resources/com/torvolia/myesb/connect/test/service/json/example.json"));
		
		JsonToXMLService j = new JsonToXMLService();
		j.setOutputType("TEXT");
		
		Object xml = j.invoke(content);
		System.out.println(xml);
	}
	
	public void setOutputType(String outputType) {
		// valueOf is case-sensitive and throws IllegalArgumentException for anything other than
		// DOCUMENT, TEXT or BYTE_ARRAY.
		this.outputType = OUTPUTTYPE.valueOf(outputType);
	}
	
	public String getOutputType() {
		return this.outputType.toString();
	}
	
	public static Document stringToDocument(String xmlSource)
		    throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory
		        .newInstance();
		factory.setNamespaceAware(true);
		// reject DOCTYPE declarations to prevent external entity resolution
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(new InputSource(new StringReader(xmlSource)));
	}
}
