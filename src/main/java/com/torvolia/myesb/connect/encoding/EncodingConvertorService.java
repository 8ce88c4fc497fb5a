/*
 * Converts message content from sourceEncoding to targetEncoding. invoke turns a String, DOM
 * Document or byte array into bytes, convert re-encodes them, and invoke returns the result in the
 * input's own form, or as raw bytes when deliverAsBytes is set. In plain mode convert strips a
 * UTF-8 BOM, decodes with the source charset and encodes with the target charset, applying
 * codingErrorAction to unmappable characters. With isXml set, the charset step is skipped and the
 * bytes go through an identity XML transform whose output encoding is targetEncoding. Both
 * encoding names must be set before invoke in either mode, because convert calls equalsIgnoreCase
 * on them.
 */
package com.torvolia.myesb.connect.encoding;

import com.torvolia.myesb.connect.service.AbstractMyESBService;
import com.torvolia.myesb.connect.util.ConnectUtils;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * This class converts input from the source encoding to the target encoding
 *
 */
public class EncodingConvertorService extends AbstractMyESBService {

	/**
	 * Chooses how the encoder treats characters the target charset cannot represent: IGNORE drops
	 * them and REPLACE writes the bytes of replaceChar in their place.
	 */
	public enum CodingErrorActionCode {
		IGNORE, REPLACE
	};

	private String sourceEncoding;
	private String targetEncoding;
	private boolean isXml = false;
	private boolean deliverAsBytes = false;
	/**
	 * With the default IGNORE, unmappable characters disappear from the output without any error.
	 */
	private CodingErrorActionCode codingErrorAction = CodingErrorActionCode.IGNORE;
	/**
	 * Read only under REPLACE, where it is encoded with the target charset and passed to
	 * replaceWith. That call needs a non-empty replacement no longer than the encoder's
	 * maxBytesPerChar, so the empty default makes REPLACE throw IllegalArgumentException.
	 */
	private String replaceChar = "";

	private Logger log = LoggerFactory.getLogger(getClass());

	@Override
	public Object invoke(Object content) throws Exception {

		byte[] bytes = null;
		// A whole ConnectMessage is handed back unchanged. Content of any type not handled below
		// leaves bytes null, so convert throws.
		if (content instanceof ConnectMessage) {
			log.warn("Unable to deal with ConnectMessage, please specify messagepart-in");
			return content;
		} else if (content instanceof String) {
			// The bytes come from the platform default charset, not sourceEncoding. The String
			// results below are rebuilt from targetEncoding.
			bytes = ((String) content).getBytes();
		} else if (content instanceof Document) {
			// The Document is serialized to text first, and that text is turned into bytes with
			// the platform default charset.
			bytes = (ConnectUtils.documentToString((Document) content).getBytes());
			if (bytes == null) {
				log.error("Unable to parse incoming document");
				throw new Exception("Unable to parse incoming document");
			}
		} else if (content instanceof byte[]) {
			bytes = (byte[]) content;
		}

		// convert rejects null or empty input, so an empty String or empty array fails here.
		byte[] dataArray = convert(bytes);

		// This flag takes precedence over the input type, so even a String or Document input comes
		// back as a byte array.
		if (deliverAsBytes) {
			return dataArray;
		}

		if (content instanceof String) {
			// Decoding with targetEncoding matches the bytes that convert produced.
			return new String(dataArray, targetEncoding);
		} else if (content instanceof Document) {
			return ConnectUtils.stringToDocument(new String(dataArray, targetEncoding));
		} else if (content instanceof byte[]) {
			return dataArray;
		}

		return null;
	}

	/**
	 * Returns the converted bytes or throws. It never returns null or an empty array for non-empty
	 * input.
	 */
	private byte[] convert(byte[] bytes) throws Exception {
		if (bytes == null || bytes.length <= 0) {
			throw new Exception("Unable to read bytes from source..");
		}

		log.debug("Input bytes: {}", new String(bytes));
		byte[] dataArray;

		// The BOM is stripped before decoding so it does not enter the decoded text as a
		// character. The name match ignores case, so "utf-8" also triggers it.
		if (sourceEncoding.equalsIgnoreCase("UTF-8")) {
			bytes = removeBom(bytes);
		}
		
		log.debug("Input bytes: {}", new String(bytes));
		
		if (!isXml) {
			log.info("Converting from {} to {}", sourceEncoding, targetEncoding);
			// Create the encoder and decoder for the character encoding
			final Charset sourceCharset = Charset.forName(sourceEncoding);
			final Charset targetCharset = Charset.forName(targetEncoding);

			final ByteBuffer inputBuffer = ByteBuffer.wrap(bytes);

			// Charset.decode replaces malformed or unmappable source bytes instead of failing, so
			// only the encode step below can throw.
			final CharBuffer data = sourceCharset.decode(inputBuffer);

			// A fresh encoder is built on each call because a CharsetEncoder keeps state and must
			// not be shared between threads.
			CharsetEncoder encoder = targetCharset.newEncoder();

			// Only unmappable characters follow this setting. Malformed input keeps the encoder's
			// default REPORT action, which is why encode can throw.
			switch (codingErrorAction) {
				case IGNORE:
					encoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
					break;
				case REPLACE:
					encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
					encoder.replaceWith(replaceChar.getBytes(targetCharset));
					break;
			}
			try {
				// encode grows its buffer as the target needs; malformed input throws
				final ByteBuffer outputBuffer = encoder.encode(data);
				// The backing array can be longer than the encoded data, so it is cut at limit.
				// For example, 10 ASCII chars encoded to UTF-8 get an 11-byte array (10 times
				// averageBytesPerChar 1.1), but limit is 10.
				dataArray = Arrays.copyOf(outputBuffer.array(), outputBuffer.limit());
			} catch (final CharacterCodingException e) {
				e.printStackTrace();
				throw new Exception("Unable to encode characters into targetencoding: " + targetEncoding + " : "
						+ e.getMessage());
			}
		} else {
			// In XML mode the bytes are not decoded here. The XML parser reads them using the
			// declaration or detection found in the data itself.
			dataArray = bytes;
		}

		// Strips any BOM the target encoding may have written, so UTF-8 output starts with
		// content.
		if (targetEncoding.equalsIgnoreCase("UTF-8")) {
			dataArray = removeBom(dataArray);
		}

		// OPTIONAL, USE THIS FLAG TO FORCE CONVERSION ON XML HEADER
		if (isXml) {
			log.debug("Handling XML Header conversion");
			try {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory.newInstance();
				// An empty string allows no protocols, so the transform does not fetch external
				// DTDs or stylesheets.
				tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
				Transformer transformer = tf.newTransformer();
				// The identity transformer writes its output in targetEncoding and puts that name
				// in the XML declaration.
				transformer.setOutputProperty(OutputKeys.ENCODING, targetEncoding);
				transformer.transform(new javax.xml.transform.stream.StreamSource(new ByteArrayInputStream(dataArray)),
						new javax.xml.transform.stream.StreamResult(out));
				out.close();
				dataArray = out.toByteArray();
			} catch (IOException e) {
				log.error("Unable to serialize document and alter xml encoding... {}", e.getMessage());
			}
		}

		log.debug("Data after conversion: {}", new String(dataArray));
		return dataArray;
	}

	/**
	 * Copies the bytes after skipBOM one at a time into a new array. On IOException it logs the
	 * error and returns the input unchanged. The finally block closes the wrapper on both paths.
	 */
	private byte[] removeBom(byte[] dataArray) throws IOException {
		// REMOVE BOM FROM RESULTDATA
		log.info("Removing UTF-8 BOM");
		UnicodeBOMInputStream ubis = null;
		try {
			InputStream in = new ByteArrayInputStream(dataArray);
			ubis = new UnicodeBOMInputStream(in);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			ubis.skipBOM();
			int i = 0;
			while ((i = ubis.read()) != -1) {
				baos.write(i);
			}
			dataArray = baos.toByteArray();
		} catch (IOException e) {
			log.error("Unable to remove BOM: {}", e.getMessage());
			return dataArray;
		} finally {
			ubis.close();
		}
		return dataArray;
	}

	public void setTargetEncoding(String targetEncoding) {
		this.targetEncoding = targetEncoding;
	}

	public String getTargetEncoding() {
		return targetEncoding;
	}

	/**
	 * The name is only used in plain mode for decoding, plus the BOM check, but it must be
	 * non-null in both modes.
	 */
	public void setSourceEncoding(String sourceEncoding) {
		this.sourceEncoding = sourceEncoding;
	}

	public String getSourceEncoding() {
		return sourceEncoding;
	}

	public void setXml(boolean isXml) {
		this.isXml = isXml;
	}

	public boolean isXml() {
		return isXml;
	}

	public void setDeliverAsBytes(boolean deliverAsBytes) {
		this.deliverAsBytes = deliverAsBytes;
	}

	public boolean isDeliverAsBytes() {
		return deliverAsBytes;
	}

	/**
	 * A null value makes the switch in convert throw NullPointerException in plain mode.
	 */
	public void setCodingErrorAction(final CodingErrorActionCode codingErrorAction) {
		this.codingErrorAction = codingErrorAction;
	}

	public CodingErrorActionCode getCodingErrorAction() {
		return this.codingErrorAction;
	}

	public void setReplaceChar(final String replaceChar) {
		this.replaceChar = replaceChar;
	}

	public String getReplaceChar() {
		return this.replaceChar;
	}
}
