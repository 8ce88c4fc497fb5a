/*
 * Holds the string keys for the message id, correlation id and timestamp properties.
 */
package com.torvolia.myesb.eaf.pojo.interfaces;

public class ConnectMessageHeaders {

	public static final String CONNECTMESSAGE_ID = "connectmessageID";
	public static final String CONNECTMESSAGE_CORRELEATION_ID = "connectmessageCorrelationID";
	public static final String CONNECTMESSAGE_TIMESTAMP = "connectmessageTimestamp";
}
