package com.torvolia.myesb.connect.component;

import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.messaging.MessagingException;

/**
 * The bean of an adapter file's &lt;adapter&gt; element, registered under the adapter id.
 */
@ManagedResource(description = "MyESB Connect Adapter")
public class Adapter extends AbstractBase {

	/** Logs an exception routed by the exception handling to this adapter's log. */
	public void logMessagingException(MessagingException e) {
		log.error("Adapter {}: {} (failed message {})", getAdapterName(), e.getMessage(), e.getFailedMessage(), e);
		sendNotification("adapter.exception", String.valueOf(e.getMessage()));
	}
}
