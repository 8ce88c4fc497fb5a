/*
 * Builds the variable map that a Spring Integration script sees for each message. The configured
 * vars go in first. The message's "payload" and "headers" then overwrite any entries with the same
 * name. When the payload is a ConnectMessage, the map also gets that message, its properties and,
 * if messagepart names an existing part, that part. Each call returns a new map.
 */
package com.torvolia.myesb.connect.script;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;

import java.util.HashMap;
import java.util.Map;

import org.springframework.integration.scripting.ScriptVariableGenerator;
import org.springframework.messaging.Message;

public class MyESBScriptVariableGenerator implements ScriptVariableGenerator {

	/**
	 * Id of the part to expose as "msgprt"; null or empty skips the part lookup.
	 */
	private String messagepart = null;
	
	private Map<String, Object> vars;
	
	public String getMessagepart() {
		return messagepart;
	}

	public void setMessagepart(String messagepart) {
		this.messagepart = messagepart;
	}
    
	public Map<String, Object> getVars() {
		return vars;
	}

	public void setVars(Map<String, Object> vars) {
		this.vars = vars;
	}

	@Override
	public Map<String, Object> generateScriptVariables(Message<?> message) {
		// A new map per call, so entries added here never change the configured vars map itself.
		Map<String, Object> scriptVariables = new HashMap<String, Object>();
		if (vars != null && !vars.isEmpty()) {
			scriptVariables.putAll(vars);
		}
		if (message != null) {
			// Put after vars, so a configured "payload" or "headers" entry is overwritten by the
			// message's own.
			scriptVariables.put("payload", message.getPayload());
			scriptVariables.put("headers", message.getHeaders());
			if (message.getPayload() instanceof ConnectMessage) {
				ConnectMessage cm = (ConnectMessage) message.getPayload();
				scriptVariables.put("connectmsg", cm);
				scriptVariables.put("properties", cm.getProperties());
				if (messagepart != null && !messagepart.isEmpty()) {
					ConnectMessagePart<?> part = cm.getPartById(messagepart);
					// An unknown part id leaves "msgprt" out of the map instead of mapping it to
					// null.
					if (part != null) {
						scriptVariables.put("msgprt", part);
					}
				}
			}
		}
		return scriptVariables;
	}

}
