package com.torvolia.myesb.connect.enricher;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;

/**
 * 
 * Copies a certain property to another property
 * 
 *
 */
public class HeaderCopy extends HeaderFunction {

	/**
	 * A missing source property makes this a no-op. The value is converted to type when one is set
	 * and that class exists, then written under key with the same overwrite and msgpartOut rules
	 * as HeaderAdd.
	 */
	@Override
	Object invoke(ConnectMessage cm) {
		log.debug("{}", this);
		String sourceKey = getSrckey();
		Object sourceValue = getSourceValueFromKey(cm, sourceKey);

		if (sourceValue == null) {
			return null;
		}

		Object destValue = convertToType(sourceValue);

		if (getMsgpartOut() != null && !getMsgpartOut().isEmpty()) {
			ConnectMessagePart<?> part = cm.getPartById(getMsgpartOut());
			if (part != null) {
				if (isOverwrite() || !part.containsProperty(getKey())) {
					part.addProperty(getKey(), destValue);
				}
			}
		} else if (isOverwrite() || !cm.containsProperty(getKey())) {
			cm.addProperty(getKey(), destValue);
		}

		return null;
	}

	@Override
	public String toString() {
		return "HeaderCopy" + super.toString();
	}
}
