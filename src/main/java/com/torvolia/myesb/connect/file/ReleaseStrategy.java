package com.torvolia.myesb.connect.file;

import java.nio.file.Path;

/**
 * First stage after filtering: decides when a newly seen file is stable enough to hand to the
 * listener.
 */
public interface ReleaseStrategy {

	public interface Listener {

		void onReadyForConsumption(Path file);
	}

	/**
	 * Set the listener to notify the polling service when file is ready for polling
	 */
	void setListener(Listener listener);

	/**
	 * Invoked when a new file is detected in the source directory.
	 */
	public void addFile(Path file);
}
