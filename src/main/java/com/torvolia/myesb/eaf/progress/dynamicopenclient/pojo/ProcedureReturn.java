package com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo;

import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.mapping.ReturnMapping;

import java.util.HashMap;
import java.util.Map;

/** What a procedure returned: its OUTPUT and INPUT_OUTPUT parameters by name. */
public class ProcedureReturn {

	private final Map<String, ReturnMapping> paramMap = new HashMap<String, ReturnMapping>();

	public Map<String, ReturnMapping> getParamMap() {
		return paramMap;
	}

	@Override
	public String toString() {
		return paramMap.toString();
	}
}
