/*
 * A checked exception for update failures; when built from a cause, it takes on that cause's
 * message.
 */
package com.torvolia.myesb.connect.update;

public class UpdateException extends Exception{

	private static final long serialVersionUID = 3871544539149695154L;

	public UpdateException(String message) {
		super(message);
	}
	
	public UpdateException(Throwable cause) {
		super(cause.getMessage(),cause);
	}
	
}
