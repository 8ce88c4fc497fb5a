/*
 * A plain holder filled by ProcedureCallFactory.createCall. The parameter map is stored as passed,
 * not copied, so later changes to that map show in the call.
 */
package com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo;

import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.holder.ValueHolder;

import java.util.Map;

/** A call of a procedure: its name, the AppServer it goes to and the parameter values by name. */
public class ProcedureCall {

	private String procedureName;
	private String appServerId;
	private Map<String, ValueHolder> paramMap;

	public String getProcedureName() {
		return procedureName;
	}

	public void setProcedureName(String procedureName) {
		this.procedureName = procedureName;
	}

	public String getAppServerId() {
		return appServerId;
	}

	public void setAppServerId(String appServerId) {
		this.appServerId = appServerId;
	}

	public Map<String, ValueHolder> getParamMap() {
		return paramMap;
	}

	public void setParamMap(Map<String, ValueHolder> paramMap) {
		this.paramMap = paramMap;
	}

	@Override
	public String toString() {
		// Without an AppServer id the "@" part is left out, giving "getOrders@as1 {p=CLOB:text}"
		// or "getOrders {p=CLOB:text}"; an output-only parameter prints as null.
		return procedureName + (appServerId == null ? "" : "@" + appServerId) + " " + paramMap;
	}
}
