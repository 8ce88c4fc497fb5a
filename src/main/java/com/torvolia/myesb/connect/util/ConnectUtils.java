package com.torvolia.myesb.connect.util;

import com.torvolia.myesb.connect.config.AbstractMyESBBeanDefinitionParser;
import com.torvolia.myesb.connect.config.MyESBDocumentLoader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.LogFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.messaging.MessagingException;
import org.springframework.util.xml.SimpleSaxErrorHandler;
import org.springframework.util.xml.XmlValidationModeDetector;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Static helpers shared by the connect layer: XML text and DOM, properties as headers, ids.
 */
public class ConnectUtils {

	private static final Logger log = LoggerFactory.getLogger(ConnectUtils.class);

	/**
	 * Loads an XML document from the class path (or any Spring resource location), else from a
	 * file, namespace-aware, with the parsers' __key__ placeholders resolved from the shared
	 * properties.
	 */
	public static Document loadDocument(String location) throws Exception {
		Resource resource = new DefaultResourceLoader().getResource(location);
		if (!resource.exists()) {
			resource = new FileSystemResource(location);
		}
		MyESBDocumentLoader loader = new MyESBDocumentLoader();
		Properties properties = AbstractMyESBBeanDefinitionParser.getMyesbProperties();
		loader.setProperties(properties == null ? new Properties() : properties);
		return loader.loadDocument(new InputSource(resource.getInputStream()), null, new SimpleSaxErrorHandler(LogFactory.getLog(ConnectUtils.class)),
				XmlValidationModeDetector.VALIDATION_NONE, true);
	}

	/** Serialises a DOM document to text; null when it can't. */
	public static String documentToString(Document doc) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			log.error("Unable to convert document to string", e);
			return null;
		}
	}

	/** Parses text namespace-aware; null when it is no XML. */
	public static Document stringToDocument(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			log.error("Unable to convert string to document", e);
			return null;
		}
	}

	/** The properties as message headers, keys as text, values kept as they are. */
	public static Map<String, Object> convertPropertiesToMessageHeaders(Properties properties) {
		Map<String, Object> headers = new HashMap<String, Object>();
		if (properties != null) {
			for (Map.Entry<Object, Object> entry : properties.entrySet()) {
				headers.put(String.valueOf(entry.getKey()), entry.getValue());
			}
		}
		return headers;
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/** The exception's message on one line, then its stack trace. */
	public static String messagingException2String(MessagingException me) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bos);
		me.printStackTrace(ps);
		ps.close();
		return me.getMessage() + System.getProperty("line.separator") + bos.toString();
	}
}
