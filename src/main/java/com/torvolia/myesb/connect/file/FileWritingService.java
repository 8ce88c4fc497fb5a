package com.torvolia.myesb.connect.file;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.messaging.Message;

/**
 * A somewhat ugly-way to make sure that a file is not being written at the time
 * it arrives to MyESB's input directory. May delay processing of the file.
 * The delay is per poll-event, not file.
 */
public class FileWritingService {
	
	private final Logger log = LoggerFactory.getLogger(FileWritingService.class);
	private final Object monitor = new Object();
	
	private long delay = 0;

	/**
	 * Delay in milliseconds. Zero or less disables the size check.
	 */
	public FileWritingService(long delay) {
		
		this.delay = delay;
	}
	
	@ServiceActivator
	public Message<?> service(Message<?> msg) throws Exception {
		
		File file = (File) msg.getPayload();
		if(file != null && delay > 0) {
			// The shared monitor serialises calls, so concurrent messages each wait out their own
			// delay in turn.
			synchronized (monitor) {
				
				long sizeBefore = file.length();
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {}
				long sizeAfter = file.length();
				
				// Length before and after the sleep must match. For example, 1024 then 2048 bytes
				// means the file is still growing, and returning null drops the message for this
				// poll.
				if(sizeBefore == sizeAfter) {
					return msg;
				}
				else {
					log.debug("File is being written. Skip");
					return null;
				}
			}
		}
		return msg;
	}

}
