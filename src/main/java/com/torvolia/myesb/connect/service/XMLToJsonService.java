/*
 * Converts XML content to a JSON string indented by 4 spaces, using org.json's XML.toJSONObject.
 * The content may be a String, a DOM Document or a byte array. A parse error is logged and
 * rethrown wrapped in a plain Exception. main converts the pom.xml in the working directory and
 * prints the result.
 */
package com.torvolia.myesb.connect.service;

import com.torvolia.myesb.connect.util.ConnectUtils;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;

public class XMLToJsonService extends AbstractMyESBService {

	@Override
	public Object invoke(Object content) throws Exception {
		String xmlString = null;
		String jsonPrettyPrintString = null;
		if (content instanceof String) {
			xmlString = content.toString();
		} else if (content instanceof Document) {
			xmlString = ConnectUtils.documentToString((Document) content);
		} else if (content instanceof byte[]) {
			// The bytes are decoded with the platform default charset.
			xmlString = new String((byte[]) content);
		} else if (content instanceof ConnectMessage) {
		}
		try {
			log.info("Converting XML to pretty printed JSON");
			JSONObject xmlJSONObj = XML.toJSONObject(xmlString);
			// An indent factor of 4 puts each nested level 4 spaces further in.
			jsonPrettyPrintString = xmlJSONObj.toString(4);
			log.debug(jsonPrettyPrintString);
			return jsonPrettyPrintString;
		} catch (JSONException je) {
			log.error(je.toString());
			throw new Exception(je);
		}
	}

	public static void main(String[] args) throws Exception {

		// The path is relative to the current working directory.
		String content = FileUtils.readFileToString(new File("pom.xml"));
		String json = new XMLToJsonService().invoke(content).toString();
		System.out.println(json);
	}

}
