package com.torvolia.myesb.connect.enricher;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;

/**
 * Adds a property with the configured value
 *
 */
public class HeaderAdd extends HeaderFunction {

	/**
	 * No type or an unknown type class stores the String value as is. Without overwrite, an
	 * existing property is kept. A missing msgpartOut part means nothing is written.
	 */
	@Override
	Object invoke(ConnectMessage cm) {
		log.debug("{}", this);
		Object objValue = convertToType(getValue());

		if (getMsgpartOut() != null && !getMsgpartOut().isEmpty()) {
			ConnectMessagePart<?> part = cm.getPartById(getMsgpartOut());
			if (part != null) {
				if (isOverwrite() || !part.containsProperty(getKey())) {
					part.addProperty(getKey(), objValue);
				}
			}
		} else if (isOverwrite() || !cm.containsProperty(getKey())) {
			cm.addProperty(getKey(), objValue);
		}

		return null;
	}

	@Override
	public String toString() {
		return "HeaderAdd" + super.toString();
	}
}
