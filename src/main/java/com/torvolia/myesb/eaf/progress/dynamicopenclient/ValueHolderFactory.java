/*
 * Wraps a value and its data type in a new ValueHolder; ProcedureCallFactory uses it for every
 * input parameter.
 */
package com.torvolia.myesb.eaf.progress.dynamicopenclient;

import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.ParamDataType;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.holder.ValueHolder;

/** Makes parameter values. */
public class ValueHolderFactory {

	public ValueHolder createValueHolder(ParamDataType dataType, Object value) {
		return new ValueHolder(dataType, value);
	}
}
