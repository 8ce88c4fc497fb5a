/*
 * Builds notification text from the configured message plus the MessagingException held in the
 * message's "exception" part, followed by each cause in chain order; without such a part only the
 * message is returned.
 */
package com.torvolia.myesb.connect.notification;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;

import org.springframework.messaging.MessagingException;

public class NotificationExceptionMessageExtractor implements NotificationService {
	
	private String message = "";

	@Override
	public String validate(ConnectMessage cm) {
		String result = message;

    	ConnectMessagePart<?> part = cm.getPartById("exception");
    	if(part!=null&&part.getContent() instanceof MessagingException ) {
    		Throwable exception = (MessagingException)part.getContent();
    		result=result+exception.toString();
    		// An exception with one cause gives "<message><exception> caused by <cause>".
    		while((exception=exception.getCause())!=null) {
    			result=result+" caused by "+exception.toString();
    		}
    	}
		
		return result;
	}

	@Override
	public void setMessage(String message) {
		this.message=message;
	}

}
