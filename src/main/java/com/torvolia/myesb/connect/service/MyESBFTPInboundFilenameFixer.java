package com.torvolia.myesb.connect.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

/**
 * Removes the part between the last '_' and the extension from the
 * file_name header.
 *
 */
@Deprecated
public class MyESBFTPInboundFilenameFixer {

	private final Logger log = LoggerFactory.getLogger(MyESBFTPInboundFilenameFixer.class);

	@ServiceActivator
	public Message<?> service(Message<?> msg) throws Exception {
		String fileName = (String) msg.getHeaders().get("file_name");
		
		String newFileName = fileName;
		
		if (fileName != null && fileName.length() > 0) {
			
			// Example: "order_17.xml" becomes "order.xml".
			int idxExt = fileName.lastIndexOf(".");
			if (idxExt == -1)
				idxExt = fileName.length();
			
			int idx = fileName.lastIndexOf("_",idxExt);
			// With no underscore, the file name stays as it is.
			if (idx != -1) {
				newFileName = fileName.substring(0,idx) + fileName.substring(idxExt);
			}
			
			log.info("filename {} fixed to {}",fileName, newFileName);
			
			msg = MessageBuilder
					.fromMessage(msg)
					.setHeader("file_name", newFileName)
					.build();
		} 
		return msg;
	}
	
}
