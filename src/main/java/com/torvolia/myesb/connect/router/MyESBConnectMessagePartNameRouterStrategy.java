/*
 * Routes a ConnectMessage to channels named after its parts: each part's id, in part-number order,
 * becomes one channel key, and a null or part-less message yields an empty list.
 */
package com.torvolia.myesb.connect.router;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import java.util.ArrayList;
import java.util.List;

public class MyESBConnectMessagePartNameRouterStrategy implements MyESBRouterStrategy {

	@Override
	public List<Object> determineChannels(ConnectMessage connectMessage) {
		List<Object> result = new ArrayList<Object>();
		
		if(connectMessage != null && connectMessage.getNumberOfParts() > 0) {
			for(int i=0;i<connectMessage.getNumberOfParts();i++) {
				result.add(connectMessage.getPartByPartNumber(i).getId());
			}
		}
		
		return result;
	}

}
