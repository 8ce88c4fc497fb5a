/*
 * Counts messages passed to validate and returns a notification text once every triggerCount
 * calls; count restarts after each notification while totalCount keeps growing.
 */
package com.torvolia.myesb.connect.notification;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

public class NotificationCounter implements NotificationService {

	private int count = 0;
	private int totalCount = 0;
	private int triggerCount = 1;
	
	private String message;

	@Override
	public void setMessage(String message) {
		this.message = message;
	}

	public int getCount() {
		return count;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getTriggerCount() {
		return triggerCount;
	}

	public void setTriggerCount(int triggerCount) {
		this.triggerCount = triggerCount;
	}

	@Override
	public String validate(ConnectMessage connectMessage) {
		count++;
		totalCount++;
		// With triggerCount 3, calls one and two return null and call three returns "<message>
		// Count:3 Total:3"; a trigger of zero or less fires on every call.
		if( count >= triggerCount ) {
			String str = message+" Count:"+count+" Total:"+totalCount;
			count = 0;
			return str;
		}
		else {
			return null;
		}
	}


}
