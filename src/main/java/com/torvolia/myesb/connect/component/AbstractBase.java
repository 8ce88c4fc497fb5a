package com.torvolia.myesb.connect.component;

import javax.management.Notification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.notification.NotificationPublisher;
import org.springframework.jmx.export.notification.NotificationPublisherAware;

/**
 * Names and JMX notifications shared by the adapter, channel and component beans. The names are
 * set as bean properties by the adapter file's parsers and templates.
 */
public abstract class AbstractBase implements BaseInterface, NotificationPublisherAware {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	private String adapterName;
	private String channelName;
	private String beanName;
	private int indexNr;
	private String componentType;

	private NotificationPublisher publisher;
	private long sequenceNr = 0;

	@Override
	@ManagedAttribute
	public String getAdapterName() {
		return adapterName;
	}

	public void setAdapterName(String adapterName) {
		this.adapterName = adapterName;
	}

	@Override
	@ManagedAttribute
	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	@Override
	@ManagedAttribute
	public String getBeanName() {
		return beanName;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	@Override
	public int getIndexNr() {
		return indexNr;
	}

	public void setIndexNr(int indexNr) {
		this.indexNr = indexNr;
	}

	@ManagedAttribute
	public String getComponentType() {
		return componentType;
	}

	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	/** The component's own name within its channel (the element id). */
	public String getComponentName() {
		return beanName;
	}

	@Override
	public void setNotificationPublisher(NotificationPublisher notificationPublisher) {
		this.publisher = notificationPublisher;
	}

	public boolean hasPublisher() {
		return publisher != null;
	}

	/** Sends a JMX notification when the bean is exported with a publisher; otherwise does nothing. */
	public void sendNotification(String type, String msg) {
		if (publisher != null) {
			publisher.sendNotification(new Notification(type, this, sequenceNr++, System.currentTimeMillis(), msg));
		}
	}
}
