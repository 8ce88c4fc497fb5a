package com.torvolia.myesb.eaf.progress.dynamicopenclient.exception;

/** A configuration file of the dynamic open client could not be read or is wrong. */
public class ConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigException(String message) {
		super(message);
	}

	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
