package com.torvolia.myesb.connect.ftp;

import org.apache.commons.net.ftp.FTPSClient;
import org.springframework.integration.ftp.session.DefaultFtpsSessionFactory;

/**
 * This class implements a MyESB version of a FTPS Session Factory.
 * 
 */
public class MyESBFtpsSessionFactory extends DefaultFtpsSessionFactory  {
	
	/**
	 * Milliseconds; stays -1 unless configured and is passed to every new client as is.
	 */
	private int dataTimeout = -1;
	
	/**
	 * @return the dataTimeout
	 */
	public int getDataTimeout() {
		return dataTimeout;
	}

	/**
	 * @param dataTimeout the dataTimeout to set
	 */
	public void setDataTimeout(int dataTimeout) {
		this.dataTimeout = dataTimeout;
	}
	
	@Override
	protected FTPSClient createClientInstance() {
		// Starts from the parent's FTPS client so its protocol and TLS settings are kept, then
		// adds only the data timeout.
		FTPSClient ftpsClient = super.createClientInstance();
		ftpsClient.setDataTimeout(dataTimeout); // For FTPS timeout
		return ftpsClient;
	}
}
