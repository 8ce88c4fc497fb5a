package com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.rules;

/** The call map and AppServer a mapping rule chose for a message. */
public class MappingRuleResult {

	private final int callMappingId;
	private final int appServerId;

	public MappingRuleResult(int callMappingId, int appServerId) {
		this.callMappingId = callMappingId;
		this.appServerId = appServerId;
	}

	public int getCallMappingId() {
		return callMappingId;
	}

	public int getAppServerId() {
		return appServerId;
	}
}
