package com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo;

/** Data type of a procedure parameter. */
public enum ParamDataType {
	CLOB
}
