/*
 * One parameter as ProcedureFactory parses it from an entry such as "order INPUT CLOB": its name,
 * its zero-based position among the line's non-blank entries, its direction and its data type.
 */
package com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.definition;

import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.ParamDataType;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.ParamInputOuputType;

/** A parameter of a procedure: name, position, direction and data type. */
public class ParameterDefinition {

	private String name;
	/**
	 * Zero-based position counted by ProcedureFactory; the parameter map's order does not reflect
	 * it.
	 */
	private int index;
	private ParamInputOuputType inputOuputType;
	private ParamDataType dataType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public ParamInputOuputType getInputOuputType() {
		return inputOuputType;
	}

	public void setInputOuputType(ParamInputOuputType inputOuputType) {
		this.inputOuputType = inputOuputType;
	}

	public ParamDataType getDataType() {
		return dataType;
	}

	public void setDataType(ParamDataType dataType) {
		this.dataType = dataType;
	}

	@Override
	public String toString() {
		// Prints, for example, "order[0] INPUT CLOB".
		return name + "[" + index + "] " + inputOuputType + " " + dataType;
	}
}
