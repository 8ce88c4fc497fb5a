package com.torvolia.myesb.connect.notification;

/**
 * Management interface of MyESBNotificationPublisher: it only emits notifications.
 */
public interface MyESBNotificationPublisherMBean {

}
