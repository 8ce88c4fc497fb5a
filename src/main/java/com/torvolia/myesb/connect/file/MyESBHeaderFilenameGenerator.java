package com.torvolia.myesb.connect.file;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

/**
 * Default file-producer file name: the value of one message property (headerName, e.g.
 * "connectmessageID" or "file_name") followed by the extension. Null when the property is absent,
 * so the file name header already on the message is kept.
 */
public class MyESBHeaderFilenameGenerator implements MyESBFileNameGenerator {

	private String headerName = "connectmessageID";
	private String extension = "";

	public void setHeaderName(String headerName) {
		this.headerName = headerName;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	@Override
	public String generateFileName(ConnectMessage msg) {
		String value = msg.getStringPropertyValue(headerName);
		if (value == null || value.isEmpty()) {
			return null;
		}
		return extension == null ? value : value + extension;
	}
}
