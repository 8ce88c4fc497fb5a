/*
 * Builds a procedure call from a configured call map and an incoming message, and turns the
 * procedure's returned values back into message parts. setConfig must run first, since createCall
 * and createReturnMessage only read callMaps. Its keys are grouped per map id by the prefixes
 * id.procedure, id.in. and id.out., and parameters() pulls the parameter-to-part pairs for one
 * prefix. Every input value is wrapped as a CLOB ValueHolder holding the part's text.
 */
package com.torvolia.myesb.eaf.progress.dynamicopenclient;

import com.torvolia.myesb.eaf.pojo.impl.ConnectMessagePartStringImpl;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.exception.ConfigException;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.exception.ProcessException;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.ParamDataType;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.ProcedureCall;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.ProcedureReturn;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.holder.ValueHolder;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.mapping.ReturnMapping;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The call maps, read from a properties file:
 * <pre>id.procedure = procedure name
 * id.in.parameter = message part whose text is the INPUT (or INPUT_OUTPUT) value
 * id.out.parameter = message part the OUTPUT (or INPUT_OUTPUT) value is written to</pre>
 */
public class ProcedureCallFactory {

	/**
	 * Holds the merged keys of every file passed to setConfig; a later file's key replaces an
	 * earlier one with the same name.
	 */
	private final Properties callMaps = new Properties();
	private final ValueHolderFactory valueHolderFactory = new ValueHolderFactory();

	public void setConfig(String location) throws ConfigException {
		callMaps.putAll(ConfigFiles.load(location));
	}

	public ProcedureCall createCall(String callMappingId, String appServerId, ConnectMessage message) throws ProcessException {
		// A missing .procedure key is the only check that the map id exists; in and out keys alone
		// do not make a usable map.
		String procedure = callMaps.getProperty(callMappingId + ".procedure");
		if (procedure == null) {
			throw new ProcessException("No call map with id " + callMappingId);
		}
		ProcedureCall call = new ProcedureCall();
		call.setProcedureName(procedure.trim());
		call.setAppServerId(appServerId);
		Map<String, ValueHolder> params = new HashMap<String, ValueHolder>();
		// Output parameters go in first with a null value so that the input loop below can
		// overwrite them. With id.in.p = body and id.out.p = result, p ends up holding the text of
		// part body.
		for (Map.Entry<String, String> out : parameters(callMappingId + ".out.").entrySet()) {
			params.put(out.getKey(), null);
		}
		for (Map.Entry<String, String> in : parameters(callMappingId + ".in.").entrySet()) {
			ConnectMessagePart<?> part = message.getPartById(in.getValue());
			if (part == null) {
				throw new ProcessException("Part " + in.getValue() + " not found.");
			}
			// Every input is sent as CLOB text, whatever type the procedure definition gives it.
			params.put(in.getKey(), valueHolderFactory.createValueHolder(ParamDataType.CLOB, part.getStringContent()));
		}
		call.setParamMap(params);
		return call;
	}

	public ConnectMessage createReturnMessage(String callMappingId, ConnectMessage message, ProcedureReturn procedureReturn)
			throws ProcessException {
		// Each out parameter becomes a new string part under the part id its mapping names. If the
		// return lacks a parameter, the call throws, and parts added before it stay on the
		// message.
		for (Map.Entry<String, String> out : parameters(callMappingId + ".out.").entrySet()) {
			ReturnMapping returned = procedureReturn.getParamMap().get(out.getKey());
			if (returned == null) {
				throw new ProcessException("Procedure returned no parameter " + out.getKey());
			}
			ConnectMessagePartStringImpl part = new ConnectMessagePartStringImpl();
			// The cast assumes the returned value is a String; any other type raises
			// ClassCastException here.
			part.setContent((String) returned.getValue().getValue());
			message.addPart(out.getValue(), part);
		}
		return message;
	}

	/** parameter name to message part id, of the keys with the prefix */
	private Map<String, String> parameters(String prefix) {
		Map<String, String> parameters = new HashMap<String, String>();
		for (String key : callMaps.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				// Strips the prefix to get the parameter name and trims the part id. With prefix
				// "7.in.", the key "7.in.order" and value " body " give order → body. The trailing
				// dot keeps "7.in." from matching "7.inx.order", and startsWith keeps it from
				// matching "17.in.order".
				parameters.put(key.substring(prefix.length()), callMaps.getProperty(key).trim());
			}
		}
		return parameters;
	}
}
