/*
 * Loads Spring XML configuration after a text substitution. The whole input byte stream is read
 * into memory and decoded as UTF-8. Each __key__ placeholder is then replaced from the properties
 * given to setProperties. The result is parsed with a factory and builder made by the inherited
 * DefaultDocumentLoader methods, so validation mode, namespace awareness, entity resolver and
 * error handler still apply.
 */
package com.torvolia.myesb.connect.config;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.xml.DefaultDocumentLoader;
import org.springframework.util.PropertyPlaceholderHelper;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;

public class MyESBDocumentLoader extends DefaultDocumentLoader {

	private final Logger logger = LoggerFactory.getLogger(MyESBDocumentLoader.class);

	private Properties properties;

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	@Override
	public Document loadDocument(InputSource inputSource, EntityResolver entityResolver, ErrorHandler errorHandler,
			int validationMode, boolean namespaceAware) throws Exception {

		BufferedInputStream bufferedInput = null;
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		try {
			// The stream is read to its end before any parsing, because placeholders must be
			// replaced in the raw text first.
			bufferedInput = new BufferedInputStream(inputSource.getByteStream());

			// Read in the bytes
			int bytesRead = 0;
			while ((bytesRead = bufferedInput.read(buffer)) != -1) {
				bytes.write(buffer, 0, bytesRead);
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (bufferedInput != null)
					bufferedInput.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// Read as UTF-8, the encoding the resolved text is parsed in below.
		String xmlContext = bytes.toString("UTF-8");
		
		// Resolve __key__ placeholders from the configured properties
		PropertyPlaceholderHelper helper = new PropertyPlaceholderHelper("__", "__", ":", true);
		// The prefix and suffix are both "__" and ":" separates a fallback value. With adapter id
		// "a", "__myesb-adapter-id__" becomes "a", and "__x:def__" with no x becomes "def".
		// Because the last argument is true, unresolvable placeholders stay in the text instead of
		// raising an error.
		xmlContext = helper.replacePlaceholders(xmlContext, properties);

		logger.debug("Generated xml : {}", xmlContext);

		DocumentBuilderFactory factory = createDocumentBuilderFactory(validationMode, namespaceAware);
		DocumentBuilder builder = createDocumentBuilder(factory, entityResolver, errorHandler);

		// The text is encoded back to UTF-8, the same charset used to decode it, so the parser
		// sees the substituted text byte for byte.
		InputStream is = new ByteArrayInputStream(xmlContext.getBytes("UTF-8"));
		return builder.parse(is);
	}
}
