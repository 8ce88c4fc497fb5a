/*
 * Logs each content object and returns it unchanged, so it can sit in a flow as a pass-through
 * tap. The level can be changed at runtime through JMX. Changing it swaps a pair of reflected
 * commons-logging Log methods, which are then invoked on the inherited log.
 */
package com.torvolia.myesb.connect.service;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource
public class MyESBLogService extends AbstractMyESBService {

	private enum LogLevel {
		TRACE, DEBUG, INFO, WARN, ERROR, FATAL
	};

	/**
	 * The INFO default matches the methods the constructor resolves.
	 */
	private String logLevel = LogLevel.INFO.toString();
	private String logMessage = "Received connect message : ";
	/**
	 * The log and isEnabled methods of the Log interface are resolved by reflection so the level can
	 * change at runtime through JMX; both are always replaced together.
	 */
	private Method logMethod = null;
	private Method logEnabledMethod = null;

	public MyESBLogService() throws SecurityException, NoSuchMethodException {
		super();
		logMethod = Log.class.getMethod("info", Object.class);
		logEnabledMethod = Log.class.getMethod("isInfoEnabled", (Class[]) null);
	}

	@ManagedAttribute
	public void setLogMessage(String logMessage) {
		// A null is ignored and the previous prefix is kept.
		if (logMessage != null) {
			this.logMessage = logMessage;
		}
	}

	@ManagedAttribute
	public String getLogMessage() {
		return logMessage;
	}

	@ManagedAttribute
	public void setLogLevel(String level) {
		try {
			// valueOf is case-sensitive, so "debug" throws IllegalArgumentException and null
			// throws NullPointerException. Both are caught and logged, and the level and both
			// methods keep their previous values.
			LogLevel l = LogLevel.valueOf(level);
			switch (l) {
			case TRACE:
				logMethod = Log.class.getMethod("trace", Object.class);
				logEnabledMethod = Log.class.getMethod("isTraceEnabled", (Class[]) null);
				break;
			case DEBUG:
				logMethod = Log.class.getMethod("debug", Object.class);
				logEnabledMethod = Log.class.getMethod("isDebugEnabled", (Class[]) null);
				break;
			case INFO:
				logMethod = Log.class.getMethod("info", Object.class);
				logEnabledMethod = Log.class.getMethod("isInfoEnabled", (Class[]) null);
				break;
			case WARN:
				logMethod = Log.class.getMethod("warn", Object.class);
				logEnabledMethod = Log.class.getMethod("isWarnEnabled", (Class[]) null);
				break;
			case ERROR:
				logMethod = Log.class.getMethod("error", Object.class);
				logEnabledMethod = Log.class.getMethod("isErrorEnabled", (Class[]) null);
				break;
			case FATAL:
				logMethod = Log.class.getMethod("fatal", Object.class);
				logEnabledMethod = Log.class.getMethod("isFatalEnabled", (Class[]) null);
				break;

			}
			logLevel = l.toString();
		} catch (Exception e) {
			log.error("Unable to swith log level", e);
		}
	}

	@ManagedAttribute
	public String getLogLevel() {
		return this.logLevel;
	}

	@Override
	public Object invoke(Object content) throws Exception {
		// log this message
		Boolean enabled = (Boolean) logEnabledMethod.invoke(log);
		if (enabled) {
			logMethod.invoke(log, logMessage + content.toString());
		}
		return content;
	}
}
