/*
 * Runs a script processor on the whole ConnectMessage and stores the script's result, optionally
 * converted to type, as property key on the message or on part msgpartOut. The processor is
 * fetched by the bean name in scriptProcessorRef when initializeScriptProcessor receives the
 * application context. Until then scriptProcessor is null and invoke throws NullPointerException.
 */
package com.torvolia.myesb.connect.enricher;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;

import org.springframework.context.ApplicationContext;
import org.springframework.integration.scripting.jsr223.ScriptExecutingMessageProcessor;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.util.Assert;

/**
 * 
 * Custom implementation to execute a script and
 * add properties to headers/properties
 * 
 */
public class HeaderScript extends HeaderFunction	{

	private String scriptProcessorRef;
	private ScriptExecutingMessageProcessor scriptProcessor;
	
	
	/**
	 * The lookup runs only while scriptProcessor is unset, so later context callbacks keep the
	 * first processor. A bean of another type fails the cast with ClassCastException.
	 */
	public void initializeScriptProcessor(ApplicationContext ctx) {
		if (scriptProcessor == null) {
			scriptProcessor = (ScriptExecutingMessageProcessor) ctx.getBean(scriptProcessorRef);
			Assert.notNull(scriptProcessor, "Cannot find script " + scriptProcessorRef);
		}
	}
	public void setScriptProcessorRef(String ref) {
		scriptProcessorRef = ref;
	}

	
	@Override
	Object invoke(ConnectMessage cm) {
		log.debug("{}", this);
		Object result = null;

		// The payload is the ConnectMessage itself, so the script can read and also change the
		// message's properties.
		Message<ConnectMessage> msg = MessageBuilder.withPayload(cm).build();
		
		result = scriptProcessor.processMessage(msg);
		
		// No type or an unknown type class leaves the script result unconverted.
		result = convertToType(result);
		
		if (getMsgpartOut() != null && !getMsgpartOut().isEmpty()) {
			ConnectMessagePart<?> partOut = cm.getPartById(getMsgpartOut());
			// A missing output part skips the write without logging. A null script result is still
			// stored when the overwrite rule allows it.
			if (partOut != null && (isOverwrite() || !partOut.containsProperty(getKey()))) {
				partOut.addProperty(getKey(), result);
			}
		} else if (isOverwrite() || !cm.containsProperty(getKey())) {
			cm.addProperty(getKey(), result);
		}
		return null;
	}

	@Override
	public String toString() {
		return "HeaderScript " + "[key=" + getKey() + ", script=" + getValue() + ", type=" + getType() + ", srckey="
				+ getSrckey() + ", msgpartIn=" + getMsgpartIn() + ", msgpartOut=" + getMsgpartOut() + ", overwrite="
				+ isOverwrite() + "]";
	}
}
