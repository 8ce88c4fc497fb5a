/*
 * Exports a consumer component over JMX and reports or resets the message count of an attached
 * MessageSourceMetrics. When no metrics source has been set, the count reads -1 and reset does
 * nothing.
 */
package com.torvolia.myesb.connect.component;

import org.springframework.integration.support.management.MessageSourceMetrics;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.torvolia.myesb.connect.management:type=Adapter,adapterName=adaptername,channelName=channelname,componentType=consumer,bean=consumer", description = "MyESB Connect Consumer component")
public class Consumer extends AbstractComponent {

	private MessageSourceMetrics messageSourceMetrics;

	public MessageSourceMetrics getMessageSourceMetrics() {
		return messageSourceMetrics;
	}

	public void setMessageSourceMetrics(MessageSourceMetrics messageSourceMetrics) {
		this.messageSourceMetrics = messageSourceMetrics;
	}

	@ManagedAttribute
	public int getMessageCount() {
		// -1 marks "no metrics source set" and so stays distinct from a real count of zero.
		int count = -1;
		if (messageSourceMetrics != null) {
			count = messageSourceMetrics.getMessageCount();
		}
		return count;
	}

	@ManagedOperation
	public void resetMessageCount() {
		if (messageSourceMetrics != null) {
			messageSourceMetrics.reset();
		}
	}

}
