/*
 * Reads a file payload into a new ConnectMessage with one part named messagePartName, whose kind
 * is chosen by messageType, and tags the message with the file's name. FILE keeps a reference to
 * the file. Every other type first reads the whole file into memory, then decodes it with charset
 * for TEXT and DOCUMENT, or passes the raw bytes on otherwise.
 */
package com.torvolia.myesb.connect.transformer;

import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePartContentType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.springframework.integration.file.transformer.AbstractFilePayloadTransformer;

public class FileToConnectMessageTransformer extends AbstractFilePayloadTransformer<ConnectMessage> {

	/**
	 * Used only to decode TEXT and DOCUMENT content. Charset.forName in the setter throws for an
	 * unknown name, so a bad name fails when the bean is configured.
	 */
	private volatile Charset charset = Charset.defaultCharset();

	public void setCharset(final String charset) {
		this.charset = Charset.forName(charset);
	}

	private ConnectMessagePartContentType messageType = ConnectMessagePartContentType.TEXT;

	public ConnectMessagePartContentType getMessageType() {
		return messageType;
	}

	public void setMessageType(ConnectMessagePartContentType messageType) {
		this.messageType = messageType;
	}

	/**
	 * The String form used for configuration. valueOf needs the exact constant name, for example
	 * "BYTE_ARRAY", and throws IllegalArgumentException for anything else.
	 */
	public void setMessageType(String messageType) {
		this.messageType = ConnectMessagePartContentType.valueOf(messageType);
	}

	private String messagePartName = "msgprt0";

	public String getMessagePartName() {
		return messagePartName;
	}

	public void setMessagePartName(String messagePartName) {
		this.messagePartName = messagePartName;
	}

	@Override
	protected ConnectMessage transformFile(File file) throws Exception {
		ConnectMessage connectMessage = null;
		// FILE hands the File itself to the utility, so its content is not read here.
		if (messageType.equals(ConnectMessagePartContentType.FILE)) {
			connectMessage = ConnectMessageUtils.addFileToConnectMessage(messagePartName, file);
		} else {
			InputStream is = null;
			try {
				is = new FileInputStream(file);
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int nRead;
				// Copies in 16 KiB chunks until read returns -1. A 40000-byte file takes reads of
				// 16384, 16384 and 7232 bytes, then a fourth read that returns -1.
				byte[] data = new byte[16384];
				while ((nRead = is.read(data, 0, data.length)) != -1) {
					buffer.write(data, 0, nRead);
				}
				buffer.flush();

				if (messageType.equals(ConnectMessagePartContentType.TEXT)) {
					connectMessage = ConnectMessageUtils.addStringToConnectMessage(messagePartName, buffer.toString(charset.name()));
				} else if (messageType.equals(ConnectMessagePartContentType.DOCUMENT)) {
					connectMessage = ConnectMessageUtils.addDocumentToConnectMessage(messagePartName, buffer.toString(charset.name()));

				} else if (messageType.equals(ConnectMessagePartContentType.OBJECT)) {
					// OBJECT receives the raw file bytes, the same input as BYTE_ARRAY, but
					// through a different helper.
					connectMessage = ConnectMessageUtils.addObjectToConnectMessage(messagePartName, buffer.toByteArray());

				} else if (messageType.equals(ConnectMessagePartContentType.BYTE_ARRAY)) {
					connectMessage = ConnectMessageUtils.addBinaryToConnectMessage(messagePartName, buffer.toByteArray());

				} else { // any other type is stored as byte[]
					connectMessage = ConnectMessageUtils.addBinaryToConnectMessage(messagePartName, buffer.toByteArray());
				}
			} catch (Exception e) {
				throw e;
			} finally {
				// Closing in finally releases the file handle whether reading succeeds or throws.
				if (is != null)
					is.close();
			}
		}
		// Records the bare file name, without its directory, as the file_name property.
		connectMessage.addProperty("file_name", file.getName());
		return connectMessage;
	}

}
