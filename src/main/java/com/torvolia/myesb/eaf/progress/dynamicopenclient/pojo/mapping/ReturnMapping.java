/*
 * Pairs a returned parameter's data type with its ValueHolder;
 * ProcedureCallFactory.createReturnMessage reads the holder's value as a String.
 */
package com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.mapping;

import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.ParamDataType;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.holder.ValueHolder;

/** The value an OUTPUT or INPUT_OUTPUT parameter returned. */
public class ReturnMapping {

	private final ParamDataType type;
	private final ValueHolder value;

	public ReturnMapping(ParamDataType type, ValueHolder value) {
		this.type = type;
		this.value = value;
	}

	public ParamDataType getType() {
		return type;
	}

	public ValueHolder getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Prints only the holder, such as "CLOB:text", or "null" when the holder is null.
		return String.valueOf(value);
	}
}
