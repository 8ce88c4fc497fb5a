/*
 * Removes property key from the message, or from part msgpartOut when that is set. No overwrite
 * check applies, and a missing part or an absent key leaves the message as it was.
 */
package com.torvolia.myesb.connect.enricher;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;

/**
 * 
 * Removes a property from the connectmessage. This will always overwrite
 * 
 *
 */
public class HeaderDelete extends HeaderFunction {

	@Override
	Object invoke(ConnectMessage cm) {
		log.debug("{}", this);
		if (getMsgpartOut() != null && !getMsgpartOut().isEmpty()) {
			ConnectMessagePart<?> part = cm.getPartById(getMsgpartOut());
			if (part != null) {
				part.getProperties().remove(getKey());
			}
		} else {
			cm.getProperties().remove(getKey());
		}

		return null;
	}

	@Override
	public String toString() {
		return "HeaderDelete" + super.toString();
	}
}
