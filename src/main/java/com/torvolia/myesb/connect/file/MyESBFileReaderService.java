/*
 * Reads the whole resource named by fileName, looked up through the Spring application context,
 * and returns it as text, a parsed DOM Document or raw bytes, depending on the return type. The
 * context must be injected and fileName set before invoke is called. The incoming content is not
 * read; it is only returned if no return-type case matches. Text is decoded with the platform
 * default charset.
 */
package com.torvolia.myesb.connect.file;

import com.torvolia.myesb.connect.service.AbstractMyESBService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;
import org.springframework.util.FileCopyUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MyESBFileReaderService 
		extends AbstractMyESBService
		implements ApplicationContextAware
{
	
	private String fileName = null;

	/**
	 * setReturnType must match these names exactly, since valueOf is case-sensitive; TEXT is the
	 * default.
	 */
	private enum RETURN_TYPE { TEXT, XML, BYTES };
	
	private Logger log = LoggerFactory.getLogger(getClass());
	private RETURN_TYPE returnType = RETURN_TYPE.TEXT;
	private ApplicationContext ctx;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.ctx = applicationContext;
	}

	@Override
	public Object invoke(Object content) throws Exception {

		// A null or empty name fails here, before any lookup.
		if(fileName == null || "".equalsIgnoreCase(fileName)) {
			throw new Exception("file-uri must not be emtpy!");
		}
		
		// The location string is resolved by the context, so prefixes such as classpath: or file:
		// choose where it is read from.
		Resource res = ctx.getResource(fileName);
		if(!res.exists()) {
			throw new FileNotFoundException("Resource [" + fileName + "] does not exist!");
		}
		// The whole resource is read into memory, and the stream closed.
		byte[] bytes = FileCopyUtils.copyToByteArray(res.getInputStream());
		switch (returnType) {
		case TEXT:
			return new String(bytes);
		case XML:
			return stringToDocument(new String(bytes));
		case BYTES:
			return bytes;
		default:
			log.warn("Unable to determine return type");
		}
		// Only reached if a return type has no case above.
		return content;
	}
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setReturnType(String returnType) {
		log.info("Setting return-type to: {}", returnType);
		// An unknown name, such as lowercase "xml", makes valueOf throw IllegalArgumentException.
		this.returnType = RETURN_TYPE.valueOf(returnType);
	}
	
	public String getReturnType() {
		return returnType.name();
	}
	
	public static Document stringToDocument(String xmlSource) throws Exception {

	    try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// XInclude processing is off as well, so other documents are not pulled in.
			factory.setXIncludeAware(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new InputSource(new StringReader(xmlSource)));
		}
	    catch (ParserConfigurationException e) {
			// Each parser failure is rethrown as a plain Exception carrying only the message text;
			// the original exception is not attached as the cause.
			throw new Exception("Unable to parse file contents to XML: " + e.getMessage());
		}
	    catch (SAXException e) {
			throw new Exception("Unable to parse file contents to XML: " + e.getMessage());
		}
	    catch (IOException e) {
			throw new Exception("Unable to parse file contents to XML: " + e.getMessage());
		}
	}
	
}
