/*
 * An immutable pair of data type and value. The value is kept as an Object, so callers such as
 * createReturnMessage cast it.
 */
package com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.holder;

import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.ParamDataType;

/** A parameter value with its data type. */
public class ValueHolder {

	private final ParamDataType dataType;
	private final Object value;

	public ValueHolder(ParamDataType dataType, Object value) {
		this.dataType = dataType;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Prints, for example, "CLOB:some text".
		return dataType + ":" + value;
	}
}
