/*
 * A MessagingException subtype that carries the failed message and a description, adding no state
 * or behaviour of its own.
 */
package com.torvolia.myesb.connect.exception;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;

public class MyESBTimeoutException extends MessagingException {

	private static final long serialVersionUID = 5455370077926824682L;

	public MyESBTimeoutException(Message<?> failedMessage, String description) {
		super(failedMessage, description);
	}

}
