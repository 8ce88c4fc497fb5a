/*
 * Handles Spring messages by turning each into a JMX Notification through the inherited
 * broadcaster, and answers the MBean server's request for notification metadata. Both sides read
 * the same configured list: its first entry supplies the default type, and every entry becomes one
 * MBeanNotificationInfo. A single sequence counter is shared by all handleMessage calls.
 */
package com.torvolia.myesb.connect.notification;

import com.torvolia.myesb.connect.pojo.NotificationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;

/**
 * Publishes each message it handles as a JMX notification: the payload text is the notification
 * message and the "jmx_notificationType" header its type (else the first configured type). The
 * configured notificationInfoList is what the MBean announces in its MBeanInfo.
 */
public class MyESBNotificationPublisher extends NotificationBroadcasterSupport implements MessageHandler, MyESBNotificationPublisherMBean {

	/**
	 * The setter stores the given list itself, so later changes to that list show up both in
	 * default typing and in getNotificationInfo.
	 */
	private List<NotificationInfo> notificationInfoList = new ArrayList<NotificationInfo>();
	/**
	 * Atomic so that each notification gets a distinct, increasing sequence number even when
	 * messages arrive on several threads; the first notification gets 1.
	 */
	private final AtomicLong sequence = new AtomicLong();

	public List<NotificationInfo> getNotificationInfoList() {
		return notificationInfoList;
	}

	public void setNotificationInfoList(List<NotificationInfo> notificationInfoList) {
		this.notificationInfoList = notificationInfoList;
	}

	@Override
	public void handleMessage(Message<?> message) {
		String type = message.getHeaders().get("jmx_notificationType", String.class);
		// When the header is absent and no type is configured, type stays null and the
		// notification is sent with a null type.
		if (type == null && !notificationInfoList.isEmpty()) {
			type = notificationInfoList.get(0).getType();
		}
		// Any payload is sent as its String.valueOf text, and the timestamp is wall-clock
		// milliseconds.
		sendNotification(new Notification(type, this, sequence.incrementAndGet(), System.currentTimeMillis(), String.valueOf(message.getPayload())));
	}

	@Override
	public MBeanNotificationInfo[] getNotificationInfo() {
		// Builds one entry per configured item, in list order, each announcing a single type; an
		// item named "orderEvents" with no description is announced with "orderEvents" as its
		// description.
		MBeanNotificationInfo[] infos = new MBeanNotificationInfo[notificationInfoList.size()];
		for (int i = 0; i < infos.length; i++) {
			NotificationInfo info = notificationInfoList.get(i);
			infos[i] = new MBeanNotificationInfo(new String[] { info.getType() }, Notification.class.getName(),
					info.getDescription() != null ? info.getDescription() : info.getName());
		}
		return infos;
	}

}
