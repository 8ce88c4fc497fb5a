/*
 * Enumerates five logging levels, each holding a fixed description string that getDescription
 * returns unchanged.
 */
package com.torvolia.myesb.connect.util;

public enum ConnectLogLevel {
	MINIMAL("Minimal logging, shows warnings and errors only."), NORMAL(
			"Normal logging, shows INFO logging on all myesb classes and TRACELOG"), FULL(
			"Full logging, shows DEBUG logging on all myesb classes and TRACELOGMSG"), TRACELOG(
			"Trace logging, shows the order of components a message traverses"), TRACELOGMSG(
			"Same as TRACELOGGING but with the actual message passing the component");

	private final String description;

	/**
	 * Each constant passes its description here once, when the enum class is loaded.
	 */
	private ConnectLogLevel(final String s) {
		this.description = s;
	}

	public String getDescription() {
		return this.description;
	}
}
