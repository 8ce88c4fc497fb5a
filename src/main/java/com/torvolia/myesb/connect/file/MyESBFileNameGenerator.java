/*
 * Contract for deriving a file name from a ConnectMessage.
 */
package com.torvolia.myesb.connect.file;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

public interface MyESBFileNameGenerator {

	public String generateFileName(ConnectMessage msg);
	
}
