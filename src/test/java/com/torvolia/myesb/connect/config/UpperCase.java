package com.torvolia.myesb.connect.config;

/** Service bean of the README example adapter: upper-cases the message content. */
public class UpperCase {

	public Object toUpperCase(Object content) {
		return content.toString().toUpperCase();
	}
}
