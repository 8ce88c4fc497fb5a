package com.torvolia.myesb.eaf.progress.dynamicopenclient;

import com.torvolia.myesb.eaf.progress.dynamicopenclient.exception.ConfigException;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.rules.MappingRuleResult;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The mapping rules, read from a properties file:
 * <pre>rule.match.property = value   (any number; all must equal the message's properties)
 * rule.call-map = call map id
 * rule.appserver = AppServer id</pre>
 * Rules (numbers) are tried in ascending order; the first that matches gives the mapping.
 */
public class MappingRuleFactory {

	private final Map<Integer, Map<String, String>> matches = new TreeMap<Integer, Map<String, String>>();
	private final Map<Integer, MappingRuleResult> results = new TreeMap<Integer, MappingRuleResult>();

	public void setConfig(String location) throws ConfigException {
		Properties properties = ConfigFiles.load(location);
		for (String rule : ConfigFiles.ids(properties, ".call-map")) {
			try {
				int number = Integer.parseInt(rule);
				results.put(number, new MappingRuleResult(Integer.parseInt(properties.getProperty(rule + ".call-map").trim()),
						Integer.parseInt(properties.getProperty(rule + ".appserver", "").trim())));
				Map<String, String> match = new TreeMap<String, String>();
				String prefix = rule + ".match.";
				for (String key : properties.stringPropertyNames()) {
					if (key.startsWith(prefix)) {
						match.put(key.substring(prefix.length()), properties.getProperty(key).trim());
					}
				}
				matches.put(number, match);
			} catch (NumberFormatException e) {
				throw new ConfigException("Mapping rule " + rule + ": rule, call-map and appserver must be numbers", e);
			}
		}
	}

	/** The mapping of the first rule whose matches all hold for the properties, or null. */
	public MappingRuleResult getMapping(Map<String, String> properties) {
		for (Map.Entry<Integer, Map<String, String>> rule : matches.entrySet()) {
			boolean matching = true;
			for (Map.Entry<String, String> match : rule.getValue().entrySet()) {
				matching &= match.getValue().equals(properties.get(match.getKey()));
			}
			if (matching) {
				return results.get(rule.getKey());
			}
		}
		return null;
	}
}
