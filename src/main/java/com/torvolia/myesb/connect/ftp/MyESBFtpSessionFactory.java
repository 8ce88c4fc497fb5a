package com.torvolia.myesb.connect.ftp;

import org.apache.commons.net.ftp.FTPClient;
import org.springframework.integration.ftp.session.AbstractFtpSessionFactory;

/**
 * This class implements a MyESB version of a FTP Session Factory.
 * 
 */
public class MyESBFtpSessionFactory extends AbstractFtpSessionFactory<FTPClient> {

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

	/**
	 * Each session gets a fresh client with the data timeout; the parent factory applies
	 * connection settings afterwards.
	 */
	protected FTPClient createClientInstance() {
		FTPClient ftpClient = new FTPClient();
		ftpClient.setDataTimeout(dataTimeout); // For FTP timeout
		return ftpClient;
	}
}
