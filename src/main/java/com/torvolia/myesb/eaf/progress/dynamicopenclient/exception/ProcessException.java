package com.torvolia.myesb.eaf.progress.dynamicopenclient.exception;

/** A procedure call could not be made or was refused. */
public class ProcessException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProcessException(String message) {
		super(message);
	}

	public ProcessException(String message, Throwable cause) {
		super(message, cause);
	}
}
