package com.torvolia.myesb.connect.filter;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.file.filters.AbstractFileListFilter;

/**
 * This filter implements a MyESB version of a file writing filter which
 * only accepts files whose size stays constant over a given delay.
 * 
 */
public class MyESBFileWritingFilter extends AbstractFileListFilter<File> {

    private final Logger log = LoggerFactory.getLogger(MyESBFileWritingFilter.class);

	private final Object monitor = new Object();

	private long delay = 0; // delay the check
		
	/**
	 * Delay is in milliseconds; zero or negative accepts every file without sampling its size.
	 */
	public MyESBFileWritingFilter(long delay) {
		this.delay = delay;
	}
	
	@Override
	public boolean accept(File file) {
		boolean result = true;
		if (delay > 0) {
			// The monitor serializes checks, so each file waits its delay in turn: 3 files at 500
			// ms take about 1.5 s.
			synchronized (monitor) {
				long currentSize = file.length();
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					// keep the interrupt for the poller; the file is checked again on the next poll
					Thread.currentThread().interrupt();
					return false;
				}
				// consider an unchanged size to indicate 
				// that the file is not still being written
				result = currentSize == file.length();
				log.debug("File size constant : {}", result);
			}
		}
		return result;
	}};
