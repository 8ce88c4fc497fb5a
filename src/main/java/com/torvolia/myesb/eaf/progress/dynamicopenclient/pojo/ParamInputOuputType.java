package com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo;

/** Direction of a procedure parameter. */
public enum ParamInputOuputType {
	INPUT, OUTPUT, INPUT_OUTPUT
}
