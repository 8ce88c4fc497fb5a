package com.torvolia.myesb.connect.filter;

import com.torvolia.myesb.connect.log.TraceLogger;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.core.MessageSelector;
import org.springframework.integration.scripting.jsr223.ScriptExecutingMessageProcessor;
import org.springframework.messaging.Message;

public class MyESBMessagingFilter implements MessageSelector {

    private Logger log = LoggerFactory.getLogger(MyESBMessagingFilter.class);

	/**
	 * Declared as Object because it holds either a MyESBFilterStrategy or a
	 * ScriptExecutingMessageProcessor; accept dispatches on the runtime type.
	 */
	private Object filterStrategy;
	private boolean inverse = false;
	
	private TraceLogger traceLog;

	/**
	 * Constructor which accepts a MyESBFilterStrategy.
	 * @param filterStrategy The filter strategy to be used in the test method.
	 * @see MessageSelector
	 * @see ConnectMessage
	 */
	public MyESBMessagingFilter(MyESBFilterStrategy filterStrategy) {
		this.filterStrategy = filterStrategy;
	}

	/**
	 * Constructor which accepts a ScriptExecutingMessageProcessor.
	 * @param filterStrategy The script to be used in the test method.
	 * @see MessageSelector
	 * @see ConnectMessage
	 */
	public MyESBMessagingFilter(ScriptExecutingMessageProcessor filterStrategy) {
		this.filterStrategy = filterStrategy;
	}
	
	/**
	 * True inverses the testing strategy, therefore accepting those
	 * messages rejected, and rejecting those messages accepted. 
	 * @return true if the inverse flag has been set.
	 */
	public boolean isInverse() {
		return inverse;
	}

	/**
	 * @param inverse Set to true to inverse the acceptance check.
	 */
	public void setInverse(boolean inverse) {
		this.inverse = inverse;
	}

	@Override
	public boolean accept(Message<?> msg) {
		
		// Optional; it runs before any type check, so rejected messages are traced too.
		if (traceLog != null) 
			traceLog.trace();
		
		// Payloads that are not a ConnectMessage are rejected whatever inverse is set to.
		if (msg.getPayload() instanceof ConnectMessage) {
			if (this.filterStrategy instanceof MyESBFilterStrategy) {
				log.debug("Filter by MyESBFilterStrategy");
				// XOR flips the outcome when inverse is set: a strategy result of true becomes
				// false.
				return (inverse ^ ((MyESBFilterStrategy)this.filterStrategy).accept(((ConnectMessage)msg.getPayload())));
			} else if (this.filterStrategy instanceof ScriptExecutingMessageProcessor) {
				log.debug("Filter by script");
				// The script receives the whole message, headers included, and its result is cast
				// to Boolean.
				return (inverse ^ (Boolean)((ScriptExecutingMessageProcessor)this.filterStrategy).processMessage(msg));
			}
		}
		
		return false;
	}

	/**
	 * Allows different stages to be traced when an inbound or outbound event occurs.
	 * @param traceLog the traceLog to set
	 */
	public void setTraceLog(TraceLogger traceLog) {
		this.traceLog = traceLog;
	}
	
}
