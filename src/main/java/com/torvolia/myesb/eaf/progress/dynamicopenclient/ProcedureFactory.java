/*
 * Parses procedure definitions from a properties file into ProcedureDefinition objects, keyed by
 * procedure name. Each value is split on commas, and each entry on whitespace into name, mode and
 * type. Positions are counted only over non-blank entries. A bad entry makes setConfig throw
 * ConfigException, and definitions stored from keys handled earlier stay in the map.
 */
package com.torvolia.myesb.eaf.progress.dynamicopenclient;

import com.torvolia.myesb.eaf.progress.dynamicopenclient.exception.ConfigException;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.ParamDataType;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.ParamInputOuputType;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.definition.ParameterDefinition;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.definition.ProcedureDefinition;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The procedure definitions, read from a properties file with one line per procedure:
 * <pre>procedure = parameter MODE TYPE, parameter MODE TYPE, ...</pre>
 * MODE is INPUT, OUTPUT or INPUT_OUTPUT, TYPE is CLOB; a parameter's index is its position.
 */
public class ProcedureFactory {

	/**
	 * A concurrent map, so getProcedures can be read while setConfig adds to it; a later setConfig
	 * replaces definitions with the same name.
	 */
	private final Map<String, ProcedureDefinition> procedures = new ConcurrentHashMap<String, ProcedureDefinition>();

	public void setConfig(String location) throws ConfigException {
		Properties properties = ConfigFiles.load(location);
		for (String name : properties.stringPropertyNames()) {
			ProcedureDefinition definition = new ProcedureDefinition();
			definition.setName(name);
			int index = 0;
			for (String parameter : properties.getProperty(name).split(",")) {
				// Blank entries, such as the one after a trailing comma in "p = a INPUT CLOB,",
				// are skipped and take no index.
				if (parameter.trim().isEmpty()) {
					continue;
				}
				// Fields past the third are ignored. Fewer than three raise
				// ArrayIndexOutOfBoundsException, and an unknown or wrongly cased mode or type
				// makes valueOf raise IllegalArgumentException; the catch below turns both into
				// ConfigException.
				String[] fields = parameter.trim().split("\\s+");
				try {
					ParameterDefinition parameterDefinition = new ParameterDefinition();
					parameterDefinition.setName(fields[0]);
					parameterDefinition.setIndex(index++);
					parameterDefinition.setInputOuputType(ParamInputOuputType.valueOf(fields[1]));
					parameterDefinition.setDataType(ParamDataType.valueOf(fields[2]));
					// A repeated parameter name replaces the earlier entry, but its index has
					// already been used. For example, "a INPUT CLOB, a OUTPUT CLOB" keeps only a
					// at index 1.
					definition.getParameters().put(fields[0], parameterDefinition);
				} catch (RuntimeException e) {
					throw new ConfigException("Procedure " + name + ": '" + parameter.trim()
							+ "' is not 'name INPUT|OUTPUT|INPUT_OUTPUT CLOB'", e);
				}
			}
			procedures.put(name, definition);
		}
	}

	public Map<String, ProcedureDefinition> getProcedures() {
		return procedures;
	}
}
