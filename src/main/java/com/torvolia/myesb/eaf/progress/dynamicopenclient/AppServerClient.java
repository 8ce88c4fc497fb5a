/*
 * Holds the connection settings of one AppServer and runs named procedures on it. runProcedure
 * looks up the procedure's definition in the shared map and builds positional value and mode
 * arrays from the definition's parameter indexes. It hands these to AppServerStandIn.runProc and
 * turns the returned array back into named, typed results. Each call passes the full connection
 * settings, and the object holds no open connection of its own.
 */
package com.torvolia.myesb.eaf.progress.dynamicopenclient;

import com.torvolia.myesb.eaf.progress.dynamicopenclient.exception.ProcessException;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.ParamInputOuputType;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.ProcedureCall;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.ProcedureReturn;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.definition.ParameterDefinition;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.definition.ProcedureDefinition;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.holder.ValueHolder;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.mapping.ReturnMapping;

import java.io.IOException;
import java.util.Map;

import openedge.standin.AppServerStandIn;

/**
 * Runs procedures on one AppServer. The procedure definitions are looked up by name at call time,
 * so definitions added to the map later are used too.
 */
public class AppServerClient {

	private final String url;
	private final String user;
	private final String password;
	private final String appServerInfo;
	private final String service;
	private final int session;
	private final String id;
	/**
	 * Held by reference, not copied; the factory passes the same map to every client.
	 */
	private final Map<String, ProcedureDefinition> procedures;
	/**
	 * Turns raw answer values into typed holders by data type; one per client.
	 */
	private final ValueHolderFactory valueHolderFactory = new ValueHolderFactory();

	public AppServerClient(String url, String user, String password, String appServerInfo, String service, int session,
			String id, Map<String, ProcedureDefinition> procedures) {
		this.url = url;
		this.user = user;
		this.password = password;
		this.appServerInfo = appServerInfo;
		this.service = service;
		this.session = session;
		this.id = id;
		this.procedures = procedures;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getAppServerInfo() {
		return appServerInfo;
	}

	public String getService() {
		return service;
	}

	public int getSession() {
		return session;
	}

	public String getId() {
		return id;
	}

	/**
	 * Places the call's values by parameter index, runs the procedure and returns the OUTPUT and
	 * INPUT_OUTPUT parameters under their names.
	 */
	public ProcedureReturn runProcedure(ProcedureCall call) throws ProcessException {
		ProcedureDefinition definition = procedures.get(call.getProcedureName());
		if (definition == null) {
			throw new ProcessException("Procedure " + call.getProcedureName() + " is not defined");
		}
		int count = 0;
		for (ParameterDefinition parameter : definition.getParameters().values()) {
			// The array length is the highest index plus one, so indexes need not be contiguous:
			// indexes 0, 2 and 5 give length 6, with slots 1, 3 and 4 left null and mode 0.
			count = Math.max(count, parameter.getIndex() + 1);
		}
		Object[] values = new Object[count];
		int[] modes = new int[count];
		for (ParameterDefinition parameter : definition.getParameters().values()) {
			// A missing parameter map or a missing name sends null in that slot instead of
			// failing.
			ValueHolder holder = call.getParamMap() == null ? null : call.getParamMap().get(parameter.getName());
			values[parameter.getIndex()] = holder == null ? null : holder.getValue();
			ParamInputOuputType type = parameter.getInputOuputType();
			// Any type other than INPUT or OUTPUT, including null, is sent as INPUT_OUTPUT.
			modes[parameter.getIndex()] = type == ParamInputOuputType.INPUT ? AppServerStandIn.INPUT
					: type == ParamInputOuputType.OUTPUT ? AppServerStandIn.OUTPUT : AppServerStandIn.INPUT_OUTPUT;
		}
		Object[] answer;
		try {
			answer = AppServerStandIn.runProc(url, user, password, appServerInfo, service, session,
					call.getProcedureName(), values, modes);
		} catch (IOException | IllegalArgumentException e) {
			throw new ProcessException("AppServer " + url + " failed to run " + call.getProcedureName() + ": "
					+ e.getMessage(), e);
		}
		ProcedureReturn procedureReturn = new ProcedureReturn();
		for (ParameterDefinition parameter : definition.getParameters().values()) {
			// Every parameter that is not INPUT is read back, a null type included, in line with
			// the INPUT_OUTPUT mode it was sent with.
			if (parameter.getInputOuputType() != ParamInputOuputType.INPUT) {
				// The raw answer at the parameter's index is wrapped by the value-holder factory
				// for the declared data type.
				procedureReturn.getParamMap().put(parameter.getName(), new ReturnMapping(parameter.getDataType(),
						valueHolderFactory.createValueHolder(parameter.getDataType(), answer[parameter.getIndex()])));
			}
		}
		return procedureReturn;
	}
}
