/*
 * Holds string constants used across the connect code: analyze-logging metadata keys, channel
 * names, message part names, default connection factory names, an MBean domain, myesb header and
 * property keys, and mail and FTP parameter keys. The class has no state or behavior. Code that
 * writes a key and code that reads it both refer to the same constant, so changing a value here
 * changes the key on both sides at once.
 */
package com.torvolia.myesb.connect.util;

public class ConnectStatics {
	/**
	 * Metadata keys for the analyze logging; all share the "torvolia.logging." prefix.
	 */
	public static final String ANALYZE_CORRELATION_ID_PARAM_NAME = "torvolia.logging.message_correlation_id";
	public static final String ANALYZE_MESSAGE_ID_PARAM_NAME = "torvolia.logging.message_id";
	public static final String ANALYZE_TIMESTAMP_MILLIS_PARAM_NAME = "torvolia.logging.message_timestamp_millis";
	public static final String ANALYZE_MESSAGE_TIMESTAMP_PARAM_NAME = "torvolia.logging.message_timestamp";
	public static final String ANALYZE_SERVICE_PARAM_NAME = "torvolia.logging.message_service";
	public static final String ANALYZE_SENDER_PARAM_NAME = "torvolia.logging.message_sender";
	public static final String ANALYZE_PROCESS_PARAM_NAME = "torvolia.logging.message_process";
	public static final String ANALYZE_POINTCUT_PARAM_NAME = "torvolia.logging.message_pointcut";
	public static final String ANALYZE_LOCATION_PARAM_NAME = "torvolia.logging.message_location";
	/**
	 * Channel names, held here so every user looks up the same channel by the same string.
	 */
	public static final String ANALYZE_CHANNEL = "analyzeChannel";
	public static final String INBOUNDSERVICE_CHANNEL = "InboundServiceChannel";
	public static final String OUTBOUNDSERVICE_CHANNEL = "OutboundServiceChannel";
	public static final String INTERADAPTERSENDTO_CHANNEL = "interAdapterSendChannel";
	/**
	 * Message part names; DEFAULT_MSGPART and EXCEPTION_MSGPART are distinct strings, so they name
	 * two separate parts.
	 */
	public static final String DEFAULT_MSGPART = "msgprt0";
	public static final String EXCEPTION_MSGPART = "exception";
	/**
	 * Default names under which connection factories are referred to, one for the plain case and
	 * one for AMQP.
	 */
	public static final String DEFAULT_CONNECTIONFACTORY = "connectionFactory";
	public static final String DEFAULT_AMQPCONNECTIONFACTORY = "amqpConnectionFactory";
	public static final String DEFAULT_MBEANDOMAIN = "com.torvolia.myesb";
	/**
	 * These four keys share the "myesb-" prefix and differ only in the part after it.
	 */
	public static final String MYESB_ADAPTER_ID = "myesb-adapter-id";
	public static final String MYESB_CHANNEL_ID = "myesb-channel-id";
	public static final String MYESB_COMPONENTTYPE_ID = "myesb-componenttype-id";
	public static final String MYESB_COMPONENT_ID = "myesb-component-id";
	public static final String CONNECTMESSAGE_PROPERTY_NAME = "connectmessage-properties";
	public static final String CONNECTMESSAGE_INPUT = "connectmessage-input";
	public static final String CONNECTMESSAGE_ORIGINAL_MESSAGE = "myesb_original_message";
	/**
	 * Header names for resend and send-to; the values are plain camel-case words with no prefix.
	 */
	public static final String RESEND_CHANNEL_HEADER = "resendChannel";
	public static final String RESEND_DELAY_HEADER = "resendDelay";
	public static final String SENDTO_CHANNEL_HEADER = "sendToChannel";

	/**
	 * Mail keys use a dotted "mail." prefix, while the FTP keys below use an underscore "ftp_"
	 * prefix, so the two groups cannot be built from one separator.
	 */
	public static final String MAIL_TO = "mail.to";
	public static final String MAIL_CC = "mail.cc";
	public static final String MAIL_BCC = "mail.bcc";
	public static final String MAIL_FROM = "mail.from";
	public static final String MAIL_REPLYTO = "mail.replyto";
	public static final String MAIL_SUBJECT = "mail.subject";
	public static final String FTP_USERNAME = "ftp_username";
	public static final String FTP_PASSWORD = "ftp_password";
	public static final String FTP_HOST = "ftp_host";
	public static final String FTP_PORT = "ftp_port";

}
